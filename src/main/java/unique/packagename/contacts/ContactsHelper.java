package unique.packagename.contacts;

import android.content.Intent;

/**
 * The compose side of a conversation: who the message goes to. A conversation opened for an
 * address has its recipient fixed, so no result of another screen changes it.
 */
public class ContactsHelper {

    private final String contact;

    public ContactsHelper(String contact) {
        this.contact = contact;
    }

    public String getContact() {
        return contact;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
