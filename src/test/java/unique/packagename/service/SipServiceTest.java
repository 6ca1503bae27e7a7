package unique.packagename.service;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.voipswitch.pjsipwrapper.PJSIPWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unique.packagename.VippieApplication;
import unique.packagename.service.sip.SipManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SipServiceTest {

    @Before
    public void setUp() throws Exception {
        SipManager.shutdown();
    }

    private static SipService start(String password) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("settings_key_login", "me").putString("settings_key_password", password)
                .putString("settings_key_server", "example.org").commit();
        SipService service = Robolectric.buildService(SipService.class).create().startCommand(0, 1).get();
        idle(service);
        return service;
    }

    private static void idle(SipService service) {
        shadowOf(service.handler.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startRegistersRestartRegistersAgainAndStopEndsTheService() {
        SipService service = start("pw");
        assertSame(service, VippieApplication.get().getSipService());
        assertTrue(SipManager.isInitialized());
        assertTrue(VippieApplication.getSipManager().isRegistered());
        // the registration broadcast reached the app: it published itself online
        assertEquals(2, PJSIPWrapper.getConfig("presence"));

        service.handler.sendEmptyMessage(2);
        idle(service);
        assertTrue(VippieApplication.getSipManager().isRegistered());
        assertEquals(1, PJSIPWrapper.getAccounts().length);

        service.handler.sendEmptyMessage(3);
        idle(service);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void refusedRegistrationLeavesTheAccountUnregistered() {
        start("");
        assertTrue(SipManager.isInitialized());
        assertFalse(VippieApplication.getSipManager().isRegistered());
        assertEquals(null, PJSIPWrapper.getConfig("presence"));
    }
}
