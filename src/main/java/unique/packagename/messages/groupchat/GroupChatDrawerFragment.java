/*
 * Moves the activity's conversation view into a DrawerLayout whose end edge holds a
 * GroupChatDrawer, shows the stored group at once, then asks GroupChatManager for the current one.
 * Drawer actions become manager requests keyed by the chat id, and the manager's main-thread
 * callbacks redraw the drawer and the conversation header. Everything here depends on
 * onActivityCreated having run first, because it sets the chat id, the layout, the drawer and the
 * manager.
 */
package unique.packagename.messages.groupchat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.voipswitch.contacts.ContactRecord;

import java.util.ArrayList;
import java.util.List;

import unique.packagename.VippieApplication;
import unique.packagename.contacts.ContactsFragmentActivity;
import unique.packagename.contacts.ContactsMode;
import unique.packagename.contacts.ContactsModeHelper;
import unique.packagename.messages.BaseMessagesFragment;
import unique.packagename.messages.GroupChatRepository;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.messages.widget.GroupChatDrawer;
import unique.packagename.messages.widget.GroupChatDrawerListener;
import unique.packagename.util.StorageUtils;

/**
 * The group side of a group conversation (MESSAGES_TYPE 2, the group chat id as address): puts
 * the conversation's content into a DrawerLayout with the GroupChatDrawer at its end (opened by
 * the conversation's title) and carries out what the drawer asks through the GroupChatManager.
 */
public class GroupChatDrawerFragment extends Fragment implements GroupChatDrawerListener, GroupChatManager.Listener {

    /**
     * Request code of the contact picker, matched in onActivityResult so other results are
     * ignored.
     */
    static final int PICK_MEMBER = 41;

    long chatId;
    DrawerLayout drawerLayout;
    GroupChatDrawer drawer;
    GroupChatManager manager;

    /** Opens the conversation of a group chat. */
    public static void openGroupChat(Context context, long chatId) {
        // The id travels as a string address with messages type 2, which onActivityCreated parses
        // back with Long.parseLong.
        Intent intent = new Intent(context, MessagesFragmentActivity.class);
        BaseMessagesFragment.putAddressExtra(intent, String.valueOf(chatId));
        BaseMessagesFragment.putMessagesType(intent, GroupChatManager.CHAT_TYPE_GROUP);
        context.startActivity(intent);
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        Activity activity = getActivity();
        // The extra must hold a decimal id; a missing or non-numeric value makes parseLong throw,
        // and the screen never gets set up.
        chatId = Long.parseLong(activity.getIntent().getStringExtra("EXTRA_ADDRESS"));
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        drawerLayout = new DrawerLayout(activity);
        // A view can have only one parent, so the conversation is detached from content before the
        // drawer layout takes it.
        View conversation = content.getChildAt(0);
        content.removeView(conversation);
        drawerLayout.addView(conversation, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        drawer = new GroupChatDrawer(activity);
        drawer.setDrawerListener(this);
        // The drawer is 300 dp wide, converted to pixels; at density 2.0 that is 600 px.
        int width = (int) (300 * getResources().getDisplayMetrics().density);
        drawerLayout.addView(drawer, new DrawerLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END));
        content.addView(drawerLayout);
        manager = new GroupChatManager();
        // The listener is set before fetch, so the answer from the worker thread reaches this
        // fragment.
        manager.listener = this;
        GroupChatInfo info = GroupChatRepository.findById(chatId);
        // A stored copy fills the drawer while the fetch runs; without one the drawer stays empty
        // until the answer arrives.
        if (info != null) {
            show(info);
        }
        manager.fetch(chatId);
    }

    @Override
    public void onDestroy() {
        // Cleared so that a callback the manager posts after destruction finds no listener and
        // does nothing.
        manager.listener = null;
        super.onDestroy();
    }

    public void openDrawer() {
        drawerLayout.openDrawer(drawer);
    }

    private void show(GroupChatInfo info) {
        drawer.setData(info);
        // without a stored avatar the image loader shows the default one
        drawer.setAvatar(BitmapFactory.decodeFile(StorageUtils.getPath("avatars/") + chatId + ".jpg"));
    }

    @Override
    public void onGroupChatChanged(long id, GroupChatInfo info) {
        // A null info means the group was deleted or is unknown, and answers for other ids are
        // ignored; either way the current view stays.
        if (info != null && id == chatId) {
            show(info);
            // the conversation's title follows the subject
            ((MessagesFragmentActivity) getActivity()).chatFragment.refreshHeader();
        }
    }

    @Override
    public void onAvatarClicked() {
        // The group avatar is only shown.
    }

    @Override
    public void onCloseDrawer() {
        drawerLayout.closeDrawer(drawer);
    }

    @Override
    public void onAddMemberClicked() {
        Intent intent = new Intent(getActivity(), ContactsFragmentActivity.class);
        ContactsModeHelper.putMode(ContactsMode.PICK_CONTACT, intent);
        startActivityForResult(intent, PICK_MEMBER);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PICK_MEMBER || resultCode != Activity.RESULT_OK) {
            return;
        }
        // A missing extra gives -1; if no contact is found for it, nothing is sent.
        ContactRecord contact = VippieApplication.getContactsManager().getContact(data.getLongExtra("contact_id", -1));
        if (contact != null) {
            List<GroupChatMember> members = new ArrayList<GroupChatMember>(1);
            // The contact's number serves as both address and user id, with an empty name.
            members.add(new GroupChatMember(contact.number, contact.number, ""));
            manager.addMembers(String.valueOf(chatId), GroupChatManager.CHAT_TYPE_GROUP, members);
        }
    }

    /** Deletes the group and closes its conversation. */
    @Override
    public void onActionButtonClicked() {
        // The request runs on its own thread, so the activity closes without waiting; an admin's
        // request deletes the group, a plain member's removes only that member.
        manager.delete(chatId);
        getActivity().finish();
    }

    @Override
    public void onViewProfileClicked() {
        // The drawer offers no such view.
    }

    @Override
    public void onLeaveChatClicked() {
        // The drawer offers no such view.
    }

    @Override
    public void onMakeAdmin(GroupChatContact contact) {
        manager.setAdmin(chatId, contact, true);
    }

    @Override
    public void onRemoveAdmin(GroupChatContact contact) {
        manager.setAdmin(chatId, contact, false);
    }

    @Override
    public void onKickMember(GroupChatContact contact) {
        manager.kick(chatId, contact);
    }

    @Override
    public void onSubjectChanged(String subject) {
        manager.setSubject(chatId, subject);
    }
}
