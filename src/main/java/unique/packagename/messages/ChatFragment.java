/*
 * Shows one conversation, either direct or group, on top of BaseMessagesFragment. handleIntent has
 * to run first: it sets address, login and recipientType, points the adapter at the conversation
 * and refreshes the header, and most other methods read those fields. A group conversation is
 * addressed by its numeric group chat id and a direct one by the contact's address. A special
 * starred address shows all starred messages instead of one conversation. These three fields
 * choose the title, presence, wallpaper, receiver and options menu.
 */
package unique.packagename.messages;

import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.itelcommunication.itel.R;
import com.voipswitch.contacts.ContactRecord;
import com.voipswitch.messages.Message;
import com.voipswitch.sip.SipUri;

import java.util.ArrayList;
import java.util.List;

import unique.packagename.VippieApplication;
import unique.packagename.calling.CallGroupChatActivity;
import unique.packagename.contacts.ContactInfoActivity;
import unique.packagename.contacts.ContactsHelper;
import unique.packagename.features.policies.Policy;
import unique.packagename.features.policies.PolicyBuilder;
import unique.packagename.messages.groupchat.GroupChatInfo;
import unique.packagename.messages.recipient.RecipientType;
import unique.packagename.messages.widget.MessagesAdapter;
import unique.packagename.sip.PresenceInfo;

/**
 * The conversation screen's fragment, for a direct (MESSAGES_TYPE 0) or a group (2) conversation.
 */
public class ChatFragment extends BaseMessagesFragment {

    /**
     * It is RecipientType.DEFAULT when the intent gives no type; GROUP_CHAT switches the methods
     * to group behaviour through isGroupChat.
     */
    private int recipientType;
    /**
     * The user part of presence events is compared with it, and direct messages are sent to it.
     */
    private String login;

    @Override
    public void handleIntent(Intent intent) {
        super.handleIntent(intent);
        address = intent.getStringExtra("EXTRA_ADDRESS");
        // a direct conversation opened without a login (a notification's) calls its address
        login = intent.hasExtra("EXTRA_LOGIN") ? intent.getStringExtra("EXTRA_LOGIN") : address;
        recipientType = intent.getIntExtra("MESSAGES_TYPE", RecipientType.DEFAULT);
        // In the all-starred view the adapter gets no conversation address; otherwise
        // MessageSender.toChatAddress combines the address with the recipient type.
        adapter.address = isLoadAllStarred(address) ? null : MessageSender.toChatAddress(address, recipientType);
        readScrollTo(intent);
        handleAttachmentIntent(intent);
        // The header is refreshed last, so the title reads the new address and type.
        refreshHeader();
    }

    @Override
    protected Uri getBackgroundUri() {
        // A group's wallpaper is kept under policy type 1 and its group id, a direct chat's under
        // type 2 and the SIP user part; the result is null when no wallpaper is set.
        return new PolicyBuilder().build(new Policy.FetchValues(address, isGroupChat() ? 1 : 2)).getWallpaperUri();
    }

