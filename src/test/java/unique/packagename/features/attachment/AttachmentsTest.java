/*
 * Robolectric tests for sending and receiving chat attachments: picked media with a caption,
 * documents, locations, shared contacts, voice recording, forwarding and mailing a chat. setUp
 * stores the web service URL and a login, creates and registers the SIP account through
 * SipManager, adds one contact and marks external storage mounted. It then opens the chat with
 * that contact, keeping the controller, the activity and the first fragment. Attachments enter
 * through the fragment's onActivityResult with numeric request codes, and uploads finish off the
 * main thread. The helpers therefore poll the message store or the list in 20 ms steps for up to
 * 250 rounds, about five seconds, draining the main looper between rounds. PJSIPWrapper.sent
 * records outgoing SIP messages, and incomingMessage feeds one back in as if the contact had sent
 * it.
 */
package unique.packagename.features.attachment;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.itelcommunication.itel.R;
import com.voipswitch.messages.Message;
import com.voipswitch.messages.MessageListener;
import com.voipswitch.pjsipwrapper.PJSIPWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import standin.ContactsProviderStandIn;
import standin.WebServiceStandIn;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.vcard.CreateVcardFromContactActivity;
import unique.packagename.features.geolocation.MapActivity;
import unique.packagename.http.WebService;
import unique.packagename.messages.BaseMessagesFragment;
import unique.packagename.messages.GroupChatRepository;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.messages.forward.ForwardRecipientPickerActivity;
import unique.packagename.messages.groupchat.GroupChatInfo;
import unique.packagename.messages.groupchat.GroupChatMember;
import unique.packagename.service.sip.SipManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AttachmentsTest {

    /**
     * The controller is kept so tests can pause, destroy or recreate the chat; f is reassigned
     * after a recreate.
     */
    private ActivityController<MessagesFragmentActivity> chat;
    private MessagesFragmentActivity a;
    private BaseMessagesFragment f;

    @Before
    public void setUp() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(VippieApplication.get()).edit()
                .putString(WebService.KEY_URL, WebServiceStandIn.start()).putString("settings_key_login", "me")
                .putString("settings_key_password", "pw").commit();
        SipManager.setContext(VippieApplication.get());
        SipManager.initStack(VippieApplication.get());
        SipManager.createAccount();
        SipManager.register();
        ContactsProviderStandIn.register();
        ContactsProviderStandIn.addContact("Anna", "48111");
        ShadowEnvironment.setExternalStorageState("mounted");
        chat = Robolectric.buildActivity(MessagesFragmentActivity.class, new Intent(VippieApplication.get(),
                MessagesFragmentActivity.class).putExtra("EXTRA_ADDRESS", "48111")).setup();
        a = chat.get();
        f = (BaseMessagesFragment) a.getSupportFragmentManager().getFragments().get(0);
    }

    /**
     * Opens the attachment popup from the chat's button, clicks one of its entries and returns the
     * activity that entry started.
     */
    private Intent popup(int id) {
        a.findViewById(R.id.btn_messages_attachment).performClick();
        shadowOf(VippieApplication.get()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Feeds a result straight into the fragment, always with RESULT_OK, skipping the activity that
     * would produce it.
     */
    private void result(int code, Intent data) {
        f.onActivityResult(code, Activity.RESULT_OK, data);
    }

    /**
     * The messages the store holds for the contact's address; the helpers treat the one at the
     * highest index as the newest.
     */
    private static List<Message> sent() {
        return VippieApplication.getMessageStore().getMessages(0, "sip:48111");
    }

    /** The last message of the chat; a file once it is uploaded or has failed. */
    private Message last() throws InterruptedException {
        Message m = sent().get(sent().size() - 1);
        // Keeps waiting while the attachment state lies in 0..99 and the status is 0. A negative
        // state, 100, or a non-zero status ends the wait at once, e.g. state 14 with status 0
        // waits, state -1 does not.
        for (int i = 0; i < 250 && m.attachmentState >= 0 && m.attachmentState < 100 && m.status == 0; i++) {
            Thread.sleep(20);
            m = sent().get(sent().size() - 1);
        }
        // Drains the looper and reads the message again, so updates posted when the upload ended
        // are included.
        shadowOf(Looper.getMainLooper()).idle();
        return sent().get(sent().size() - 1);
    }

    /** The row once the list shows the last stored message in that attachment state. */
    private View row(int position, int state) throws InterruptedException {
        // Polls until the adapter has a row at that position and its last item is in the wanted
        // state. After about five seconds it returns the view anyway.
        for (int i = 0; i < 250 && (f.adapter.getCount() <= position
                || f.adapter.getItem(f.adapter.getCount() - 1).message.attachmentState != state); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return f.adapter.getView(position, null, f.getListView());
    }

    /** What a tap on the row opens, once its file is there. */
    private Intent opened(int position) throws InterruptedException {
        // The started activity is polled for rather than read once, because the click may first
        // have to fetch the file. Returns null after about five seconds.
        f.getListView().performItemClick(null, position, 0);
        Intent open = null;
        for (int i = 0; i < 250 && (open = shadowOf(a).getNextStartedActivity()) == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return open;
    }

    private static Uri file(String name, long size) throws Exception {
        File file = new File(VippieApplication.get().getCacheDir(), name);
        // setLength creates a file of exactly that many bytes without writing any data.
        new RandomAccessFile(file, "rw").setLength(size);
        return Uri.fromFile(file);
    }

    @Test
    public void pickedMediaIsSentUploadedAndOpensOnClick() throws Exception {
        ImageCaptureFragmentActivity picker = Robolectric.buildActivity(ImageCaptureFragmentActivity.class,
                popup(R.id.messages_attachment_gallery)).setup().get();
        Uri jpg = file("a.jpg", 3);
        // The picker's own gallery request returns the jpg. Its form then offers a text field for
        // the caption and a send button.
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(jpg));
        ViewGroup form = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ((TextView) form.getChildAt(0)).setText("beach");
        form.getChildAt(1).performClick();
        Intent picked = shadowOf(picker).getResultIntent();
        // A second entry with the same uri and id -1 is added to the picked list; the count
        // checked below expects only one message from it.
        picked.<ImageCaptureFragmentActivity.Attachment>getParcelableArrayListExtra("multi_uris")
                .add(new ImageCaptureFragmentActivity.Attachment(-1, jpg));
        // Records how many SIP messages have gone out, so the one sent after the upload can be
        // found by index.
        int wires = PJSIPWrapper.sent.size();
        result(9, picked);
        Message m = last();
        // The stored message keeps the caption as metadata, and the remote URL points at the web
        // service.
        assertEquals("1 beach 1", m.messageType + " " + m.metadata + " " + sent().size());
        assertTrue(m.remoteUrl.startsWith("http://127.0.0.1:"));

        // A tap on the sent row opens the local file, not the remote copy.
        f.getListView().performItemClick(null, 0, 0);
        assertEquals(jpg, shadowOf(a).getNextStartedActivity().getData());

        // the recipient gets a photo with its caption; its row shows the stored progress, a tap
        // downloads the file and opens it
        for (int i = 0; i < 250 && PJSIPWrapper.sent.size() == wires; i++) {
            Thread.sleep(20);
        }
        // The outgoing SIP message has the remote URL and caption as its body and a content type
        // that carries the message type.
        String[] wire = PJSIPWrapper.sent.get(wires);
        assertEquals(m.remoteUrl + "\nbeach application/x-chat-message;type=1", wire[0] + " " + wire[2]);
        // Feeding that same message back in as incoming from the contact adds a second row at
        // position 1.
        PJSIPWrapper.incomingMessage("sip:48111@host", wire[2], wire[0], "m1");
        // Setting state 14 on the newest message makes its row show a visible progress bar at 14.
        VippieApplication.getMessageStore().setAttachmentState(last().id, 14);
        View row = row(1, 14);
        ProgressBar bar = (ProgressBar) row.findViewById(R.id.message_row_progress);
        assertEquals("beach 14 true", ((TextView) row.findViewById(R.id.message_row_text)).getText() + " "
                + bar.getProgress() + " " + (bar.getVisibility() == View.VISIBLE));
        File copy = new File(opened(1).getData().getPath());
        // The downloaded copy keeps the sender's file name and all 3 bytes.
        assertEquals("a.jpg 3", copy.getName() + " " + copy.length());

        // two received files of one name: each row shows the name, and each opens its own copy
        for (int size = 4; size < 6; size++) {
            // Two uploads with the same name, of 4 and 5 bytes, each arrive as an incoming message
            // of type 6.
            PJSIPWrapper.incomingMessage("sip:48111@host", "application/x-chat-message;type=6", VippieApplication.get()
                    .getAttachmentManager().upload(new File(file("Q3 report.pdf", size).getPath()), "me", null), "d");
        }
        String copies = "";
        for (int position = 2; position < 4; position++) {
            copies += ((TextView) row(position, 100).findViewById(R.id.message_row_text)).getText() + ";";
            copy = new File(opened(position).getData().getPath());
            copies += copy.getName() + ";";
        }
        // Each row shows the shared name, and each tap opens a file of that name. The first
        // received copy still has 4 bytes, so the second one did not overwrite it.
        assertEquals("Q3 report.pdf;Q3 report.pdf;Q3 report.pdf;Q3 report.pdf;4", copies + new File(sent().get(2)
                .text).length());
    }

    @Test
    public void uploadGoesOnAndIsSentWhenTheChatIsLeft() throws Exception {
        // The listener holds the first reload callback that comes from a thread without a looper
        // until the chat has been destroyed. This makes the upload finish only after the chat is
        // gone.
        final CountDownLatch uploading = new CountDownLatch(1);
        final CountDownLatch left = new CountDownLatch(1);
        final Thread[] upload = new Thread[1];
        VippieApplication.getMessageStore().addListener(new MessageListener() {
            @Override
            public void onMessageReceived(Message message) {
            }

            @Override
            public void onReloadRequested() {
                // Only that first callback from a looper-less thread is held; main-thread
                // callbacks pass straight through.
                if (Looper.myLooper() == null && upload[0] == null) {
                    upload[0] = Thread.currentThread();
                    uploading.countDown();
                    try {
                        left.await();
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        });
        // 1 << 20 is 1048576 bytes, a 1 MiB document.
        result(33, new Intent().setData(file("big.pdf", 1 << 20)));
        uploading.await();
        // The chat is torn down while the upload is still held.
        chat.pause().stop().destroy();
        left.countDown();
        upload[0].join();
        shadowOf(Looper.getMainLooper()).idle();
        Message m = sent().get(0);
        // The message still ends up sent, with attachment state 100.
        assertEquals(Message.STATUS_SENT + " 100", m.status + " " + m.attachmentState);
    }

    @Test
    public void imageIsCroppedThenSentUnlessItsPathIsUnknown() throws Exception {
        // A documents-provider image is first sent to cropping, with its uri as the crop's data.
        Uri doc = Uri.parse("content://com.android.providers.media.documents/document/1");
        result(3, new Intent().setData(doc));
        Intent crop = shadowOf(a).getNextStartedActivity();
        assertEquals(doc, crop.getData());
        f = (BaseMessagesFragment) chat.recreate().get().getSupportFragmentManager().getFragments().get(0); // turned meanwhile
        // The crop result reaches the recreated fragment with no data. The message text is the
        // crop output path, so the output uri survived the recreate.
        result(6, null);
        assertEquals(((Uri) crop.getParcelableExtra("output")).getPath(), last().text);
        // A plain file uri for an image is refused with the wrong-image-provider toast.
        result(3, new Intent().setData(file("b.jpg", 1)));
        assertEquals(a.getString(R.string.wrong_image_provider), ShadowToast.getTextOfLatestToast());
        result(2000, new Intent().setData(file("v.mp4", 1))); // a recorded video, no path saved for it
        assertEquals("Error getting attachment path", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Sends one touch at x to the record button. After a press, the main looper clock is advanced
     * by 31 seconds, past the 30 second limit.
     */
    private void touch(int action, float x) {
        a.findViewById(R.id.btn_message_rec_voice).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(action == MotionEvent.ACTION_DOWN ? 31 : 0));
    }

    @Test
    public void holdingRecordSendsVoiceUpTo30sAndSwipeLeftCancels() throws Exception {
        // Two 31-second presses end 50 px and 500 px to the left of where they began. Only one
        // voice message results, so the far swipe counts as a cancel.
        touch(MotionEvent.ACTION_DOWN, 600);
        assertEquals("0:30", ((TextView) a.findViewById(R.id.msg_compose_rec_time)).getText().toString());
        touch(MotionEvent.ACTION_UP, 550);
        touch(MotionEvent.ACTION_DOWN, 600);
        touch(MotionEvent.ACTION_UP, 100);
        assertEquals("3 1", last().messageType + " " + sent().size());
        // With storage removed, a press shows the insert-SD-card toast.
        ShadowEnvironment.setExternalStorageState("removed");
        touch(MotionEvent.ACTION_DOWN, 600);
        assertEquals(a.getString(R.string.insert_sd_card), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void locationDocumentAndContactAreSent() throws Exception {
        Location here = new Location("gps");
        here.setLatitude(52.25);
        // Gives the map screen a last known GPS fix; clicking its content view returns that
        // location as the result.
        shadowOf(a.getSystemService(android.location.LocationManager.class)).setLastKnownLocation("gps", here);
        MapActivity map = Robolectric.buildActivity(MapActivity.class, popup(R.id.messages_attachment_send_locations))
                .setup().get();
        ((ViewGroup) map.findViewById(android.R.id.content)).getChildAt(0).performClick();
        result(8, shadowOf(map).getResultIntent());
        // The message text is URL-encoded JSON holding latitude, longitude and zoom 15. The row
        // shows it as "lat, lng", and a tap opens a geo uri.
        assertEquals("[{\"lat\":52.25,\"lng\":0,\"zoom\":15}]", URLDecoder.decode(last().text, "UTF-8"));
        assertEquals("52.25, 0.0", ((TextView) row(0, -1).findViewById(R.id.message_row_text)).getText());
        f.getListView().performItemClick(null, 0, 0);
        assertEquals("geo:52.25,0.0?z=15", shadowOf(a).getNextStartedActivity().getDataString());

        // A document result is copied into documents/ under its name. A file uri that cannot be
        // read gives the share-failed toast instead.
        result(33, new Intent().setData(file("report.pdf", 10)));
        assertTrue(last().text.endsWith("documents/report.pdf"));
        result(33, new Intent().setData(Uri.parse("file:///gone.pdf")));
        assertEquals(a.getString(R.string.share_document_failed), ShadowToast.getTextOfLatestToast());

        // Sharing a contact goes through the contact picker in a contacts mode, then through a
        // vCard built by CreateVcardFromContactActivity. The sent file holds FN, N and TEL lines
        // ending in CRLF.
        assertTrue(popup(R.id.messages_attachment_share_contact).hasExtra("contacts_mode"));
        result(31, new Intent().putExtra("contact_id", 1L));
        result(32, shadowOf(Robolectric.buildActivity(CreateVcardFromContactActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get()).getResultIntent());
        assertTrue(new String(Files.readAllBytes(new File(last().text).toPath())).contains("FN:Anna\r\nN:Anna;;;;\r\nTEL"));
    }

    @Test
    public void forwardPickerListsGroupsAndContactsAndItsPickOpensThatChat() {
        // A saved group chat with id 7 is listed before the contact. Picking either one returns a
        // result that opens that chat, addressed by the contact's SIP uri or by the chat id.
        GroupChatInfo group = new GroupChatInfo();
        group.chatId = 7;
        group.members.add(new GroupChatMember("me", "1", "Me"));
        GroupChatRepository.save(group);
        ForwardRecipientPickerActivity picker = Robolectric.buildActivity(ForwardRecipientPickerActivity.class).setup().get();
        assertEquals("7 Anna", picker.getListAdapter().getItem(0) + " " + picker.getListAdapter().getItem(1));
        shadowOf(picker.getListView()).performItemClick(1);
        result(34, shadowOf(picker).getResultIntent());
        assertEquals("sip:48111", shadowOf(a).getNextStartedActivity().getStringExtra("EXTRA_ADDRESS"));
        shadowOf(picker.getListView()).performItemClick(0);
        result(34, shadowOf(picker).getResultIntent());
        assertEquals("7", shadowOf(a).getNextStartedActivity().getStringExtra("EXTRA_ADDRESS"));
    }

    @Test
    public void chatIsMailedWithFilesWithin20MB() throws Exception {
        // Sends three documents of 15, 5 and 1 MB, waiting for each in turn; mb << 20 converts to
        // bytes, e.g. 15 << 20 = 15728640.
        for (long mb : new long[]{15, 5, 1}) {
            result(33, new Intent().setData(file(mb + ".pdf", mb << 20)));
            last();
        }
        // The started intent carries the mail intent in EXTRA_INTENT, as Intent.createChooser
        // does. Its text names 15.pdf, but only two of the three files are attached, and the test
        // expects their total to stay within 20 MB.
        shadowOf(a).clickMenuItem(R.id.messages_menu_email_chat);
        Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(": 15.pdf\n"));
        assertEquals("message/rfc822 2", mail.getType() + " "
                + mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }
}
