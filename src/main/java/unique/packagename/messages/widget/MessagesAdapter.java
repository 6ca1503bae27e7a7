/*
 * Holds the ChatItems of one conversation and hands row views and clicks to those items. Each item
 * is made by ChatItemFactory from a Message and the one ItemContext shared by every row. setItems
 * replaces the whole list and notifies the view. addMessage appends a single message only if its
 * address equals the address field and its id is not yet listed. Lookups scan the list in order,
 * by id compared as text or by exact timestamp, and return the first match or -1.
 */
package unique.packagename.messages.widget;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.voipswitch.messages.Message;

import java.util.ArrayList;
import java.util.List;

import unique.packagename.messages.items.ChatItem;
import unique.packagename.messages.items.ChatItemFactory;
import unique.packagename.messages.items.ItemContext;

/**
 * The rows of one conversation.
 */
public class MessagesAdapter extends BaseAdapter {

    private final ItemContext itemContext;
    private final List<ChatItem> items = new ArrayList<ChatItem>();
    public List<Uri> mediaUris = new ArrayList<Uri>();
    /** the conversation shown: received messages of others are not added */
    public String address;

    public MessagesAdapter(Activity activity) {
        // The Handler is bound to the looper of the thread that builds the adapter, and this
        // single ItemContext is passed to every item created later.
        itemContext = new ItemContext(activity, new Handler(), this);
    }

    public void setItems(ArrayList<Message> messages) {
        items.clear();
        for (Message message : messages) {
            items.add(getItemFor(message));
        }
        notifyDataSetChanged();
    }

    /** Appends a message of this conversation unless it is shown already. */
    public void addMessage(Message message) {
        // A null message address never passes, and neither does any message while the address
        // field is null. Duplicates are detected by id through findItemFor.
        if (message.address == null || !message.address.equals(address) || findItemFor(message) != null) {
            return;
        }
        items.add(getItemFor(message));
    }

    public ChatItem getItemFor(Message message) {
        return ChatItemFactory.create(message, itemContext);
    }

    public ChatItem findItemFor(Message message) {
        // The numeric id is turned into text so the string search of getPositionById can be
        // reused; -1 maps to null.
        int position = getPositionById(String.valueOf(message.id));
        return position < 0 ? null : items.get(position);
    }

    public int getPositionById(String messageId) {
        for (int i = 0; i < items.size(); i++) {
            // Linear scan in list order; the first row with that id wins.
            if (String.valueOf(items.get(i).message.id).equals(messageId)) {
                return i;
            }
        }
        return -1;
    }

    /** The row of the message sent or received at that time, or -1. */
    public int getPositionByTime(long time) {
        for (int i = 0; i < items.size(); i++) {
            // Exact match only; when two messages share a timestamp, the earlier row is returned.
            if (items.get(i).message.timestamp == time) {
                return i;
            }
        }
        return -1;
    }

    public void onItemClicked(View view, int position) {
        items.get(position).handleClick();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ChatItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The message id also serves as the row id.
        return items.get(position).message.id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return items.get(position).getView(convertView, parent);
    }
}
