package unique.packagename.messages.items;

import com.voipswitch.messages.Message;

/**
 * Builds the row for a message: plain text (attachment state -1) or a file.
 */
public final class ChatItemFactory {

    private ChatItemFactory() {
    }

    public static ChatItem create(Message message, ItemContext context) {
        if (message.attachmentState == -1) {
            return new ChatItem(message, context);
        }
        return new MediaChatItem(message, context);
    }
}
