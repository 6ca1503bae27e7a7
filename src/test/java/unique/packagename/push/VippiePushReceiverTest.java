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

    private Application app;
    private SharedPreferences settings;
    private SharedPreferences c2dm;
    private String login;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        login = "push" + System.nanoTime();
        settings = PreferenceManager.getDefaultSharedPreferences(app);
        settings.edit().putString(WebService.KEY_URL, WebServiceStandIn.start())
                .putString("settings_key_login", login).putString("settings_key_password", "pw").commit();
        c2dm = app.getSharedPreferences("com.google.android.c2dm", 0);
    }

    @Test
    public void registrationIsStoredAndSentToTheServerWhenItChanged() throws Exception {
        settings.edit().putString("settings_key_push_reg_id", "token-1").commit();
        send(registration("registration_id", "token-1"));
        Thread.sleep(300);
        assertNull(PushStandIn.token(login));

        send(registration("registration_id", "token-2"));
        assertEquals("token-2", c2dm.getString("dm_registration", null));
        awaitToken("token-2");
        Thread.sleep(200);
        assertEquals("token-2", settings.getString("settings_key_push_reg_id", null));
    }

    @Test
    public void serviceErrorClearsTheIdAndRetriesWithDoublingBackOff() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        c2dm.edit().putString("dm_registration", "old").commit();

        send(registration("error", "SERVICE_NOT_AVAILABLE"));
        assertNull(c2dm.getString("dm_registration", null));
        ShadowAlarmManager.ScheduledAlarm retry = alarms.peekNextScheduledAlarm();
        assertEquals(SystemClock.elapsedRealtime() + 30000, retry.getTriggerAtMs());
        assertEquals("com.google.android.c2dm.intent.RETRY", shadowOf(retry.operation).getSavedIntent().getAction());
        assertEquals(60000, c2dm.getLong("backoff", 0));

        send(registration("error", "SERVICE_NOT_AVAILABLE"));
        assertEquals(SystemClock.elapsedRealtime() + 60000, alarms.peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(120000, c2dm.getLong("backoff", 0));
    }

    @Test
    public void unregisteredAndLogoutRemoveTheTokenFromTheServer() throws Exception {
        send(registration("registration_id", "token-2"));
        awaitToken("token-2");
        send(registration("unregistered", "com.itelcommunication.itel"));
        assertNull(c2dm.getString("dm_registration", null));
        awaitToken(null);

        send(new Intent("com.google.android.c2dm.intent.LOGOUT_vps"));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = 0; i < 200 && !sent.get(sent.size() - 1).hasExtra("logout_state"); i++) {
            Thread.sleep(20);
        }
        assertTrue(sent.get(sent.size() - 1).getBooleanExtra("logout_state", false));
    }

    @Test
    public void retryAndEnablingRegisterWithThePushService() {
        send(new Intent("com.google.android.c2dm.intent.RETRY"));
        Intent register = shadowOf(app).getNextStartedService();
        assertEquals("YOUR_C2DM_SENDER_ID", register.getStringExtra("sender"));

        VippiePushReceiver.setPushEnabled(app, true);
        assertEquals("com.google.android.c2dm.intent.REGISTER", shadowOf(app).getNextStartedService().getAction());
        VippiePushReceiver.setPushEnabled(app, false);
        assertEquals("com.google.android.c2dm.intent.UNREGISTER", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void pushStartsThePushScreenOrOpensTheAppWhenLoggedOut() {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("caller", "bob");
        send(push);
        assertNull(shadowOf(app).getNextStartedActivity());

        send(push.putExtra("key", "call"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PushNotificationActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(PushNotificationType.CALL, started.getSerializableExtra("push_notification_type"));
        assertEquals("bob", started.getStringExtra("caller"));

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
        for (int i = 0; i < 100 && !String.valueOf(token).equals(String.valueOf(PushStandIn.token(login))); i++) {
            Thread.sleep(20);
        }
        assertEquals(token, PushStandIn.token(login));
    }
}
