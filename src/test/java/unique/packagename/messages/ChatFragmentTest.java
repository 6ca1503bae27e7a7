/*
 * Exercises ChatFragment inside MessagesFragmentActivity under Robolectric. Each test first seeds
 * the app's message store, contacts and SIP registration as it needs. It then builds the activity
 * from an intent carrying address, login, messages type and starred flag, and waits in settle for
 * the background load to finish. Checks read adapter rows, menus, the clipboard, toasts, started
 * activities and the `PJSIPWrapper.sent` records. The message store and SIP stack are
 * process-wide, so the order of seeding, registering and opening inside a test matters.
 */
package unique.packagename.messages;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.itelcommunication.itel.R;
import com.voipswitch.messages.Message;
import com.voipswitch.pjsipwrapper.PJSIPWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import standin.ContactsProviderStandIn;
import unique.packagename.VippieApplication;
import unique.packagename.features.policies.Policy;
import unique.packagename.messages.requests.MessageType;
import unique.packagename.service.sip.SipManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatFragmentTest {

    /**
     * Login is always "me" and only the password varies. sendResendReceive registers with "" to
     * make sends fail and later with "pw" to make them succeed. commit() writes synchronously, so
     * the SIP stack started next already sees the new values.
     */
    private static void register(String password) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(getApplication()).edit().putString("settings_key_login", "me")
                .putString("settings_key_password", password).commit();
        SipManager.setContext(getApplication());
        SipManager.initStack(getApplication());
        SipManager.createAccount();
        SipManager.register();
    }

    private static Message seed(String address, int direction, String text, long time, boolean starred) {
        Message m = new Message();
        m.address = address;
        m.remoteAddress = address;
        // The address picks the conversation type: "sip:1001" gives 0, while a bare group id such
        // as "77" gives 2, matching the type that intent() puts in the extras.
        m.type = address.startsWith("sip:") ? 0 : 2;
        m.direction = direction;
        m.text = text;
        m.timestamp = time;
        m.starred = starred;
        VippieApplication.getMessageStore().addMessage(m);
        return m;
    }

    /**
     * Shorthand for a one-to-one message with sip:1001 in direction 0. The middle number is the
     * timestamp, so seed("a", 1, true) is a starred message at time 1.
     */
    private static Message seed(String text, long time, boolean starred) {
        return seed("sip:1001", 0, text, time, starred);
    }

    /**
     * The address doubles as login. The special address "load_all_starred" together with
     * starred=true asks for starred messages from every conversation.
     */
    private static Intent intent(String address, int type, boolean starred) {
        Intent intent = new Intent(getApplication(), MessagesFragmentActivity.class);
        intent.putExtra("extra_show_starred", starred);
        BaseMessagesFragment.putAddressExtra(intent, address);
        BaseMessagesFragment.putLogin(intent, address);
        BaseMessagesFragment.putMessagesType(intent, type);
        return intent;
    }

    private static ChatFragment open(Intent intent) throws Exception {
        // setup() drives the activity through create, start and resume, so chatFragment is
        // attached and has started loading before settle runs.
        ChatFragment f = Robolectric.buildActivity(MessagesFragmentActivity.class, intent).setup().get().chatFragment;
        settle(f);
        return f;
    }

    private static void act(ChatFragment f, int action, Message... messages) {
        // Hands the action id and messages to handleSelectedItems, the same entry point a
        // contextual menu selection reaches. No real menu or checked list is needed.
        f.handleSelectedItems(new RoboMenuItem(action), Arrays.asList(messages));
    }

    private static void settle(ChatFragment f) throws Exception {
        // The first pass always runs, without sleeping. Later passes run only while
        // loadingMessages is set, sleeping 10 ms each so the loader thread can post its result,
        // with a cap of 300 passes (about 3 s). If the load ends during the second pass, the main
        // looper is idled exactly twice.
        for (int i = 0; i < 300 && (i == 0 || f.loadingMessages); i++) {
            Thread.sleep(i == 0 ? 0 : 10);
            ShadowLooper.idleMainLooper();
        }
    }

    private static String row(ChatFragment f, int position, int id) {
        // A null convertView forces a freshly bound row, so the text read back reflects the
        // adapter's current data rather than a recycled view.
        View row = f.adapter.getView(position, null, f.getListView());
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void historyTitleAndScrollTo() throws Exception {
        ContactsProviderStandIn.register();
        ContactsProviderStandIn.addContact("Anna", "1001");
        register("pw");
        // Forty outgoing messages at times 1000..1039, then one of direction 1 at time 5000, give
        // 41 rows ordered oldest first.
        for (int i = 0; i < 40; i++) {
            seed("m" + i, 1000 + i, false);
        }
        seed("sip:1001", 1, "yo", 5000, false);
        Intent intent = intent("1001", 0, false);
        // Scroll target 1005 is the timestamp of "m5", the sixth message, which after the delayed
        // scroll must sit at position 5.
        BaseMessagesFragment.putScrollTo(intent, 1005);
        ChatFragment f = open(intent);
        assertEquals(41, f.adapter.getCount());
        assertEquals("m0", row(f, 0, R.id.message_row_text));
        // The direction 1 message was seeded without a status and its row shows "sending".
        assertTrue(row(f, 0, R.id.message_row_time).length() > 0 && row(f, 40, R.id.message_row_status).equals("sending"));
        assertTrue(f.getMessageAt(0).isRead());
        // The scroll to the target runs after a delay, so the looper is advanced 600 ms before the
        // position is checked.
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(5, f.getListView().getFirstVisiblePosition());

        // Presence for 1001 arrives with a host part and still updates this chat's title. The
        // title shows the contact name Anna because 1001 belongs to her.
        PJSIPWrapper.presence("sip:1001@example.org", 2, "Online");
        ShadowLooper.idleMainLooper();
        assertEquals("Anna", ((TextView) f.customTitleView.findViewById(R.id.activity_title)).getText());
        assertEquals("Online", ((TextView) f.customTitleView.findViewById(R.id.activity_title_presence)).getText());
        f.titleButton.performClick();
        assertEquals("1001", shadowOf(f.getActivity()).getNextStartedActivity().getStringExtra("EXTRA_NOT_A_CONTACT_NUMBER"));
    }

    @Test
    public void sendResendReceive() throws Exception {
        // An empty password makes the first send fail, so the message stays in the list with
        // STATUS_FAILED.
        register("");
        ChatFragment f = open(intent("1001", 0, false));
        f.inputEditText.setText("lost");
        assertEquals(View.VISIBLE, f.sendButton.getVisibility());
        f.sendButton.performClick();
        // Once the text is sent the button is hidden, which implies the input was cleared.
        assertEquals(View.GONE, f.sendButton.getVisibility());
        settle(f);
        Message failed = f.getMessageAt(0);
        assertEquals(Message.STATUS_FAILED, failed.status);
        // Action 2 resends. While registration is still failing it only raises the default
        // registration error toast.
        act(f, 2, failed);
        assertEquals(getApplication().getString(R.string.regstate_default_error), ShadowToast.getTextOfLatestToast());

        register("pw");
        // After a working registration, resending "lost" adds it again at position 1, and the IME
        // send action sends "again" at position 2. The failed original stays at 0.
        act(f, 2, failed);
        f.inputEditText.setText("again");
        f.inputEditText.onEditorAction(EditorInfo.IME_ACTION_SEND);
        settle(f);
        assertEquals("lost", f.getMessageAt(1).text);
        assertEquals(Message.STATUS_SENT, f.getMessageAt(2).status);
        assertEquals("again", PJSIPWrapper.sent.get(PJSIPWrapper.sent.size() - 1)[0]);

        // The first sender matches despite angle brackets and a host. The second belongs to
        // sip:1002 and must not appear, so only "ping" is added, as row 3.
        PJSIPWrapper.incomingMessage("<sip:1001@example.org>", "text/plain", "ping", "m1");
        PJSIPWrapper.incomingMessage("sip:1002@example.org", "text/plain", "elsewhere", "m2");
        ShadowLooper.idleMainLooper();
        assertEquals("ping", row(f, 3, R.id.message_row_text));
        assertEquals(4, f.adapter.getCount());

        // a forwarded photo goes out as a photo by its download URL, with its caption
        Message photo = f.getMessageAt(0);
        photo.messageType = MessageType.IMAGE;
        photo.attachmentState = 100;
        photo.remoteUrl = "http://h/a/beach.jpg";
        photo.metadata = "At the beach";
        // The size is recorded before forwarding so the loop below can detect the one new send.
        // Action 256 starts the target pick, and request code 34 returns sip:1002 as a type-2
        // target.
        int sent = PJSIPWrapper.sent.size();
        act(f, 256, photo);
        f.onActivityResult(34, Activity.RESULT_OK, new Intent().putExtra(Policy.FetchValues.EXTRA,
                new Policy.FetchValues("sip:1002", 2)));
        for (int i = 0; i < 100 && PJSIPWrapper.sent.size() == sent; i++) {
            Thread.sleep(10);
        }
        // Each sent record is body, recipient and content type; the body joins the photo's URL and
        // caption with a newline.
        assertEquals("http://h/a/beach.jpg\nAt the beach|sip:1002|application/x-chat-message;type=1",
                String.join("|", PJSIPWrapper.sent.get(sent)));
    }

    @Test
    public void menuFlagsAndActions() throws Exception {
        Message a = seed("a", 1, true);
        seed("b", 2, false);
        ChatFragment f = open(intent("1001", 0, false));
        RoboMenu menu = new RoboMenu();
        f.addMenuItems(menu, Arrays.asList(a, f.getMessageAt(1)));
        // For one starred and one unstarred message, actions 16, 32 and 2 (resend) are left out
        // while 8 and 4 are offered.
        assertTrue(menu.findItem(16) == null && menu.findItem(32) == null && menu.findItem(8) != null);
        assertTrue(menu.findItem(4) != null && menu.findItem(2) == null);

        // Checking both rows makes getCheckedMessages return them in list order, so the copy
        // action puts "a\nb" on the clipboard.
        f.getListView().setItemChecked(0, true);
        f.getListView().setItemChecked(1, true);
        act(f, 8, f.getCheckedMessages().toArray(new Message[0]));
        ClipboardManager clip = (ClipboardManager) getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("a\nb", clip.getPrimaryClip().getItemAt(0).getText().toString());
        act(f, 32, f.getMessageAt(0));
        act(f, 16, f.getMessageAt(1));
        act(f, 4, f.getMessageAt(0));
        // Actions 32, 16 and 4 change the store and trigger a reload. settle waits for it, after
        // which one row is left, marked with a star.
        settle(f);
        assertEquals(1, f.adapter.getCount());
        assertEquals("★ ", row(f, 0, R.id.message_row_status));
    }

    @Test
    public void emoticonPick() throws Exception {
        ChatFragment f = open(intent("1001", 0, false));
        f.inputEditText.setText("ab");
        // With the cursor between "a" and "b", the picked emoticon is inserted there followed by a
        // space, giving "a" + icon + " b".
        f.inputEditText.setSelection(1);
        f.attachmentButton.performClick();
        f.attachmentPopup.getContentView().findViewById(R.id.btn_message_toggle_emot_icons_picker).performClick();
        ViewGroup picker = (ViewGroup) f.getView().findViewById(R.id.emot_icons_picker);
        // The picker builds its rows during layout, so the looper runs and a layout is requested
        // before the first row's first icon exists.
        ShadowLooper.idleMainLooper();
        picker.requestLayout();
        ShadowLooper.idleMainLooper();
        TextView icon = (TextView) ((ViewGroup) picker.getChildAt(0)).getChildAt(0);
        icon.performClick();
        assertEquals("a" + icon.getText() + " b", f.inputEditText.getText().toString());
        // Measuring with an exact width of 0 checks that a pass before any width is known does not
        // throw.
        picker.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY), 0); // an early pass, no width yet
    }

    @Test
    public void groupStarredAndReloadRules() throws Exception {
        for (int i = 0; i < 5; i++) {
            // Five messages to group id "77", which seed gives type 2 and which a group intent
            // (type 2) loads.
            seed("77", 0, "g" + i, i, false);
        }
        ChatFragment group = open(intent("77", 2, false));
        assertEquals(5, group.adapter.getCount());
        assertEquals("77", group.normalizeAddress("77"));
        seed("a", 1, true);
        seed("b", 2, false);
        // With starred messages a (sip:1001) and c (sip:1002), the all-starred view shows both,
        // while the starred view for 1001 shows only a.
        seed("sip:1002", 0, "c", 3, true);
        assertEquals(2, open(intent("load_all_starred", 0, true)).adapter.getCount());
        ChatFragment f = open(intent("1001", 0, true));
        assertEquals(1, f.adapter.getCount());
        // One-to-one addresses gain a "sip:" prefix, while the group id "77" above is returned
        // unchanged.
        assertEquals("sip:1001", f.normalizeAddress("1001"));

        // Two reload requests during a load collapse into one pending flag. When the load result
        // arrives, that pending reload starts, so loading stays true and the flag is cleared.
        f.loadingMessages = true;
        f.onReloadRequested();
        f.onReloadRequested();
        f.handleLoadedMessages(android.os.Message.obtain(null, 0, new ArrayList<Message>()));
        assertTrue(f.loadingMessages && !f.reloadPending);
    }
}
