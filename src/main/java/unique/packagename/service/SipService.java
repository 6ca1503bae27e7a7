package unique.packagename.service;

import android.app.Service;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.IBinder;

import com.voipswitch.logging.Logger;

import unique.packagename.service.sip.SipException;
import unique.packagename.service.sip.SipManager;

/**
 * Runs the SIP stack and keeps the account registered while the app is signed in. Stack work goes
 * through SipServiceHandler on the service's own thread: 1 start, 2 restart, 3 stop.
 */
public class SipService extends Service {

    private static SipService instance;

    private HandlerThread thread;
    SipServiceHandler handler;

    /** The running service, or null. */
    public static SipService getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        SipManager.setContext(getApplicationContext());
        thread = new HandlerThread("SipService");
        thread.start();
        handler = new SipServiceHandler(this, thread.getLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handler.sendEmptyMessage(1);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        instance = null;
        releaseStack();
        thread.quit();
        super.onDestroy();
    }

    /** Brings the stack up and registers, unless it already runs. */
    void start() {
        if (!SipManager.isInitialized()) {
            initStack();
        }
    }

    void initStack() {
        try {
            SipManager.initStack(this);
            SipManager.createAccount();
            SipManager.register();
        } catch (SipException e) {
            Logger.logException(e);
        }
    }

    void releaseStack() {
        try {
            SipManager.shutdown();
        } catch (SipException e) {
            Logger.logException(e);
        }
    }

    /** Refreshes the registration, which keeps the way through NATs to the server open. */
    public void sendKeepAlive() {
        SipManager.register();
    }
}
