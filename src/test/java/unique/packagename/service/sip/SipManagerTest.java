package unique.packagename.service.sip;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.voipswitch.pjsipwrapper.PJSIPWrapper;
import com.voipswitch.sip.SipUri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class SipManagerTest {

    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        SipManager.shutdown();
        SipManager.setContext(RuntimeEnvironment.getApplication());
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("settings_key_login", "me").putString("settings_key_password", "pw")
                .putString("settings_key_server", "example.org").putString("settings_key_stun_server", "stun.example.org")
                .commit();
    }

    private void start(String key, String value, boolean account) throws SipException {
        prefs.edit().putString(key, value).commit();
        SipManager.shutdown();
        SipManager.initStack(RuntimeEnvironment.getApplication());
        if (account) {
            SipManager.createAccount();
        }
    }

    private static String[] send(String body) throws SipException {
        SipManager.sendMessage(body, SipUri.parse("sip:1001@example.org"), "text/plain", "1", "1");
        return PJSIPWrapper.sent.get(PJSIPWrapper.sent.size() - 1);
    }

    @Test
    public void withoutStackCallsReturnMinusOneAndWithoutAccountTheyThrow() throws Exception {
        assertFalse(SipManager.isInitialized());
        assertEquals(-1, SipManager.makeCall(new SipUri("1001"), false));
        assertEquals(-1, SipManager.publishPresence(2, ""));
        SipManager.hangupCall(3);

        start("settings_key_transport", "0", false);
        try {
            SipManager.makeCall(new SipUri("1001"), false);
            fail();
        } catch (SipException expected) {
        }
        try {
            send("hi");
            fail();
        } catch (SipException expected) {
        }
    }

    @Test
    public void transportModeSetsTheUriParameterAndOneCharacterBodiesArePadded() throws Exception {
        start("settings_key_transport", "1", true);
        String[] sent = send("1");
        assertEquals("1 ", sent[0]);
        assertEquals("sip:1001@example.org;lr;transport=tcp", sent[1]);
        start("settings_key_transport", "2", true);
        sent = send("ok");
        assertEquals("ok", sent[0]);
        assertEquals("sip:1001@example.org;lr;transport=tls", sent[1]);
        start("settings_key_transport", "0", true);
        assertEquals("sip:1001@example.org", send("ok")[1]);
    }

    @Test
    public void stunModeChoosesTheSipServerTheStunSettingOrNone() throws Exception {
        start("settings_key_stun_mode", "1", false);
        assertEquals("example.org", PJSIPWrapper.getConfig("stunServer"));
        start("settings_key_stun_mode", "2", false);
        assertEquals("stun.example.org", PJSIPWrapper.getConfig("stunServer"));
        start("settings_key_stun_mode", "0", false);
        assertNull(PJSIPWrapper.getConfig("stunServer"));
        prefs.edit().putString("settings_key_stun_server", "").commit();
        start("settings_key_stun_mode", "2", false);
        assertNull(PJSIPWrapper.getConfig("stunServer"));
    }
}
