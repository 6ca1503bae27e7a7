/*
 * Runs without a layout: onCreate does all the work and finishes at once. It scans every
 * address-book record and adds a TEL line for each one whose id or lookup key matches. The name of
 * the last match becomes the card's FN and N. The file name is that name with each run of
 * characters that are neither letters nor digits turned into an underscore, so "Ann Lee" writes
 * Ann_Lee.vcf and replaces any earlier file with that name.
 */
package unique.packagename.contacts.vcard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.voipswitch.contacts.ContactRecord;
import com.voipswitch.logging.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import unique.packagename.VippieApplication;
import unique.packagename.util.StorageUtils;

/**
 * Writes the picked contact ("contact_id" / "contact_lookup_key") as a vCard 3.0 file (name and
 * every number) under vcards/ and returns its path as "contact_vcard"; cancels when there is no
 * such contact or the file can't be written.
 */
public class CreateVcardFromContactActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long contactId = getIntent().getLongExtra("contact_id", -1);
        String lookupKey = getIntent().getStringExtra("contact_lookup_key");
        // Stays null unless some record matched, which is the test for whether a contact was found
        // at all. A match without a name becomes an empty string.
        String name = null;
        StringBuilder numbers = new StringBuilder();
        for (ContactRecord contact : VippieApplication.getContactsManager().getContacts()) {
            if (contact.id == contactId || (lookupKey != null && lookupKey.equals(contact.lookupKey))) {
                name = contact.name == null ? "" : contact.name;
                numbers.append("TEL;TYPE=CELL:").append(contact.number).append("\r\n");
            }
        }
        // Set to cancelled first, so every path that does not reach the success result still
        // finishes as cancelled.
        setResult(RESULT_CANCELED);
        if (name != null) {
            // vCard text values escape \ , and ;
            String value = name.replace("\\", "\\\\").replace(",", "\\,").replace(";", "\\;");
            // Lines end in CRLF. N puts the whole name in its first field and leaves the other
            // four empty.
            String vcard = "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:" + value + "\r\nN:" + value + ";;;;\r\n" + numbers
                    + "END:VCARD\r\n";
            File file = new File(StorageUtils.getDirectory("vcards/"),
                    (name.length() == 0 ? "contact" : name.replaceAll("[^\\p{L}\\p{N}]+", "_")) + ".vcf");
            try {
                OutputStream out = new FileOutputStream(file);
                out.write(vcard.getBytes("UTF-8"));
                out.close();
                setResult(RESULT_OK, new Intent().putExtra("contact_vcard", file.getAbsolutePath()));
            } catch (IOException e) {
                Logger.logError("CreateVcardFromContactActivity: can't write " + file, e);
            }
        }
        finish();
    }
}
