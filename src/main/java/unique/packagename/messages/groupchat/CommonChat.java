package unique.packagename.messages.groupchat;

import java.util.List;

/**
 * A group chat shared with a contact, as listed in the contact's info screen.
 */
public class CommonChat {

    public long id;
    public String name;
    public List<GroupChatMember> members;

    public CommonChat(long id, String name, List<GroupChatMember> members) {
        this.id = id;
        this.name = name;
        this.members = members;
    }
}
