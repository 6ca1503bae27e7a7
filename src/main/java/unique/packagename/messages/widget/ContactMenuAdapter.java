package unique.packagename.messages.widget;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.itelcommunication.itel.R;

import java.util.ArrayList;
import java.util.List;

import unique.packagename.VippieApplication;
import unique.packagename.messages.groupchat.GroupChatContact;

/**
 * The actions on a group member; each item is the string id of its label. An address book
 * contact gets "view profile", anyone else "add to contacts"; in admin mode "make admin" or
 * "remove admin" (by the member's flag) and "kick" follow; "call" and "message" always end it.
 */
public class ContactMenuAdapter extends BaseAdapter {

    private final Activity activity;
    final List<Integer> items = new ArrayList<Integer>();

    public ContactMenuAdapter(GroupChatDrawer drawer, Activity activity, boolean isAdmin, GroupChatContact contact) {
        this.activity = activity;
        boolean isContact = VippieApplication.getContactsManager().findContact(contact.userId, true).id != -1;
        items.add(isContact ? R.string.gc_view_profile : R.string.gc_add_to_contacts);
        if (isAdmin) {
            items.add(contact.isAdmin ? R.string.gc_remove_admin : R.string.gc_make_admin);
            items.add(R.string.gc_kick);
        }
        items.add(R.string.gc_call);
        items.add(R.string.gc_message);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) (convertView != null ? convertView
                : activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false));
        view.setText(items.get(position));
        return view;
    }
}
