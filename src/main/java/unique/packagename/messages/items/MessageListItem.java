package unique.packagename.messages.items;

import com.voipswitch.messages.Message;

/**
 * A row of the conversation list.
 */
public class MessageListItem extends MessageItem {

    public MessageListItem(Message message) {
        super(message);
    }
}
