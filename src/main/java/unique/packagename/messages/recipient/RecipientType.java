package unique.packagename.messages.recipient;

/**
 * Kinds of conversation, as MESSAGES_TYPE and Message.type carry them.
 */
public final class RecipientType {

    public static final int DEFAULT = 0;
    public static final int GROUP_CHAT = 2;

    private RecipientType() {
    }
}
