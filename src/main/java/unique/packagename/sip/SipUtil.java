package unique.packagename.sip;

/**
 * Helpers for SIP numbers and addresses.
 */
public final class SipUtil {

    private SipUtil() {
    }

    public static boolean hasPlusPrefix(String number) {
        return number != null && number.startsWith("+");
    }
}
