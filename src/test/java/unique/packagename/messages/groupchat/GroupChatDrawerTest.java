package unique.packagename.messages.groupchat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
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
import java.util.ArrayList;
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
@org.robolectric.annotation.Config(application = unique.packagename.VippieApplication.class)
public class GroupChatDrawerTest {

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
            String address = a.replace("-", "");
            members.put(new JSONObject().put("address", address).put("userId", address).put("name", "")
                    .put("status", a.startsWith("-") ? GroupChatMemberStatus.DELETED : 0));
        }
        return GroupChatStandIn.create(subject, addresses[0].replace("-", ""), members);
    }

    /** Opens the group conversation and returns the group side of it once the group is loaded. */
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

    /** Runs the drawer's slide: Robolectric draws no frames, so they are drawn here. */
    private static void slide(View drawerLayout) {
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            drawerLayout.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        }
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static JSONObject member(long id, int index) throws Exception {
        return GroupChatStandIn.get(id).getJSONArray("members").getJSONObject(index);
    }

    /** Taps the member's row and returns the menu's items (string ids). */
    private static AlertDialog menu(GroupChatDrawer drawer, int row, List<Integer> items) {
        RecyclerView list = (RecyclerView) drawer.findViewById(R.id.gc_drawer_list);
        list.measure(0, 0);
        list.layout(0, 0, 600, 1000);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter adapter = dialog.getListView().getAdapter();
        items.clear();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add((Integer) adapter.getItem(i));
        }
        return dialog;
    }

    private static Intent pick(GroupChatDrawer drawer, int row, int item) {
        List<Integer> items = new ArrayList<Integer>();
        AlertDialog dialog = menu(drawer, row, items);
        dialog.getListView().performItemClick(null, items.indexOf(item), 0);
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
        dialog = (GroupSubjectDialog) ShadowDialog.getLatestDialog();
        assertEquals("Trip", dialog.subjectInput.getText().toString());
    }

    @Test
    public void memberMenuItemsFollowAdminModeAndContact() throws Exception {
        List<Integer> items = new ArrayList<Integer>();
        GroupChatDrawer drawer = open(seed("", "me", "48111", "48999")).drawer;
        menu(drawer, 1, items);
        assertEquals(Arrays.asList(R.string.gc_view_profile, R.string.gc_make_admin, R.string.gc_kick,
                R.string.gc_call, R.string.gc_message), items);
        menu(drawer, 2, items);
        assertEquals(Arrays.asList(R.string.gc_add_to_contacts, R.string.gc_make_admin, R.string.gc_kick,
                R.string.gc_call, R.string.gc_message), items);
        menu(drawer, 0, items);
        assertEquals(R.string.gc_remove_admin, (int) items.get(1));

        drawer = open(seed("", "48111", "me")).drawer;
        menu(drawer, 0, items);
        assertEquals(Arrays.asList(R.string.gc_view_profile, R.string.gc_call, R.string.gc_message), items);
    }

    @Test
    public void memberMenuActionsReachTheirResults() throws Exception {
        long id = seed("", "me", "48111", "48999");
        GroupChatDrawer drawer = open(id).drawer;
        pick(drawer, 1, R.string.gc_make_admin);
        settle();
        assertTrue(member(id, 1).getBoolean("admin"));
        assertTrue(GroupChatRepository.findById(id).members.get(1).isAdmin);
        assertEquals("Anna (admin)", ((TextView) ((RecyclerView) drawer.findViewById(R.id.gc_drawer_list))
                .findViewHolderForAdapterPosition(1).itemView).getText().toString());
        pick(drawer, 1, R.string.gc_remove_admin);
        settle();
        assertFalse(member(id, 1).getBoolean("admin"));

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

        pick(drawer, 2, R.string.gc_kick);
        settle();
        assertEquals(GroupChatMemberStatus.DELETED, member(id, 2).getInt("status"));
        assertEquals("Participants: 2", text(drawer, R.id.gc_participants_text));
    }

    @Test
    public void addMemberDeleteCloseAndAvatar() throws Exception {
        long id = seed("", "me", "48999");
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90,
                new FileOutputStream(StorageUtils.getDirectoryPath("avatars/") + id + ".jpg"));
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
        settle();
        assertNull(GroupChatStandIn.get(id));
        assertNull(GroupChatRepository.findById(id));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void optionsPanelShowsTheGroupPolicyAndOpensItsNotifications() throws Exception {
        long id = seed("", "me", "48111");
        Policy policy = new unique.packagename.features.policies.PolicyBuilder()
                .build(new Policy.FetchValues(String.valueOf(id), 1));
        policy.customNotificationsEnabled = true;
        policy.save();
        GroupChatDrawer drawer = open(id).drawer;
        View row = ((android.view.ViewGroup) drawer.findViewById(R.id.contact_info_options_panel)).getChildAt(0);
        assertEquals("Own message notifications", text(row, android.R.id.text2));
        row.performClick();
        Intent intent = shadowOf((Activity) drawer.getContext()).getNextStartedActivity();
        assertEquals(CustomNotifications.class.getName(), intent.getComponent().getClassName());
        Policy.FetchValues values = Policy.FetchValues.fromIntent(intent);
        assertEquals(1, values.type);
        assertEquals(String.valueOf(id), values.value);
    }
}
