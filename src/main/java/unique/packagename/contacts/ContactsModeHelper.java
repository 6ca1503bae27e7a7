package unique.packagename.contacts;

import android.content.Intent;

/**
 * Carries the ContactsMode of ContactsFragmentActivity in its intent.
 */
public final class ContactsModeHelper {

    private static final String EXTRA_MODE = "contacts_mode";

    private ContactsModeHelper() {
    }

    public static void putMode(ContactsMode mode, Intent intent) {
        intent.putExtra(EXTRA_MODE, mode);
    }

    /** The intent's mode, BROWSE when it has none. */
    public static ContactsMode getMode(Intent intent) {
        ContactsMode mode = (ContactsMode) intent.getSerializableExtra(EXTRA_MODE);
        return mode == null ? ContactsMode.BROWSE : mode;
    }
}
