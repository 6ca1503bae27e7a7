/*
 * Checks that the activity the manifest declares for the launcher intent starts and lists the
 * contacts from the provider. The launcher is resolved through the package manager instead of
 * being named, so the test follows whatever the manifest declares.
 */
package unique.packagename;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.ContactsProviderStandIn;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherFromTheManifestShowsTheContactsList() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof VippieApplication);
        ContactsProviderStandIn.register();
        ContactsProviderStandIn.addContact("Bob Smith", "bob");
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // resolveActivity returns the manifest's launcher entry for this package; its class name
        // is then loaded reflectively and built through setup.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);

        Activity activity = Robolectric.buildActivity(type).setup().get();
        ShadowLooper.idleMainLooper();

        // The list is taken as the first child of the content frame; with one contact added, the
        // adapter must hold exactly one row.
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, list.getAdapter().getCount());
    }
}
