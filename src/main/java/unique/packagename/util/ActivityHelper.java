package unique.packagename.util;

import android.app.Activity;

/**
 * Remembers the chat activity while it is in the foreground.
 */
public final class ActivityHelper {

    private static Activity current;

    private ActivityHelper() {
    }

    public static void register(Activity activity) {
        current = activity;
    }

    public static void unregister() {
        current = null;
    }
}
