/*
 * Drives SipService through its handler. run() sends a message code and idles the handler's looper
 * and then the main looper, so the work and any callbacks finish before the asserts. The test
 * sends codes 1, 2 and 3 in order and then destroys the service. Along the way it checks SIP
 * registration through VippieApplication.getSipManager(), the presence value stored by
 * PJSIPWrapper.publishMyPresence, and the C2DM REGISTER start.
 */
package unique.packagename.service;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.voipswitch.pjsipwrapper.PJSIPWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import unique.packagename.VippieApplication;
import unique.packagename.service.sip.SipManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SipServiceTest {

    private static void run(SipService service, int what) {
        service.handler.sendEmptyMessage(what);
        shadowOf(service.handler.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startRegistersRestartReregistersStopEnds() throws Exception {
        // Starts without a SIP stack, whatever an earlier test left behind.
        SipManager.shutdown();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("settings_key_login", "me").putString("settings_key_password", "pw").commit();
        ServiceController<SipService> controller = Robolectric.buildService(SipService.class).create();
        SipService service = controller.get();
        run(service, 1);
        assertTrue(VippieApplication.getSipManager().isRegistered());
        assertEquals(2, PJSIPWrapper.getConfig("presence"));
        Application app = RuntimeEnvironment.getApplication();
        // Code 1 registers with SIP and also starts C2DM registration.
        assertEquals("com.google.android.c2dm.intent.REGISTER", shadowOf(app).getNextStartedService().getAction());
        run(service, 2);
        assertTrue(VippieApplication.getSipManager().isRegistered());
        // Code 2 registers again without asking for C2DM registration again.
        assertNull(shadowOf(app).getNextStartedService());
        run(service, 3);
        // Code 3 makes the service stop itself; unregistering only happens on destroy.
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        assertFalse(VippieApplication.getSipManager().isRegistered());
    }
}
