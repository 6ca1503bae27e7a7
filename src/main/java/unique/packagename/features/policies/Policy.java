package unique.packagename.features.policies;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;

import com.voipswitch.sip.SipUri;

import unique.packagename.VippieApplication;
import unique.packagename.messages.BaseMessagesFragment;
import unique.packagename.messages.ChatFragment;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.messages.recipient.RecipientType;
import unique.packagename.settings.preference.VibrationPreference;
import unique.packagename.util.StringUtil;

/**
 * Notification settings and chat wallpaper of one contact or group chat, kept in the "policies"
 * preferences under its type and id.
 */
public class Policy {

    public final int type;
    public boolean customNotificationsEnabled;
    public String callTone;
    public String messageTone;
    public String messageLight;
    public String messageVibration;
    public String callVibration;
    private String wallpaper;
    final String key;

    Policy(FetchValues values) {
        type = values.type;
        key = "policy_" + values.type + "_" + values.id + "_";
    }

    public void setWallpaper(String wallpaper) {
        this.wallpaper = wallpaper;
    }

    /** The wallpaper image, null when none is set. */
    public Uri getWallpaperUri() {
        return StringUtil.isEmpty(wallpaper) ? null : Uri.parse(wallpaper);
    }

    public void save() {
        preferences().edit()
                .putBoolean(key + "enabled", customNotificationsEnabled)
                .putString(key + "call_tone", callTone)
                .putString(key + "message_tone", messageTone)
                .putString(key + "message_light", messageLight)
                .putString(key + "message_vibration", messageVibration)
                .putString(key + "call_vibration", callVibration)
                .putString(key + "wallpaper", wallpaper)
                .commit();
    }

    static SharedPreferences preferences() {
        return VippieApplication.getContext().getSharedPreferences("policies", Context.MODE_PRIVATE);
    }

    /**
     * Notifies a message of a conversation (a contact's address, or a group chat's id for
     * recipient type GROUP_CHAT) that is not visible, with its message tone, vibration and light
     * when its custom notifications are on. A tap opens the conversation.
     */
    public static void notifyIncomingMessage(Context context, String address, String text, int recipientType) {
        boolean group = recipientType == RecipientType.GROUP_CHAT;
        Policy policy = new PolicyBuilder().build(new FetchValues(address, group ? 1 : 2));
        Intent intent = new Intent(context, MessagesFragmentActivity.class);
        BaseMessagesFragment.putAddressExtra(intent, address);
        BaseMessagesFragment.putMessagesType(intent, recipientType);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(group ? ChatFragment.getGroupTitle(address)
                        : VippieApplication.getNameOrAddress(VippieApplication.getContactName(address), address))
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, address.hashCode(), intent, 0));
        if (policy.customNotificationsEnabled) {
            // an empty tone is "silent"
            if (!StringUtil.isEmpty(policy.messageTone)) {
                builder.setSound(Uri.parse(policy.messageTone));
            }
            builder.setVibrate(VibrationPreference.getPattern(policy.messageVibration));
            if (!StringUtil.isEmpty(policy.messageLight)) {
                builder.setLights(Color.parseColor(policy.messageLight), 500, 2000);
            }
        } else {
            builder.setDefaults(Notification.DEFAULT_ALL);
        }
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(address.hashCode(), builder.build());
    }

    /**
     * Whose policy: type 1 a group chat id, 2 a SIP address or number (its user part is the id),
     * other types an id.
     */
    public static class FetchValues implements Parcelable {

        public static final String EXTRA = "fetch_values_content";

        public final int type;
        public final String id;
        public final String value;

        public FetchValues(String value, int type) {
            this.value = value;
            this.type = type;
            id = type == 2 ? SipUri.parse(value).user : value;
        }

        /** The intent's fetch values, null when it has none. */
        public static FetchValues fromIntent(Intent intent) {
            return intent.getParcelableExtra(EXTRA);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(value);
            dest.writeInt(type);
        }

        public static final Creator<FetchValues> CREATOR = new Creator<FetchValues>() {
            @Override
            public FetchValues createFromParcel(Parcel source) {
                return new FetchValues(source.readString(), source.readInt());
            }

            @Override
            public FetchValues[] newArray(int size) {
                return new FetchValues[size];
            }
        };
    }
}
