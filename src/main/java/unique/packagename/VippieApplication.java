/*
 * Keeps the single application object in a static field set in onCreate, so the static getters
 * work only once the framework has created the application. onCreate builds the shared objects
 * once. The activity tracker is registered first, then the message store, contacts, attachments,
 * SIP event dispatcher, web service and SIP manager are created. Last, the SIP service is started
 * when a login is stored. Account and settings objects are built anew on each call. The push
 * helpers belong together: beforePushNotification counts a waiting push and wakes the screen,
 * afterPushNotification releases that lock, and handlePushLaunch lowers the count.
 */
package unique.packagename;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.voipswitch.account.Account;
import com.voipswitch.logging.Logger;
import com.voipswitch.messages.MessageStore;
import com.voipswitch.sip.SipUri;

import unique.packagename.contacts.ContactsFragmentActivity;
import unique.packagename.contacts.ContactsManager;
import unique.packagename.features.attachment.AttachmentManager;
import unique.packagename.http.WebService;
import unique.packagename.messages.BaseMessagesFragment;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.messages.recipient.RecipientType;
import unique.packagename.service.SipService;
import unique.packagename.service.sip.SipManager;
import unique.packagename.settings.AppSettings;
import unique.packagename.settings.SettingsEditor;
import unique.packagename.sip.SipEventDispatcher;

/**
 * The application: one instance, reached statically by the rest of the app, owning the stores,
 * managers and settings that the screens and services share.
 */
public class VippieApplication extends Application {

    /**
     * Null until onCreate runs; getters that dereference it throw NullPointerException before
     * then.
     */
    private static VippieApplication instance;

    private AppState appState;
    private MessageStore messageStore;
    private ContactsManager contactsManager;
    private AttachmentManager attachmentManager;
    private SipEventDispatcher sipEventDispatcher;
    private WebService webService;
    private SipManager sipManager;
    private PowerManager.WakeLock pushWakeLock;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appState = new AppState();
        // Registered before any screen can start, so AppState's count of started screens begins at
        // zero.
        registerActivityLifecycleCallbacks(appState);
        messageStore = new MessageStore(this);
        contactsManager = new ContactsManager(this);
        attachmentManager = new AttachmentManager(this);
        sipEventDispatcher = new SipEventDispatcher(this);
        webService = new WebService(this);
        sipManager = new SipManager();
        // The SIP service is started only for an account with a non-empty login.
        if (getAccount().isLoggedIn()) {
            startService(new Intent(this, SipService.class));
        }
    }

    public static VippieApplication get() {
        return instance;
    }

    /**
     * Returns the application object itself, while getAppContext asks it for its application
     * context.
     */
    public static Context getContext() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public static AppState getAppState() {
        return instance.appState;
    }

    public static MessageStore getMessageStore() {
        return instance.messageStore;
    }

    public static ContactsManager getContactsManager() {
        return instance.contactsManager;
    }

    public static SipManager getSipManager() {
        return instance.sipManager;
    }

    public static WebService getWebService() {
        return instance.webService;
    }

    /**
     * A new Account on each call, reading the settings as they are stored at that moment.
     */
    public static Account getAccount() {
        return new Account(getAccountSettings());
    }

    public static SettingsEditor getAccountSettings() {
        return new SettingsEditor(instance);
    }

    public static AppSettings getSettings() {
        return new AppSettings(getAccountSettings());
    }

    public static void enableLogging() {
        Logger.enable();
    }

    /** The contact name for the address, "" when it is no contact's. */
    public static String getContactName(String address) {
        // A null result becomes "", which getNameOrAddress treats the same as having no name.
        String name = instance.contactsManager.getDisplayName(address, true);
        return name != null ? name : "";
    }

    public static String getNameOrAddress(String name, String address) {
        // Example: (null, "1001") and ("", "1001") both give "1001"; ("Al", "1001") gives "Al".
        return name == null || name.length() == 0 ? address : name;
    }

    public static void openChat(Activity activity, SipUri uri) {
        Intent intent = new Intent(activity, MessagesFragmentActivity.class);
        // the conversation is stored under the user part (MessageReceiver)
        BaseMessagesFragment.putAddressExtra(intent, uri.user);
        // The login is also taken from the user part, and the conversation opens as
        // RecipientType.DEFAULT.
        BaseMessagesFragment.putLogin(intent, uri.user);
        BaseMessagesFragment.putMessagesType(intent, RecipientType.DEFAULT);
        activity.startActivity(intent);
    }

    public static void openApplication() {
        Intent intent = new Intent(instance, ContactsFragmentActivity.class);
        // The application is not an activity and has no task of its own, so starting a screen from
        // it needs FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        instance.startActivity(intent);
    }

    /** Counts the push as waiting and wakes the screen for its screen. */
    public static void beforePushNotification() {
        instance.appState.beforePushNotification();
        PowerManager power = (PowerManager) instance.getSystemService(POWER_SERVICE);
        // SCREEN_BRIGHT_WAKE_LOCK together with ACQUIRE_CAUSES_WAKEUP turns the screen on at once;
        // acquire sets no timeout, so the lock stays held until afterPushNotification.
        instance.pushWakeLock = power.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Vippie:push");
        instance.pushWakeLock.acquire();
    }

    public static void startPushActivity(Intent intent) {
        instance.startActivity(intent);
    }

    /** The push screen is started: the screen stays on for its usual timeout. */
    public static void afterPushNotification() {
        // Must come after beforePushNotification, which creates the lock that is released here.
        instance.pushWakeLock.release();
    }

    public static void handlePushLaunch() {
        // Lowers the waiting-push count, which can let AppState.isActive become true again; the
        // count never drops below zero.
        instance.appState.onPushHandled();
    }

    public SipEventDispatcher getSipEventDispatcher() {
        return sipEventDispatcher;
    }

    public AttachmentManager getAttachmentManager() {
        return attachmentManager;
    }

    /**
     * Delegates to SipService's static instance; it is not held in a field of this class.
     */
    public SipService getSipService() {
        return SipService.getInstance();
    }
}
