package unique.packagename.features.policies;

import android.content.SharedPreferences;
import android.media.RingtoneManager;

import unique.packagename.settings.preference.VibrationPreference;

/**
 * Builds the saved Policy of a contact or group, with the defaults (custom notifications off,
 * the default tones, short vibration, no light, no wallpaper) for what was never saved.
 */
public class PolicyBuilder {

    /** values may be null: then the policy of type 0 with an empty id. */
    public Policy build(Policy.FetchValues values) {
        Policy policy = new Policy(values == null ? new Policy.FetchValues("", 0) : values);
        SharedPreferences preferences = Policy.preferences();
        String key = policy.key;
        policy.customNotificationsEnabled = preferences.getBoolean(key + "enabled", false);
        policy.callTone = preferences.getString(key + "call_tone",
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString());
        policy.messageTone = preferences.getString(key + "message_tone",
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
        policy.messageLight = preferences.getString(key + "message_light", "");
        policy.messageVibration = preferences.getString(key + "message_vibration", VibrationPreference.DEFAULT);
        policy.callVibration = preferences.getString(key + "call_vibration", VibrationPreference.DEFAULT);
        policy.setWallpaper(preferences.getString(key + "wallpaper", ""));
        return policy;
    }
}
