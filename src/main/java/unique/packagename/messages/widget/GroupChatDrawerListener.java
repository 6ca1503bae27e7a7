package unique.packagename.messages.widget;

import unique.packagename.messages.groupchat.GroupChatContact;

/**
 * What the group chat drawer asks of the conversation that hosts it.
 */
public interface GroupChatDrawerListener {

    void onAvatarClicked();

    void onCloseDrawer();

    void onAddMemberClicked();

    /** The action button: delete the group. */
    void onActionButtonClicked();

    void onViewProfileClicked();

    void onLeaveChatClicked();

    void onMakeAdmin(GroupChatContact contact);

    void onRemoveAdmin(GroupChatContact contact);

    void onKickMember(GroupChatContact contact);

    void onSubjectChanged(String subject);
}
