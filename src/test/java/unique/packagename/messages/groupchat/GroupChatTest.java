package unique.packagename.messages.groupchat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.itelcommunication.itel.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import standin.ContactsProviderStandIn;
import standin.GroupChatStandIn;
import standin.WebServiceStandIn;
import unique.packagename.calling.CallActivity;
import unique.packagename.contacts.ContactInfoActivity;
import unique.packagename.contacts.ContactsFragmentActivity;
import unique.packagename.contacts.CustomNotifications;
import unique.packagename.features.policies.Policy;
import unique.packagename.features.policies.PolicyBuilder;
import unique.packagename.http.WebService;
import unique.packagename.messages.BaseMessagesFragment;
import unique.packagename.messages.GroupChatRepository;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.messages.groupchat.dialog.GroupSubjectDialog;
import unique.packagename.messages.widget.GroupChatDrawer;
import unique.packagename.util.DateUtil;
import unique.packagename.util.StorageUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {

    private long anna;

    @Before
    public void setUp() throws Exception {
        ContactsProviderStandIn.register();
        anna = ContactsProviderStandIn.addContact("Anna", "48111");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(WebService.KEY_URL, WebServiceStandIn.start())
                .putString("settings_key_login", "me").commit();
    }

    /** A group on the stand-in: the first address is its creator and admin, "-" marks a kicked one. */
    private static long seed(String subject, String... addresses) throws Exception {
        JSONArray members = new JSONArray();
        for (String a : addresses) {
            members.put(new JSONObject().put("address", a.replace("-", "")).put("userId", a.replace("-", ""))
                    .put("status", a.startsWith("-") ? GroupChatMemberStatus.DELETED : 0));
        }
        return GroupChatStandIn.create(subject, addresses[0], members);
    }

    private static void avatar(long id) throws Exception {
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90,
                new FileOutputStream(StorageUtils.getDirectoryPath("avatars/") + id + ".jpg"));
    }

    /** Opens the group conversation and returns its group side once the group is loaded. */
    private static GroupChatDrawerFragment open(long id) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessagesFragmentActivity.class);
        BaseMessagesFragment.putAddressExtra(intent, String.valueOf(id));
        BaseMessagesFragment.putMessagesType(intent, 2);
        MessagesFragmentActivity activity = Robolectric.buildActivity(MessagesFragmentActivity.class, intent)
                .setup().get();
        settle();
        return (GroupChatDrawerFragment) activity.getSupportFragmentManager().findFragmentByTag("group_drawer");
    }

    /** Lets the group chat requests finish and their answers reach the screen. */
    private static void settle() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("group-chat".equals(t.getName())) {
                t.join(5000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the drawer's slide, which Robolectric's frames (never drawn) would step. */
    private static void slide(View drawerLayout) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawerLayout.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static JSONObject member(long id, int index) throws Exception {
        return GroupChatStandIn.get(id).getJSONArray("members").getJSONObject(index);
    }

    private static View row(GroupChatDrawer drawer, int row) {
        return ((RecyclerView) drawer.findViewById(R.id.gc_drawer_list)).findViewHolderForAdapterPosition(row).itemView;
    }

    /** Taps the member's row: the menu's items (string ids). */
    private static List<Object> menu(GroupChatDrawer drawer, int row) {
        row(drawer, row).performClick();
        List<Object> items = new java.util.ArrayList<Object>();
        for (int i = 0; i < ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount(); i++) {
            items.add(((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getItemAtPosition(i));
        }
        return items;
    }

    /** Picks the item from the member's menu: the activity started, if any. */
    private static Intent pick(GroupChatDrawer drawer, int row, int item) throws Exception {
        int position = menu(drawer, row).indexOf(item);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, position, 0);
        settle();
        return shadowOf((Activity) drawer.getContext()).getNextStartedActivity();
    }

    @Test
    public void setDataShowsMembersModeCountDateCreatorAndSubject() throws Exception {
        GroupChatDrawer drawer = open(seed("", "me", "48111", "-48999")).drawer;
        assertEquals(View.VISIBLE, drawer.findViewById(R.id.gc_add_member_icon).getVisibility());
        assertEquals("Set up subject", text(drawer, R.id.gc_subject_edit));
        assertEquals("Participants: 2", text(drawer, R.id.gc_participants_text));
        assertEquals(2, drawer.getmSlidingMenuAdapter().getItemCount());
        assertEquals("Created " + DateUtil.formatDate(drawer.getContext(), new Date()) + " by me",
                text(drawer, R.id.gc_group_date));

        // an admin that is not the account, and the account without the flag: user mode
        drawer = open(seed("", "48111", "me")).drawer;
        assertEquals(View.INVISIBLE, drawer.findViewById(R.id.gc_add_member_icon).getVisibility());
        assertEquals("No subject", text(drawer, R.id.gc_subject_edit));
        assertTrue(text(drawer, R.id.gc_group_date).endsWith(" by Anna"));
    }

    @Test
    public void subjectDialogStartsFromTheRealSubjectAndSavesItTrimmed() throws Exception {
        long id = seed("", "me", "48111");
        GroupChatDrawer drawer = open(id).drawer;
        drawer.findViewById(R.id.gc_subject_edit).performClick();
        GroupSubjectDialog dialog = (GroupSubjectDialog) ShadowDialog.getLatestDialog();
        assertEquals("", dialog.subjectInput.getText().toString());
        dialog.subjectInput.setText("  Trip  ");
        dialog.okButton.performClick();
        assertEquals("Trip", text(drawer, R.id.gc_subject_edit));
        settle();
        assertEquals("Trip", GroupChatStandIn.get(id).getString("subject"));
        assertEquals("Trip", GroupChatRepository.findById(id).subject);
        drawer.findViewById(R.id.gc_subject_edit).performClick();
        assertEquals("Trip", ((GroupSubjectDialog) ShadowDialog.getLatestDialog()).subjectInput.getText().toString());
    }

    @Test
    public void memberMenuItemsFollowAdminModeAndContact() throws Exception {
        GroupChatDrawer drawer = open(seed("", "me", "48111", "48999")).drawer;
        assertEquals(Arrays.<Object>asList(R.string.gc_view_profile, R.string.gc_make_admin, R.string.gc_kick,
                R.string.gc_call, R.string.gc_message), menu(drawer, 1));
        assertEquals(R.string.gc_add_to_contacts, menu(drawer, 2).get(0));
        assertEquals(R.string.gc_remove_admin, menu(drawer, 0).get(1));

        drawer = open(seed("", "48111", "me")).drawer;
        assertEquals(Arrays.<Object>asList(R.string.gc_view_profile, R.string.gc_call, R.string.gc_message),
                menu(drawer, 0));
    }

    @Test
    public void memberMenuActionsReachTheirResults() throws Exception {
        long id = seed("", "me", "48111", "48999");
        GroupChatDrawer drawer = open(id).drawer;
        pick(drawer, 1, R.string.gc_make_admin);
        assertTrue(member(id, 1).getBoolean("admin"));
        assertTrue(GroupChatRepository.findById(id).members.get(1).isAdmin);
        assertEquals("Anna (admin)", ((TextView) row(drawer, 1)).getText().toString());
        pick(drawer, 1, R.string.gc_remove_admin);
        assertFalse(member(id, 1).getBoolean("admin"));
        pick(drawer, 2, R.string.gc_kick);
        assertEquals(GroupChatMemberStatus.DELETED, member(id, 2).getInt("status"));
        assertEquals("Participants: 2", text(drawer, R.id.gc_participants_text));

        drawer = open(seed("", "me", "48111", "48999")).drawer;
        Intent intent = pick(drawer, 2, R.string.gc_add_to_contacts);
        assertEquals(ContactsContract.Intents.Insert.ACTION, intent.getAction());
        assertEquals("48999", intent.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        intent = pick(drawer, 1, R.string.gc_view_profile);
        assertEquals(ContactInfoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(anna, intent.getLongExtra("EXTRA_CONTACT_ID", 0));
        intent = pick(drawer, 1, R.string.gc_call);
        assertEquals(CallActivity.getActivityClass().getName(), intent.getComponent().getClassName());
        intent = pick(drawer, 1, R.string.gc_message);
        assertEquals(MessagesFragmentActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("48111", intent.getStringExtra("EXTRA_ADDRESS"));
    }

    @Test
    public void addMemberDeleteCloseAndAvatar() throws Exception {
        long id = seed("", "me", "48999");
        avatar(id);
        GroupChatDrawerFragment host = open(id);
        GroupChatDrawer drawer = host.drawer;
        assertTrue(((ImageView) drawer.findViewById(R.id.avatar_image)).getDrawable() instanceof BitmapDrawable);

        host.openDrawer();
        slide(host.drawerLayout);
        assertTrue(host.drawerLayout.isDrawerOpen(drawer));
        drawer.findViewById(R.id.drawer_close).performClick();
        slide(host.drawerLayout);
        assertFalse(host.drawerLayout.isDrawerOpen(drawer));

        Activity activity = host.getActivity();
        drawer.findViewById(R.id.gc_add_member_icon).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactsFragmentActivity.class.getName(), picker.getComponent().getClassName());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("contact_id", anna));
        settle();
        assertEquals("48111", member(id, 2).getString("address"));
        assertEquals("Participants: 3", text(drawer, R.id.gc_participants_text));

        drawer.findViewById(R.id.gc_action_btn_container).performClick();
        assertTrue(activity.isFinishing());
        settle();
        assertNull(GroupChatStandIn.get(id));
        assertNull(GroupChatRepository.findById(id));
    }

    @Test
    public void optionsPanelShowsTheGroupPolicyAndOpensItsNotifications() throws Exception {
        long id = seed("", "me", "48111");
        Policy policy = new PolicyBuilder().build(new Policy.FetchValues(String.valueOf(id), 1));
        policy.customNotificationsEnabled = true;
        policy.save();
        GroupChatDrawer drawer = open(id).drawer;
        View row = ((ViewGroup) drawer.findViewById(R.id.contact_info_options_panel)).getChildAt(0);
        assertEquals("Own message notifications", text(row, android.R.id.text2));
        row.performClick();
        Intent intent = shadowOf((Activity) drawer.getContext()).getNextStartedActivity();
        assertEquals(CustomNotifications.class.getName(), intent.getComponent().getClassName());
        Policy.FetchValues values = Policy.FetchValues.fromIntent(intent);
        assertEquals(1, values.type);
        assertEquals(String.valueOf(id), values.value);
    }

    @Test
    public void contactInfoListsGroupsInCommonAndARowOpensTheGroup() throws Exception {
        ContactsProviderStandIn.addContact("Bob", "48222");
        GroupChatInfo group = GroupChatInfo.fromJson(GroupChatStandIn.get(seed("", "48111", "48222", "me", "-48999")));
        GroupChatRepository.save(group);
        avatar(group.chatId);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactInfoActivity.class);
        intent.putExtra("EXTRA_CONTACT_ID", anna);
        ContactInfoActivity activity = Robolectric.buildActivity(ContactInfoActivity.class, intent).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.contact_info_common_groups);
        assertEquals(1, list.getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Group chat", text(row, R.id.group_name));
        assertEquals("Anna, Bob, me", text(row, R.id.group_name_members));
        assertTrue(((ImageView) row.findViewById(R.id.avatar_image)).getDrawable() instanceof BitmapDrawable);

        list.performItemClick(row, 0, 0);
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessagesFragmentActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(String.valueOf(group.chatId), chat.getStringExtra("EXTRA_ADDRESS"));
        assertEquals(2, chat.getIntExtra("MESSAGES_TYPE", 0));
    }
}
