package unique.packagename.messages.groupchat;

/**
 * Status of a member in a group chat. A kicked member stays listed as DELETED.
 */
public final class GroupChatMemberStatus {

    public static final int ACTIVE = 0;
    public static final int DELETED = 1;

    private GroupChatMemberStatus() {
    }
}
