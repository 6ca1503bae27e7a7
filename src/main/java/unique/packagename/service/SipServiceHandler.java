/*
 * Runs SipService actions on the thread of the looper it is built with, picked by each message's
 * what code: 1 starts the service, 2 rebuilds the SIP stack, 3 stops the service.
 */
package unique.packagename.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.voipswitch.logging.Logger;

public final class SipServiceHandler extends Handler {
    final SipService service;

    public SipServiceHandler(SipService sipService, Looper looper) {
        super(looper);
        service = sipService;
    }

    @Override
    public final void handleMessage(Message message) {
        super.handleMessage(message);
        // Any other code matches no case and does nothing.
        switch (message.what) {
            case 1:
                service.start();
                break;

            case 2:
                service.releaseStack();
                service.initStack();
                break;

            case 3:
                Logger.debug();
                service.stopSelf();
                break;
        }
    }
}
