package unique.packagename.messages.items;

import com.voipswitch.messages.Message;

/**
 * The list's items seen as message views.
 */
public final class MessageItemFactory {

    private MessageItemFactory() {
    }

    public static MessageView create(Message message, ItemContext context) {
        return ChatItemFactory.create(message, context);
    }
}
