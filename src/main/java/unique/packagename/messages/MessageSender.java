package unique.packagename.messages;

import com.voipswitch.logging.Logger;
import com.voipswitch.messages.Message;
import com.voipswitch.sip.SipUri;

import java.io.IOException;

import unique.packagename.VippieApplication;
import unique.packagename.features.attachment.AttachmentCallbacks;
import unique.packagename.features.attachment.AttachmentManager;
import unique.packagename.messages.recipient.RecipientType;
import unique.packagename.messages.requests.AttachmentRequest;
import unique.packagename.messages.requests.MessageType;
import unique.packagename.messages.requests.SendMessageRequest;
import unique.packagename.service.sip.SipException;
import unique.packagename.service.sip.SipManager;

/**
 * Stores an outgoing message and sends it over SIP. The stack reports the send status back
 * (MessageReceiver); a message that can't go out at all is marked failed at once.
 */
public class MessageSender {

    /** Content type of a message that is no text; its parameter "type" is the MessageType. */
    static final String CONTENT_TYPE = "application/x-chat-message";

    public volatile MessagesCallbacks callbacks;

    public void send(SendMessageRequest request, int recipientId) {
        Message message = store(request, -1);
        transmit(message, request.receiver, message.text);
    }

    /**
     * Stores a file message (text: the local path, metadata: the caption; attachment state 0),
     * uploads the file on a worker thread, its progress stored as the attachment state and going
     * to callbacks.onStatusUpdate, then keeps the download URL (attachment state PROGRESS_DONE)
     * and sends it over SIP with the caption on its next line. A file whose path is a URL is on
     * the web service already (a forwarded one): it is sent by that URL, not uploaded again.
     */
    public void send(final AttachmentRequest request, int recipientId) {
        final boolean uploaded = request.text.startsWith("http://") || request.text.startsWith("https://");
        if (!uploaded) {
            request.text = request.getFile().getAbsolutePath();
        }
        request.metadata = request.caption == null || request.caption.length() == 0 ? null : request.caption;
        final Message message = store(request, 0);
        final String id = String.valueOf(message.id);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    message.remoteUrl = uploaded ? request.text : VippieApplication.get().getAttachmentManager().upload(
                            request.getFile(), request.receiver.user, new AttachmentCallbacks() {
                                @Override
                                public void onAttachmentProgress(int progress) {
                                    // PROGRESS_DONE is stored below, with the download URL
                                    if (progress < AttachmentManager.PROGRESS_DONE.intValue()) {
                                        VippieApplication.getMessageStore().setAttachmentState(message.id, progress);
                                    }
                                    MessagesCallbacks screen = callbacks;
                                    if (screen != null) {
                                        screen.onStatusUpdate(id, progress);
                                    }
                                }

                                @Override
                                public void showError(int messageId) {
                                }
                            });
                    VippieApplication.getMessageStore().setRemoteUrl(message.id, message.remoteUrl);
                    VippieApplication.getMessageStore().setAttachmentState(message.id,
                            AttachmentManager.PROGRESS_DONE.intValue());
                    transmit(message, request.receiver, message.metadata == null ? message.remoteUrl
                            : message.remoteUrl + "\n" + message.metadata);
                } catch (IOException e) {
                    Logger.error("MessageSender: attachment of message " + id + " not uploaded", e);
                    VippieApplication.getMessageStore().setStatus(message.id, Message.STATUS_FAILED);
                }
            }
        }).start();
    }

    /** Stores the request as an outgoing message and asks for the list to reload. */
    Message store(SendMessageRequest request, int attachmentState) {
        Message message = new Message();
        message.type = request.recipientType;
        message.messageType = request.messageType;
        message.attachmentState = attachmentState;
        message.direction = Message.DIRECTION_OUTGOING;
        message.status = Message.STATUS_SENDING;
        message.read = true;
        // a group is addressed by its id, the receiver's user (see ChatFragment.getReceiver)
        message.address = toChatAddress(request.recipientType == RecipientType.GROUP_CHAT
                ? request.receiver.user : request.receiver.address, request.recipientType);
        message.remoteAddress = request.receiver.address;
        message.username = request.from != null ? request.from : VippieApplication.getAccount().getLogin();
        message.text = request.text;
        message.thumbnailUrl = request.thumbnailUrl;
        message.metadata = request.metadata;
        message.timestamp = System.currentTimeMillis();
        VippieApplication.getMessageStore().addMessage(message);
        if (callbacks != null) {
            callbacks.onReloadRequested();
        }
        return message;
    }

    /** Sends the body over SIP; the message id comes back as the confirmation id. */
    void transmit(Message message, SipUri receiver, String body) {
        String id = String.valueOf(message.id);
        try {
            if (!VippieApplication.getSipManager().isRegistered()) {
                throw new SipException("not registered");
            }
            SipManager.sendMessage(body, receiver, contentType(message), id, id);
        } catch (SipException e) {
            Logger.error("MessageSender: message " + id + " not sent", e);
            VippieApplication.getMessageStore().setStatus(message.id, Message.STATUS_FAILED);
        }
    }

    /**
     * A message's kind on the wire: text/plain for text, else CONTENT_TYPE with the MessageType as
     * "type". A group message goes to the group's id and names the member who wrote it as
     * "member"; the group passes it on to the others in this form, from the group's id.
     */
    static String contentType(Message message) {
        String type = message.messageType == MessageType.TEXT ? "text/plain"
                : CONTENT_TYPE + ";type=" + message.messageType;
        return message.type == RecipientType.GROUP_CHAT ? type + ";member=" + message.username : type;
    }

    /**
     * The address a conversation is stored under: a direct one gets the "sip:" scheme, as
     * BaseMessagesFragment.normalizeAddress gives it when loading.
     */
    public static String toChatAddress(String address, int recipientType) {
        if (recipientType == RecipientType.DEFAULT && !address.startsWith("sip:")) {
            return "sip:" + address;
        }
        return address;
    }
}
