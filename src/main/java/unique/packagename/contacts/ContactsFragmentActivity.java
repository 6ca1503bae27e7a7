/*
 * Lists every address-book phone number in a plain ListView built in code, one row per record,
 * with the name above the number. The mode is read once from the launching intent. A tap then
 * either hands the record back to the caller and finishes, or opens ContactInfoActivity for it.
 * The records are loaded only in onCreate, so address-book changes show up only when the activity
 * is created again.
 */
package unique.packagename.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.voipswitch.contacts.ContactRecord;

import unique.packagename.VippieApplication;

/**
 * The app's start screen: the address book's contacts. A tap opens the contact's info or, in
 * ContactsMode.PICK_CONTACT, returns the contact (extras contact_id, contact_lookup_key).
 */
public class ContactsFragmentActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private ContactsMode mode;
    private ArrayAdapter<ContactRecord> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mode = ContactsModeHelper.getMode(getIntent());
        adapter = new ArrayAdapter<ContactRecord>(this, android.R.layout.simple_list_item_2, android.R.id.text1,
                VippieApplication.getContactsManager().getContacts()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView inflates or reuses the row and fills text1 from the item's
                // toString. The next line overwrites that text with the name.
                View row = super.getView(position, convertView, parent);
                ((TextView) row.findViewById(android.R.id.text1)).setText(getItem(position).name);
                ((TextView) row.findViewById(android.R.id.text2)).setText(getItem(position).number);
                return row;
            }
        };
        ListView list = new ListView(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ContactRecord contact = adapter.getItem(position);
        if (mode == ContactsMode.PICK_CONTACT) {
            Intent result = new Intent();
            // Both the id and the lookup key go back, because CreateVcardFromContactActivity
            // matches a record by either one.
            result.putExtra("contact_id", contact.id);
            result.putExtra("contact_lookup_key", contact.lookupKey);
            setResult(RESULT_OK, result);
            finish();
        } else {
            Intent intent = new Intent(this, ContactInfoActivity.class);
            // Only the id is passed on. ContactInfoActivity looks the contact up again and shows
            // its first number.
            intent.putExtra("EXTRA_CONTACT_ID", contact.id);
            startActivity(intent);
        }
    }
}
