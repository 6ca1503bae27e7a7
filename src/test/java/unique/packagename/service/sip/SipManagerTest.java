/*
 * Tests SipManager's static SIP stack against PJSIPWrapper's recorded state. start() writes the
 * server "sip.org" and one more setting, then shuts the stack down and starts it again so the
 * settings are read again. It can also create an account. Settings stay in the shared preferences
 * between calls within a test, so each start builds on the earlier ones. send() sends a text/plain
 * message and returns the content and URI last recorded in PJSIPWrapper.sent, joined by "|".
 */
package unique.packagename.service.sip;

import android.preference.PreferenceManager;

import com.voipswitch.pjsipwrapper.PJSIPWrapper;
import com.voipswitch.sip.SipUri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class SipManagerTest {

    private static void start(String key, String value, boolean account) throws SipException {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("settings_key_server", "sip.org").putString(key, value).commit();
        // PJSIPWrapper.release() clears the stored config, so each check sees only what the new
        // init set.
        SipManager.shutdown();
        SipManager.initStack(RuntimeEnvironment.getApplication());
        if (account) {
            SipManager.createAccount();
        }
    }

    private static String send(String body) throws SipException {
        SipManager.sendMessage(body, SipUri.parse("sip:1001@sip.org"), "text/plain", "1", "1");
        String[] sent = PJSIPWrapper.sent.get(PJSIPWrapper.sent.size() - 1);
        return sent[0] + "|" + sent[1];
    }

    @Test
    public void withoutStackCallsReturnMinusOneAndWithoutAccountTheyThrow() throws Exception {
        SipManager.shutdown();
        // Without a stack, the call gives -1 instead of throwing.
        assertEquals(-1, SipManager.makeCall(new SipUri("1001"), false));
        start("settings_key_transport", "0", false);
        try {
            // With a stack but no account, the same call throws SipException.
            SipManager.makeCall(new SipUri("1001"), false);
            fail();
        } catch (SipException expected) {
        }
    }

    @Test
    public void transportAndStunSettingsApplyAndOneCharacterBodiesArePadded() throws Exception {
        start("settings_key_transport", "1", true);
        // The one-character body "1" is sent as "1 ", and transport "1" adds ";lr;transport=tcp"
        // to the URI.
        assertEquals("1 |sip:1001@sip.org;lr;transport=tcp", send("1"));
        start("settings_key_outbound_proxy", "proxy.org", false);
        // The proxy gets "sip:" and the tcp suffix, because transport "1" is still set from
        // before.
        assertEquals("sip:proxy.org;lr;transport=tcp", PJSIPWrapper.getConfig("outboundProxy"));
        start("settings_key_login", "1000", true);
        SipManager.rlmiSubscribe();
        assertEquals("sip:1000@sip.org:5060;lr;transport=tcp", PJSIPWrapper.getConfig("presenceList"));
        start("settings_key_stun_mode", "1", false);
        // Stun mode "1" uses the SIP server as the STUN server.
        assertEquals("sip.org", PJSIPWrapper.getConfig("stunServer"));
        start("settings_key_stun_mode", "2", false);
        assertNull(PJSIPWrapper.getConfig("stunServer"));
        start("settings_key_stun_server", "stun.org", false);
        // Mode is still "2", so mode 2 uses the stun_server setting, which was empty before.
        assertEquals("stun.org", PJSIPWrapper.getConfig("stunServer"));
        start("settings_key_stun_mode", "0", false);
        // Mode "0" sets no STUN server even though "stun.org" is still stored.
        assertNull(PJSIPWrapper.getConfig("stunServer"));
    }
}
