/*
 * Robolectric tests for the contact screens. They cover the launcher list in browse and pick mode,
 * contact info, personal details loaded from the web service, and CustomNotifications, the
 * per-contact notification and wallpaper screen. Each test starts with ContactsProviderStandIn
 * holding one contact whose id is kept in a field. The helpers build activities through setup and
 * open CustomNotifications for a value and type packed in Policy.FetchValues. saved() reads back
 * the Policy stored for that contact. Changes made on CustomNotifications are stored when it
 * finishes, not on each change, so the tests call finish before reading saved().
 */
package unique.packagename.contacts;

import android.app.*;
import android.content.*;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.*;
import android.widget.*;

import com.itelcommunication.itel.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import standin.*;
import unique.packagename.features.policies.*;
import unique.packagename.features.wallpaper.WallpaperGalleryActivity;
import unique.packagename.http.WebService;
import unique.packagename.messages.*;
import unique.packagename.messages.groupchat.*;
import unique.packagename.util.StorageUtils;

import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    private long anna;

    @Before
    public void setUp() throws Exception {
        ContactsProviderStandIn.register();
        anna = ContactsProviderStandIn.addContact("Anna", "48111");
    }

    /**
     * Sets the intent's target class itself, so callers can pass a bare intent carrying only
     * extras.
     */
    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent.setClass(getApplication(), type)).setup().get();
    }

    private static CharSequence text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }

    /**
     * The first child of the content frame, which is the root view the activity set.
     */
    private static ViewGroup content(Activity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Reads the stored policy for the contact's SIP address, using the same type 2 the tests pass
     * when opening the screen for that contact.
     */
    private static Policy saved() {
        return new PolicyBuilder().build(new Policy.FetchValues("sip:48111@host", 2));
    }

    /**
     * Clicks a view and returns the activity it started, or null when it started none.
     */
    private static Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static CustomNotifications open(String value, int type) {
        return start(CustomNotifications.class, new Intent().putExtra(Policy.FetchValues.EXTRA, new Policy.FetchValues(value, type)));
    }

    /**
     * Opens the background-image dialog through the preference's click listener, clicks one option
     * in it and returns the activity that option started.
     */
    private static Intent choose(CustomNotifications screen, int option) {
        screen.backgroundImage.getOnPreferenceClickListener().onPreferenceClick(screen.backgroundImage);
        ShadowDialog.getLatestDialog().findViewById(option).performClick();
        return shadowOf(screen).getNextStartedActivity();
    }

    /**
     * Opens the conversation with the given address; setup leaves it resumed, so it is the chat in
     * the foreground.
     */
    private static ActivityController<MessagesFragmentActivity> chat(String address) {
        Intent chat = new Intent(getApplication(), MessagesFragmentActivity.class);
        BaseMessagesFragment.putAddressExtra(chat, address);
        return Robolectric.buildActivity(MessagesFragmentActivity.class, chat).setup();
    }

    @Test
    public void launcherListsContacts() {
        Activity activity = start(ContactsFragmentActivity.class, new Intent());
        // One contact gives one list row, and clicking it opens contact info with that contact's
        // id.
        assertEquals(1, content(activity).getChildCount());
        ((ListView) content(activity)).performItemClick(null, 0, 0);
        assertEquals(anna, shadowOf(activity).getNextStartedActivity().getLongExtra("EXTRA_CONTACT_ID", 0));

        // In pick mode the same click does not open contact info. It sets the activity result to
        // the contact's lookup key, which the provider forms as "lookup" followed by the id.
        Intent pick = new Intent();
        ContactsModeHelper.putMode(ContactsMode.PICK_CONTACT, pick);
        activity = start(ContactsFragmentActivity.class, pick);
        ((ListView) content(activity)).performItemClick(null, 0, 0);
        assertEquals("lookup" + anna, shadowOf(activity).getResultIntent().getStringExtra("contact_lookup_key"));
    }

    @Test
    public void contactInfo() throws Exception {
        // A saved group chat whose only member is the contact makes that chat appear under the
        // contact's common groups.
        GroupChatInfo group = new GroupChatInfo();
        group.members = Collections.singletonList(new GroupChatMember("48111", "48111", ""));
        GroupChatRepository.save(group);
        File avatar = new File(StorageUtils.getDirectoryPath("avatars/") + group.chatId + ".jpg");
        // An empty avatar file named after the chat id gives the group row an image file to read.
        new FileOutputStream(avatar).close();
        Activity activity = start(ContactInfoActivity.class, new Intent().putExtra("EXTRA_CONTACT_ID", anna));
        assertEquals("Anna", text(activity, R.id.contact_info_name));
        ListView groups = (ListView) activity.findViewById(R.id.contact_info_common_groups);
        assertEquals(1, groups.getCount());
        groups.getAdapter().getView(0, null, groups); // its avatar is read, and the file closed again
        // Lists this process's open file descriptors through /proc/self/fd. Each path is followed
        // by a space, so the check below matches the avatar's exact path and not a longer one
        // beginning with it.
        String open = "";
        for (File fd : new File("/proc/self/fd").listFiles()) {
            open += fd.getCanonicalPath() + " ";
        }
        assertFalse(open.contains(avatar.getCanonicalPath() + " "));
        assertEquals("48111", click(activity, R.id.contact_info_message).getStringExtra("EXTRA_ADDRESS"));
        assertEquals("48111", click(activity, R.id.contact_info_personal_details).getStringExtra("extra_login"));
        // With no stored policy, the notification row shows the default label. Clicking that row
        // opens the notification settings for the contact's number.
        assertEquals("Default notifications", text(activity, android.R.id.text2));
        ((View) activity.findViewById(android.R.id.text2).getParent()).performClick();
        assertEquals("48111", Policy.FetchValues.fromIntent(shadowOf(activity).getNextStartedActivity()).value);
    }

    @Test
    public void personalDetails() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(getApplication()).edit()
                .putString(WebService.KEY_URL, WebServiceStandIn.start()).commit();
        ProfileStandIn.put("48111", Collections.singletonMap("first_name", "Anna"));
        // The paused executor holds the screen's AsyncTask until runAll, so the profile fetch runs
        // at a known point. Draining the looper afterwards delivers its result to the views.
        PausedExecutorService executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        Intent intent = new Intent();
        PersonalDetails.putLogin(intent, "48111");
        Activity activity = start(PersonalDetails.class, intent);
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Anna", text(activity, R.id.profile_first_name_val));
        // The home (up) item finishes the screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void customNotificationsSavedOnFinish() {
        CustomNotifications screen = open("48111", 2);
        // The click handler is called by hand after setChecked, as a real tap would trigger both.
        screen.useCustomNotifications.setChecked(true);
        screen.onPreferenceClick(screen.useCustomNotifications);
        // An empty tone value is later shown as Silent.
        screen.messageTone.getOnPreferenceChangeListener().onPreferenceChange(screen.messageTone, "");
        screen.messageLight.setValue("#ff0000");
        screen.messageVibration.setValue("long");
        // Nothing is stored while the screen is still open.
        assertFalse(saved().customNotificationsEnabled);
        screen.finish();
        screen = open("48111", 2);
        assertTrue(screen.messageTone.isEnabled());
        assertEquals("Silent", screen.messageTone.getSummary());
        assertEquals("Red", screen.messageLight.getSummary());
        // Opened with type 1 for another value, the screen has no call category at all.
        assertNull(open("42", 1).getPreferenceScreen().findPreference("custom_notifications_call_category"));

        chat("48222"); // another conversation on screen
        // A message from the contact arrives while another chat is open and raises a notification
        // with the contact's settings: no sound, vibration 0 then 1000 ms, and a red LED.
        new MessageReceiver().onReceive(getApplication(), new Intent("com.itelcommunication.itel.MESSAGE_RECEIVED")
                .putExtra("EXTRA_MESSAGE_FROM", "sip:48111@host").putExtra("EXTRA_MESSAGE_BODY", "hi"));
        Notification n = shadowOf(getApplication().getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertNull(n.sound);
        assertArrayEquals(new long[]{0, 1000}, n.vibrate);
        assertEquals(0xffff0000, n.ledARGB);
    }

    @Test
    public void cropSizeAndWallpaperFileByType() {
        CustomNotifications screen = open("48111", 2);
        screen.onActivityResult(11, Activity.RESULT_OK, null); // camera shot
        Intent crop = shadowOf(screen).getNextStartedActivity();
        Point size = new Point();
        screen.getWindowManager().getDefaultDisplay().getSize(size);
        assertEquals(size.y - 104, crop.getIntExtra("outputY", 0)); // 56dp toolbar + 48dp bar
        Uri output = crop.getParcelableExtra("output");
        // The crop output goes under wallpaper/ and is named login followed by the contact's
        // number.
        assertTrue(output.getPath().endsWith("/wallpaper/login48111.jpg"));
        // Delivering the crop result and then finishing stores that output uri as the contact's
        // wallpaper.
        shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, null);
        screen.finish();
        assertEquals(output, saved().getWallpaperUri());
        // With type 1 and value 42, the output file is named login_gc42.jpg instead.
        screen = open("42", 1);
        screen.onActivityResult(11, Activity.RESULT_OK, null);
        assertTrue(shadowOf(screen).getNextStartedActivity().getParcelableExtra("output").toString().endsWith("login_gc42.jpg"));
    }

    @Test
    public void galleryWallpaperIsChatBackground() {
        CustomNotifications screen = open("48111", 2);
        // The gallery option opens WallpaperGalleryActivity. The test picks the second item of its
        // first row and feeds that result back to the screen.
        Intent gallery = choose(screen, R.id.wallpaper_galery);
        Activity wallpapers = start(WallpaperGalleryActivity.class, gallery);
        ((ViewGroup) content(wallpapers).getChildAt(0)).getChildAt(1).performClick();
        shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, shadowOf(wallpapers).getResultIntent());
        screen.onActivityResult(11, Activity.RESULT_OK, null); // a camera shot then crops into the contact's own file
        assertTrue(shadowOf(screen).getNextStartedActivity().getParcelableExtra("output").toString().endsWith("login48111.jpg"));
        // An image chosen from a media content uri is refused with the wrong-image-provider toast,
        // and the gallery wallpaper stays in place.
        shadowOf(screen).receiveResult(choose(screen, R.id.choose_galery), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/5")));
        assertEquals(screen.getString(R.string.wrong_image_provider), ShadowToast.getTextOfLatestToast());
        screen.finish();
        // After finish, a chat with the contact draws the stored wallpaper as a bitmap background.
        ImageView background = (ImageView) chat("48111").get().findViewById(R.id.messages_background);
        assertTrue(background.getDrawable() instanceof BitmapDrawable);

        // The reset option clears the wallpaper once the screen finishes.
        choose(screen = open("48111", 2), R.id.reset);
        screen.finish();
        assertNull(saved().getWallpaperUri());
    }
}
