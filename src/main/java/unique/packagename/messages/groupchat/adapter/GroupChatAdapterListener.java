package unique.packagename.messages.groupchat.adapter;

import unique.packagename.messages.groupchat.GroupChatMember;

public interface GroupChatAdapterListener {

    void onMemberClicked(GroupChatMember member);

    /** The number of member rows after new data. */
    void onParticipantsCountChanged(int size);
}
