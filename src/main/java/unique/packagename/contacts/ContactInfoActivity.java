/*
 * Builds the info screen once in onCreate, from either an address-book contact or a bare number
 * passed in the intent, and then routes taps. The message, call and personal-details buttons all
 * address the same number, and a tapped common group opens its chat. The notification-options row
 * comes from an anonymous ContactPolicyTask that looks up policies for this number. It is set up
 * in onCreate and fetched again in every onResume, so its views exist before the first fetch.
 */
package unique.packagename.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.itelcommunication.itel.R;
import com.voipswitch.contacts.ContactRecord;
import com.voipswitch.sip.SipUri;

import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;
import unique.packagename.features.policies.Policy;
import unique.packagename.messages.CommonGroupsAdapter;
import unique.packagename.messages.GroupChatRepository;
import unique.packagename.messages.groupchat.CommonChat;
import unique.packagename.messages.groupchat.GroupChatDrawerFragment;
import unique.packagename.util.StringUtil;

/**
 * One contact (EXTRA_CONTACT_ID) or a number that is no contact (EXTRA_NOT_A_CONTACT_NUMBER):
 * name and number, message, call, personal details, the notification options and the groups in
 * common.
 */
public class ContactInfoActivity extends AppCompatActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    /**
     * Set once in onCreate and then read by the options task and by every click. It can be null
     * when the contact is not found and the number extra is absent.
     */
    private String number;
    private ContactPolicyTask optionsTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_info);
        // When the id extra is missing, -1 is passed to the lookup. The fallback to the number
        // extra runs whenever no record comes back.
        ContactRecord contact = VippieApplication.getContactsManager()
                .getContact(getIntent().getLongExtra("EXTRA_CONTACT_ID", -1));
        String name;
        if (contact != null) {
            number = contact.number;
            name = contact.name;
        } else {
            number = getIntent().getStringExtra("EXTRA_NOT_A_CONTACT_NUMBER");
            name = number;
        }
        ((TextView) findViewById(R.id.contact_info_name)).setText(name);
        ((TextView) findViewById(R.id.contact_info_number)).setText(number);
        findViewById(R.id.contact_info_message).setOnClickListener(this);
        findViewById(R.id.contact_info_call).setOnClickListener(this);
        findViewById(R.id.contact_info_personal_details).setOnClickListener(this);

        optionsTask = new ContactPolicyTask(this) {
            @Override
            protected Policy.FetchValues getFetchValues() {
                return new Policy.FetchValues(number, 2);
            }

            @Override
            protected boolean isSingleContact() {
                return true;
            }
        };
        // Must run before onResume calls fetchPolicies, because that call writes into the row this
        // creates.
        optionsTask.setupViews();
        ListView groups = (ListView) findViewById(R.id.contact_info_common_groups);
        groups.setAdapter(new CommonGroupsAdapter(this, GroupChatRepository.findCommonChats(number)));
        groups.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // shows what CustomNotifications saved when it finished
        optionsTask.fetchPolicies();
    }

    @Override
    public void onClick(View v) {
        // The uri is built on every click, including the personal-details branch, which does not
        // use it.
        SipUri uri = SipUri.create(number, "", number, "");
        switch (v.getId()) {
        case R.id.contact_info_message:
            VippieApplication.openChat(this, uri);
            break;
        case R.id.contact_info_call:
            // as in a chat, a missing number calls nobody
            if (!StringUtil.isEmpty(number)) {
                startActivity(CallActivity.createIntent(this, uri, false));
            }
            break;
        // Any other view using this listener ends up here; in this activity that is only the
        // personal-details button.
        default:
            Intent intent = new Intent(this, PersonalDetails.class);
            PersonalDetails.putLogin(intent, number);
            startActivity(intent);
            break;
        }
    }

    /** A group in common opens its conversation. */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The cast relies on the adapter's items being CommonChat objects, and their id selects
        // the group chat to open.
        GroupChatDrawerFragment.openGroupChat(this, ((CommonChat) parent.getItemAtPosition(position)).id);
    }
}
