package unique.packagename.messages;

import android.content.Intent;

import com.voipswitch.sip.SipUri;

import unique.packagename.messages.groupchat.GroupChatManager;

/**
 * The group conversation shown in a group call's screen. The call goes to "88881" followed by
 * the group chat id, so the chat is read from the call's EXTRA_CALL_URI.
 */
public class CallChatFragment extends ChatFragment {

    public final GroupChatManager chatManager = new GroupChatManager();

    public static int getChatType() {
        return GroupChatManager.CHAT_TYPE_GROUP;
    }

    public String getChatId() {
        return address;
    }

    @Override
    public void handleIntent(Intent intent) {
        SipUri uri = (SipUri) intent.getSerializableExtra("EXTRA_CALL_URI");
        Intent chat = new Intent(intent);
        putAddressExtra(chat, uri.user.substring("88881".length()));
        putMessagesType(chat, getChatType());
        super.handleIntent(chat);
    }
}
