/*
 * Runs the app once under Robolectric from a plain main method and prints what it ends up showing.
 * main runs the Host test class through JUnitCore, prints each failure's trace and exits with 0 or
 * 1. Host's single test writes the web service URL and account settings into the default shared
 * preferences, registers ContactsProviderStandIn with two contacts, starts the SIP service and
 * builds the launcher activity. It then pumps the main looper until SIP registration succeeds or
 * about a second has passed, and prints the registration state, the screen title and the visible
 * texts.
 */
package start;

import android.app.Activity;
import android.app.Application;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.ContactsProviderStandIn;
import standin.WebServiceStandIn;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.ContactsFragmentActivity;
import unique.packagename.http.WebService;
import unique.packagename.service.SipService;

/**
 * The start example: does the host's part (Robolectric as Android) and no more. It starts the
 * stand-in web service and address book, writes the account settings, starts the SIP service
 * and the launcher activity, and prints what the screen shows.
 */
public final class StartExample {

    private StartExample() {
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Host.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // A non-zero exit status lets a calling script tell that the run failed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Runs the app under Robolectric. */
    @RunWith(RobolectricTestRunner.class)
    public static class Host {

        @Test
        public void start() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            // commit writes synchronously, so these values are stored before the service and the
            // activity below are built.
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString(WebService.KEY_URL, WebServiceStandIn.start())
                    .putString("settings_key_login", "alice")
                    .putString("settings_key_password", "secret")
                    .putString("settings_key_server", "sip.example.org")
                    .commit();
            ContactsProviderStandIn.register();
            ContactsProviderStandIn.addContact("Bob Smith", "bob");
            ContactsProviderStandIn.addContact("Carol Jones", "carol");
            Robolectric.buildService(SipService.class).create().startCommand(0, 1);
            Activity launcher = Robolectric.buildActivity(ContactsFragmentActivity.class).setup().get();
            // Polls at most 50 times with 20 ms sleeps, so for about one second; each round also
            // runs the queued main-looper tasks, so callbacks posted there are delivered.
            for (int i = 0; i < 50 && !VippieApplication.getSipManager().isRegistered(); i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            System.out.println("SIP registration: " + (VippieApplication.getSipManager().isRegistered() ? "registered" : "not registered"));
            System.out.println("Screen: " + launcher.getTitle());
            print(launcher.getWindow().getDecorView());
        }

        /**
         * Walks the view tree depth first, printing each non-empty TextView text; an invisible or
         * gone view is skipped together with all of its children.
         */
        private static void print(View view) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    print(group.getChildAt(i));
                }
            }
        }
    }
}
