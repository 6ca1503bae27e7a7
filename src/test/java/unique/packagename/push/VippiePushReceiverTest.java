/*
 * Robolectric tests that broadcast C2DM intents and check how the app's push receiver reacts. They
 * check the registration id saved in the "com.google.android.c2dm" preferences and the token the
 * web service holds for the login, read through PushStandIn.token(login). They also check the
 * retry alarms and back-off, and which activity a pushed message starts. setUp stores the web
 * service URL from WebServiceStandIn.start(), a login and a known registration id "t1". send()
 * broadcasts and idles the main looper so the receivers have run. Effects at the server can arrive
 * later, so the tests poll for them with short sleeps.
 */
package unique.packagename.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import standin.PushStandIn;
import standin.WebServiceStandIn;
import unique.packagename.contacts.ContactsFragmentActivity;
import unique.packagename.http.WebService;

@RunWith(RobolectricTestRunner.class)
public class VippiePushReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * The receiver keeps "dm_registration" and "backoff" here.
     */
    private final SharedPreferences c2dm = app.getSharedPreferences("com.google.android.c2dm", 0);
    /**
     * A login unique to each test instance, so tokens stored by other tests never match.
     */
    private final String login = "push" + System.nanoTime();

    @Before
    public void setUp() throws Exception {
        // "t1" is the id already registered with the server, so receiving "t1" again counts as no
        // change.
        settings.edit().putString(WebService.KEY_URL, WebServiceStandIn.start())
                .putString("settings_key_login", login).putString("settings_key_push_reg_id", "t1").commit();
    }

    @Test
    public void registrationIsSentWhenChangedAndUnregisteredOnLogout() throws Exception {
        send(registration("registration_id", "t1"));
        // Gives any background send time to happen before asserting that none did.
        Thread.sleep(300);
        assertNull(PushStandIn.token(login));
        // "t2" differs from the stored id, so it is saved and then sent to the server.
        send(registration("registration_id", "t2"));
        assertEquals("t2", c2dm.getString("dm_registration", null));
        awaitToken("t2");

        // Unregistering drops the saved id and clears the server's token for the login.
        send(registration("unregistered", "x"));
        assertNull(c2dm.getString("dm_registration", null));
        awaitToken(null);
        send(new Intent("com.google.android.c2dm.intent.LOGOUT_vps"));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Polls up to 200 × 20 ms = 4 s until the last broadcast is the logout answer.
        for (int i = 0; i < 200 && !sent.get(sent.size() - 1).hasExtra("logout_state"); i++) {
            Thread.sleep(20);
        }
        assertTrue(sent.get(sent.size() - 1).getBooleanExtra("logout_state", false));
    }

    @Test
    public void serviceErrorRetriesWithDoublingBackOff() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        send(registration("error", "SERVICE_NOT_AVAILABLE"));
        send(registration("error", "SERVICE_NOT_AVAILABLE"));
        // The second alarm is 60000 ms out and the stored back-off is twice that, 120000, so each
        // error doubles the delay. Exact equality holds because Robolectric's clock does not move
        // by itself.
        assertEquals(SystemClock.elapsedRealtime() + 60000, alarms.peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(120000, c2dm.getLong("backoff", 0));

        send(new Intent("com.google.android.c2dm.intent.RETRY"));
        // A RETRY broadcast starts a new registration with the sender id.
        assertEquals("YOUR_C2DM_SENDER_ID", shadowOf(app).getNextStartedService().getStringExtra("sender"));
        VippiePushReceiver.setPushEnabled(app, false);
        // Turning push off starts an UNREGISTER request.
        assertEquals("com.google.android.c2dm.intent.UNREGISTER", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void pushStartsThePushScreenOrOpensTheAppWhenLoggedOut() {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("caller", "bob");
        // A RECEIVE with no "key" extra starts no activity.
        send(push);
        assertNull(shadowOf(app).getNextStartedActivity());

        // putExtra changes the same intent, so the "caller" extra is kept; key "call" gives type
        // CALL.
        send(push.putExtra("key", "call"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PushNotificationActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(PushNotificationType.CALL, started.getSerializableExtra("push_notification_type"));

        // With an empty login, the same call push opens the contacts screen instead of the push
        // screen.
        settings.edit().putString("settings_key_login", "").commit();
        send(push);
        assertEquals(ContactsFragmentActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private static Intent registration(String name, String value) {
        return new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra(name, value);
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void awaitToken(String token) throws InterruptedException {
        // Polls up to 100 × 20 ms = 2 s; String.valueOf turns null into "null", so an expected
        // null compares without a NullPointerException.
        for (int i = 0; i < 100 && !String.valueOf(token).equals(String.valueOf(PushStandIn.token(login))); i++) {
            Thread.sleep(20);
        }
        assertEquals(token, PushStandIn.token(login));
    }
}
