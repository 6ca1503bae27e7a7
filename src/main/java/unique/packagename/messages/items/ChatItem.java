package unique.packagename.messages.items;

import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.itelcommunication.itel.R;
import com.voipswitch.messages.Message;

import unique.packagename.messages.MessageFormatter;
import unique.packagename.util.DateUtil;

/**
 * A conversation row: the text, the time, and for outgoing messages the delivery status. Incoming
 * rows sit on the left, outgoing ones on the right.
 */
public class ChatItem extends MessageListItem implements UriChatItem, MessageView {

    protected final ItemContext context;

    public ChatItem(Message message, ItemContext context) {
        super(message);
        this.context = context;
    }

    public boolean isMedia() {
        return false;
    }

    /** A text row does nothing on a click. */
    public void handleClick() {
    }

    @Override
    public Uri getUri() {
        return null;
    }

    @Override
    public boolean hasAttachment() {
        return false;
    }

    @Override
    public String getText() {
        return MessageFormatter.toPlainText(message.text);
    }

    public View getView(View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.messages_row, parent, false);
            view.setTag(new ChatItemViewHolder(view));
        }
        ChatItemViewHolder holder = (ChatItemViewHolder) view.getTag();
        holder.row.setGravity(message.isOutgoing() ? Gravity.END : Gravity.START);
        holder.text.setText(getText());
        holder.time.setText(DateUtil.formatTime(parent.getContext(), message.timestamp));
        holder.status.setText(getStatusText(parent));
        holder.progressBar.setVisibility(View.GONE);
        return view;
    }

    private String getStatusText(ViewGroup parent) {
        String star = message.starred ? parent.getContext().getString(R.string.message_row_starred) : "";
        if (!message.isOutgoing()) {
            return star;
        }
        int[] statuses = {R.string.message_status_sending, R.string.message_status_sent,
                R.string.message_status_failed};
        return star + parent.getContext().getString(statuses[message.status]);
    }
}
