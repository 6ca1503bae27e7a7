package unique.packagename.messages;

/**
 * Turns stored message text into what a user reads or copies.
 */
public final class MessageFormatter {

    private MessageFormatter() {
    }

    /** Stored text is plain already; a missing text reads as empty. */
    public static String toPlainText(String text) {
        return text == null ? "" : text;
    }
}
