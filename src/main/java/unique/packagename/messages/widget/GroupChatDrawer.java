/*
 * A RelativeLayout drawer that shows a group chat's settings: the member list, participant count,
 * a creation-date and creator line, the subject, the avatar and a policy options panel. The
 * constructors inflate the layout and wire the clicks, which are forwarded to the
 * GroupChatDrawerListener given to setDrawerListener. setData drives the rest: it picks admin or
 * user mode from the current account's membership, fills the adapter, then sets the count, the
 * date line and the subject, and starts a policy fetch. The mode is set before the subject because
 * the placeholder subject text depends on isAdmin.
 */
package unique.packagename.messages.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Intents;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.itelcommunication.itel.R;
import com.voipswitch.contacts.ContactRecord;
import com.voipswitch.logging.Logger;
import com.voipswitch.sip.SipUri;

import java.text.ParseException;
import java.util.Date;

import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;
import unique.packagename.contacts.ContactInfoActivity;
import unique.packagename.contacts.ContactPolicyTask;
import unique.packagename.features.images.ImageLoader;
import unique.packagename.features.policies.Policy;
import unique.packagename.messages.groupchat.GroupChatContact;
import unique.packagename.messages.groupchat.GroupChatInfo;
import unique.packagename.messages.groupchat.GroupChatMember;
import unique.packagename.messages.groupchat.GroupChatMemberStatus;
import unique.packagename.messages.groupchat.adapter.GroupChatAdapter;
import unique.packagename.messages.groupchat.adapter.GroupChatAdapterListener;
import unique.packagename.messages.groupchat.dialog.GroupSubjectDialog;
import unique.packagename.util.DateUtil;
import unique.packagename.util.StringUtil;

public class GroupChatDrawer extends RelativeLayout {

    /**
     * The two values stored in mode; mode starts at -1 until setData calls setMode, so isAdmin is
     * false before then.
     */
    private static final int MODE_USER = 0;
    private static final int MODE_ADMIN = 1;
    public int mode = -1;
    TextView subjectText;
    GroupSubjectDialog subjectDialog;
    /**
     * True only when the last setSubject call got non-empty text, so the subject dialog pre-fills
     * real subjects but not the placeholder text.
     */
    boolean hasSubject;
    /**
     * The constructor's context is cast to Activity, so building this view with a non-Activity
     * context throws ClassCastException.
     */
    Activity activity;
    private RecyclerView memberList;
    private GroupChatAdapter adapter;
    private LinearLayout actionButtonContainer;
    private LinearLayout optionsPanel;
    private ImageView actionIcon;
    private TextView actionButtonText;
    private ImageView closeButton;
    private ImageView addMemberIcon;
    private TextView groupDateText;
    private TextView participantsText;
    private View emptySpace;
    private ImageView avatarImage;
    private String creatorName;
    /**
     * Replaced with a new task on every setData call.
     */
    private ContactPolicyTask optionsHelper;
    GroupChatDrawerListener listener;

    public GroupChatDrawer(Context context) {
        super(context);
        initViews(context);
    }

