/*
 * Returns an activity's support action bar; the cast throws ClassCastException unless the activity
 * is an AppCompatActivity.
 */
package unique.packagename;

import android.app.Activity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

public final class ActionBarHelper {

    private ActionBarHelper() {
    }

    public static ActionBar getActionBar(Activity activity) {
        return ((AppCompatActivity) activity).getSupportActionBar();
    }
}
