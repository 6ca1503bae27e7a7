package unique.packagename.calling;

import com.voipswitch.sip.SipUri;

import unique.packagename.service.sip.SipException;

/**
 * Call helper of group chat calls: they go to the conference bridge, audio only.
 */
public class GroupCallHelper extends CallHelper {

    @Override
    public CallDetail makeCall(SipUri uri, boolean video) throws SipException {
        return super.makeCall(uri, false);
    }
}
