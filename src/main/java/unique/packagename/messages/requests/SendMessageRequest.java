/*
 * Carries the fields of one outgoing message to its sender. Both constructors set the text,
 * receiver, message kind, recipient kind and the sender to record.
 */
package unique.packagename.messages.requests;

import com.voipswitch.sip.SipUri;

/**
 * What MessageSender is asked to send.
 */
public class SendMessageRequest {

    public String text;
    public SipUri receiver;
    public int messageType;
    public int recipientType;
    /** the sender to record; null for the signed-in account */
    public String from;
    /**
     * Neither constructor sets thumbnailUrl or metadata, so both stay null until a caller assigns
     * them.
     */
    public String thumbnailUrl;
    public String metadata;

    public SendMessageRequest(String text, SipUri receiver, int messageType, int recipientType) {
        this(text, receiver, messageType, recipientType, null);
    }

    public SendMessageRequest(String text, SipUri receiver, int messageType, int recipientType, String from) {
        this.text = text;
        this.receiver = receiver;
        this.messageType = messageType;
        this.recipientType = recipientType;
        this.from = from;
    }
}
