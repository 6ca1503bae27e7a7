/*
 * Runs one chat conversation screen: it lists the conversation's messages, sends text, emoticons,
 * images, video, voice, locations, contact cards and documents, and acts on or forwards selected
 * messages. sendPendingReload starts a load or, while one runs, sets reloadPending so that
 * handleLoadedMessages starts one more when results arrive; both flags are guarded by the
 * fragment's own monitor. Outgoing items become requests for the MessageSender built in
 * initFields, and upload progress returns through onStatusUpdate to updateAttachmentProgress.
 * Listeners are registered in onResume and removed in onPause, and the static visible and
 * visibleAddress fields tell other code which conversation is on screen.
 */
package unique.packagename.messages;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.ClipboardManager;
import android.text.Editable;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.a.a.b.f_2;
import com.android.camera.CropImageActivityNew;
import com.itelcommunication.itel.R;
import com.voipswitch.logging.Logger;
import com.voipswitch.messages.Message;
import com.voipswitch.messages.MessageListener;
import com.voipswitch.messages.MessageStore;
import unique.packagename.service.SipService;
import com.voipswitch.sip.SipUri;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;

import unique.packagename.ActionBarHelper;
import unique.packagename.BaseProfileActivity;
import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;
import unique.packagename.contacts.ContactsHelper;
import unique.packagename.contacts.vcard.CreateVcardFromContactActivity;
import unique.packagename.features.BaseFragment;
import unique.packagename.features.ComposableFeature;
import unique.packagename.features.attachment.AttachmentCallbacks;
import unique.packagename.features.attachment.AttachmentManager;
import unique.packagename.features.attachment.AttachmentRecorder;
import unique.packagename.features.attachment.AttachmentStatusCallbacks;
import unique.packagename.features.attachment.ImageCaptureFragmentActivity;
import unique.packagename.features.geolocation.GeolocationHelper;
import unique.packagename.features.geolocation.MapActivity;
import unique.packagename.features.policies.Policy;
import unique.packagename.messages.forward.ForwardRecipientPickerActivity;
import unique.packagename.messages.groupchat.GroupChatInfo;
import unique.packagename.messages.items.ChatItem;
import unique.packagename.messages.items.ChatItemFactory;
import unique.packagename.messages.items.ChatItemViewHolder;
import unique.packagename.messages.items.MediaChatItem;
import unique.packagename.messages.items.MessageListItem;
import unique.packagename.messages.items.UriChatItem;
import unique.packagename.messages.recipient.RecipientType;
import unique.packagename.messages.requests.AttachmentRequest;
import unique.packagename.messages.requests.MessageType;
import unique.packagename.messages.requests.SendMessageRequest;
import unique.packagename.messages.widget.EmotIconPickedListener;
import unique.packagename.messages.widget.HorizontalEmotIconsPicker;
import unique.packagename.messages.widget.MessagesAdapter;
import unique.packagename.sip.SipMessageCallbacks;
import unique.packagename.util.ActivityHelper;
import unique.packagename.util.AppVersion;
import unique.packagename.util.SharedDocument;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.StringUtil;
import unique.packagename.widget.DefocusableEditText;

/**
 * Subclasses fill in the abstract hooks near the end of the class, and the base class calls them
 * while building views, loading, sending and handling results; some run as early as onCreateView,
 * since initViews calls createAdapter and initCustomTitle installs the header listeners.
 */
