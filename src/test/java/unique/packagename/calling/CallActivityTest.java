package unique.packagename.calling;

import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.itelcommunication.itel.R;
import com.voipswitch.sip.SipUri;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ContactsProviderStandIn;
import standin.GroupChatStandIn;
import standin.WebServiceStandIn;
import unique.packagename.contacts.ContactInfoActivity;
import unique.packagename.features.policies.Policy;
import unique.packagename.features.policies.PolicyBuilder;
import unique.packagename.http.WebService;
import unique.packagename.service.sip.SipManager;

import static com.voipswitch.pjsipwrapper.PJSIPWrapper.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallActivityTest {

    private long anna;

    @Before
    public void setUp() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("settings_key_login", "me").putString("settings_key_password", "pw")
                .putString("settings_key_server", "example.org")
                .putString(WebService.KEY_URL, WebServiceStandIn.start()).commit();
        SipManager.shutdown();
        SipManager.setContext(RuntimeEnvironment.getApplication());
        SipManager.initStack(RuntimeEnvironment.getApplication());
        SipManager.createAccount();
        ContactsProviderStandIn.register();
        anna = ContactsProviderStandIn.addContact("Anna", "48111");
    }

    private static <T extends CallActivity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String state(CallActivity activity) {
        return ((TextView) activity.findViewById(R.id.call_state)).getText().toString();
    }

    private static boolean shown(CallActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void outgoingCallShowsCalleeWithPresenceAndStateAndHangUpClosesTheScreen() {
        presence("sip:48111@example.org", 2, "Online");
        Intent info = new Intent(RuntimeEnvironment.getApplication(), ContactInfoActivity.class);
        ContactInfoActivity contact = Robolectric.buildActivity(ContactInfoActivity.class,
                info.putExtra("EXTRA_CONTACT_ID", anna)).setup().get();
        contact.findViewById(R.id.contact_info_call).performClick();
        CallScreenActivity call = open(CallScreenActivity.class, shadowOf(contact).getNextStartedActivity());

        assertEquals("Anna", ((TextView) call.findViewById(R.id.call_callee)).getText().toString());
        assertEquals(R.drawable.ic_status_green,
                shadowOf(((ImageView) call.findViewById(R.id.call_presence)).getDrawable()).getCreatedFromResId());
        assertEquals("Ringing", state(call));
        remoteAnswer(call.callHelper.getCall().callId);
        idle();
        assertEquals("Connected", state(call));
        call.findViewById(R.id.call_hangup).performClick();
        idle();
        assertTrue(call.isFinishing());
    }

    @Test
    public void incomingCallRingsWithTheCallersToneAndCanBeAnsweredOrRejected() {
        Policy policy = new PolicyBuilder().build(new Policy.FetchValues("48111", 2));
        policy.customNotificationsEnabled = true;
        policy.callTone = "content://media/internal/audio/media/7";
        policy.save();

        int callId = incomingCall("sip:48111@example.org", false);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(callId, started.getIntExtra("EXTRA_CALL_ID", -1));
        CallScreenActivity call = open(CallScreenActivity.class, started);
        assertEquals("Incoming call", state(call));
        assertTrue(shown(call, R.id.call_answer) && shown(call, R.id.call_reject) && !shown(call, R.id.call_hangup));
        assertEquals(policy.callTone, call.tone.toString());
        call.findViewById(R.id.call_answer).performClick();
        idle();
        assertEquals("Connected", state(call));

        incomingCall("sip:48222@example.org", false);
        call = open(CallScreenActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), call.tone);
        call.findViewById(R.id.call_reject).performClick();
        idle();
        assertEquals(486, call.callHelper.getCall().status);
        assertTrue(call.isFinishing());
    }

    @Test
    public void groupCallShowsChatTogglesViewsAddsMembersAndClosesOnDisconnect() throws Exception {
        long id = GroupChatStandIn.create("Team", "me", new JSONArray().put(new JSONObject().put("address", "me")));
        CallGroupChatActivity call = open(CallGroupChatActivity.class,
                CallGroupChatActivity.newIntent(RuntimeEnvironment.getApplication(), id));
        assertEquals("88881" + id, call.callHelper.getCall().uri.user);
        assertEquals("Ringing", state(call));
        assertNotNull(call.getSupportFragmentManager().findFragmentByTag("calling.extraContentFragment").getView());

        call.showChatView();
        idle();
        assertTrue(!shown(call, R.id.call_fragment_container) && call.conferenceCallItem.isVisible());
        call.onOptionsItemSelected(call.conferenceCallItem);
        assertTrue(shown(call, R.id.call_fragment_container) && !call.conferenceCallItem.isVisible());

        call.placeCall(0, SipUri.create("", "", "1003", ""), null);
        for (int i = 0; i < 200 && !GroupChatStandIn.get(id).toString().contains("1003"); i++) {
            Thread.sleep(10);
        }
        assertTrue(GroupChatStandIn.get(id).toString().contains("1003"));
        remoteHangup(call.callHelper.getCall().callId);
        idle();
        assertTrue(call.isFinishing());
    }
}
