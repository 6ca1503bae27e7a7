package unique.packagename.messages.groupchat;

import unique.packagename.VippieApplication;

/**
 * A member as the drawer shows it: its number (the SIP address) and the name to display, which
 * is the address book name, else the number (what "Add to contacts" offers as the phone).
 */
public class GroupChatContact extends GroupChatMember {

    public String number;
    public String displayName;

    public GroupChatContact(GroupChatMember m) {
        super(m.address, m.userId, m.name);
        isAdmin = m.isAdmin;
        status = m.status;
        number = m.address;
        String contactName = VippieApplication.getContactsManager().getDisplayName(m.address, true);
        displayName = VippieApplication.getNameOrAddress(contactName, m.address);
    }
}
