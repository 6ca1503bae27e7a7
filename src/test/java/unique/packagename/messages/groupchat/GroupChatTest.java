/*
 * Robolectric tests of group chats, spanning the SIP layer, the group drawer, the group repository
 * and the contact info screen. setUp points the WebService URL at a local server from
 * WebServiceStandIn and sets the account login to "me". Groups are created on GroupChatStandIn
 * from a JSON member list, the first member being the creator, whose stored records the tests read
 * and change directly. Group requests run on threads named "group-chat", so every step that starts
 * one is followed by settle, which joins those threads and drains the main looper. tearDown does
 * the same so no request outlives its test.
 */
package unique.packagename.messages.groupchat;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.itelcommunication.itel.R;
import com.voipswitch.pjsipwrapper.PJSIPWrapper;
import com.voipswitch.sip.SipUri;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.Arrays;

import standin.ContactsProviderStandIn;
import standin.GroupChatStandIn;
import standin.WebServiceStandIn;
import unique.packagename.contacts.ContactInfoActivity;
import unique.packagename.contacts.CustomNotifications;
import unique.packagename.features.policies.Policy;
import unique.packagename.http.WebService;
import unique.packagename.messages.GroupChatRepository;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.messages.groupchat.dialog.GroupSubjectDialog;
import unique.packagename.messages.widget.GroupChatDrawer;
import unique.packagename.service.sip.SipManager;
import unique.packagename.util.StorageUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {

    /**
     * Contact id of "Anna" (number 48111), added fresh in each setUp. Members with address 48111
     * resolve to her name, and her info screen is opened by this id.
     */
    private long anna;

    @Before
    public void setUp() throws Exception {
        ContactsProviderStandIn.register();
        // The login "me" makes any group member with address "me" the device's own account.
        anna = ContactsProviderStandIn.addContact("Anna", "48111");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(WebService.KEY_URL, WebServiceStandIn.start())
                .putString("settings_key_login", "me").commit();
    }

    /** A group on the stand-in, its avatar stored; the first member creates it. */
    private static long seed(String... members) throws Exception {
        // Each member adds ",{address:m,userId:m}", and substring(1) drops the leading comma;
        // ("me", "48111") gives [{address:me,userId:me},{address:48111,userId:48111}]. org.json
        // accepts the unquoted names and values. At least one member is required, since an empty
        // call fails on substring and members[0].
        String json = "";
        for (String m : members) {
            json += ",{address:" + m + ",userId:" + m + "}";
        }
        long id = GroupChatStandIn.create("", members[0], new JSONArray("[" + json.substring(1) + "]"));
        // A 4x4 JPEG named after the group id is written into the avatars directory, so the drawer
        // can show a bitmap avatar for the group.
        try (FileOutputStream out = new FileOutputStream(StorageUtils.getDirectoryPath("avatars/") + id + ".jpg")) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return id;
    }

    private static GroupChatDrawer open(long id) throws Exception {
        // Group conversations are opened by id as the address with messages type 2.
        Intent intent = new Intent().putExtra("EXTRA_ADDRESS", "" + id).putExtra("MESSAGES_TYPE", 2);
        GroupChatDrawerFragment host = (GroupChatDrawerFragment) Robolectric.buildActivity(
                MessagesFragmentActivity.class, intent).setup().get().getSupportFragmentManager()
                .findFragmentByTag("group_drawer");
        // The drawer's group data comes from a request, so settle runs before the drawer is
        // returned.
        settle();
        return host.drawer;
    }

    /** No request of a test outlives it. */
    @After
    public void tearDown() throws InterruptedException {
        settle();
    }

    /** Runs the main looper and waits for the group requests, also those that it starts, until both rest. */
    private static void settle() throws InterruptedException {
        boolean busy = true;
        while (busy) {
            // Posted answers are handled first, since handling them can start further group
            // requests.
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                // Each group-chat thread is joined to completion. Finding one forces another pass,
                // because its answer is still queued on the main looper.
                if ("group-chat".equals(t.getName())) {
                    t.join();
                    busy = true;
                }
            }
            // a request that ended before the look above has already posted its answer
            busy |= !shadowOf(Looper.getMainLooper()).isIdle();
        }
    }

    private static String text(Activity root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Member records come straight from the server's stored group. The tests put status or name
     * into them before opening a drawer and read status and admin flags back after actions.
     */
    private static JSONObject member(long id, int index) throws Exception {
        return GroupChatStandIn.get(id).getJSONArray("members").getJSONObject(index);
    }

    private static String menu(GroupChatDrawer drawer, int row) {
        ((RecyclerView) drawer.findViewById(R.id.gc_drawer_list)).findViewHolderForAdapterPosition(row).itemView
                .performClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String items = "";
        for (int i = 0; i < menu.getCount(); i++) {
            // Each resolved label gets a trailing ";", so a menu reads like "View
            // profile;Call;Message;".
            items += menu.getContext().getString((Integer) menu.getItemAtPosition(i)) + ";";
        }
        return items;
    }

    private static Intent pick(GroupChatDrawer drawer, int row, String item) throws Exception {
        // The label's index in the current menu gives the position to click, so the same helper
        // works whichever items the row offers.
        int position = Arrays.asList(menu(drawer, row).split(";")).indexOf(item);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, position, 0);
        settle();
        // Returns the activity the action started, or null when it only changed the group.
        return shadowOf((Activity) drawer.getContext()).getNextStartedActivity();
    }

    @Test
    public void membersMessageReachesTheGroupConversationWhichOffersTheGroupCall() throws Exception {
        SipManager.setContext(RuntimeEnvironment.getApplication());
        SipManager.initStack(RuntimeEnvironment.getApplication());
        // SIP is initialised but not registered; the incoming group message is delivered straight
        // through PJSIPWrapper.
        long id = seed("me", "48111");
        PJSIPWrapper.incomingGroupMessage(id, "48111", "text/plain", "hi all", "g1");
        settle();
        assertTrue(GroupChatRepository.findById(id).members.size() == 2);
        Notification n = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(
                Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        Intent chat = shadowOf(n.contentIntent).getSavedIntent();
        // The notification's intent opens the same conversation open() builds: the group id as
        // address, type 2.
        assertEquals(id + " 2", chat.getStringExtra("EXTRA_ADDRESS") + " " + chat.getIntExtra("MESSAGES_TYPE", 0));

        MessagesFragmentActivity activity = (MessagesFragmentActivity) open(id).getContext();
        ListView list = activity.chatFragment.getListView();
        View row = list.getAdapter().getView(0, null, list);
        // The row shows the message text, and its status view shows the sender's contact name
        // instead of 48111.
        assertEquals("hi all Anna", text(row, R.id.message_row_text) + " " + text(row, R.id.message_row_status));
        shadowOf(activity).clickMenuItem(R.id.messages_menu_call);
        SipUri call = (SipUri) shadowOf(activity).getNextStartedActivity().getSerializableExtra("EXTRA_CALL_URI");
        // The group call's user is "88881" followed by the group id, so group 5 would be called as
        // 888815.
        assertEquals("88881" + id, call.user);
    }

    @Test
    public void drawerShowsTheGroupByMode() throws Exception {
        long id = seed("me", "48111", "48999");
        // The third member is marked deleted on the server, so only two participants are counted.
        member(id, 2).put("status", GroupChatMemberStatus.DELETED);
        GroupChatDrawer drawer = open(id);
        // "me" created this group, so the drawer is in admin mode: the add-member icon shows and
        // an empty subject reads "Set up subject".
        assertEquals(View.VISIBLE, drawer.findViewById(R.id.gc_add_member_icon).getVisibility());
        assertEquals("Set up subject", text(drawer, R.id.gc_subject_edit));
        assertEquals("Participants: 2", text(drawer, R.id.gc_participants_text));
        assertTrue(text(drawer, R.id.gc_group_date).matches("Created \\d.* by me"));
        assertTrue(((ImageView) drawer.findViewById(R.id.avatar_image)).getDrawable() instanceof BitmapDrawable);
        ((ViewGroup) drawer.findViewById(R.id.contact_info_options_panel)).getChildAt(0).performClick();
        Intent intent = shadowOf((Activity) drawer.getContext()).getNextStartedActivity();
        Policy.FetchValues values = Policy.FetchValues.fromIntent(intent);
        // The first option opens CustomNotifications with the group id as value and type 1.
        assertEquals(CustomNotifications.class.getName() + id + 1,
                intent.getComponent().getClassName() + values.value + values.type);

        // an admin that is not the account, and the account without the flag: user mode
        long id2 = seed("48111", "me");
        drawer = open(id2);
        assertEquals(View.INVISIBLE, drawer.findViewById(R.id.gc_add_member_icon).getVisibility());
        assertEquals("No subject", text(drawer, R.id.gc_subject_edit));
        assertTrue(text(drawer, R.id.gc_group_date).endsWith(" by Anna"));
        // In user mode the other member's menu has no admin items.
        assertEquals("View profile;Call;Message;", menu(drawer, 0));
        // a plain member's delete makes only that member leave
        drawer.findViewById(R.id.gc_action_btn_container).performClick();
        settle();
        assertEquals(GroupChatMemberStatus.DELETED, member(id2, 1).getInt("status"));

        // both groups are in common with Anna: listed in her info (no kicked members), a tap opens one
        ListView list = (ListView) Robolectric.buildActivity(ContactInfoActivity.class, new Intent().putExtra(
                "EXTRA_CONTACT_ID", anna)).setup().get().findViewById(R.id.contact_info_common_groups);
        View row = list.getAdapter().getView(0, null, list);
        // Row 0 is the first group; its member names list "me" and Anna but not the deleted 48999.
        assertEquals("Group chat: me, Anna", text(row, R.id.group_name) + ": " + text(row, R.id.group_name_members));
        list.performItemClick(row, 0, 0);
        assertEquals("" + id, shadowOf((Activity) list.getContext()).getNextStartedActivity()
                .getStringExtra("EXTRA_ADDRESS"));
    }

    @Test
    public void drawerActionsReachServerRepositoryAndScreens() throws Exception {
        long id = seed("me", "48999");
        // 48999 has a server name but no local contact, which later puts "Add to contacts" first
        // in its menu.
        member(id, 1).put("name", "Zed");
        GroupChatDrawer drawer = open(id);
        Activity activity = (Activity) drawer.getContext();
        // The custom title responds to a click with a listener.
        assertTrue(((MessagesFragmentActivity) activity).chatFragment.customTitleView.performClick());
        // On the first pass the dialog starts empty and on the second it shows the saved "Trip".
        // The padded input is trimmed, and the drawer updates before the server call has finished.
        for (String subject : Arrays.asList("", "Trip")) {
            drawer.findViewById(R.id.gc_subject_edit).performClick();
            GroupSubjectDialog dialog = (GroupSubjectDialog) ShadowDialog.getLatestDialog();
            assertEquals(subject, dialog.subjectInput.getText().toString());
            dialog.subjectInput.setText("  Trip  ");
            dialog.okButton.performClick();
            assertEquals("Trip", text(drawer, R.id.gc_subject_edit));
            settle();
        }
        assertEquals("Trip", GroupChatStandIn.get(id).getString("subject"));
        assertEquals("Trip", GroupChatRepository.findById(id).subject);
        assertEquals("Trip", text(activity, R.id.activity_title));

        drawer.findViewById(R.id.gc_add_member_icon).performClick();
        // The add-member icon starts a contact picker. Returning Anna's contact id adds 48111 as
        // member index 2.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("contact_id", anna));
        settle();
        assertTrue(menu(drawer, 1).startsWith("Add to contacts;"));
        assertEquals("View profile;Make admin;Remove from group;Call;Message;", menu(drawer, 2));
        // "Make admin" and "Remove admin" swap in the same menu slot, so the second pick finds the
        // other label.
        pick(drawer, 2, "Make admin");
        assertTrue(GroupChatRepository.findById(id).members.get(2).isAdmin);
        pick(drawer, 2, "Remove admin");
        assertFalse(member(id, 2).getBoolean("admin"));
        assertEquals("48999", pick(drawer, 1, "Add to contacts").getStringExtra("phone"));
        assertEquals(anna, pick(drawer, 2, "View profile").getLongExtra("EXTRA_CONTACT_ID", 0));
        assertTrue(pick(drawer, 2, "Call").hasExtra("EXTRA_CALL_URI"));
        assertEquals("48111", pick(drawer, 2, "Message").getStringExtra("EXTRA_ADDRESS"));
        pick(drawer, 1, "Remove from group");
        assertEquals(GroupChatMemberStatus.DELETED, member(id, 1).getInt("status"));
        // Removing 48999 leaves "me" and Anna, so the count goes back to 2.
        assertEquals("Participants: 2", text(drawer, R.id.gc_participants_text));

        drawer.findViewById(R.id.gc_action_btn_container).performClick();
        // The admin's action button finishes the activity at once, and the group deletion finishes
        // in the background. settle is needed before the server and repository are checked.
        assertTrue(activity.isFinishing());
        settle();
        assertNull(GroupChatStandIn.get(id));
        assertNull(GroupChatRepository.findById(id));
    }
}
