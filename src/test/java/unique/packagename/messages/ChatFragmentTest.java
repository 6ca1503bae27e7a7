package unique.packagename.messages;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.itelcommunication.itel.R;
import com.voipswitch.messages.Message;
import com.voipswitch.messages.MessageStore;
import com.voipswitch.pjsipwrapper.PJSIPWrapper;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.ContactsProviderStandIn;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.ContactInfoActivity;
import unique.packagename.service.SipService;
import unique.packagename.service.sip.SipManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatFragmentTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private MessageStore store;

    @Before
    public void setUp() throws Exception {
        store = VippieApplication.getMessageStore();
        ContactsProviderStandIn.register();
        ContactsProviderStandIn.addContact("Anna", "1001");
    }

    private void register(String password) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("settings_key_login", "me")
                .putString("settings_key_password", password).putString("settings_key_server", "example.org").commit();
        SipManager.setContext(app);
        SipManager.initStack(app);
        SipManager.createAccount();
        SipManager.register();
    }

    private Message seed(String address, int type, int direction, String text, long time, boolean starred) {
        Message m = new Message();
        m.address = address;
        m.type = type;
        m.direction = direction;
        m.text = text;
        m.timestamp = time;
        m.starred = starred;
        m.status = Message.STATUS_SENT;
        store.addMessage(m);
        return m;
    }

    private Message seed(String text, long time, boolean starred) {
        return seed("sip:1001", 0, Message.DIRECTION_INCOMING, text, time, starred);
    }

    private static Intent intent(String address, int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessagesFragmentActivity.class);
        BaseMessagesFragment.putAddressExtra(intent, address);
        BaseMessagesFragment.putLogin(intent, address);
        BaseMessagesFragment.putMessagesType(intent, type);
        return intent;
    }

    private static ChatFragment open(Intent intent) throws Exception {
        ChatFragment fragment = Robolectric.buildActivity(MessagesFragmentActivity.class, intent).setup().get().chatFragment;
        settle(fragment);
        return fragment;
    }

    private static ChatFragment open(String address, int type) throws Exception {
        return open(intent(address, type));
    }

    /** Runs the UI thread until the loader thread is done. */
    private static void settle(ChatFragment fragment) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (fragment) {
                if (!fragment.loadingMessages) {
                    return;
                }
            }
            Thread.sleep(10);
        }
    }

    private static String row(ChatFragment f, int position, int id) {
        View row = f.adapter.getView(position, null, f.getListView());
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void historyShowsTheConversationAndReadsItsIncomingMessages() throws Exception {
        Message in = seed("hi", 1000, false);
        seed("sip:1001", 0, Message.DIRECTION_OUTGOING, "yo", 2000, false);
        seed("sip:1002", 0, Message.DIRECTION_INCOMING, "other", 1500, false);
        ChatFragment f = open("1001", 0);

        assertEquals(2, f.adapter.getCount());
        assertEquals("hi", row(f, 0, R.id.message_row_text));
        assertEquals("yo", row(f, 1, R.id.message_row_text));
        assertEquals(app.getString(R.string.message_status_sent), row(f, 1, R.id.message_row_status));
        assertFalse(row(f, 0, R.id.message_row_time).isEmpty());
        LinearLayout outgoing = (LinearLayout) f.adapter.getView(1, null, f.getListView());
        assertEquals(Gravity.END, outgoing.getGravity() & Gravity.END);
        assertTrue(store.getMessage(in.id).isRead());
    }

    @Test
    public void groupAndStarredViewsLoadTheirMessages() throws Exception {
        for (int i = 0; i < 5; i++) {
            seed("77", 2, Message.DIRECTION_INCOMING, "g" + i, 1000 + i, false);
        }
        assertEquals(5, open("77", 2).adapter.getCount());

        seed("a", 1000, true);
        seed("b", 2000, false);
        seed("sip:1002", 0, Message.DIRECTION_INCOMING, "c", 3000, true);
        Intent one = intent("1001", 0);
        BaseMessagesFragment.putShowStarred(one);
        assertEquals(1, open(one).adapter.getCount());
        Intent all = intent("load_all_starred", 0);
        BaseMessagesFragment.putShowStarred(all);
        assertEquals(2, open(all).adapter.getCount());
    }

    @Test
    public void scrollToShowsTheMessageAtThatTime() throws Exception {
        for (int i = 0; i < 60; i++) {
            seed("m" + i, 1000 + i, false);
        }
        Intent intent = intent("1001", 0);
        BaseMessagesFragment.putScrollTo(intent, 1005);
        ChatFragment f = open(intent);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(5, f.getListView().getFirstVisiblePosition());
        assertEquals(-1L, f.scrollToTime);
    }

    @Test
    public void sendStoresSendsOverSipAndKeepsAlive() throws Exception {
        register("pw");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("settings_key_send_keep_alive", "true").commit();
        Robolectric.buildService(SipService.class).create();
        ChatFragment f = open("1001", 0);
        f.inputEditText.setText("hello");
        assertEquals(View.VISIBLE, f.sendButton.getVisibility());
        f.inputEditText.setText("");
        assertEquals(View.GONE, f.sendButton.getVisibility());

        int broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
        f.inputEditText.setText("hello");
        f.sendButton.performClick();
        f.inputEditText.setText("again");
        f.inputEditText.onEditorAction(EditorInfo.IME_ACTION_SEND);
        settle(f);

        assertEquals("", f.inputEditText.getText().toString());
        List<Message> sent = store.getMessages(0, "sip:1001");
        assertEquals("hello", sent.get(0).text);
        assertTrue(sent.get(1).isOutgoing());
        assertEquals(Message.STATUS_SENT, sent.get(1).status);
        String[] last = PJSIPWrapper.sent.get(PJSIPWrapper.sent.size() - 1);
        assertEquals("again", last[0]);
        assertTrue(last[1].contains("1001"));
        assertEquals(2, f.adapter.getCount());
        // each send reports its status and re-registers (the keep-alive)
        assertEquals(broadcasts + 4, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
    }

    @Test
    public void receivedSipMessageIsStoredAndShownInItsConversation() throws Exception {
        register("pw");
        ChatFragment f = open("1001", 0);
        PJSIPWrapper.incomingMessage("<sip:1001@example.org>", "text/plain", "ping", "m1");
        PJSIPWrapper.incomingMessage("sip:1002@example.org", "text/plain", "elsewhere", "m2");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, f.adapter.getCount());
        assertEquals("ping", row(f, 0, R.id.message_row_text));
        assertEquals(1, store.getMessages(0, "sip:1002").size());
    }

    @Test
    public void copyStarAndDeleteActOnTheCheckedMessages() throws Exception {
        seed("one", 1000, false);
        seed("two", 2000, false);
        ChatFragment f = open("1001", 0);
        f.getListView().setItemChecked(0, true);
        f.getListView().setItemChecked(1, true);

        f.handleSelectedItems(new RoboMenuItem(8), f.getCheckedMessages());
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("one\ntwo", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        f.handleSelectedItems(new RoboMenuItem(16), f.getCheckedMessages());
        settle(f);
        assertEquals(2, store.getMessagesFor(0, new JSONArray()).size());
        f.handleSelectedItems(new RoboMenuItem(32), Arrays.asList(f.getMessageAt(0)));
        settle(f);
        assertEquals(1, store.getMessagesFor(0, new JSONArray()).size());
        assertEquals(app.getString(R.string.message_row_starred), row(f, 1, R.id.message_row_status));

        f.handleSelectedItems(new RoboMenuItem(4), Arrays.asList(f.getMessageAt(0)));
        settle(f);
        assertEquals(1, f.adapter.getCount());
        assertEquals("two", row(f, 0, R.id.message_row_text));
    }

    @Test
    public void failedMessageIsResentOnlyWhenRegistered() throws Exception {
        register("");
        ChatFragment f = open("1001", 0);
        f.inputEditText.setText("lost");
        f.sendButton.performClick();
        settle(f);
        Message failed = f.getMessageAt(0);
        assertEquals(Message.STATUS_FAILED, failed.status);
        RoboMenu menu = new RoboMenu();
        f.addMenuItems(menu, Arrays.asList(failed));

        f.handleSelectedItems(menu.findItem(2), Arrays.asList(failed));
        assertEquals(app.getString(R.string.regstate_default_error), ShadowToast.getTextOfLatestToast());
        register("pw");
        f.handleSelectedItems(menu.findItem(2), Arrays.asList(failed));
        settle(f);
        Message resent = store.getMessages(0, "sip:1001").get(1);
        assertEquals("lost", resent.text);
        assertEquals(Message.STATUS_SENT, resent.status);
    }

    @Test
    public void pickedEmoticonIsInsertedAtTheCursor() throws Exception {
        register("pw");
        ChatFragment f = open("1001", 0);
        f.inputEditText.setText("ab");
        f.inputEditText.setSelection(1);
        f.attachmentButton.performClick();
        f.attachmentPopup.getContentView().findViewById(R.id.btn_message_toggle_emot_icons_picker).performClick();
        assertTrue(f.isEmotPickerVisible());
        ViewGroup picker = (ViewGroup) f.getView().findViewById(R.id.emot_icons_picker);
        // the picker pages its icons when measured; the pages appear on the next layout pass
        shadowOf(Looper.getMainLooper()).idle();
        picker.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();

        TextView icon = (TextView) ((ViewGroup) picker.getChildAt(0)).getChildAt(0);
        icon.performClick();
        assertEquals("a" + icon.getText() + " b", f.inputEditText.getText().toString());
    }

    @Test
    public void titleShowsNameAndPresenceAndOpensTheContact() throws Exception {
        register("pw");
        ChatFragment f = open("1001", 0);
        assertEquals("Anna", ((TextView) f.customTitleView.findViewById(R.id.activity_title)).getText().toString());
        PJSIPWrapper.presence("sip:1001@example.org", 2, "Online");
        shadowOf(Looper.getMainLooper()).idle();
        TextView presence = (TextView) f.customTitleView.findViewById(R.id.activity_title_presence);
        assertEquals("Online", presence.getText().toString());

        f.titleButton.performClick();
        Intent next = shadowOf(f.getActivity()).getNextStartedActivity();
        assertEquals(ContactInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1001", next.getStringExtra("EXTRA_NOT_A_CONTACT_NUMBER"));
    }

    @Test
    public void menuOffersOnlyActionsValidForEverySelectedMessage() throws Exception {
        ChatFragment f = open("1001", 0);
        Message starred = seed("a", 1, true);
        Message media = seed("/f.jpg", 3, false);
        media.attachmentState = 0;

        RoboMenu menu = new RoboMenu();
        f.addMenuItems(menu, Arrays.asList(starred, seed("b", 2, false)));
        assertNull(menu.findItem(16));
        assertNull(menu.findItem(32));
        assertTrue(menu.findItem(8) != null && menu.findItem(4) != null && menu.findItem(256) != null);
        menu = new RoboMenu();
        f.addMenuItems(menu, Arrays.asList(starred, media));
        assertNull(menu.findItem(8));
        menu = new RoboMenu();
        f.addMenuItems(menu, Arrays.asList(starred));
        assertTrue(menu.findItem(32) != null && menu.findItem(2) == null);
    }

    @Test
    public void reloadRequestsCoalesceWhileALoadRuns() throws Exception {
        ChatFragment f = open("1001", 0);
        synchronized (f) {
            f.loadingMessages = true;
        }
        f.onReloadRequested();
        f.onReloadRequested();
        assertTrue(f.reloadPending);
        f.handleLoadedMessages(android.os.Message.obtain(null, 0, new ArrayList<Message>()));
        assertFalse(f.reloadPending);
        assertTrue(f.loadingMessages);
        settle(f);
        assertFalse(f.loadingMessages);
    }

    @Test
    public void normalizeAddressAddsTheSipSchemeToDirectAddressesOnly() throws Exception {
        ChatFragment direct = open("1001", 0);
        assertEquals("sip:1001", direct.normalizeAddress("1001"));
        assertEquals("sip:1001", direct.normalizeAddress("sip:1001"));
        assertEquals("77", open("77", 2).normalizeAddress("77"));
    }
}