    public GroupChatDrawer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    public GroupChatDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        // Inflating with this as the root attaches the layout's children to the drawer, so
        // findViewById on this and on rootView search the same views.
        final View rootView = LayoutInflater.from(getContext()).inflate(getContentLayoutId(), this);
        optionsPanel = (LinearLayout) findViewById(R.id.contact_info_options_panel);
        optionsPanel.setVisibility(View.VISIBLE);
        activity = ((Activity) context);
        memberList = (RecyclerView) rootView.findViewById(R.id.gc_drawer_list);
        // A grid with a span count of 1 and vertical orientation lays the members out as a
        // single-column list.
        final GridLayoutManager mLayoutManager = new GridLayoutManager(activity, 1);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        memberList.setLayoutManager(mLayoutManager);
        activity.registerForContextMenu(memberList);
        addMemberIcon = (ImageView) findViewById(R.id.gc_add_member_icon);
        actionButtonContainer = (LinearLayout) findViewById(R.id.gc_action_btn_container);
        actionButtonText = (TextView) findViewById(R.id.gc_action_btn_text);
        actionIcon = (ImageView) findViewById(R.id.gc_action_icon);
        groupDateText = (TextView) findViewById(R.id.gc_group_date);
        participantsText = (TextView) findViewById(R.id.gc_participants_text);
        subjectText = (TextView) findViewById(R.id.gc_subject_edit);
        emptySpace = findViewById(R.id.empty_space_for_conference_bar);
        avatarImage = (ImageView) findViewById(R.id.avatar_image);
        avatarImage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onAvatarClicked();
            }
        });

        closeButton = (ImageView) findViewById(R.id.drawer_close);
        closeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCloseDrawer();
                }
            }
        });
        OnClickListener addMemberListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAddMemberClicked();
                }
            }
        };

        OnClickListener actionButtonListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onActionButtonClicked();
                }
            }
        };

        OnClickListener viewProfileListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onViewProfileClicked();
                }
            }
        };

        OnClickListener leaveChatListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Leaving the chat asks the listener to leave first and then to close the drawer.
                if (listener != null) {
                    listener.onLeaveChatClicked();
                    if (listener != null) {
                        listener.onCloseDrawer();
                    }
                }
            }
        };

        addMemberIcon.setOnClickListener(addMemberListener);
        // The container and the icon share one listener, so tapping either triggers the same
        // action.
        actionButtonContainer.setOnClickListener(actionButtonListener);
        actionIcon.setOnClickListener(actionButtonListener);

        Activity hostActivity = (Activity) getContext();
        adapter = new GroupChatAdapter(hostActivity);
        // The listener is attached before the adapter is set, so member taps and count changes
        // reported by the adapter come back to this drawer.
        adapter.listener = getAdapterListener();
        memberList.setAdapter(adapter);
    }

    /*************************************** UI ***************************************/
    
    final boolean isAdmin(){
    	return mode == MODE_ADMIN;
    }

    private int getContentLayoutId() {
         return R.layout.group_chat_drawer_new;
    }

    private GroupChatAdapterListener getAdapterListener() {
        return new GroupChatAdapterListener() {

            @Override
            public void onMemberClicked(final GroupChatMember m) {
                // Each tapped member is treated as a GroupChatContact, and ContactMenuAdapter
                // builds the menu from the admin flag. Each menu item's value is a string resource
                // id that the switch below uses as the action key.
                final GroupChatContact contact = (GroupChatContact) m;
                final ContactMenuAdapter menuAdapter = new ContactMenuAdapter(GroupChatDrawer.this, activity, isAdmin(), contact);

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setAdapter(menuAdapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The SipUri is built from the member's user id and number and is used
                        // only by the call and message entries.
                        final SipUri sipUri = SipUri.create(contact.userId, "", contact.number, "");
                        switch ((Integer) menuAdapter.getItem(which)) {
                        case R.string.gc_add_to_contacts:
                            // Opens the system insert-contact screen with the number pre-filled;
                            // if no app handles the intent, the exception is logged and nothing
                            // else happens.
                            Intent intent = new Intent(Intents.Insert.ACTION);
                            intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
                            intent.putExtra(Intents.Insert.PHONE, contact.number);
                            try {
                                activity.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                Logger.logException("AddContactActivity ", e);
                            }
                            break;
                        case R.string.gc_make_admin:
                            // The admin actions (make admin, remove admin, kick) are handed to the
                            // drawer listener rather than handled here.
                            listener.onMakeAdmin(contact);
                            break;
                        case R.string.gc_view_profile:
                            // Looks up the contact record by user id and passes its id to the
                            // profile screen, together with the raw number for people who are not
                            // saved contacts.
                            ContactRecord contactRecord = VippieApplication.getContactsManager().findContact(contact.userId, true);
                            Intent i = new Intent(activity, ContactInfoActivity.class);
                            i.putExtra("EXTRA_CONTACT_ID", contactRecord.id);
                            i.putExtra("extra_show_call_log", false);
                            i.putExtra("EXTRA_NOT_A_CONTACT_NUMBER", contact.number);
                            activity.startActivity(i);
                            break;
                        case R.string.gc_remove_admin:
                            listener.onRemoveAdmin(contact);
                            break;
                        case R.string.gc_kick:
                            listener.onKickMember(contact);
                            break;

                        case R.string.gc_call:
                            activity.startActivity(CallActivity.createIntent(activity, sipUri, false));
                            break;
                        case R.string.gc_message:
                            VippieApplication.openChat(activity, sipUri);
                            break;
                        }

                    }

                });
                builder.show();
            }

            @Override
            public void onParticipantsCountChanged(int size) {
                setParticipantsCount(size);
            }
        };
    }

    private OnClickListener getSubjectContainerListener() {
        return new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog starts empty when the visible text is only a placeholder.
                String textToSet = hasSubject ? subjectText.getText().toString() : "";
                subjectDialog = new GroupSubjectDialog(activity, textToSet);
                subjectDialog.okButton.setOnClickListener((new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The trimmed input is applied locally and reported only when a listener
                        // is set; the dialog is dismissed either way.
                        String newSubj = subjectDialog.subjectInput.getText().toString().trim();
                        if (listener != null) {
                            setSubject(newSubj);
                            listener.onSubjectChanged(newSubj);
                        }
                        subjectDialog.dismiss();
                    }
                }));

                subjectDialog.show();
            }
        };
    }

    /**
     * In both modes the subject is shown and opens the edit dialog, and the action button reads as
     * delete. Only admins see the add-member icon; INVISIBLE keeps its space in the layout. The
     * adapter receives the same admin flag.
     */
    private void setMode(int newMode) {
        mode = newMode;
            subjectText.setVisibility(View.VISIBLE);
            subjectText.setOnClickListener(getSubjectContainerListener());
        
        if(isAdmin()){
          addMemberIcon.setVisibility(View.VISIBLE);  
        } else{
            addMemberIcon.setVisibility(View.INVISIBLE);
        }
        
        actionButtonText.setText(R.string.button_delete_gc);
        adapter.adminMode = isAdmin();
    }

    final void setParticipantsCount(int count) {
        // The count is passed as a string argument to the participants format resource, so a count
        // of 3 is inserted as "3".
        String countStr = String.format(getContext().getString(R.string.gc_settings_participants), String.valueOf(count));
        participantsText.setText(countStr);
    }

    private void setGroupDate(String date) {
        // The formatted date is nested inside the created-by string along with creatorName, so
        // creatorName has to be set first, as setData does.
        date = String.format(getContext().getString(R.string.gc_settings_date), date);
        final String groupCreatedBY = String.format(getContext().getString(R.string.gc_created_by), date, creatorName);
        groupDateText.setText(groupCreatedBY);

    }

    /*************************************** data ***************************************/

    public void setDrawerListener(GroupChatDrawerListener drawerListener) {
        this.listener = drawerListener;
    }

    public void setData(GroupChatInfo gcInfo) {
        // Admin mode is chosen if any member has the current account's user id and is marked as an
        // admin; the loop stops at the first such match.
        int newMode = MODE_USER;
        for (GroupChatMember m : gcInfo.members) {
            if (m.userId.equals(VippieApplication.getAccount().getUserId()) && (m.isAdmin)) {
                newMode = MODE_ADMIN;
                break;
            }
        }
        setMode(newMode);
        // setMode runs first, so the adapter already has adminMode set when it receives the data.
        adapter.setData(gcInfo);

        // Members whose status is DELETED are left out of the count; for example, five members
        // with one deleted show 4.
        int count = 0;
        for (GroupChatMember m : gcInfo.members) {
            if (m.status != GroupChatMemberStatus.DELETED) {
                count += 1;
            }
        }
        
        setParticipantsCount(count);

        // If several members match the creator id, the last one's display name wins. If none
        // match, creatorName keeps its earlier value, which is null on first use.
        for (GroupChatMember m : gcInfo.members) {
            if (m.userId.equals(gcInfo.creatorId)) {
                GroupChatContact contact = new GroupChatContact(m);
                creatorName = contact.displayName;
            }
        }

        Date d = null;
        try {
            // The separator "T" between the date and time parts is replaced with a space before
            // parsing. On a ParseException, d stays null and is still passed to formatDate.
            d = DateUtil.parseDate(gcInfo.creationDate.replace("T", " "));
        } catch (ParseException e) {
            Logger.logError();
        }

        setGroupDate(DateUtil.formatDate(getContext(), d));
        // Runs after setMode so that an empty subject gets the placeholder for the current mode.
        setSubject(gcInfo.subject);

        this.setupOptions(gcInfo);
    }

    public void setSubject(String s) {
        if (!StringUtil.isEmpty(s)) {
            hasSubject = true;
            setSubjectText(s);
        }
        else {
            hasSubject = false;
            // Admins see a prompt to set up a subject, while other members see the no-subject
            // text.
            int defaultSubjectValueId = isAdmin() ? R.string.gc_settings_setup_subject :R.string.gc_settings_no_subject ;
            setSubjectText(getContext().getString(defaultSubjectValueId));
        }
    }

    private void setSubjectText(String s) {
        subjectText.setText(s);
    }

    public void setAvatar(Bitmap bm) {
        ImageLoader.getInstance().displayBitmap(avatarImage, bm);
    }

    public void setAvatar(int id) {
        avatarImage.setImageResource(id);
    }

    public void setMeasuredEmptySpaceForCallBar(int heightPixels) {
        // Resizes the spacer view to the given pixel height, reserving room for the call bar.
        ViewGroup.LayoutParams params = emptySpace.getLayoutParams();
        params.height = heightPixels;
        emptySpace.setLayoutParams(params);
    }
    
    private void setupOptions(final GroupChatInfo c){
    	// The anonymous task fetches policies keyed by the chat id with the value 1 and reports
    	// that it is not for a single contact. Its views are set up before the fetch starts.
    	optionsHelper = new ContactPolicyTask(((AppCompatActivity) activity)) {
    		@Override
    		protected Policy.FetchValues getFetchValues() {
    			return new Policy.FetchValues(String.valueOf(c.chatId), 1);
    		}

            @Override
            protected boolean isSingleContact() {
                return false;
            }
    	};
    	optionsHelper.setupViews();
    	optionsHelper.fetchPolicies();
    }

    public GroupChatAdapter getAdapter() {
        return adapter;
    }

}
