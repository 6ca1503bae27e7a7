/*
 * Converts groups to and from the web service's JSON. Reading tolerates missing keys: a missing id
 * becomes 0, missing strings become "", and a missing members array leaves the list empty.
 */
package unique.packagename.messages.groupchat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A group chat: id, subject, creator, creation date ("yyyy-MM-ddTHH:mm:ss") and members.
 */
public class GroupChatInfo {

    public long chatId;
    public String subject = "";
    public String creatorId = "";
    public String creationDate = "";
    public List<GroupChatMember> members = new ArrayList<GroupChatMember>();

    /** Reads the web service's JSON form of a group. */
    public static GroupChatInfo fromJson(JSONObject json) {
        GroupChatInfo info = new GroupChatInfo();
        info.chatId = json.optLong("id");
        info.subject = json.optString("subject");
        info.creatorId = json.optString("creatorId");
        info.creationDate = json.optString("creationDate");
        JSONArray list = json.optJSONArray("members");
        for (int i = 0; list != null && i < list.length(); i++) {
            info.members.add(GroupChatMember.fromJson(list.optJSONObject(i)));
        }
        return info;
    }

    /** Members in the web service's JSON form. */
    public static String toJson(List<GroupChatMember> members) {
        // An empty member list gives "[]".
        JSONArray list = new JSONArray();
        try {
            for (GroupChatMember m : members) {
                list.put(m.toJson());
            }
        } catch (JSONException e) {
            // Rethrown unchecked so callers need not declare JSONException.
            throw new IllegalArgumentException(e);
        }
        return list.toString();
    }
}
