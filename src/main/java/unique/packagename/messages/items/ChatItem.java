package unique.packagename.messages.items;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.itelcommunication.itel.R;
import com.voipswitch.logging.Logger;
import com.voipswitch.messages.Message;

import org.json.JSONArray;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.features.attachment.AttachmentManager;
import unique.packagename.features.geolocation.GeolocationHelper;
import unique.packagename.messages.MessageFormatter;
import unique.packagename.messages.recipient.RecipientType;
import unique.packagename.messages.requests.MessageType;
import unique.packagename.util.DateUtil;

/**
 * A conversation row: the text (a place's coordinates), the time, and for outgoing messages the
 * delivery status, for a group's incoming ones the writer. Incoming rows sit on the left, outgoing
 * ones on the right.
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

    /** A text row does nothing on a click; a place opens in a map (a geo: view). */
    public void handleClick() {
        JSONObject place = getPlace();
        if (place != null) {
            open(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + place.optDouble("lat") + ","
                    + place.optDouble("lng") + "?z=" + place.optInt("zoom"))));
        }
    }

    /** Starts the activity that shows the row's content. */
    void open(Intent intent) {
        try {
            context.activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.logException(e);
        }
    }

    /** The first marker of a LOCATION message, null for other messages. */
    private JSONObject getPlace() {
        JSONArray markers = message.messageType == MessageType.LOCATION ? GeolocationHelper.decode(message.text) : null;
        return markers != null ? markers.optJSONObject(0) : null;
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
        JSONObject place = getPlace();
        if (place != null) {
            return place.optDouble("lat") + ", " + place.optDouble("lng");
        }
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
        // a file in transfer shows its stored progress, a failed upload none
        boolean transferring = message.attachmentState >= 0 && message.status != Message.STATUS_FAILED
                && message.attachmentState < AttachmentManager.PROGRESS_DONE.intValue();
        holder.progressBar.setVisibility(transferring ? View.VISIBLE : View.GONE);
        holder.progressBar.setProgress(message.attachmentState);
        return view;
    }

    private String getStatusText(ViewGroup parent) {
        String star = message.starred ? parent.getContext().getString(R.string.message_row_starred) : "";
        if (!message.isOutgoing()) {
            // a group's message names the member who wrote it
            return message.type != RecipientType.GROUP_CHAT ? star : star + VippieApplication.getNameOrAddress(
                    VippieApplication.getContactName(message.remoteAddress), message.remoteAddress);
        }
        int[] statuses = {R.string.message_status_sending, R.string.message_status_sent,
                R.string.message_status_failed};
        return star + parent.getContext().getString(statuses[message.status]);
    }
}
