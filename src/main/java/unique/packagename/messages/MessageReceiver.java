package unique.packagename.messages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.voipswitch.messages.Message;
import com.voipswitch.messages.MessageStore;
import com.voipswitch.sip.SipUri;

import unique.packagename.VippieApplication;
import unique.packagename.features.policies.Policy;
import unique.packagename.messages.recipient.RecipientType;
import unique.packagename.messages.requests.MessageType;

/**
 * Acts on the stack's message broadcasts (SipEventListener): stores a received SIP MESSAGE and
 * tells the store's listeners (or posts a notification when no conversation is on screen), and
 * records the send status of an outgoing one.
 */
public class MessageReceiver extends BroadcastReceiver {

    static final String ACTION_RECEIVED = "com.itelcommunication.itel.MESSAGE_RECEIVED";

    @Override
    public void onReceive(Context context, Intent intent) {
        MessageStore store = VippieApplication.getMessageStore();
        if (ACTION_RECEIVED.equals(intent.getAction())) {
            String from = SipUri.parse(intent.getStringExtra("EXTRA_MESSAGE_FROM")).user;
            Message message = new Message();
            message.type = RecipientType.DEFAULT;
            message.messageType = MessageType.TEXT;
            message.direction = Message.DIRECTION_INCOMING;
            message.status = Message.STATUS_SENT;
            message.address = MessageSender.toChatAddress(from, RecipientType.DEFAULT);
            message.remoteAddress = from;
            message.username = from;
            message.text = intent.getStringExtra("EXTRA_MESSAGE_BODY");
            message.timestamp = System.currentTimeMillis();
            store.addMessage(message);
            store.notifyReceived(message);
            if (!BaseMessagesFragment.isFragmentVisible()) {
                Policy.notifyIncomingMessage(context, from, message.text);
            }
        } else {
            // 2xx is the final success of a SIP MESSAGE; anything else failed
            int status = intent.getIntExtra("EXTRA_STATUS", 0);
            String id = intent.getStringExtra("EXTRA_MESSAGE_CONFIRMATION_ID");
            store.setStatus(Long.parseLong(id), status >= 200 && status < 300 ? Message.STATUS_SENT : Message.STATUS_FAILED);
        }
    }
}
