package unique.packagename.messages.items;

/**
 * How a message reads outside the list (a shared transcript).
 */
public interface MessageView {

    boolean hasAttachment();

    String getText();
}
