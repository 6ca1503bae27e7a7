package unique.packagename.contacts;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.voipswitch.contacts.ContactRecord;
import com.voipswitch.sip.SipUri;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the phone's address book (the ContactsContract provider), one record per phone number.
 */
public class ContactsManager {

    private static final String[] PROJECTION = {Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER,
            Phone.LOOKUP_KEY};

    private final Context context;

    public ContactsManager(Context context) {
        this.context = context;
    }

    /** Every phone number of the address book, ordered by contact name. */
    public List<ContactRecord> getContacts() {
        return query(null, null);
    }

    /** The contact's first number, or null when there is no such contact. */
    public ContactRecord getContact(long id) {
        List<ContactRecord> records = query(Phone.CONTACT_ID + " = ?", String.valueOf(id));
        return records.isEmpty() ? null : records.get(0);
    }

    /**
     * The contact with this number, else a record with id -1 and no name. With userPart a SIP
     * address is matched by its user part ("sip:123@host" as "123").
     */
    public ContactRecord findContact(String address, boolean userPart) {
        String number = userPart ? SipUri.parse(address).user : address;
        List<ContactRecord> records = query(Phone.NUMBER + " = ?", number);
        return records.isEmpty() ? new ContactRecord(-1, null, number, null) : records.get(0);
    }

    /** The contact name for the address, null when it is no contact's number. */
    public String getDisplayName(String address, boolean userPart) {
        return findContact(address, userPart).name;
    }

    private List<ContactRecord> query(String selection, String arg) {
        List<ContactRecord> records = new ArrayList<ContactRecord>();
        Cursor c = context.getContentResolver().query(Phone.CONTENT_URI, PROJECTION, selection,
                arg == null ? null : new String[]{arg}, Phone.DISPLAY_NAME);
        // the provider may be missing (null cursor): then the address book is empty
        if (c == null) {
            return records;
        }
        try {
            while (c.moveToNext()) {
                records.add(new ContactRecord(c.getLong(0), c.getString(1), c.getString(2), c.getString(3)));
            }
        } finally {
            c.close();
        }
        return records;
    }
}
