package unique.packagename.sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.voipswitch.sip.SipUri;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import unique.packagename.push.VippiePushReceiver;
import unique.packagename.service.sip.SipManager;

/**
 * Acts on the stack's registration and presence broadcasts: once registered it publishes this
 * account as online, subscribes to the contacts' presence and (the first time) asks for push; presence updates are kept per user
 * and passed to the listeners.
 */
public class SipEventDispatcher extends BroadcastReceiver {

    private final List<SipMessageCallbacks> listeners = new CopyOnWriteArrayList<SipMessageCallbacks>();
    private final Map<String, PresenceInfo> presence = new HashMap<String, PresenceInfo>();
    private boolean pushRequested;

    public SipEventDispatcher(Context context) {
        IntentFilter filter = new IntentFilter("com.itelcommunication.itel.REGSTATE_CHANGED");
        filter.addAction("com.itelcommunication.itel.SIP_PRESENCE");
        context.registerReceiver(this, filter);
    }

    public void addListener(SipMessageCallbacks listener) {
        listeners.add(listener);
    }

    public void removeListener(SipMessageCallbacks listener) {
        listeners.remove(listener);
    }

    /** The last presence of user; status 0 (offline) before any update. */
    public synchronized PresenceInfo getPresence(String user) {
        PresenceInfo info = presence.get(user);
        return info != null ? info : new PresenceInfo();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().endsWith("REGSTATE_CHANGED")) {
            if (intent.getIntExtra("EXTRA_REGSTATE", 0) == 200) {
                SipManager.publishPresence(2, "");
                SipManager.rlmiSubscribe();
                // the account is there: ask for a push token, once
                if (!pushRequested) {
                    pushRequested = true;
                    VippiePushReceiver.setPushEnabled(context, true);
                }
            }
            return;
        }
        SipUri uri = SipUri.parse(intent.getStringExtra("EXTRA_URI"));
        PresenceInfo info = new PresenceInfo();
        info.presenceStatus = intent.getIntExtra("EXTRA_STATUS", 0);
        info.presenceText = intent.getStringExtra("EXTRA_STATUS_INFO");
        synchronized (this) {
            presence.put(uri.user, info);
        }
        for (SipMessageCallbacks listener : listeners) {
            listener.onSipUriEvent(uri, info.presenceText);
        }
    }
}
