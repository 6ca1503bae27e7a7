package unique.packagename.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.itelcommunication.itel.R;
import com.voipswitch.sip.SipUri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import unique.packagename.VippieApplication;
import unique.packagename.calling.CallScreenActivity;
import unique.packagename.messages.MessagesFragmentActivity;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationActivityTest {

    @Test
    public void callPushShowsTheCallerAndCallsBackDirectly() {
        VippieApplication.beforePushNotification();
        PushNotificationActivity activity = open(push("call").putExtra("caller", "sip:bob@example.org")
                .putExtra("cdn", "Bob").putExtra("message", "Missed call").putExtra("ct", "video"));
        assertEquals("Bob", ((TextView) activity.findViewById(R.id.push_caller)).getText().toString());
        assertEquals("Missed call", ((TextView) activity.findViewById(R.id.push_message)).getText().toString());
        assertFalse(VippieApplication.getAppState().isActive());
        activity.findViewById(R.id.push_call_direct).performClick();

        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(CallScreenActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("bob", ((SipUri) call.getSerializableExtra("EXTRA_CALL_URI")).user);
        assertTrue(call.getBooleanExtra("EXTRA_CALL_VIDEO", false));
        assertTrue(VippieApplication.getAppState().isActive());
    }

    @Test
    public void reverseCallAsksForTheNumberUntilItIsValid() {
        PushNotificationActivity activity = open(push("call").putExtra("caller", "bob")
                .putExtra("cl", "12").putExtra("ci", "+48").putExtra("ct", "video"));
        activity.findViewById(R.id.push_call_reverse).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("12", ((EditText) shadowOf(dialog).getView()).getText().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);

        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cannot call 12", shadowOf(dialog).getMessage().toString());
        ((EditText) shadowOf(dialog).getView()).setText("+48 600-100-200");
        click(dialog, DialogInterface.BUTTON_POSITIVE);

        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals("+48600100200", ((SipUri) call.getSerializableExtra("EXTRA_CALL_URI")).address);
        assertFalse(call.getBooleanExtra("EXTRA_CALL_VIDEO", true));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void directCallWithoutCallerShowsTheErrorToRetryOrClose() {
        PushNotificationActivity activity = open(push("call").putExtra("message", "Missed call"));
        activity.findViewById(R.id.push_call_direct).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The caller is unknown", shadowOf(dialog).getMessage().toString());

        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.push_call_direct).performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void confirmAndCancelMarkThePushHandled() {
        VippieApplication.beforePushNotification();
        VippieApplication.beforePushNotification();
        PushNotificationActivity confirmed = open(push("call").putExtra("caller", "bob"));
        confirmed.findViewById(R.id.push_confirm).performClick();
        assertFalse(VippieApplication.getAppState().isActive());

        PushNotificationActivity cancelled = open(push("call").putExtra("caller", "bob"));
        cancelled.onBackPressed();
        assertTrue(cancelled.isFinishing());
        assertTrue(VippieApplication.getAppState().isActive());
    }

    @Test
    public void messagePushOpensItsConversation() {
        VippieApplication.beforePushNotification();
        PushNotificationActivity activity = open(push("message").putExtra("caller", "bob"));
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertTrue(activity.isFinishing());
        assertEquals("sip:bob", chat.getStringExtra("EXTRA_ADDRESS"));
        assertFalse(VippieApplication.getAppState().isActive());
        Robolectric.buildActivity(MessagesFragmentActivity.class, chat).setup();
        assertTrue(VippieApplication.getAppState().isActive());

        chat = shadowOf(open(push("message").putExtra("caller", "bob").putExtra("gid", "7"))).getNextStartedActivity();
        assertEquals("7", chat.getStringExtra("EXTRA_ADDRESS"));
        assertEquals(2, chat.getIntExtra("MESSAGES_TYPE", -1));
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent push(String key) {
        return new Intent(RuntimeEnvironment.getApplication(), PushNotificationActivity.class)
                .putExtra("push_notification_type", PushNotificationType.fromKey(key));
    }

    private static PushNotificationActivity open(Intent intent) {
        return Robolectric.buildActivity(PushNotificationActivity.class, intent).setup().get();
    }
}
