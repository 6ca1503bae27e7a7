package unique.packagename.messages.forward;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.itelcommunication.itel.R;
import com.voipswitch.contacts.ContactRecord;

import java.util.ArrayList;
import java.util.List;

import unique.packagename.VippieApplication;
import unique.packagename.features.policies.Policy;
import unique.packagename.messages.GroupChatRepository;
import unique.packagename.messages.groupchat.CommonChat;

/**
 * Picks where to forward messages: the user's group chats (FetchValues type 1, the chat id), then
 * the contacts (type 2, the number). Returns the pick as "fetch_values_content".
 */
public class ForwardRecipientPickerActivity extends ListActivity {

    private final List<Policy.FetchValues> recipients = new ArrayList<Policy.FetchValues>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.forward_title);
        List<String> labels = new ArrayList<String>();
        // the groups shared with oneself are the groups one is a member of
        for (CommonChat chat : GroupChatRepository.findCommonChats(VippieApplication.getAccount().getLogin())) {
            labels.add(VippieApplication.getNameOrAddress(chat.name, String.valueOf(chat.id)));
            recipients.add(new Policy.FetchValues(String.valueOf(chat.id), 1));
        }
        for (ContactRecord contact : VippieApplication.getContactsManager().getContacts()) {
            labels.add(VippieApplication.getNameOrAddress(contact.name, contact.number));
            recipients.add(new Policy.FetchValues(contact.number, 2));
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        setResult(RESULT_OK, new Intent().putExtra("fetch_values_content", recipients.get(position)));
        finish();
    }
}
