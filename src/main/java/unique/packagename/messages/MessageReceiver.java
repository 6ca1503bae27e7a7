package unique.packagename.messages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.voipswitch.messages.Message;
import com.voipswitch.messages.MessageStore;
import com.voipswitch.sip.SipUri;

import unique.packagename.VippieApplication;
import unique.packagename.features.attachment.AttachmentManager;
import unique.packagename.features.policies.Policy;
import unique.packagename.messages.groupchat.GroupChatManager;
import unique.packagename.messages.items.ChatItemFactory;
import unique.packagename.messages.recipient.RecipientType;
import unique.packagename.messages.requests.MessageType;

/**
 * Acts on the stack's message broadcasts (SipEventListener): stores a received SIP MESSAGE and
 * tells the store's listeners (or posts a notification when its conversation is not on screen),
 * and records the send status of an outgoing one. The content type tells the message's kind and,
 * for a group's message, the member who wrote it (MessageSender.contentType).
 */
public class MessageReceiver extends BroadcastReceiver {

    static final String ACTION_RECEIVED = "com.itelcommunication.itel.MESSAGE_RECEIVED";

    @Override
    public void onReceive(Context context, Intent intent) {
        MessageStore store = VippieApplication.getMessageStore();
        if (ACTION_RECEIVED.equals(intent.getAction())) {
            String from = SipUri.parse(intent.getStringExtra("EXTRA_MESSAGE_FROM")).user;
            String contentType = String.valueOf(intent.getStringExtra("EXTRA_CONTENT_TYPE"));
            String member = getParameter(contentType, "member");
            String type = getParameter(contentType, "type");
            Message message = new Message();
            // a group's message comes from the group's id
            message.type = member != null ? RecipientType.GROUP_CHAT : RecipientType.DEFAULT;
            message.messageType = type != null ? Integer.parseInt(type) : MessageType.TEXT;
            message.direction = Message.DIRECTION_INCOMING;
            message.status = Message.STATUS_SENT;
            message.address = MessageSender.toChatAddress(from, message.type);
            message.remoteAddress = member != null ? member : from;
            message.username = message.remoteAddress;
            message.text = intent.getStringExtra("EXTRA_MESSAGE_BODY");
            if (message.messageType != MessageType.TEXT && message.messageType != MessageType.LOCATION) {
                // a file: its download URL (fetched on a tap), then its caption on the next line
                String[] lines = message.text.split("\n", 2);
                message.text = message.remoteUrl = lines[0];
                message.metadata = lines.length > 1 ? lines[1] : null;
                message.attachmentState = AttachmentManager.PROGRESS_DONE.intValue();
            }
            message.timestamp = System.currentTimeMillis();
            store.addMessage(message);
            store.notifyReceived(message);
            if (member != null && GroupChatRepository.findById(Long.parseLong(from)) == null) {
                new GroupChatManager().fetch(Long.parseLong(from));
            }
            if (!BaseMessagesFragment.isConversationVisible(message.address)) {
                Policy.notifyIncomingMessage(context, from, ChatItemFactory.create(message, null).getText(),
                        message.type);
            }
        } else {
            // 2xx is the final success of a SIP MESSAGE; anything else failed
            int status = intent.getIntExtra("EXTRA_STATUS", 0);
            String id = intent.getStringExtra("EXTRA_MESSAGE_CONFIRMATION_ID");
            store.setStatus(Long.parseLong(id), status >= 200 && status < 300 ? Message.STATUS_SENT : Message.STATUS_FAILED);
        }
    }

    /** The value of a content type's parameter ("text/plain;member=1001"), or null. */
    static String getParameter(String contentType, String name) {
        for (String parameter : contentType.split(";")) {
            if (parameter.trim().startsWith(name + "=")) {
                return parameter.trim().substring(name.length() + 1);
            }
        }
        return null;
    }
}
