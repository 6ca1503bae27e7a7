package unique.packagename.messages;

/**
 * An emoticon; its code is what goes into the message text.
 */
public class EmotIcon {

    public final String code;

    public EmotIcon(String code) {
        this.code = code;
    }
}
