package unique.packagename;

import android.preference.PreferenceActivity;

/**
 * Base of the app's preference screens.
 */
public class BasePreferenceActivity extends PreferenceActivity {
}
