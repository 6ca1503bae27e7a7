/*
 * Sets up the conversation screen by reusing a chat fragment already in the container, as after a
 * restore, or adding a new one. For a group conversation it also adds a fragment without a view,
 * found again later by the tag group_drawer. The screen title comes from the chat fragment, so it
 * must exist before getScreenTitle is called.
 */
package unique.packagename.messages;

import android.os.Bundle;

import com.itelcommunication.itel.R;

import unique.packagename.BaseProfileActivity;
import unique.packagename.messages.groupchat.GroupChatDrawerFragment;
import unique.packagename.messages.groupchat.GroupChatManager;
import unique.packagename.messages.recipient.RecipientType;

/**
 * The conversation screen (EXTRA_ADDRESS, MESSAGES_TYPE, EXTRA_LOGIN): hosts the chat fragment.
 */
public class MessagesFragmentActivity extends BaseProfileActivity {

    public ChatFragment chatFragment;
    /**
     * Stays null when no drawer was added, that is when MESSAGES_TYPE did not equal
     * CHAT_TYPE_GROUP; openGroupDrawer requires it to be non-null.
     */
    GroupChatDrawerFragment groupDrawer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.messages_activity);
        chatFragment = (ChatFragment) getSupportFragmentManager().findFragmentById(R.id.messages_fragment_container);
        if (chatFragment == null) {
            chatFragment = new ChatFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.messages_fragment_container, chatFragment).commit();
        }
        groupDrawer = (GroupChatDrawerFragment) getSupportFragmentManager().findFragmentByTag("group_drawer");
        if (groupDrawer == null && getIntent().getIntExtra("MESSAGES_TYPE", RecipientType.DEFAULT) == GroupChatManager.CHAT_TYPE_GROUP) {
            groupDrawer = new GroupChatDrawerFragment();
            getSupportFragmentManager().beginTransaction().add(groupDrawer, "group_drawer").commit();
        }
    }

    /** Opens the group conversation's drawer. */
    void openGroupDrawer() {
        groupDrawer.openDrawer();
    }

    @Override
    public String getScreenTitle() {
        return chatFragment.getTitleText();
    }
}