    @Override
    protected View.OnClickListener getHeaderClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In a group, a tap opens the group drawer only when the host is
                // MessagesFragmentActivity; in any other host it does nothing.
                if (isGroupChat()) {
                    if (getActivity() instanceof MessagesFragmentActivity) {
                        ((MessagesFragmentActivity) getActivity()).openGroupDrawer();
                    }
                } else {
                    // In a direct chat, a tap opens the contact info for the contact found by this
                    // address, with the call log hidden and the contact's number passed along.
                    ContactRecord contact = VippieApplication.getContactsManager().findContact(address, true);
                    Intent i = new Intent(getActivity(), ContactInfoActivity.class);
                    i.putExtra("EXTRA_CONTACT_ID", contact.id);
                    i.putExtra("extra_show_call_log", false);
                    i.putExtra("EXTRA_NOT_A_CONTACT_NUMBER", contact.number);
                    startActivity(i);
                }
            }
        };
    }

    @Override
    protected View.OnClickListener getHeaderIconClickListener() {
        // The header icon acts the same as the header itself.
        return getHeaderClickListener();
    }

    @Override
    protected int getRecipientType() {
        return recipientType;
    }

    /** Conversations are kept by address: there is no separate recipient id. */
    @Override
    public int getRecipientId() {
        return 0;
    }

    /** A group is sent to by its id. */
    @Override
    protected SipUri getReceiver() {
        // The user part is the group id for a group and the login otherwise; for example group
        // "42" gives user "42", and a direct chat with login "alice" gives "alice".
        return SipUri.create(address, "", isGroupChat() ? address : login, "");
    }

    @Override
    public String getLogin() {
        return login;
    }

    /** The all-starred view loads by its own name rather than by a conversation address. */
    @Override
    protected String getSearchText() {
        return isLoadAllStarred(address) ? address : "";
    }

    @Override
    protected String getTitleText() {
        // The title is chosen in this order: the starred view's title, then the group's subject,
        // then the contact's name or the address.
        if (isLoadAllStarred(address)) {
            return getString(R.string.messages_starred_title);
        }
        if (isGroupChat()) {
            return getGroupTitle(address);
        }
        return VippieApplication.getNameOrAddress(VippieApplication.getContactName(address), address);
    }

    /** A group chat's title: its subject as last fetched, else its id. */
    public static String getGroupTitle(String id) {
        // The id is parsed as a long, so a non-numeric id throws NumberFormatException; an empty
        // subject falls back to the id, so group "42" is titled "42".
        GroupChatInfo info = GroupChatRepository.findById(Long.parseLong(id));
        return info != null && info.subject.length() > 0 ? info.subject : id;
    }

    /** The whole title (name, presence, icons) is the header's tap target. */
    @Override
    public void initCustomTitle() {
        super.initCustomTitle();
        customTitleView.setOnClickListener(getHeaderClickListener());
    }

    /** The attachment panel shows while the input is focused. */
    @Override
    protected void setAttachmentsVisible(boolean visible) {
        attachmentsPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** An unread incoming message shown here has been read. */
    @Override
    protected void processMessage(Message message) {
        // Each message the base class passes here is marked read in the message store.
        messageStore.markRead(message);
    }

    @Override
    public ContactsHelper getContactsHelper() {
        return new ContactsHelper(address);
    }

    @Override
    protected MessagesAdapter createAdapter() {
        return new MessagesAdapter(getActivity());
    }

    @Override
    protected void onComposeHelperResult() {
        // The background is read again after the compose helper returns, so a wallpaper just
        // chosen is shown.
        refreshBackground();
    }

    /** Opens the attachment popup where attachments to this address are allowed. */
    @Override
    protected void onAttachmentClick() {
        // Attachments are allowed or refused per address by the SIP features; when refused, a
        // toast replaces the popup.
        if (VippieApplication.getSipManager().getFeatures().isAttachmentAllowed(address)) {
            showAttachmentPopup(getActivity(), layoutView);
        } else {
            Toast.makeText(getActivity(), R.string.message_att_not_allowed, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onMessagesLoaded() {
        showMessageText(null);
    }

    @Override
    public void onSipUriEvent(SipUri sipUri, String resource) {
        // Only presence events for this chat's login refresh the header, and only once the title
        // view exists.
        if (titleView != null && sipUri.user.equals(login)) {
            refreshHeader();
        }
    }

    /** Shows the title (a group's subject as last fetched) and the contact's presence under it. */
    @Override
    public void refreshHeader() {
        if (titleView != null) {
            titleView.setTitle(getTitleText());
        }
        // Presence is shown only for direct chats that have a login; a group title gets no
        // presence line or status icon.
        if (titleView != null && !isGroupChat() && login != null) {
            PresenceInfo info = VippieApplication.get().getSipEventDispatcher().getPresence(login);
            titleView.setPresenceText(info.presenceText);
            titleButton.setImageResource(info.getStatusIcon());
        }
        // The base refresh runs after this title and presence are set.
        super.refreshHeader();
    }

    /**
     * The options menu offers a call and a video call (direct chats), the group call (a group
     * conversation outside its call screen) and the chat by e-mail.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // A group conversation inside a call screen gets only the e-mail item, because its host is
        // not MessagesFragmentActivity.
        if (!isGroupChat()) {
            menu.add(0, R.id.messages_menu_call, 0, R.string.gc_call);
            menu.add(0, R.id.messages_menu_video_call, 0, R.string.messages_video_call);
        } else if (getActivity() instanceof MessagesFragmentActivity) {
            menu.add(0, R.id.messages_menu_call, 0, R.string.gc_call);
        }
        menu.add(0, R.id.messages_menu_email_chat, 0, R.string.email_chat);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Group calls are checked first, because direct chats and groups share the
        // messages_menu_call id.
        if (item.getItemId() == R.id.messages_menu_call && isGroupChat()) {
            startActivity(CallGroupChatActivity.newIntent(getActivity(), Long.parseLong(address)));
            return true;
        }
        if (item.getItemId() == R.id.messages_menu_call || item.getItemId() == R.id.messages_menu_video_call) {
            // Video is requested only for the video call item; a plain call passes false.
            callNumber(address, item.getItemId() == R.id.messages_menu_video_call);
            return true;
        }
        if (item.getItemId() == R.id.messages_menu_email_chat) {
            // Takes the messages in the adapter, in adapter order, which are the ones currently
            // loaded for this conversation.
            List<Message> messages = new ArrayList<Message>();
            for (int i = 0; i < adapter.getCount(); i++) {
                messages.add(adapter.getItem(i).message);
            }
            startActivity(ShareChatIntents.createShareIntent(getActivity(), messages));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    final boolean isGroupChat() {
        return recipientType == RecipientType.GROUP_CHAT;
    }
}
