package unique.packagename.features.attachment;

import android.app.Activity;
import android.app.ListActivity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.camera.CropImageActivityNew;
import com.itelcommunication.itel.R;
import com.voipswitch.messages.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Vector;

import standin.ContactsProviderStandIn;
import standin.WebServiceStandIn;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.ContactsFragmentActivity;
import unique.packagename.contacts.ContactsMode;
import unique.packagename.contacts.ContactsModeHelper;
import unique.packagename.contacts.vcard.CreateVcardFromContactActivity;
import unique.packagename.features.geolocation.MapActivity;
import unique.packagename.features.policies.Policy;
import unique.packagename.http.WebService;
import unique.packagename.messages.BaseMessagesFragment;
import unique.packagename.messages.GroupChatRepository;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.messages.ShareChatIntents;
import unique.packagename.messages.forward.ForwardRecipientPickerActivity;
import unique.packagename.messages.groupchat.GroupChatInfo;
import unique.packagename.messages.groupchat.GroupChatMember;
import unique.packagename.messages.requests.MessageType;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The attachment popup's flows, from the conversation screen to a stored, uploaded message. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentsTest {

    private MessagesFragmentActivity activity;
    private BaseMessagesFragment fragment;
    private long anna;

    /** Media store stand-in: answers the DATA column of content://media/... with a test file. */
    public static class MediaProvider extends ContentProvider {
        static String path;

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(WebService.KEY_URL, WebServiceStandIn.start()).commit();
        ContactsProviderStandIn.register();
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        ShadowEnvironment.setExternalStorageState("mounted");
        anna = ContactsProviderStandIn.addContact("Anna", "48111");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessagesFragmentActivity.class);
        BaseMessagesFragment.putAddressExtra(intent, "48111");
        BaseMessagesFragment.putLogin(intent, "48111");
        BaseMessagesFragment.putMessagesType(intent, 0);
        activity = Robolectric.buildActivity(MessagesFragmentActivity.class, intent).setup().get();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            fragment = (BaseMessagesFragment) f;
        }
    }

    private Intent clickInPopup(int id) {
        activity.findViewById(R.id.btn_messages_attachment).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    private Intent result(Activity picker) {
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        return shadowOf(picker).getResultIntent();
    }

    private Vector<Message> messages() {
        return VippieApplication.getMessageStore().getMessages(0, "sip:48111");
    }

    /** The newest message once its upload is over. */
    private Message uploaded() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Message m = messages().lastElement();
            if (m.attachmentState == AttachmentManager.PROGRESS_DONE || m.status == Message.STATUS_FAILED) {
                return m;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("upload did not finish");
    }

    private static File file(String name, int size) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[size]);
        out.close();
        return f;
    }

    @Test
    public void pickedImageIsSentAsCaptionedImageAndUploaded() throws Exception {
        assertEquals(2, clickInPopup(R.id.messages_attachment_photo).getIntExtra("select_mode", 0));
        assertEquals(3, clickInPopup(R.id.messages_attachment_record_video).getIntExtra("select_mode", 0));
        Intent gallery = clickInPopup(R.id.messages_attachment_gallery);
        assertEquals(1, gallery.getIntExtra("select_mode", 0));

        ImageCaptureFragmentActivity picker = Robolectric.buildActivity(ImageCaptureFragmentActivity.class, gallery)
                .setup().get();
        Intent pick = shadowOf(picker).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        byte[] content = {1, 2, 3};
        MediaProvider.path = file("a.jpg", 0).getPath();
        Files.write(new File(MediaProvider.path).toPath(), content);
        shadowOf(picker).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        ViewGroup form = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ((TextView) form.getChildAt(0)).setText("beach");
        form.getChildAt(1).performClick();

        Intent picked = result(picker);
        ArrayList<ImageCaptureFragmentActivity.Attachment> list = picked.getParcelableArrayListExtra("multi_uris");
        list.add(new ImageCaptureFragmentActivity.Attachment(-1, Uri.fromFile(file("x.bin", 1))));
        fragment.onActivityResult(9, Activity.RESULT_OK, picked);

        Message m = uploaded();
        assertEquals(1, messages().size());
        assertEquals(MessageType.IMAGE, m.messageType);
        assertEquals("beach", m.metadata);
        InputStream in = new URL(m.remoteUrl).openStream();
        byte[] served = new byte[3];
        assertEquals(3, in.read(served));
        assertArrayEquals(content, served);
    }

    @Test
    public void galleryImageIsCroppedAndSentUnlessItsPathIsUnknown() throws Exception {
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pic.jpg");
        FileOutputStream out = new FileOutputStream(image);
        Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        MediaProvider.path = image.getPath();

        fragment.onActivityResult(3, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertEquals(CropImageActivityNew.class.getName(), crop.getComponent().getClassName());
        assertEquals(Uri.fromFile(image), crop.getData());
        CropImageActivityNew cropper = Robolectric.buildActivity(CropImageActivityNew.class, crop).setup().get();
        Uri cropped = result(cropper).getData();
        assertTrue(new File(cropped.getPath()).length() > 0);
        fragment.onActivityResult(6, Activity.RESULT_OK, null);
        Message m = uploaded();
        assertEquals(MessageType.IMAGE, m.messageType);
        assertEquals(cropped.getPath(), m.text);

        fragment.onActivityResult(3, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///nowhere.jpg")));
        assertEquals(activity.getString(R.string.wrong_image_provider), ShadowToast.getTextOfLatestToast());
    }

    private void touch(View button, int action, float x) {
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 10, 0));
    }

    @Test
    public void holdingRecordSendsVoiceUpTo30sAndSwipeLeftCancels() {
        View rec = activity.findViewById(R.id.btn_message_rec_voice);
        touch(rec, MotionEvent.ACTION_DOWN, 600);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals("0:30", ((TextView) activity.findViewById(R.id.msg_compose_rec_time)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.msg_compose_progress_container).getVisibility());
        touch(rec, MotionEvent.ACTION_UP, 550);
        assertEquals(MessageType.VOICE, messages().lastElement().messageType);

        touch(rec, MotionEvent.ACTION_DOWN, 600);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        touch(rec, MotionEvent.ACTION_UP, 100);
        assertEquals(1, messages().size());

        ShadowEnvironment.setExternalStorageState("removed");
        touch(rec, MotionEvent.ACTION_DOWN, 600);
        assertEquals(activity.getString(R.string.insert_sd_card), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mapReturnsDeviceLocationSentAsLocation() throws Exception {
        Intent open = clickInPopup(R.id.messages_attachment_send_locations);
        assertTrue(open.getBooleanExtra("intent_markers", false));
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.25);
        here.setLongitude(21.0);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService("location");
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        MapActivity map = Robolectric.buildActivity(MapActivity.class, open).setup().get();
        ((ViewGroup) ((ViewGroup) map.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();

        fragment.onActivityResult(8, Activity.RESULT_OK, result(map));
        Message m = messages().lastElement();
        assertEquals(MessageType.LOCATION, m.messageType);
        assertEquals("[{\"lat\":52.25,\"lng\":21,\"zoom\":15}]", URLDecoder.decode(m.text, "UTF-8"));
    }

    @Test
    public void pickedDocumentIsSentUnlessItCantBeLoaded() throws Exception {
        Intent chooser = clickInPopup(R.id.messages_attachment_share_document);
        assertEquals("*/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        File doc = file("report.pdf", 10);
        fragment.onActivityResult(33, Activity.RESULT_OK,
                new Intent().setDataAndType(Uri.fromFile(doc), "application/pdf"));
        Message m = uploaded();
        assertEquals(MessageType.DOCUMENT, m.messageType);
        assertTrue(m.text.endsWith("documents/report.pdf"));

        fragment.onActivityResult(33, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///gone.pdf")));
        assertEquals(activity.getString(R.string.share_document_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickedContactIsSentAsItsVcard() throws Exception {
        Intent pick = clickInPopup(R.id.messages_attachment_share_contact);
        assertEquals(ContactsFragmentActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals(ContactsMode.PICK_CONTACT, ContactsModeHelper.getMode(pick));
        fragment.onActivityResult(31, Activity.RESULT_OK, new Intent().putExtra("contact_id", anna));
        Intent create = shadowOf(activity).getNextStartedActivity();
        CreateVcardFromContactActivity creator = Robolectric.buildActivity(
                CreateVcardFromContactActivity.class, create).setup().get();
        Intent vcard = result(creator);
        String text = new String(Files.readAllBytes(new File(vcard.getStringExtra("contact_vcard")).toPath()));
        assertTrue(text, text.contains("FN:Anna\r\n") && text.contains("TEL;TYPE=CELL:48111\r\n"));

        fragment.onActivityResult(32, Activity.RESULT_OK, vcard);
        Message m = uploaded();
        assertEquals(MessageType.VCARD, m.messageType);
        assertEquals(AttachmentManager.PROGRESS_DONE.intValue(), m.attachmentState);
    }

    @Test
    public void mediaRowIsSharedAsStreamAndOpensOnClick() throws Exception {
        File clip = file("clip.mp4", 5);
        ArrayList<ImageCaptureFragmentActivity.Attachment> list0 = new ArrayList<ImageCaptureFragmentActivity.Attachment>();
        list0.add(new ImageCaptureFragmentActivity.Attachment(1, Uri.fromFile(clip)));
        fragment.onActivityResult(9, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("multi_uris", list0));
        uploaded();
        shadowOf(Looper.getMainLooper()).idle();
        final ListView list = fragment.getListView();
        final View row = list.getAdapter().getView(0, null, list);
        fragment.onContextItemSelected(new RoboMenuItem(64) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(row, 0, 0);
            }
        });
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", share.getType());
        assertEquals(Uri.fromFile(clip), share.getParcelableExtra(Intent.EXTRA_STREAM));

        list.performItemClick(row, 0, 0);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(clip), view.getData());
    }

    private Message seed(int direction, String text, String path) {
        Message m = new Message();
        m.address = "sip:48111";
        m.remoteAddress = "48111";
        m.direction = direction;
        m.text = path != null ? path : text;
        m.metadata = path != null ? text : null;
        m.attachmentState = path != null ? 100 : -1;
        m.timestamp = 1000 + messages().size();
        VippieApplication.getMessageStore().addMessage(m);
        return m;
    }

    private ListView loaded(int count) throws InterruptedException {
        fragment.onReloadRequested();
        for (int i = 0; i < 200 && fragment.getListView().getCount() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return fragment.getListView();
    }

    @Test
    public void forwardPicksGroupOrContactThenSendsAndOpensThatChat() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("settings_key_login", "me").commit();
        GroupChatInfo group = new GroupChatInfo();
        group.chatId = 7;
        group.subject = "Team";
        group.members.add(new GroupChatMember("me", "1", "Me"));
        GroupChatRepository.save(group);
        ListActivity picker = Robolectric.buildActivity(ForwardRecipientPickerActivity.class).setup().get();
        assertEquals(2, picker.getListAdapter().getCount());
        assertEquals("Team", picker.getListAdapter().getItem(0));
        shadowOf(picker.getListView()).performItemClick(1);
        Policy.FetchValues anna = result(picker).getParcelableExtra("fetch_values_content");
        assertEquals(2, anna.type);
        assertEquals("48111", anna.value);

        seed(Message.DIRECTION_INCOMING, "hello", null);
        ListView list = loaded(1);
        list.setItemChecked(0, true);
        Field field = AbsListView.class.getDeclaredField("mChoiceActionMode");
        field.setAccessible(true);
        ((ActionMode) field.get(list)).getMenu().performIdentifierAction(256, 0);
        assertEquals(ForwardRecipientPickerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        fragment.onActivityResult(34, Activity.RESULT_OK, new Intent().putExtra("fetch_values_content",
                new Policy.FetchValues("7", 1)));
        assertEquals("hello", VippieApplication.getMessageStore().getMessages(2, "7").lastElement().text);
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessagesFragmentActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(2, chat.getIntExtra("MESSAGES_TYPE", 0));
    }

    @Test
    public void optionsMenuSharesTheChatByEmail() throws Exception {
        seed(Message.DIRECTION_INCOMING, "hello", null);
        File photo = file("p.jpg", 4);
        seed(Message.DIRECTION_OUTGOING, "sunset", photo.getPath());
        loaded(2);
        shadowOf(activity).clickMenuItem(R.id.messages_menu_email_chat);
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(" - Anna: hello\n") && text.contains(": sunset\n"));
        assertEquals(Uri.fromFile(photo), mail.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void emailAttachesFilesOnlyWhileTheirTotalStaysWithin20MB() throws Exception {
        ArrayList<Message> list = new ArrayList<Message>();
        int[] megabytes = {15, 8, 1, 5};
        for (int i = 0; i < megabytes.length; i++) {
            File f = file("f" + i, 0);
            new RandomAccessFile(f, "rw").setLength(megabytes[i] * 1048576L);
            list.add(seed(Message.DIRECTION_OUTGOING, "", f.getPath()));
        }
        Intent mail = ShareChatIntents.createShareIntent(activity, list).getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> streams = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, streams.size());
    }
}
