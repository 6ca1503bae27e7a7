package unique.packagename.messages.groupchat;

import android.os.Handler;
import android.os.Looper;

import com.voipswitch.logging.Logger;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import unique.packagename.VippieApplication;
import unique.packagename.http.HttpRequester;
import unique.packagename.messages.GroupChatRepository;

/**
 * Changes group chats through the web service ({@code /groupchat}, form-encoded POST with an
 * {@code op}) and keeps GroupChatRepository in step with the group the service returns. Requests
 * run on their own thread; the listener hears on the main thread.
 */
public class GroupChatManager {

    /** Messages type of a group conversation; other types are one-to-one chats. */
    public static final int CHAT_TYPE_GROUP = 2;

    public interface Listener {
        /**
         * The group as stored after a request: the service's answer, the stored group if the
         * request failed, or null once the group is deleted (or was never known).
         */
        void onGroupChatChanged(long chatId, GroupChatInfo info);
    }

    public Listener listener;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void fetch(long chatId) {
        request(chatId, "op", "get");
    }

    public void setSubject(long chatId, String subject) {
        request(chatId, "op", "subject", "subject", subject);
    }

    /**
     * Adds members to the group chat; from a one-to-one chat (chatId the peer's address) the
     * service makes a new group of the account, the peer and the members.
     */
    public void addMembers(String chatId, int chatType, List<GroupChatMember> members) {
        long id = chatType == CHAT_TYPE_GROUP ? Long.parseLong(chatId) : 0;
        request(id, "op", "add", "peer", chatType == CHAT_TYPE_GROUP ? "" : chatId,
                "login", VippieApplication.getAccount().getUserId(), "members", GroupChatInfo.toJson(members));
    }

    public void setAdmin(long chatId, GroupChatMember member, boolean admin) {
        request(chatId, "op", "admin", "address", member.address, "admin", String.valueOf(admin));
    }

    public void kick(long chatId, GroupChatMember member) {
        request(chatId, "op", "kick", "address", member.address);
    }

    /** An admin's request deletes the group; a plain member's removes only that member. */
    public void delete(long chatId) {
        request(chatId, "op", "delete", "login", VippieApplication.getAccount().getUserId());
    }

    private void request(final long chatId, final String... params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                GroupChatInfo info;
                long id = chatId;
                try {
                    String answer = post(chatId, params);
                    if (answer.length() == 0) {
                        GroupChatRepository.delete(chatId);
                        info = null;
                    } else {
                        info = GroupChatInfo.fromJson(new JSONObject(answer));
                        GroupChatRepository.save(info);
                        id = info.chatId;
                    }
                } catch (Exception e) {
                    Logger.logException("GroupChatManager " + params[1], e);
                    info = GroupChatRepository.findById(chatId);
                }
                notifyListener(id, info);
            }
        }, "group-chat").start();
    }

    private void notifyListener(final long chatId, final GroupChatInfo info) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGroupChatChanged(chatId, info);
                }
            }
        });
    }

    /** Posts the form; the answer is the group's JSON, or empty once it is deleted (404). */
    private static String post(long chatId, String... params) throws Exception {
        List<NameValuePair> form = new ArrayList<NameValuePair>();
        form.add(new BasicNameValuePair("id", String.valueOf(chatId)));
        for (int i = 0; i < params.length; i += 2) {
            form.add(new BasicNameValuePair(params[i], params[i + 1]));
        }
        try {
            return new HttpRequester().post(form, VippieApplication.getWebService().getUrl("/groupchat"));
        } catch (FileNotFoundException e) {
            return "";
        }
    }
}
