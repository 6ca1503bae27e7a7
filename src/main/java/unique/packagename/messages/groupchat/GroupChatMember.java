package unique.packagename.messages.groupchat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A member of a group chat: SIP address, user id at the service, the name the service knows
 * (may be empty), admin flag and status ({@link GroupChatMemberStatus}).
 */
public class GroupChatMember {

    public String address;
    public String userId;
    public String name;
    public boolean isAdmin;
    public int status = GroupChatMemberStatus.ACTIVE;

    public GroupChatMember(String address, String userId, String name) {
        this.address = address;
        this.userId = userId;
        this.name = name;
    }

    static GroupChatMember fromJson(JSONObject json) {
        GroupChatMember m = new GroupChatMember(json.optString("address"), json.optString("userId"),
                json.optString("name"));
        m.isAdmin = json.optBoolean("admin");
        m.status = json.optInt("status");
        return m;
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("address", address).put("userId", userId).put("name", name)
                .put("admin", isAdmin).put("status", status);
    }

    /** The address: members joined with ";" form a group receiver. */
    @Override
    public String toString() {
        return address;
    }
}