public abstract class BaseMessagesFragment extends BaseFragment implements View.OnClickListener, MessageListener,
        AttachmentCallbacks, AttachmentStatusCallbacks, ComposableFeature, MessagesCallbacks,
        EmotIconPickedListener, SipMessageCallbacks {

    public static final Bitmap.CompressFormat COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;

    /**
     * Static, so shared by every instance in the process: onResume of whichever chat screen
     * resumed last sets them, and onPause clears visible while leaving visibleAddress as it was;
     * isConversationVisible still reports false then because it checks visible first.
     */
    private static boolean visible;
    private static String visibleAddress;
    /**
     * Static, so the picked image stays set within the process while the crop or gallery activity
     * is in front; handleStreamIntent and the request 3 result set it, and startCrop passes it as
     * the crop input.
     */
    protected static Uri pendingImageUri;
    protected static Uri pendingVideoUri;

    /**
     * Captured from the host activity in onCreateView and handled in onActivityCreated.
     */
    private Intent launchIntent;
    /**
     * Both URIs are written to and read back from the saved state under "video_path" and
     * "crop_output", so a result arriving after the fragment was recreated still finds them;
     * recordedVideoUri is read by request codes 5 and 2000, cropOutputUri by request 6.
     */
    private Uri recordedVideoUri;
    private Uri cropOutputUri;

    protected String address;

    /**
     * Created in initFields; onMessageReceived posts to it with what 1, and updateRecordingTime
     * uses it to repeat clockUpdater every second.
     */
    protected Handler uiHandler;
    protected boolean recording;

    public Context appContext;
    protected View layoutView;
    private ImageView emotToggleButton;
    private FrameLayout messageViewContainer;
    private TextView messageTextView;
    private HorizontalEmotIconsPicker emotIconsPicker;
    private ImageView backgroundView;

    public View customTitleView;
    public RelativeLayout bottomBar;
    public MessagesAdapter adapter;

    public ChatTitleViewHolder titleView;

    protected ImageButton sendButton;
    protected ImageButton attachmentButton;
    protected SendButtonController sendButtonState;
    protected EditText inputEditText;
    protected View attachmentsPanel;
    protected PopupWindow attachmentPopup;
    protected MessageSender sender;
    protected ArrayList<ChatItem> items = new ArrayList<ChatItem>();
    protected ContactsHelper composeHelper;
    private boolean attachmentRequested;

    /**
     * In this class loadingMessages and reloadPending are only touched inside synchronized (this)
     * blocks; loadingMessages stays true from the start of a load until handleLoadedMessages, and
     * reloadPending records that another load was asked for meanwhile.
     */
    boolean loadingMessages;
    boolean reloadPending;
    /**
     * Guarded by the synchronized refreshAdapter and setListReady: while the list is not ready a
     * non-forced refresh only sets refreshPending, and setListReady(true) then performs it.
     */
    private boolean listReady;
    private boolean refreshPending;

    private TextView recTimeView;
    private ProgressBar recProgressBar;

    protected MessageStore messageStore;

    /**
     * Replaced with a fresh instance in onViewCreated and set to null in onDestroyView.
     */
    private ChatScrollListener scrollListener = new ChatScrollListener(this);

    private final ResendMessageCallback resendHandler = new ResendMessageCallback(this);
    protected ImageView titleButton;
    protected Toolbar toolbar;
    protected LinearLayout progressContainer;
    private ImageButton recVoiceButton;

    private final ChatLoadHandler loadHandler = new ChatLoadHandler(this);
    /**
     * recordingPath and recorder are set together by startVoiceRecording; recorder stays null
     * until the first recording, and sendRecordedVoice and updateRecordingTime require it to be
     * set.
     */
    String recordingPath = "";
    private boolean stateFlag = false;
    AttachmentRecorder recorder = null;

    /**
     * Posted to uiHandler by updateRecordingTime with a one second delay while the recorder runs.
     */
    Runnable clockUpdater = new ChatRefreshRunnable(this);

    private ProgressDialog progressDialog;
    private ActionMode actionMode;
    protected boolean showStarredOnly = false;
    /**
     * -1 means no scroll target; readScrollTo stores any non-negative time from the launch intent.
     */
    long scrollToTime = -1L;
    /**
     * Kept so onDestroyView can remove the pending scroll-to-bottom that handleLoadedMessages
     * posts.
     */
    Runnable scrollRunnable;
    /**
     * Holds copies of the messages chosen for forwarding between the picker launch and its
     * FETCH_VALUES result, and is saved under "messages_for_forward" so it outlives recreation of
     * the fragment.
     */
    ArrayList<Message> forwardMessages = new ArrayList<Message>();

    /**
     * Rows are addressed by list position: with first visible 10 and last visible 15, index 12
     * maps to child 2 of the ListView. A finished upload (PROGRESS_DONE) redraws the whole list
     * through the adapter, any other value sets only that row's progress bar, and an index outside
     * the visible range is not touched here.
     */
    void updateAttachmentProgress(int index, int progress) {
        int firstVisiblePosition = getListView().getFirstVisiblePosition();
        int lastVisiblePosition = getListView().getLastVisiblePosition();
        Logger.debug();
        if (firstVisiblePosition <= index && lastVisiblePosition >= index) {
            Logger.debug();
            if (progress == AttachmentManager.PROGRESS_DONE.intValue()) {
                adapter.notifyDataSetChanged();
            } else {
                // only the visible row is updated directly
                ChatItemViewHolder holder = (ChatItemViewHolder) getListView()
                        .getChildAt(index - firstVisiblePosition).getTag();
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.progressBar.setProgress(progress);
            }
        } else {
            Logger.debug();
        }
    }

    /**
     * Results that arrive after the fragment is detached are dropped by the isAdded check. grew is
     * true only when the new list is longer than what the adapter showed, e.g. 20 rows replaced by
     * 21, and only then is a scroll to the bottom posted 500 ms later through scrollRunnable,
     * which onDestroyView cancels.
     */
    void handleLoadedMessages(android.os.Message msg) {
        boolean grew = false;
        if (isAdded()) {
            ArrayList loaded = (ArrayList) msg.obj;
            if (adapter.getCount() < loaded.size()) {
                grew = true;
            }
            adapter.setItems(loaded);
            // The media URI list is built from the items field, not from the loaded list, and
            // every entry of items must be a UriChatItem or the cast throws.
            if (items.size() > 0) {
                adapter.mediaUris = new ArrayList<Uri>(items.size());
                for (ChatItem item : items) {
                    Uri uri = ((UriChatItem) item).getUri();
                    adapter.mediaUris.add(uri);
                }
            }
            // loadingMessages is cleared before reloadPending is checked, so the sendPendingReload
            // call below starts a new load instead of just setting reloadPending again. Example: a
            // reload asked for during a load sets reloadPending, and here it triggers exactly one
            // follow-up load.
            synchronized (this) {
                loadingMessages = false;
            }
            synchronized (this) {
                if (reloadPending) {
                    sendPendingReload();
                }
            }
            // The subclass hook runs before the forced adapter refresh, which ignores listReady.
            onMessagesLoaded();
            refreshAdapter(true);
            if (grew) {
                scrollRunnable = new ChatScrollToBottomRunnable(this);
                getListView().postDelayed(scrollRunnable, 500L);
            }
        }
    }

    /**
     * Only incoming unread messages are processed.
     */
    void processNewMessages(ArrayList<Message> messages) {
        for (Message message : messages) {
            if (message.getDirection() == Message.DIRECTION_INCOMING && !message.isRead()) {
                processMessage(message);
            }
        }
    }

    /**
     * Item ids are single bits, so a test against the mask sorts them. Example: delete, id 4,
     * gives 4 & 0x189 = 0 and runs handleMenuAction once per message, while call, id 1, uses only
     * the first message. Forward stores the selection and opens the recipient picker, whose
     * FETCH_VALUES result leads to forwardToRecipients. The method returns true whichever branch
     * runs.
     */
    boolean handleSelectedItems(MenuItem item, List<Message> messages) {
        // actions 1, 8, 128 and 256 work on the whole selection at once
        if (hasFlag(item.getItemId(), 0x189)) {
            switch (item.getItemId()) {
                case 1:
                    Logger.debug();
                    launchCallFor(messages.get(0));
                    break;
                case 8:
                    Logger.debug();
                    copyToClipboard(messages);
                    break;
                case 64:
                    Logger.debug();
                    break;
                case 128:
                    onMessageAction(messages.get(0));
                    break;
                case 256:
                    forwardMessages.clear();
                    forwardMessages.addAll(messages);
                    startActivityForResult(new Intent(getActivity(), ForwardRecipientPickerActivity.class),
                            FETCH_VALUES);
                    break;
                default:
                    break;
            }
        } else {
            for (Message message : messages) {
                handleMenuAction(item, message);
            }
        }
        return true;
    }

    /**
     * A null message object is ignored, as is any update after the fragment is detached; otherwise
     * the message goes to the adapter and the list is redrawn.
     */
    void handleUpdatedMessage(android.os.Message msg) {
        if (isAdded()) {
            Message message = (Message) msg.obj;
            if (message != null) {
                adapter.addMessage(message);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Sends the recorded file as a VOICE attachment only when the recorder measured a non-zero
     * duration; recorder must have been set by startVoiceRecording.
     */
    void sendRecordedVoice() {
        if (recorder.duration != 0) {
            String path = recorder.outputFile.getAbsolutePath();
            if (path != null) {
                sendAttachment(path, MessageType.VOICE);
            }
        }
    }

    /**
     * Only a change of state calls setAttachmentsVisible; setRecording(true) while already
     * recording, or false while idle, does nothing.
     */
    void setRecording(boolean active) {
        if (!recording && active) {
            Logger.debug();
            recording = true;
            setAttachmentsVisible(true);
        } else if (recording && !active) {
            Logger.debug();
            recording = false;
            setAttachmentsVisible(false);
        }
    }

    /**
     * The result comes back under request code MAPS, where onActivityResult reads the
     * "intent_markers" list and "intent_zoom" and sends them as one LOCATION message.
     */
    void openMap() {
        Intent intent = new Intent(getActivity(), MapActivity.class);
        intent.putExtra("intent_markers", true);
        startActivityForResult(intent, MAPS);
    }

    /**
     * These helpers write launch extras; handleIntent and readScrollTo read "EXTRA_FROM_PUSH",
     * "extra_show_starred" and "extra_scroll_to" back by the same literal keys, so a key changed
     * here must change there too.
     */
    public static void putAddressExtra(Intent intent, String address) {
        intent.putExtra("EXTRA_ADDRESS", address);
    }

    public static void putMessagesType(Intent intent, int messagesType) {
        intent.putExtra("MESSAGES_TYPE", messagesType);
    }

    public static void putScrollTo(Intent intent, long timeMillis) {
        intent.putExtra("extra_scroll_to", timeMillis);
    }

    public static void putShowStarred(Intent intent) {
        intent.putExtra("extra_show_starred", true);
    }

    public static void putLogin(Intent intent, String login) {
        intent.putExtra("EXTRA_LOGIN", login);
    }

    public static void putFromPush(Intent intent, boolean fromPush) {
        intent.putExtra("EXTRA_FROM_PUSH", fromPush);
    }

    /**
     * setHasOptionsMenu is called before super.onCreate, and the two saved URIs are restored here
     * so requests 2000, 5 and 6 can read them after recreation.
     */
    @Override
    public void onCreate(Bundle savedState) {
        setHasOptionsMenu(true);
        super.onCreate(savedState);
        if (savedState != null) {
            recordedVideoUri = savedState.getParcelable("video_path");
            cropOutputUri = savedState.getParcelable("crop_output");
        }
    }

    /**
     * initFields runs before initViews, so uiHandler, sender and messageStore exist once the views
     * and their listeners are set up. FLAG_DISMISS_KEYGUARD lets the chat window show over a
     * keyguard that is not secure. The launch intent is only stored here and handled in
     * onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(getLayoutId(), container, false);
        appContext = getActivity();
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        initFields();
        initViews(view);
        launchIntent = getActivity().getIntent();
        return view;
    }

    /**
     * composeHelper is set first because onResume's refreshBackground reads it. The scroll
     * listener that onViewCreated put on the list is replaced here by one wrapping scrollListener,
     * and forwardMessages is restored so a forward picker result after recreation still has the
     * selection.
     */
    @Override
    public void onActivityCreated(Bundle savedState) {
        composeHelper = getContactsHelper();
        handleIntent(launchIntent);
        if (savedState != null) {
            if (savedState.getBoolean("saved_emot_state", false)) {
                setEmotPickerVisible(true);
            }
            String savedInputText = savedState.getString("saved_msg");
            if (!StringUtil.isEmpty(savedInputText)) {
                inputEditText.setText(savedInputText);
            }
        }
        getListView().setOnTouchListener(new ChatOutsideTouchListener(this));
        getListView().setOnScrollListener(new com.a.a.b.a.k(f_2.a(), scrollListener));
        super.onActivityCreated(savedState);
        if (savedState != null) {
            ArrayList<Message> arrayList = savedState.getParcelableArrayList("messages_for_forward");
            if (arrayList != null) {
                forwardMessages = arrayList;
            }
        }
    }

    /**
     * The keys mirror those read back in onCreate and onActivityCreated; the typed text is saved
     * as well, and onActivityCreated restores it only when it is not empty.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("messages_for_forward", forwardMessages);
        outState.putParcelable("video_path", recordedVideoUri);
        outState.putParcelable("crop_output", cropOutputUri);
        outState.putString("saved_msg", inputEditText.getText().toString());
    }

    /**
     * Multiple modal choice starts an action mode on long press and reports selection changes to
     * ChatMultiChoiceListener; plain item clicks go to ChatItemClickListener.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // onDestroyView drops the listener, so a view created again gets a new one
        scrollListener = new ChatScrollListener(this);
        getListView().setOnScrollListener(scrollListener);
        getListView().setOnScrollListener(scrollListener);
        getListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);

        getListView().setMultiChoiceModeListener(new ChatMultiChoiceListener(this));

        getListView().setOnItemClickListener(new ChatItemClickListener(this));
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * The checked positions are cloned before iteration. SparseBooleanArray also keeps false
     * entries for rows that were unchecked, so valueAt is tested: with {3: true, 5: false, 7:
     * true} the messages at 3 and 7 are returned, as copies, in key order.
     */
    List<Message> getCheckedMessages() {
        List<Message> messages = new ArrayList<Message>();
        SparseBooleanArray checkedItems = getListView().getCheckedItemPositions().clone();
        for (int i = 0; i < checkedItems.size(); i++) {
            if (checkedItems.valueAt(i)) {
                Message message = getMessageAt(checkedItems.keyAt(i)).copy();
                messages.add(message);
            }
        }
        return messages;
    }

    /**
     * listReady starts true, so refreshes run at once until setListReady(false) is called; sender
     * reports back to this fragment until onDestroyView clears its callbacks.
     */
    protected void initFields() {
        uiHandler = new ChatHandler(this);
        sender = new MessageSender();
        sender.callbacks = this;
        listReady = true;
        messageStore = VippieApplication.getMessageStore();
    }

    /**
     * The address is normalized before being published, so isConversationVisible must be called
     * with the same form, for example "sip:1001" for a default recipient entered as "1001". Every
     * resume with an address triggers a reload, and refreshBackground updates the send button,
     * title and background.
     */
    @Override
    public void onResume() {
        super.onResume();
        ActivityHelper.register(getActivity());
        VippieApplication.get().getSipEventDispatcher().addListener(this);
        messageStore.addListener(this);
        visible = true;
        visibleAddress = hasAddress() ? normalizeAddress(address) : null;
        if (hasAddress()) {
            sendPendingReload();
        }
        refreshBackground();
    }

    /**
     * A menu info that is not an adapter context menu info is logged and no items are added;
     * otherwise the menu is built for the single long-pressed message.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo mi;
        try {
            mi = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            Logger.logException(e);
            return;
        }
        addMenuItems(menu, wrapInList(getMessageAt(mi.position)));
    }

    @NonNull
    private static List<Message> wrapInList(Message message) {
        List<Message> messages = new ArrayList<Message>();
        messages.add(message);
        return messages;
    }

    private static boolean hasFlag(final int flags, final int flag) {
        return (flags & flag) != 0;
    }

    /**
     * The adapter item at the given position must be a MessageListItem, or the cast throws.
     */
    Message getMessageAt(int position) {
        return ((MessageListItem) adapter.getItem(position)).message;
    }

    /**
     * Each helper is first called with a null menu to get only its flag bit, and flagsSum keeps
     * the bits that every selected message allows. Example: one starred and one unstarred message
     * give 32 and 16, which AND to neither, so no star item is shown; two unstarred messages keep
     * 16 and the star item is added for the first message. Items are then added in this fixed
     * order, which decides which of them setMenuIcon shows always.
     */
    protected final void addMenuItems(Menu menu, List<Message> messages) {
        getSearchText().equals("load_all_starred");
        Message message = messages.get(0);
        int flagsSum = 0x1FF; // all flags set
        for (Message msg : messages) {
            int flags = 0;
            flags |= getEditFlag(msg);
            flags |= addCopyItem(null, msg);
            flags |= addResendItem(null, msg);
            flags |= addShareItem(null, msg);
            flags |= addStarItem(null, msg);
            flags |= addDeleteItem(null);
            flags |= getSingleSelectFlag(msg);
            flags |= addForwardItem(null);
            flagsSum &= flags;
        }
        if (hasFlag(flagsSum, 1)) {
            getEditFlag(message);
        }
        if (hasFlag(flagsSum, 8)) {
            addCopyItem(menu, message);
        }
        if (hasFlag(flagsSum, 2)) {
            addResendItem(menu, message);
        }
        if (hasFlag(flagsSum, 64)) {
            addShareItem(menu, message);
        }
        if (hasFlag(flagsSum, 16 | 32)) {
            addStarItem(menu, message);
        }
        if (hasFlag(flagsSum, 4)) {
            addDeleteItem(menu);
        }
        if (hasFlag(flagsSum, 128)) {
            getSingleSelectFlag(message);
        }
        if (hasFlag(flagsSum, 256)) {
            addForwardItem(menu);
        }
    }

    /**
     * Resend is offered only for an outgoing message in a default recipient conversation whose
     * attachmentState is -1, the value the copy and share checks also use for a message without an
     * attachment.
     */
    private int addResendItem(Menu menu, Message message) {
        int flag = 0;
        if (message.attachmentState == -1 && message.isOutgoing() && getRecipientType() == RecipientType.DEFAULT) {
            if (menu != null) {
                menu.add(0, 2, 0, R.string.menu_resend);
                setMenuIcon(menu, 2, R.drawable.ic_action_notification_sms_failed);
            }
            flag = 2;
        }
        return flag;
    }

    /**
     * Share needs an attachment and exactly one checked row; the count comes from the list's
     * current selection, not from the messages passed in.
     */
    private int addShareItem(Menu menu, Message message) {
        int flag = 0;
        if (message.attachmentState != -1 && getCheckedMessages().size() == 1 ) {
            if (menu != null) {
                menu.add(0, 64, 0, getString(R.string.messages_share));
                setMenuIcon(menu, 64, R.drawable.ic_share);
            }
            flag = 64;
        }
        return flag;
    }

    /**
     * Bit 128 needs an outgoing message and exactly one checked row; handleSelectedItems passes it
     * to onMessageAction.
     */
    private int getSingleSelectFlag(Message message) {
        return message.isOutgoing() && getCheckedMessages().size() == 1 ? 128 : 0;
    }

    /**
     * Delete is allowed for every message, so bit 4 always survives the AND in addMenuItems.
     */
    private static int addDeleteItem(Menu menu) {
        if (menu != null) {
            menu.add(0, 4, 0, R.string.menu_delete);
            setMenuIcon(menu, 4, R.drawable.ic_delete);
        }
        return 4;
    }

    /**
     * && binds tighter than ||, so a default recipient message always gets bit 1, while a group
     * chat message gets it only with exactly one checked row.
     */
    private int getEditFlag(Message message) {
        return message.type == RecipientType.DEFAULT || message.type == RecipientType.GROUP_CHAT && getCheckedMessages().size() == 1 ? 1 : 0;
    }

    /**
     * The item with actionId must already be in the menu. The first four items added show always
     * and later ones only if there is room, e.g. a fifth item gets SHOW_AS_ACTION_IF_ROOM.
     */
    private static MenuItem setMenuIcon(Menu menu, int actionId, int iconResId) {
        MenuItem item = menu.findItem(actionId).setIcon(iconResId);
        item.setShowAsAction(menu.size() <= 4 ? MenuItem.SHOW_AS_ACTION_ALWAYS : MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return item;
    }

    private static int addForwardItem(Menu menu) {
        if (menu != null) {
            menu.add(0, 256, 0, R.string.messages_menu_forward_label);
            setMenuIcon(menu, 256, R.drawable.ic_forward);
        }
        return 256;
    }

    /**
     * Copy is offered only for messages without an attachment, the same test copyToClipboard uses
     * when joining text.
     */
    private static int addCopyItem(Menu menu, Message message) {
        int flag = 0;
        if (message.attachmentState == -1) {
            flag = 8;
            if (menu != null) {
                menu.add(0, 8, 0, R.string.menu_copy_to_clipboard);
                setMenuIcon(menu, 8, R.drawable.ic_copy);
            }
        }
        return flag;
    }

    /**
     * A message offers exactly one of star (16) or unstar (32), depending on its current starred
     * state.
     */
    private static int addStarItem(Menu menu, Message msg) {
        int flags = 0;
        if (msg.starred) {
            flags = 32;
            if (menu != null) {
                menu.add(0, 32, 0, R.string.messages_menu_unstarr);
                setMenuIcon(menu, 32, R.drawable.ic_starred_message_off);
            }
        } else {
            flags = 16;
            if (menu != null) {
                menu.add(0, 16, 0, R.string.messages_menu_starr);
                setMenuIcon(menu, 16, R.drawable.ic_starred_message);
            }
        }
        return flags;
    }

    /**
     * Returns false for an unknown id so onContextItemSelected falls back to super. A failed
     * delete is logged and still counts as handled. Share builds a file URI from the media item's
     * path and picks a MIME type from its media type: 0 image, 1 video, 2 audio, and any other
     * value leaves the type empty. The item found for a shared message must be a MediaChatItem.
     */
    private boolean handleMenuAction(MenuItem item, Message message) {
        boolean found = true;
        switch (item.getItemId()) {
            case 1:
                Logger.debug();
                launchCallFor(message);
                break;
            case 4:
                Logger.debug();
                try {
                    VippieApplication.getMessageStore().deleteMessage(message.type, message.id);
                } catch (Exception exc) {
                    Logger.logException(exc);
                }
                break;
            case 2:
                Logger.debug();
                resendHandler.resendMessage(message);
                break;
            case 8:
                Logger.debug();
                copyToClipboard(wrapInList(message));
                break;
            case 16:
                messageStore.setStarred(message, true);
                break;
            case 32:
                messageStore.setStarred(message, false);
                break;
            case 64: {
                Logger.debug();
                final MediaChatItem mediaChatItem = (MediaChatItem) adapter.findItemFor(message);
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                final Uri uri = Uri.parse("file://" + mediaChatItem.getFilePath());

                String type = "";
                switch (mediaChatItem.getMediaType()) {
                    case 0:
                        type = "image/*";
                        break;
                    case 1:
                        type = "video/*";
                        break;
                    case 2:
                        type = "audio/*";
                        break;
                }
                Logger.debug();
                shareIntent.setType(type);
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(shareIntent, getString(R.string.messages_share_app_chooser_title)));
                break;
            }
            default:
                found = false;
                break;
        }
        return found;
    }

    /**
     * Hook for menu id 128, run by handleSelectedItems with the first selected message; the base
     * class does nothing.
     */
    protected void onMessageAction(Message msg) {

    }

    /**
     * Android offers a context item to each fragment in turn until one returns true, so
     * getUserVisibleHint limits handling to the visible chat. A handled action invalidates the
     * options menu, the toolbar and any action mode so their items match the changed message
     * state.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo =
                (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (menuInfo != null && getUserVisibleHint()) {
            Message message = ((MessageListItem) adapter.getItem(menuInfo.position)).message;
            boolean refresh = handleMenuAction(item, message);

            if (refresh) {
                getActivity().invalidateOptionsMenu();
                toolbar.invalidate();
                if (actionMode != null) {
                    actionMode.invalidate();
                }
            }
            if (refresh) {
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Ids not present in the menu are skipped.
     */
    protected static void setItemsVisible(int[] itemIds, Menu menu, boolean enabled) {
        for (int i = 0; i < itemIds.length; i++) {
            MenuItem item = menu.findItem(itemIds[i]);
            if (item != null) {
                item.setVisible(enabled);
            }
        }
    }

    /**
     * showStarredOnly is reset to false whenever the extra is absent, so a later call with an
     * intent lacking it turns the starred filter off.
     */
    public void handleIntent(Intent intent) {
        if (intent.getBooleanExtra("EXTRA_FROM_PUSH", false)) {
            VippieApplication.handlePushLaunch();
        }
        showStarredOnly = intent.getBooleanExtra("extra_show_starred", false);
    }

    /**
     * Negative values, including the -1 default for a missing extra, leave the previous
     * scrollToTime in place; 0 is accepted.
     */
    protected final void readScrollTo(Intent intent) {
        long value = intent.getLongExtra("extra_scroll_to", -1);
        if (value > -1) {
            scrollToTime = value;
        }
    }

    protected final boolean hasAddress() {
        return (address != null && address.length() > 0);
    }

    /**
     * Messages with an attachment are skipped, and a newline follows each text except the last
     * entry of the list: [text A, media, text B] gives "A\nB", while [text A, media] gives "A\n"
     * because the trailing media entry adds nothing. Each text passes through
     * MessageFormatter.toPlainText first.
     */
    private void copyToClipboard(List<Message> messages) {
        ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(
                Context.CLIPBOARD_SERVICE);
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).attachmentState == -1) {
                builder.append(MessageFormatter.toPlainText(messages.get(i).text));
                if (i < messages.size() - 1) {
                    builder.append("\n");
                }
            }
        }
        clipboardManager.setText(builder.toString());
    }

    /**
     * Undoes onResume's registrations, stops any running recording, and clears visible so
     * isConversationVisible reports false for every address.
     */
    @Override
    public void onPause() {
        VippieApplication.get().getSipEventDispatcher().removeListener(this);
        messageStore.removeListener(this);
        super.onPause();
        stopRecording();
        visible = false;

        ActivityHelper.unregister();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * The scroll listener is detached and any pending scroll-to-bottom is removed before the view
     * goes away.
     */
    @Override
    public void onDestroyView() {
        getListView().setOnScrollListener(null);
        getListView().removeCallbacks(scrollRunnable);
        scrollListener = null;
        // Pairs with initFields: an upload that goes on no longer reports to the closed screen.
        sender.callbacks = null;
        super.onDestroyView();
    }

    /**
     * Removes this fragment from the attachment manager listeners that initViews added, and
     * dismisses the attachment popup before the fragment ends.
     */
    @Override
    public void onDestroy() {
        Logger.debug();
        dismissPopup();
        VippieApplication.get().getAttachmentManager().listeners.remove(this);

        super.onDestroy();
        f_2.a().d();
    }

    /**
     * Does nothing when the popup was never created or is already hidden.
     */
    protected void dismissPopup() {
        if (attachmentPopup != null && attachmentPopup.isShowing()) {
            attachmentPopup.dismiss();
        }
    }

    public static boolean isFragmentVisible() {
        return visible;
    }

    /** Whether the conversation stored under this address is the one on screen. */
    public static boolean isConversationVisible(String address) {
        return visible && address.equals(visibleAddress);
    }

    protected int getLayoutId() {
        return R.layout.messages;
    }

    /**
     * Views are looked up from the given root, so the layout from getLayoutId must contain every
     * id used here. The send button starts hidden and SendButtonController is attached to the
     * input; this fragment joins the attachment manager listeners here and leaves them in
     * onDestroy. initCustomTitle runs last because setActionBar needs the toolbar found above.
     */
    public void initViews(View rootView) {
        layoutView = rootView.findViewById(R.id.messages_layout);

        attachmentsPanel = rootView.findViewById(R.id.messages_attachments_panel);
        bottomBar = (RelativeLayout) rootView.findViewById(R.id.messages_bottom_bar);
        backgroundView = (ImageView) rootView.findViewById(R.id.messages_background);
        inputEditText = (DefocusableEditText) rootView.findViewById(R.id.edt_message_content);
        sendButton = (ImageButton) rootView.findViewById(R.id.btn_message_send);
        sendButton.setOnClickListener(this);
        recVoiceButton = (ImageButton) rootView.findViewById(R.id.btn_message_rec_voice);
        recVoiceButton.setOnTouchListener(new ChatSwipeTouchListener(this));
        attachmentButton = (ImageButton) rootView.findViewById(R.id.btn_messages_attachment);
        attachmentButton.setOnClickListener(this);
        messageTextView = (TextView) rootView.findViewById(R.id.messages_message);
        messageViewContainer = (FrameLayout) rootView.findViewById(R.id.messages_message_view);
        emotIconsPicker = (HorizontalEmotIconsPicker) rootView.findViewById(R.id.emot_icons_picker);
        emotIconsPicker.setEmotIconPickedListener(this);
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        sendButtonState = new SendButtonController(sendButton);
        sendButtonState.attach(inputEditText);
        adapter = createAdapter();
        setListAdapter(adapter);

        VippieApplication.get().getAttachmentManager().listeners.add(this);
        inputEditText.setOnFocusChangeListener(new ChatFocusChangeListener(this));
        inputEditText.setOnEditorActionListener(new ChatEditorActionListener(this));

        setSendButtonVisible(false);

        setAttachmentIcon(true);
        progressContainer = (LinearLayout) rootView
                .findViewById(R.id.msg_compose_progress_container);
        recTimeView = (TextView) rootView.findViewById(R.id.msg_compose_rec_time);

        recProgressBar = (ProgressBar) rootView
                .findViewById(R.id.msg_compose_rec_progress_bar);
        // The recording progress bar starts at 40 until updateRecordingTime sets it from elapsed
        // seconds.
        recProgressBar.setProgress(40);

        inputEditText.addTextChangedListener(new ChatInputTextWatcher(this));
        layoutView.getViewTreeObserver().addOnGlobalLayoutListener(new ChatKeyboardLayoutListener(this));
        initCustomTitle();
    }

    /**
     * The header layout is inflated without a parent and set as the action bar's custom view,
     * placed at the left and filling its height; titleView then wires the title and icon to the
     * subclass listeners.
     */
    public void initCustomTitle() {
        setActionBar();
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity
                .LEFT);
        customTitleView = LayoutInflater.from(getActivity()).inflate(
                R.layout.custom_activity_title_messages, null);
        ActionBar bar = ActionBarHelper.getActionBar(getActivity());
        bar.setCustomView(customTitleView, layoutParams);
        bar.setDisplayShowCustomEnabled(true);

        titleView = new ChatTitleViewHolder(customTitleView);
        titleButton = titleView.getTitleButton();
        titleButton.setOnClickListener(getHeaderClickListener());
        titleView.getIconView().setOnClickListener(getHeaderIconClickListener());
    }

    /**
     * Does nothing before the first recording, since recorder is still null; otherwise the
     * recorder stops and the recording panel is hidden.
     */
    protected final void stopRecording() {
        if (recorder != null) {
            recorder.stop();
            progressContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Send takes the input text as it is, sends it as TEXT to the subclass receiver, clears the
     * field, and asks SipService for a keep-alive when the setting allows and the service exists.
     * emotToggleButton is only set once initAttachmentPanel has run, so before the first popup a
     * click never matches it.
     */
    @Override
    public void onClick(View v) {
        if (v == sendButton) {
            String text = inputEditText.getText().toString();
            sender.send(new SendMessageRequest(text, getReceiver(), MessageType.TEXT, getRecipientType()),
                    getRecipientId());
            inputEditText.setText("");

            SipService sipService = VippieApplication.get().getSipService();
            if (sipService != null && VippieApplication.getSettings().isSendKeepAliveEnabled()) {
                sipService.sendKeepAlive();
            }
        } else if (v == emotToggleButton) {
            setEmotPickerVisible(!isEmotPickerVisible());
            refreshList();
        } else if (v == attachmentButton) {
            onAttachmentClick();
        }
    }

    void setSendButtonVisible(boolean visible) {
        if (visible) {
            sendButton.setVisibility(View.VISIBLE);
        } else {
            sendButton.setVisibility(View.GONE);
        }
    }

    /**
     * Attachment progress and reload requests both go through sendPendingReload, so a burst of
     * them runs at most one load at a time plus one queued follow-up.
     */
    @Override
    public void onAttachmentProgress(int i) {
        sendPendingReload();
    }

    @Override
    public void onReloadRequested() {
        sendPendingReload();
    }

    /**
     * Handling is deferred to uiHandler's queue as a message with what 1 and the Message as obj,
     * rather than done inside the store's callback.
     */
    @Override
    public final void onMessageReceived(Message message) {
        android.os.Message msg = uiHandler.obtainMessage(1, message);
        uiHandler.sendMessage(msg);
    }

    /**
     * The send button is enabled only when an address is set. A null background URI, or one that
     * MediaStore cannot read, falls back to the default drawable, the read failure being logged.
     */
    protected void refreshBackground() {
        if (hasAddress()) {
            sendButtonState.enableFor(composeHelper.getContact());
            getActivity().supportInvalidateOptionsMenu();
        } else {
            sendButtonState.disableFor(composeHelper.getContact());
            getActivity().supportInvalidateOptionsMenu();
        }
        if (titleView != null) {
            titleView.setTitle(getTitleText());
        }
        Uri uri = getBackgroundUri();
        if (uri == null || uri == Uri.parse("")) {
            setDefaultBackground();
        } else {
            try {
                Bitmap background = MediaStore.Images.Media.getBitmap(getActivity()
                        .getContentResolver(), uri);
                if (backgroundView != null) {
                    backgroundView.setImageBitmap(background);
                }
            } catch (IOException e) {
                Logger.logError("BaseMessagesFragment setupBackgBackground ", e);
                setDefaultBackground();
            }
        }
    }

    /**
     * The stream URI is converted to a file path and then to the URI string form
     * ImageCaptureFragmentActivity uses; if that string is empty the intent's data URI is used
     * instead. The result then reaches the crop screen through pendingImageUri.
     */
    protected final void handleStreamIntent(Intent i) {
        Uri stream = i.getParcelableExtra(Intent.EXTRA_STREAM);
        if (stream != null) {
            pendingImageUri = Uri.parse(ImageCaptureFragmentActivity
                    .toUriString(getPathFromUri(stream)));
            if (StringUtil.isEmpty(pendingImageUri.toString())) {
                pendingImageUri = i.getData();
            }
            new StringBuilder("Messages attachment path: ").append(pendingImageUri.getPath());
            Logger.debug();
            startCrop();
        }
    }

    protected int getPopupLayoutId() {
        return R.layout.messages_attachment_popup;
    }

    /**
     * The popup spans the full width and is bars_height tall, the same height showAttachmentPopup
     * subtracts when placing it.
     */
    protected PopupWindow createPopup(View view) {
        int barsHeight = getResources().getDimensionPixelOffset(R.dimen.bars_height);
        return new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, barsHeight);
    }

    /**
     * The popup is rebuilt and its buttons rewired on every call. It is placed one bars_height
     * above the top of the bottom bar in screen coordinates, e.g. bar top 1700 px and bars_height
     * 120 px give y 1580, so it sits right above the compose bar. The attachment icon turns dark
     * while it is open. The BitmapDrawable background goes with outside-touchable so that a touch
     * outside the popup dismisses it.
     */
    protected void showAttachmentPopup(Context context, View anchor) {
        LayoutInflater li = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = li.inflate(getPopupLayoutId(), null);
        attachmentPopup = createPopup(popupView);
        initAttachmentPanel(popupView);
        attachmentPopup.setFocusable(true);
        attachmentPopup.setTouchable(true);
        attachmentPopup.setAnimationStyle(R.style.attachments_animation);
        attachmentPopup.setBackgroundDrawable(new BitmapDrawable());
        attachmentPopup.setOutsideTouchable(true);
        attachmentPopup.setTouchInterceptor(new ChatViewTouchListener(this, popupView));
        attachmentPopup.setOnDismissListener(createDismissListener());
        int top = 0;
        Rect rect = new Rect();
        bottomBar.getGlobalVisibleRect(rect);
        top = rect.top;
        int barsHeight = context.getResources().getDimensionPixelOffset(
                R.dimen.bars_height);
        setAttachmentIcon(false);
        attachmentPopup.showAtLocation(anchor, Gravity.NO_GRAVITY, 0, top-barsHeight);
    }

    protected void dismissAttachmentPopup(View anchor) {
        attachmentPopup.dismiss();
    }

    /**
     * true shows att_up and false att_up_black; showAttachmentPopup passes false as the popup
     * opens.
     */
    void setAttachmentIcon(boolean enabled) {
        int id = enabled ? R.drawable.att_up : R.drawable.att_up_black;
        attachmentButton.setImageResource(id);
    }
    
    /**
     * EXTRA_ATTACHMENT also decides, through attachmentRequested, whether initAttachmentPanel
     * gives the video button its recording listener or the not-allowed one. When set,
     * ChatUpdateRunnable is posted to run from the layout view's queue.
     */
    protected final void handleAttachmentIntent(Intent intent) {
        if (intent != null) {
            attachmentRequested = intent.getBooleanExtra("EXTRA_ATTACHMENT",
                    false);
            if (attachmentRequested) {
                layoutView.post(new ChatUpdateRunnable(this));
            }
        }
    }

    protected void onAttachmentClick() {
    }

    /**
     * Deletes the whole thread of the last adapter item, and only when an address is set; any
     * exception while reading that item or deleting is logged and swallowed.
     */
    protected final void removeLastMessage() {
        try {
            Message message = ((MessageListItem) adapter.getItem(adapter.getCount() - 1)).message;
            if (!StringUtil.isEmpty(address)) {
                VippieApplication.getMessageStore().deleteThread(message.type, message);
            }
        } catch (Exception e) {
            Logger.logError("MessagesActivity: error removing thread", e);
        }
    }

    /**
     * Called each time the popup is built, so emotToggleButton refers to the toggle in the popup
     * built last. The toggle starts with the picker-on icon.
     */
    protected final void initAttachmentPanel(View popupView) {
        ImageView imagesButton = (ImageView) popupView
                .findViewById(R.id.messages_attachment_gallery);
        ImageView photoButton = (ImageView) popupView
                .findViewById(R.id.messages_attachment_photo);
        ImageView videoButton = (ImageView) popupView
                .findViewById(R.id.messages_attachment_record_video);
        ImageView mapButton = (ImageView) popupView
                .findViewById(R.id.messages_attachment_send_locations);
        View documentButton = popupView.findViewById(R.id.messages_attachment_share_document);
        documentButton.setOnClickListener(new ChatAttachClickListener(this));

        View vcardButton = popupView.findViewById(R.id.messages_attachment_share_contact);
        vcardButton.setOnClickListener(new ChatContactPickClickListener(this));

        emotToggleButton = (ImageView) popupView
                .findViewById(R.id.btn_message_toggle_emot_icons_picker);
        emotToggleButton.setVisibility(View.VISIBLE);
        setEmotIcon(false);

        mapButton.setVisibility(View.VISIBLE);
        mapButton.setOnClickListener(new ChatMapClickListener(this, popupView));
        imagesButton.setOnClickListener(new ChatGalleryClickListener(this, popupView));
        if (!attachmentRequested) {
            videoButton.setOnClickListener(new ChatVideoClickListener(this, popupView));
        } else {
            videoButton.setOnClickListener(new ChatAttNotAllowedClickListener(this));
        }
        photoButton.setOnClickListener(new ChatPhotoClickListener(this, popupView));
        emotToggleButton.setOnClickListener(new ChatSwitchClickListener(this));
    }
    
    protected PopupWindow.OnDismissListener createDismissListener() {
        return new ChatPopupDismissListener(this);
    }

    /**
     * The toggle icon follows the picker: a visible picker shows ic_emot_picker_off and a hidden
     * one ic_emot_picker_on.
     */
    void setEmotPickerVisible(boolean status) {
        int flag = status ? View.VISIBLE : View.GONE;
        emotIconsPicker.setVisibility(flag);
        setEmotIcon(status);
    }

    private void setEmotIcon(boolean status) {
        int flag = status ? R.drawable.ic_emot_picker_off : R.drawable.ic_emot_picker_on;
        emotToggleButton.setImageResource(flag);
    }

    protected void showLoading() {
        setMessageViewVisible(true);
        messageTextView.setVisibility(View.VISIBLE);
        messageTextView.setText(R.string.msg_loading);
    }

    /**
     * null hides the message area; any other text, including an empty one, shows it.
     */
    protected void showMessageText(String text) {
        if (text == null) {
            setMessageViewVisible(false);
            messageTextView.setVisibility(View.GONE);
        } else {
            setMessageViewVisible(true);
            messageTextView.setVisibility(View.VISIBLE);
        }
        messageTextView.setText(text);
    }

    private void setMessageViewVisible(boolean visible) {
        if (visible) {
            messageViewContainer.setVisibility(View.VISIBLE);
        } else {
            messageViewContainer.setVisibility(View.GONE);
        }
    }

    protected final void setListVisibility(int visibility) {
        getListView().setVisibility(visibility);
    }

    /**
     * Replaces the selection with the icon code plus a space; min and max cover a backwards
     * selection, e.g. start 5 and end 2 replace characters 2 to 5, and with no selection start
     * equals end so the code is inserted at the cursor.
     */
    @Override
    public final void onEmotIconPicked(EmotIcon icon) {
        Logger.verbose();
        int start = inputEditText.getSelectionStart();
        int end = inputEditText.getSelectionEnd();
        String newText = icon.code + " ";
        Editable editable = inputEditText.getText();
        editable.replace(Math.min(start, end), Math.max(start, end), newText, 0, newText.length());
    }

    boolean isEmotPickerVisible() {
        return emotIconsPicker.getVisibility() == View.VISIBLE;
    }

    /**
     * The popup was placed from the old layout, so it is dismissed before the configuration change
     * is applied.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (attachmentPopup != null) {
            attachmentPopup.dismiss();
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Request codes handled in onActivityResult; the literal codes 0, 2, 3, 5, 6 and 2000 are used
     * there as well, so a new code must not collide with any of them.
     */
    final static int MAPS = 8;
    final static int MULTI_PICK = 9;

    final static int ATTACH_VCARD=31;
    final static int GET_VCARD=32;
    final static int ATTACH_DOCUMENT = 33;
    final static int FETCH_VALUES = 34;

    /**
     * Results other than RESULT_OK are ignored and do not reach super. Codes not matched here go
     * to composeHelper, and when it handles one, onComposeHelperResult runs and super is skipped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 0: {
                    String path = data.getStringExtra("path");
                    Logger.debug();
                    sendAttachment(path, MessageType.VOICE);
                    break;
                }
                case 2: {
                    startCrop();
                    break;
                }
                // A picked image whose URI starts with one of the two content prefixes below is
                // kept as the URI string; any other URI is resolved to a file path, and an empty
                // path shows a toast and stops before cropping.
                case 3: {
                    Uri photoUri = data.getData();
                    String finalPath = photoUri.toString();
                    if (finalPath
                            .startsWith("content://com.android.providers.media.documents")
                            || finalPath
                            .startsWith("content://com.google.android.apps.photos.content")) {
                        finalPath = photoUri.toString();
                    } else {
                        String possiblePath = getPathFromUri(photoUri);
                        if (StringUtil.isEmpty(possiblePath)) {
                            Toast.makeText(appContext,
                                    getString(R.string.wrong_image_provider),
                                    Toast.LENGTH_SHORT).show();
                            break;
                        }
                        finalPath = ImageCaptureFragmentActivity
                                .toUriString(possiblePath);
                    }
                    pendingImageUri = Uri.parse(finalPath);
                    if (StringUtil.isEmpty(pendingImageUri.toString())) {
                        pendingImageUri = data.getData();
                    }
                    Logger.debug();
                    startCrop();
                    break;
                }
                case 5: {
                    String filePath = null;
                    // With output URI support and a saved recordedVideoUri the file comes from
                    // that URI; otherwise the returned data URI is resolved through MediaStore,
                    // and attachFile rejects an empty path.
                    if (AppVersion.supportsOutputUri() && recordedVideoUri != null) {
                        filePath = recordedVideoUri.getPath();
                    } else {
                        filePath = getPathFromUri(data.getData());
                    }

                    Logger.debug();
                    attachFile(filePath);

                    break;

                }
                case 6: {
                    // cropOutputUri is set by startCrop before the crop activity is launched with
                    // request code 6, and kept in the saved state when the fragment is recreated
                    // meanwhile.
                    String path = cropOutputUri.getPath();
                    Logger.debug();
                    sendAttachment(path, MessageType.IMAGE);
                    break;
                }
                // The returned marker list and zoom become a JSON array, which GeolocationHelper
                // encodes into the text of one LOCATION message; an encoding failure is logged and
                // nothing is sent.
                case MAPS: {
                    Bundle extras = data.getExtras();
                    List locations = (List) extras.get("intent_markers");
                    float zoom = extras.getFloat("intent_zoom");
                    JSONArray locationsArray = GeolocationHelper.toJson(locations,
                            zoom);
                    try {
                        String locationsMsg = GeolocationHelper
                                .encode(locationsArray);
                        int locationsMsgType = MessageType.LOCATION;
                        sender.send(new SendMessageRequest(locationsMsg,
                                getReceiver(), locationsMsgType, getRecipientType()), getRecipientId());
                    } catch (UnsupportedEncodingException e) {
                        Logger.error();
                    }
                    break;
                }
                // Each picked attachment is sent separately with its caption; an attachment type
                // other than 0 or 1 leaves messageType at 0 and is not sent.
                case MULTI_PICK: {
                    if(data != null) {
                        List<ImageCaptureFragmentActivity.Attachment> attachments = data.getParcelableArrayListExtra("multi_uris");
                        for (ImageCaptureFragmentActivity.Attachment attachment : attachments) {
                            int messageType = 0;
                            switch (attachment.type) {
                                case 0:
                                    messageType = MessageType.IMAGE;
                                    break;
                                case 1:
                                    messageType = MessageType.VIDEO;
                                    break;
                            }
                            if (messageType != 0) {
                                String path = attachment.uri.getPath();
                                String caption = attachment.caption;
                                AttachmentRequest request = new AttachmentRequest(path, getReceiver(),
                                        messageType, getRecipientType());
                                request.context = appContext;
                                request.caption = caption;
                                sender.send(request, getRecipientId());
                            }
                        }
                    }
                    break;
                }

                // Sharing a contact takes two results: this one starts
                // CreateVcardFromContactActivity with the contact id, lookup key and receiver, and
                // that activity's result returns under GET_VCARD with the vCard file path to send.
                // A missing contact id is passed on as -1.
                case ATTACH_VCARD: {
                    Intent i = new Intent(getActivity(), CreateVcardFromContactActivity.class);
                    final long contactId = data.getLongExtra("contact_id", -1);
                    final String lookupKey = data.getStringExtra("contact_lookup_key");
                    i.putExtra("contact_id", contactId);
                    i.putExtra("contact_lookup_key", lookupKey);
                    i.putExtra("contact_receiver", getReceiver());
                    startActivityForResult(i, GET_VCARD);
                    break;
                }
                case GET_VCARD: {
                    String path = data.getStringExtra("contact_vcard");
                    sender.send(new AttachmentRequest(path, "", getReceiver(), MessageType.VCARD, getRecipientType()), getRecipientId());
                    break;
                }

                // A document StorageUtils cannot load shows a failure toast instead of being sent.
                case ATTACH_DOCUMENT: {
                    SharedDocument document = StorageUtils.loadDocument(getActivity(), data.getData(), data.getType());
                    if (document != null) {
                        sender.send(new AttachmentRequest(document.uri.toString(), getReceiver(), MessageType.DOCUMENT, getRecipientType(),
                                document), getRecipientId());
                    } else {
                        Toast.makeText(getActivity(), R.string.share_document_failed, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                // Type 1 is a group chat whose id must parse as a long: the receiver URI gets the
                // members joined with ";" as its address, or an empty address for an unknown
                // group, and the group id as its user. Type 2 is parsed as a SIP URI. Other types
                // forward nothing.
                case FETCH_VALUES: {
                    Policy.FetchValues content = (Policy.FetchValues) data.getParcelableExtra("fetch_values_content");
                    switch (content.type) {
                        case 1: {
                            String recipient = content.value;
                            GroupChatInfo groupChatInfo = GroupChatRepository.findById(Long.parseLong(recipient));
                            SipUri receiver = SipUri.create(groupChatInfo != null ? StringUtils.join(groupChatInfo.members, ";") : "", "", recipient, "");
                            forwardToRecipients(receiver, RecipientType.GROUP_CHAT);
                            break;
                        }
                        case 2: {
                            Logger.debug();
                            SipUri receiver = SipUri.parse(content.value);
                            forwardToRecipients(receiver, RecipientType.DEFAULT);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case 2000:
                    // Request 2000 reads the recorded video from recordedVideoUri when one was
                    // saved, and otherwise resolves the returned data URI, as request 5 does.
                    attachFile(recordedVideoUri != null ? recordedVideoUri.getPath() : getPathFromUri(data.getData()));
                    break;
                default:
                    if (composeHelper.onActivityResult(requestCode, resultCode, data)) {
                        onComposeHelperResult();
                        return;
                    }
                    break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Used only for video results, so the attachment is sent as VIDEO; an empty or null path shows
     * an error toast instead.
     */
    private void attachFile(String filePath) {
        if (!StringUtil.isEmpty(filePath)) {
            sendAttachment(filePath, MessageType.VIDEO);
        } else {
            Toast.makeText(appContext, "Error getting attachment path",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Non-empty search text takes precedence over the address; the address is normalized first,
     * and with neither set no load starts.
     */
    protected final void reloadMessages(boolean unseenOnly) {
        if (!StringUtil.isEmpty(getSearchText())) {
            loadHandler.load(getSearchText(), unseenOnly);
        } else {
            if (address != null) {
                String normalizedAddress = normalizeAddress(address);
                loadHandler.load(normalizedAddress, unseenOnly);
            }
        }
    }

    public Vector<Message> getMessages(int recipientType, String addr) {
        return messageStore.getMessages(recipientType, addr);
    }

    protected static boolean isLoadAllStarred(String address) {
        return address.equals("load_all_starred");
    }

    /**
     * Text that does not parse as a JSON array is treated as one value: "abc" is looked up as
     * ["abc"], while ["a","b"] looks up both entries.
     */
    protected final Vector<Message> getMessagesFromJson(String json, int recipientType) {
        Vector<Message> messages;
        try {
            JSONArray array = new JSONArray(json);
            messages = messageStore.getMessagesFor(recipientType, array);
        } catch (JSONException e) {
            Logger.error();
            // a value that is not a JSON array is looked up on its own
            JSONArray array = new JSONArray();
            array.put(json);
            messages = messageStore.getMessagesFor(recipientType, array);
        }
        return messages;
    }

    /**
     * Turning the list ready performs a refresh that was deferred while it was not ready.
     */
    final synchronized void setListReady(boolean ready) {
        listReady = ready;
        if (listReady && refreshPending) {
            refreshAdapter(false);
        }
    }

    /**
     * At most one load runs at a time; calls during it only set reloadPending, so three calls
     * during one load still give a single follow-up load, started from handleLoadedMessages.
     */
    void sendPendingReload() {
        synchronized (this) {
            if (loadingMessages) {
                reloadPending = true;
            } else {
                loadingMessages = true;
                reloadPending = false;
                reloadMessages(false);
            }
        }
    }

    /**
     * force bypasses listReady, as handleLoadedMessages uses it; otherwise an unready list only
     * records refreshPending for setListReady to act on.
     */
    final synchronized void refreshAdapter(boolean force) {
        if (force || listReady) {
            refreshPending = false;
            adapter.notifyDataSetChanged();
        } else {
            refreshPending = true;
        }
    }

    @Override
    public void onSipUriEvent(SipUri sipUri, String resource) {
    }

    /**
     * Only default recipients get a "sip:" prefix, e.g. "1001" becomes "sip:1001" and "sip:1001"
     * is kept; the test is case-sensitive, so "SIP:1001" becomes "sip:SIP:1001". Other recipient
     * types are returned unchanged.
     */
    String normalizeAddress(String address) {
        switch (getRecipientType()) {
            case RecipientType.DEFAULT:
                if (!address.startsWith(String.format("%s:",
                        "sip"))) {
                    address = String.format("%s:%s", "sip",
                            address);
                }
                break;
            default:
                break;
        }
        return address;
    }

    /**
     * Loading runs on a ChatMessageLoader started with the address and the current recipient type;
     * when asked, showLoading first puts the loading text in the message area.
     */
    protected final void loadMessages(String address, boolean needToShowLoading) {
        int currentTypeId = getRecipientType();
        if (needToShowLoading) {
            showLoading();
        }
        new ChatMessageLoader(this, address,
                currentTypeId).start();
    }

    /**
     * Attachment sends from results share this path with the subclass receiver, recipient type and
     * recipient id.
     */
    private void sendAttachment(String url, int messageType) {
        sender.send(new AttachmentRequest(url, getReceiver(), messageType, getRecipientType()), getRecipientId());
    }

    protected final void sendTextWithReceiver(String text, String receiver) {
        sender.send(new SendMessageRequest(text, getReceiver(), MessageType.TEXT, getRecipientType(), receiver),
                getRecipientId());
    }


    /**
     * Every forwarded message is sent with its own message type, carrying the original text,
     * thumbnail URL and metadata. recipientType is passed to send in the recipient id position.
     */
    private void forwardToRecipients(SipUri sipUri, int recipientType) {
        for (int i = 0; i < forwardMessages.size(); i++) {
            Message msg = forwardMessages.get(i);
            ChatItem item = ChatItemFactory.create(msg, null);
            // For a media message that has a remote URL, the local path inside the text is
            // replaced with the remote URL to build the thumbnail URL, and the remote URL is used
            // as the source. Each media item is sent as an attachment, its caption in metadata:
            // uploaded for the recipient unless the remote URL has it on the web service already.
            if (item.isMedia()) {
                String localPath = ((MediaChatItem) item).getSourcePath();
                String remotePath = msg.remoteUrl;
                if (!StringUtil.isEmpty(remotePath)) {
                    String thumbUrl = msg.text;
                    // Pattern.quote and Matcher.quoteReplacement make both paths literal, so dots
                    // or $ in a path are not read as regex syntax; only the first occurrence is
                    // replaced.
                    thumbUrl = thumbUrl.replaceFirst(Pattern.quote(localPath), Matcher.quoteReplacement(remotePath));
                    msg.thumbnailUrl = thumbUrl;
                    localPath = msg.remoteUrl;
                }
                AttachmentRequest request = new AttachmentRequest(localPath, msg.metadata, sipUri,
                        msg.messageType, recipientType);
                request.thumbnailUrl = msg.thumbnailUrl;
                sender.send(request, recipientType);
                continue;
            }
            SendMessageRequest msgReq = new SendMessageRequest(msg.text, sipUri, msg.messageType, recipientType);
            msgReq.thumbnailUrl = msg.thumbnailUrl;
            msgReq.metadata = msg.metadata;
            sender.send(msgReq, recipientType);
        }
        // Once every message is queued the target conversation is opened; recipient types other
        // than group chat and default get only the address extra.
        Intent i = new Intent(getActivity(), MessagesFragmentActivity.class);
        putAddressExtra(i, sipUri.address);
        if (recipientType == RecipientType.GROUP_CHAT) {
            // a group conversation is stored under the group's id, not its members' addresses
            putAddressExtra(i, sipUri.user);
            putMessagesType(i, RecipientType.GROUP_CHAT);
        } else if (recipientType == RecipientType.DEFAULT) {
            putLogin(i, sipUri.user);
            putMessagesType(i, RecipientType.DEFAULT);
        }
        startActivity(i);
    }

    /**
     * Does nothing without a login or a remote address; passes true where callNumber passes its
     * video flag, and calls the message's remote address.
     */
    private void launchCallFor(Message message) {

        String address = message.remoteAddress;
        if (getLogin() == null || StringUtil.isEmpty(address)) {
            return;
        }
        SipUri uri = SipUri.create(address, "", getLogin(), "");
        final Context context = getActivity();
        getActivity().startActivity(CallActivity.createIntent(context, uri, true));
    }

    protected final void callNumber(String address, boolean video) {
        if (getLogin() == null || StringUtil.isEmpty(address)) {
            return;
        }
        SipUri uri = SipUri.create(address, "", getLogin(), "");
        Context context = getActivity();
        getActivity().startActivity(CallActivity.createIntent(context, uri, video));
    }

    public final String getPathFromUri(Uri uri) {
        return getRealPath(getActivity(), uri);
    }

    /**
     * Reads the MediaStore DATA column of the first row. Any failure, such as a null cursor, a
     * missing column or an empty result, is logged and leaves the path as "", which callers check
     * with StringUtil.isEmpty; the cursor is closed on both paths.
     */
    public static String getRealPath(Activity activity, Uri uri) {
        String path = "";
        Cursor cursor = null;
        try {
            Logger.debug();
            cursor = activity.managedQuery(uri,
                    new String[]{MediaStore.Images.Media.DATA}, null, null,
                    null);
            activity.stopManagingCursor(cursor);
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            path = cursor.getString(column_index);
            Logger.debug();
            cursor.close();
        } catch (Exception e) {
            Logger.logError("MessagesActivity: error obtaining attachment path ", e);
            if (cursor != null) {
                cursor.close();
            }
        }
        return path;
    }

    protected abstract Uri getBackgroundUri();

    /**
     * pendingImageUri must be set before this runs. The crop screen is asked to scale its output
     * to 1280 by 768 pixels with a 16 by 9 aspect, written as JPEG to a new file in the
     * attachments directory.
     */
    private void startCrop() {
        int width = 1280;
        int height = 768;
        System.gc();
        Intent crop = new Intent(getActivity(), CropImageActivityNew.class);
        crop.setDataAndType(pendingImageUri, "image/jpeg");

        crop.putExtra("outputX", width);
        crop.putExtra("outputY", height);
        crop.putExtra("aspectX", 16);
        crop.putExtra("aspectY", 9);
        crop.putExtra("scale", true);

        cropOutputUri = Uri.fromFile(new File(StorageUtils
                .getDirectory("attachments/"), AttachmentManager.newFileName()
                + ".jpg"));
        crop.putExtra(MediaStore.EXTRA_OUTPUT, cropOutputUri);
        startActivityForResult(crop, 6);
    }

    protected abstract View.OnClickListener getHeaderClickListener();

    protected abstract View.OnClickListener getHeaderIconClickListener();

    /**
     * The recipient type drives normalizeAddress, the resend rule and every send request;
     * getRecipientId is the second argument of each sender.send except when forwarding.
     */
    protected abstract int getRecipientType();

    public abstract int getRecipientId();

    protected abstract SipUri getReceiver();

    public abstract String getLogin();

    /**
     * Non-empty search text replaces the address as the load key in reloadMessages.
     */
    protected abstract String getSearchText();

    protected abstract String getTitleText();

    protected abstract void setAttachmentsVisible(boolean visible);

    /**
     * Receives the incoming unread messages that processNewMessages picks out.
     */
    protected abstract void processMessage(Message message);

    public abstract ContactsHelper getContactsHelper();

    protected abstract MessagesAdapter createAdapter();

    protected abstract void onComposeHelperResult();

    protected abstract void onMessagesLoaded();

    protected final void showKeyboard() {
        try {
            getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        } catch (Exception e) {
            Logger.logError("Problem showing keyboard, will not show", e);
        }
    }

    /**
     * The row update touches list views, so it is moved to the UI thread with runOnUiThread.
     */
    @Override
    public final void onStatusUpdate(String messageId, int progress) {
        getActivity().runOnUiThread(new ChatAttachmentProgressRunnable(
                this, messageId, progress));
    }

    public final void setActionBar() {
        ((BaseProfileActivity) getActivity()).setSupportActionBar(toolbar);
    }

    @Override
    public final String getDefaultText(Context ctx) {
        return "";
    }

    public void refreshHeader() {
        if (titleView != null) {
            titleView.refresh();
        }
    }

    /**
     * A null mode keeps the capture screen's default; results return under MULTI_PICK.
     */
    protected final void startImageCapture(Integer imageSelectMode) {
        Intent intent = new Intent(getActivity(), ImageCaptureFragmentActivity.class);
        if (imageSelectMode != null) {
            intent = ImageCaptureFragmentActivity.withSelectMode(intent, imageSelectMode.intValue());
        }
        startActivityForResult(intent, MULTI_PICK);
    }

    /**
     * Elapsed time is shown as minutes and two-digit seconds: 75 s gives "1:15". The bar shows the
     * seconds within the minute over 30, e.g. 15 s gives 50 and 30 s gives 100. The clock
     * reschedules itself each second only while the state is 1 or 2, and reaching 30 s stops the
     * recording.
     */
    void updateRecordingTime() {
        int state = recorder.state;
        // states 1 and 2 mean the recorder is still running
        boolean isRecording;
        if (state != 1 && state != 2) {
            isRecording = false;
        } else {
            isRecording = true;
        }
        long now;
        if (isRecording) {
            now = recorder.getElapsedSeconds();
        } else {
            now = recorder.duration;
        }
        int seconds = (int) now % 60;
        String secondsStr = seconds < 10 ? "0" + seconds : String.valueOf(seconds);
        String timeStr = String.format("%s:%s", Long.valueOf(now / 60L), secondsStr);

        int progressPercent = seconds * 100 / 30;
        recProgressBar.setProgress(progressPercent);

        recTimeView.setText(timeStr);
        if (isRecording) {
            uiHandler.postDelayed(clockUpdater, 1000);
        }
        if (now >= 30L) {
            stopRecording();
        }
    }

    @Override
    public boolean canCompose() {
        return false;
    }

    /**
     * Only codes 1 and 2 have a message; any other code shows nothing.
     */
    @Override
    public final void showError(int messageId) {
        Resources res = getResources();
        String error = null;
        switch (messageId) {
            case 1:
                error = res.getString(R.string.error_sdcard_access);
                break;

            case 2:
                error = res.getString(R.string.error_app_internal);
                break;
        }
        if (error != null) {
            Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final void onAttachmentStatus(int statusCode) {
        Logger.debug();
    }

    /**
     * The adapter also gets the click, after the default handling, when one exists.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        if (adapter != null) {
            adapter.onItemClicked(v, position);
        }
    }

    /**
     * Static and given the fragment explicitly. Without mounted external storage the panel is
     * hidden and a toast asks for a card. Otherwise a new .3gp file in the attachments directory
     * becomes the target, the fragment listens to the recorder, and updateRecordingTime starts the
     * once-per-second clock.
     */
    static void startVoiceRecording(BaseMessagesFragment baseMessagesFragment) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            baseMessagesFragment.recordingPath = Uri.fromFile(
                    new File(StorageUtils.getDirectory("attachments/"),
                            AttachmentManager.newFileName() + ".3gp")).getPath();
            baseMessagesFragment.recorder = new AttachmentRecorder(baseMessagesFragment.recordingPath);
            baseMessagesFragment.recorder.listener = baseMessagesFragment;
            baseMessagesFragment.progressContainer.setVisibility(View.VISIBLE);
            baseMessagesFragment.recorder.start(Integer.valueOf(2), ".3gp",
                    baseMessagesFragment.getActivity());
            baseMessagesFragment.updateRecordingTime();
        } else {
            baseMessagesFragment.progressContainer.setVisibility(View.GONE);
            Toast.makeText(baseMessagesFragment.getActivity(),
                    baseMessagesFragment.getResources().getString(R.string.insert_sd_card),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Items that are not UriChatItem are skipped, so the result can be shorter than the input.
     */
    public static List<Uri> toUriList(List<MediaChatItem> items) {
        List<Uri> uriList = new ArrayList<Uri>(items.size());
        for (ChatItem item : items) {
            if (item instanceof UriChatItem) {
                uriList.add(((UriChatItem) item).getUri());
            }
        }
        return uriList;
    }

    /**
     * Does nothing before initViews has found the background view.
     */
    private void setDefaultBackground() {
        if (backgroundView != null) {
            backgroundView.setImageResource(R.drawable.vippie_grafient_two_colors);
        }
    }
}
