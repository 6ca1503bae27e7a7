package unique.packagename.messages.items;

import com.voipswitch.messages.Message;

/**
 * A message as an item of a list or a share.
 */
public class MessageItem {

    public final Message message;

    public MessageItem(Message message) {
        this.message = message;
    }
}
