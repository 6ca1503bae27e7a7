package unique.packagename.messages;

/**
 * What MessageSender tells the conversation it sends for.
 */
public interface MessagesCallbacks {

    /** a message was stored: the list should reload */
    void onReloadRequested();

    /** transfer progress of the message with that id */
    void onStatusUpdate(String messageId, int progress);
}
