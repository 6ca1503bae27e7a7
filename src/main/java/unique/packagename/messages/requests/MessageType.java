/*
 * Integer codes for the content kind of a message; the private constructor means only the
 * constants are used and no instance is ever made.
 */
package unique.packagename.messages.requests;

/**
 * Content kinds of a message.
 */
public final class MessageType {

    public static final int TEXT = 0;
    public static final int IMAGE = 1;
    public static final int VIDEO = 2;
    public static final int VOICE = 3;
    public static final int LOCATION = 4;
    public static final int VCARD = 5;
    public static final int DOCUMENT = 6;

    private MessageType() {
    }
}
