/*
 * Robolectric tests that drive PushNotificationActivity with intents from push(), which carry a
 * PushNotificationType parsed from a key plus the push's extras. Each test opens the activity
 * through open() and either clicks its views or dialog buttons. It then reads the intent of the
 * next started activity to check the call or chat extras. click() presses a button on the newest
 * AlertDialog and idles the main looper, so the posted work has run before the asserts. Several
 * tests set the app state with VippieApplication.beforePushNotification() and then check
 * getAppState().isActive() once the flow ends.
 */
package unique.packagename.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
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
import unique.packagename.messages.MessagesFragmentActivity;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationActivityTest {

    @Test
    public void callPushShowsTheCallerAndCallsBackDirectly() {
        // Sets the state a push flow starts from, so the final assertion shows that calling back
        // made the app active.
        VippieApplication.beforePushNotification();
        // "caller" is the SIP URI to call back, "cdn" the name shown and "ct" "video" asks for a
        // video call.
        PushNotificationActivity activity = open(push("call").putExtra("caller", "sip:bob@example.org")
                .putExtra("cdn", "Bob").putExtra("ct", "video"));
        assertEquals("Bob", ((TextView) activity.findViewById(R.id.push_caller)).getText().toString());
        activity.findViewById(R.id.push_call_direct).performClick();

        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals("bob", ((SipUri) call.getSerializableExtra("EXTRA_CALL_URI")).user);
        assertTrue(call.getBooleanExtra("EXTRA_CALL_VIDEO", false));
        assertTrue(VippieApplication.getAppState().isActive());
    }

    @Test
    public void reverseCallAsksForTheNumberUntilItIsValid() {
        // Only a "cl" number is given and no caller; "12" is too short to be accepted.
        PushNotificationActivity activity = open(push("call").putExtra("cl", "12").putExtra("ct", "video"));
        activity.findViewById(R.id.push_call_reverse).performClick();
        // click(-1) presses the positive button (BUTTON_POSITIVE is -1) on the first dialog, which
        // was prefilled with "12".
        assertEquals("12", ((EditText) shadowOf(click(-1)).getView()).getText().toString());
        // Rejecting the number opens a new dialog that names it and has its own field for another
        // try.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cannot call 12", shadowOf(dialog).getMessage().toString());
        ((EditText) shadowOf(dialog).getView()).setText("+48 600-100-200");
        click(-1);

        Intent call = shadowOf(activity).getNextStartedActivity();
        // Spaces and dashes are stripped and the plus kept: "+48 600-100-200" becomes
        // "+48600100200".
        assertEquals("+48600100200", ((SipUri) call.getSerializableExtra("EXTRA_CALL_URI")).address);
        // The default of true makes this check fail if the extra is missing; a reverse call is
        // audio even though "ct" is "video".
        assertFalse(call.getBooleanExtra("EXTRA_CALL_VIDEO", true));
    }

    @Test
    public void errorDialogRetriesAndTheAnswersMarkThePushHandled() {
        VippieApplication.beforePushNotification();
        PushNotificationActivity activity = open(push("call"));
        activity.findViewById(R.id.push_call_direct).performClick();
        // With no caller extra, a direct call opens a dialog saying the caller is unknown, and its
        // positive button retries.
        assertEquals("The caller is unknown", shadowOf(click(-1)).getMessage().toString());
        // Backing out of the error still finishes the screen and leaves the app active.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertTrue(VippieApplication.getAppState().isActive());

        activity = open(push("call"));
        // On a fresh push, the confirm button alone finishes the screen.
        activity.findViewById(R.id.push_confirm).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void messagePushOpensItsConversation() {
        VippieApplication.beforePushNotification();
        PushNotificationActivity activity = open(push("message").putExtra("caller", "sip:bob@example.org"));
        // A message push starts its conversation during setup, with no click.
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals("bob", chat.getStringExtra("EXTRA_ADDRESS"));
        // The app becomes active only once the conversation screen itself is set up, not when the
        // push screen starts it.
        assertFalse(VippieApplication.getAppState().isActive());
        Robolectric.buildActivity(MessagesFragmentActivity.class, chat).setup();
        assertTrue(VippieApplication.getAppState().isActive());

        // With "gid" instead of "caller", the conversation intent carries MESSAGES_TYPE 2; the
        // default of -1 makes a missing extra fail.
        chat = shadowOf(open(push("message").putExtra("gid", "7"))).getNextStartedActivity();
        assertEquals(2, chat.getIntExtra("MESSAGES_TYPE", -1));
    }

    private static AlertDialog click(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        // Runs the click handlers posted to the main looper, so any new dialog or started activity
        // exists when the caller looks.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private static Intent push(String key) {
        // The activity reads the type under "push_notification_type", as the receiver sends it.
        return new Intent(RuntimeEnvironment.getApplication(), PushNotificationActivity.class)
                .putExtra("push_notification_type", PushNotificationType.fromKey(key));
    }

    private static PushNotificationActivity open(Intent intent) {
        // setup() takes the activity through create, start and resume, so work done on creation,
        // such as starting a chat, has happened before get().
        return Robolectric.buildActivity(PushNotificationActivity.class, intent).setup().get();
    }
}
