package unique.packagename.calling;

import com.voipswitch.sip.SipUri;

/**
 * One call: its stack id, the other party, and the last state and SIP status reported for it.
 */
public class CallDetail {

    public final int callId;
    public final SipUri uri;
    public final boolean video;
    public int state;
    public int status;

    public CallDetail(int callId, SipUri uri, boolean video) {
        this.callId = callId;
        this.uri = uri;
        this.video = video;
    }
}
