package unique.packagename.service.sip;

/**
 * A SIP stack call that failed; the message names the call and its status.
 */
public class SipException extends Exception {

    public SipException(String message) {
        super(message);
    }
}
