/*
 * Robolectric tests for the call screens: an outgoing call, a call placed from a chat's menu, an
 * incoming call with a caller's custom tone and vibration, and a group call. setUp points the web
 * service at WebServiceStandIn, prepares the SIP stack and account through SipManager, and
 * registers the contacts provider. The static PJSIPWrapper helpers act as the remote side
 * answering, hanging up or calling in. Call state is read from the call_state label only after the
 * main looper has been drained, so posted updates have reached the screen.
 */
package unique.packagename.calling;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.itelcommunication.itel.R;
import com.voipswitch.sip.SipUri;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVibrator;

import standin.ContactsProviderStandIn;
import standin.GroupChatStandIn;
import standin.WebServiceStandIn;
import unique.packagename.features.policies.Policy;
import unique.packagename.features.policies.PolicyBuilder;
import unique.packagename.http.WebService;
import unique.packagename.messages.BaseMessagesFragment;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.service.sip.SipManager;

import static com.voipswitch.pjsipwrapper.PJSIPWrapper.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // commit is synchronous, so the URL is stored before SipManager is set up.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(WebService.KEY_URL, WebServiceStandIn.start()).commit();
        SipManager.setContext(app);
        SipManager.initStack(app);
        SipManager.createAccount();
        ContactsProviderStandIn.register();
    }

    /**
     * setup takes the activity through create, start, resume and visible. The main looper is then
     * drained, so tasks posted during startup have run before the test inspects the activity.
     */
    private static <T extends CallActivity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Drains the main looper first, so the label reflects every state change posted so far.
     */
    private static String state(CallActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) activity.findViewById(R.id.call_state)).getText().toString();
    }

    @Test
    public void outgoingCallShowsCalleeAndStateUntilHangUp() {
        // The callee's number matches a stored contact, so the screen shows the contact's name
        // rather than the number.
        ContactsProviderStandIn.addContact("Anna", "48111");
        CallScreenActivity call = open(CallScreenActivity.class,
                CallActivity.createIntent(app, SipUri.create("48111", "", "48111", ""), false));

        assertEquals("Anna", ((TextView) call.findViewById(R.id.call_callee)).getText().toString());
        assertEquals("Ringing", state(call));
        // The remote side answers by the call's id, which moves the label from Ringing to
        // Connected.
        remoteAnswer(call.callHelper.getCall().callId);
        assertEquals("Connected", state(call));
        call.findViewById(R.id.call_hangup).performClick();
        // Called only to drain the looper, so the hang-up is processed before isFinishing is
        // checked.
        state(call);
        assertTrue(call.isFinishing());
    }

    @Test
    public void chatMenuCallsTheContactAndAnEmptyAddressCallsNobody() {
        // Runs once with a real address and once with an empty one. For the empty address, the
        // video-call menu item must start no activity at all.
        for (String address : new String[] {"48111", ""}) {
            Intent chat = new Intent(app, MessagesFragmentActivity.class);
            BaseMessagesFragment.putAddressExtra(chat, address);
            BaseMessagesFragment.putLogin(chat, address);
            MessagesFragmentActivity activity = Robolectric.buildActivity(MessagesFragmentActivity.class, chat)
                    .setup().get();
            shadowOf(activity).clickMenuItem(R.id.messages_menu_video_call);
            Intent call = shadowOf(activity).getNextStartedActivity();
            if (address.isEmpty()) {
                assertEquals(null, call);
            } else {
                assertEquals(CallScreenActivity.class.getName(), call.getComponent().getClassName());
                assertEquals("48111", ((SipUri) call.getSerializableExtra("EXTRA_CALL_URI")).user);
                assertTrue(call.getBooleanExtra("EXTRA_CALL_VIDEO", false));
            }
        }
    }

    @Test
    public void incomingCallRingsWithCallersToneAndIsAnsweredOrRejected() {
        // Stores custom call settings for the caller's number before the call arrives, so the call
        // screen picks up that tone and the long vibration.
        Policy policy = new PolicyBuilder().build(new Policy.FetchValues("48111", 2));
        policy.customNotificationsEnabled = true;
        policy.callTone = "content://media/internal/audio/media/7";
        policy.callVibration = "long";
        policy.save();
        // The incoming call starts the call screen from the application context; the test then
        // builds that screen from the captured intent.
        incomingCall("sip:48111@sip.org", false);
        CallScreenActivity call = open(CallScreenActivity.class, shadowOf(app).getNextStartedActivity());
        assertEquals("Incoming call", state(call));
        assertTrue(call.findViewById(R.id.call_reject).isShown() && !call.findViewById(R.id.call_hangup).isShown());
        assertEquals(policy.callTone, call.tone.toString());
        ShadowVibrator vibrator = shadowOf(app.getSystemService(Vibrator.class));
        // Index 1 of a vibration pattern is the first on-time; the long setting yields 1000 ms
        // here.
        assertTrue(vibrator.isVibrating() && vibrator.getPattern()[1] == 1000);
        call.findViewById(R.id.call_answer).performClick();
        assertEquals("Connected", state(call));
        // Answering stops the vibration.
        assertFalse(vibrator.isVibrating());
        call.findViewById(R.id.call_chat).performClick();
        assertEquals("48111", shadowOf(call).getNextStartedActivity().getStringExtra("EXTRA_ADDRESS"));

        // A second caller with no stored settings is rejected instead of answered.
        incomingCall("sip:48222@sip.org", false);
        call = open(CallScreenActivity.class, shadowOf(app).getNextStartedActivity());
        call.findViewById(R.id.call_reject).performClick();
        state(call);
        // The rejected call ends with status 486, and the screen closes.
        assertEquals(486, call.callHelper.getCall().status);
        assertTrue(call.isFinishing());
    }

    @Test
    public void groupCallTogglesChatAddsMembersAndClosesOnDisconnect() throws Exception {
        // Creates a group chat with a single member and returns its id, which the group call's SIP
        // user is built from.
        long id = GroupChatStandIn.create("Team", "me", new JSONArray("[{address:me}]"));
        CallGroupChatActivity call = Robolectric.buildActivity(CallGroupChatActivity.class,
                CallGroupChatActivity.newIntent(app, id)).setup().recreate().get(); // turned: one chat, restored
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, call.getSupportFragmentManager().getFragments().size());
        // The call's user is the digits 88881 followed by the chat id, so chat 5 would give
        // 888815.
        assertEquals("88881" + id, call.callHelper.getCall().uri.user);
        View callView = call.findViewById(R.id.call_fragment_container);
        call.showChatView();
        state(call);
        // While the chat view shows, the call view is hidden and the conference-call item is
        // visible; choosing that item swaps them back.
        assertTrue(call.conferenceCallItem.isVisible() && !callView.isShown());
        call.onOptionsItemSelected(call.conferenceCallItem);
        assertTrue(callView.isShown() && !call.conferenceCallItem.isVisible());

        // The member is added through the contact picker, whose result carries the new contact's
        // id.
        long cid = ContactsProviderStandIn.addContact("Cid", "1003");
        shadowOf(call).clickMenuItem(R.id.gc_action_add_member);
        shadowOf(call).receiveResult(shadowOf(call).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("contact_id", cid));
        // Waits up to 5 seconds for each running thread named group-chat, so its work is done
        // before the stored chat is checked.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("group-chat".equals(t.getName())) {
                t.join(5000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(GroupChatStandIn.get(id).toString().contains("1003"));
        // Both the callee label and the activity title show the group's name.
        assertEquals("Team Team", ((TextView) call.findViewById(R.id.call_callee)).getText() + " "
                + ((TextView) call.findViewById(R.id.activity_title)).getText());
        // A remote hang-up alone is enough to close the group call screen.
        remoteHangup(call.callHelper.getCall().callId);
        state(call);
        assertTrue(call.isFinishing());
    }
}
