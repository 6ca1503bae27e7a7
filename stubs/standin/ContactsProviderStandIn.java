/*
 * Stands in for the phone's address book, the ContactsContract provider (authority
 * com.android.contacts), which the host (Robolectric) lacks: an in-memory SQLite view with the
 * columns of Contacts and CommonDataKinds.Phone (one number per contact) answers queries on any
 * of its URIs. register() installs it, addContact() fills it.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

public class ContactsProviderStandIn extends ContentProvider {

    private static ContactsProviderStandIn current;
    private SQLiteDatabase db;

    /** Installs a new, empty address book with the host (Robolectric, on the test class path). */
    public static void register() throws ReflectiveOperationException {
        Class.forName("org.robolectric.Robolectric").getMethod("setupContentProvider", Class.class, String.class)
                .invoke(null, ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
    }

    /** Adds a contact with one number to the registered address book; returns its id. */
    public static long addContact(String name, String number) {
        ContentValues values = new ContentValues();
        values.put("display_name", name);
        values.put("number", number);
        return current.db.insert("contacts", null, values);
    }

    @Override
    public boolean onCreate() {
        if (current != null) {
            current.db.close();
        }
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, number TEXT)");
        db.execSQL("CREATE VIEW data AS SELECT _id, _id AS contact_id, display_name, number AS data1,"
                + " 'lookup' || _id AS lookup FROM contacts");
        current = this;
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("data", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only address book");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only address book");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only address book");
    }
}
