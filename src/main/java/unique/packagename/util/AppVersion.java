package unique.packagename.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import unique.packagename.VippieApplication;

/**
 * The app's and the platform's versions.
 */
public final class AppVersion {

    private AppVersion() {
    }

    /** The manifest's versionName, "" when it has none. */
    public static String getVersionName() {
        Context context = VippieApplication.getContext();
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name != null ? name : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /** Video capture writes to MediaStore.EXTRA_OUTPUT reliably from Android 4.3 (API 18). */
    public static boolean supportsOutputUri() {
        return getSdkVersion() >= 18;
    }
}
