package unique.packagename.calling;

import com.voipswitch.sip.SipUri;

import unique.packagename.service.sip.SipException;
import unique.packagename.service.sip.SipManager;

/**
 * Places, answers and ends the call of a call screen through SipManager and follows its state.
 */
public class CallHelper {

    static final int STATE_DISCONNECTED = 6;

    protected CallDetail call;

    public CallDetail getCall() {
        return call;
    }

    /** The call id is -1 when the stack is down. */
    public CallDetail makeCall(SipUri uri, boolean video) throws SipException {
        call = new CallDetail(SipManager.makeCall(uri, video), uri, video);
        return call;
    }

    public void setIncomingCall(int callId, SipUri uri, boolean video) {
        call = new CallDetail(callId, uri, video);
    }

    public void answer() throws SipException {
        SipManager.answerCall(call.callId, call.video);
    }

    public void reject() throws SipException {
        SipManager.rejectCall(call.callId);
    }

    public void hangup() throws SipException {
        SipManager.hangupCall(call.callId);
    }

    /**
     * Takes a reported state; false when it is about another call. A disconnect is told to the
     * notifier's CALL_DISCONNECT observers.
     */
    public boolean onCallState(int callId, int state, int status, CallNotifier notifier) {
        if (call == null || call.callId != callId) {
            return false;
        }
        call.state = state;
        call.status = status;
        if (state == STATE_DISCONNECTED) {
            notifier.notifyObservers("CALL_DISCONNECT", call);
        }
        return true;
    }
}
