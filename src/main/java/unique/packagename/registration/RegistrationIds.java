package unique.packagename.registration;

import java.util.UUID;

import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsEditor;

/**
 * Ids that identify this installation to the servers.
 */
public final class RegistrationIds {

    private RegistrationIds() {
    }

    /** A random UUID made on first use and kept in the settings, so the SIP instance stays. */
    public static synchronized String getInstanceId() {
        SettingsEditor settings = VippieApplication.getAccountSettings();
        SettingsEditor.Entry entry = settings.get("settings_key_instance_id");
        if (entry.value.length() == 0) {
            entry.value = UUID.randomUUID().toString();
            settings.save();
        }
        return entry.value;
    }
}
