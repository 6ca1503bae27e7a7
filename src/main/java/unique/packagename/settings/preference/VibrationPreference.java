package unique.packagename.settings.preference;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * Picks a notification vibration: "off", "short" or "long" (entries from the XML).
 */
public class VibrationPreference extends ListPreference {

    public static final String DEFAULT = "short";

    public VibrationPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVibration(String vibration) {
        setValue(vibration);
    }

    public String getVibration() {
        return getValue();
    }

    /** The vibration pattern for Notification.vibrate, null for "off". */
    public static long[] getPattern(String vibration) {
        if ("off".equals(vibration)) {
            return null;
        }
        return new long[]{0, "long".equals(vibration) ? 1000 : 250};
    }
}
