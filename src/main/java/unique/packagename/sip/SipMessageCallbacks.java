package unique.packagename.sip;

import com.voipswitch.sip.SipUri;

/**
 * Listener of SipEventDispatcher: SIP events about one address.
 */
public interface SipMessageCallbacks {

    /** A presence update of sipUri; resource is its status text. */
    void onSipUriEvent(SipUri sipUri, String resource);
}
