package unique.packagename.messages;

import unique.packagename.util.StringUtil;

/**
 * Runs a resend for a conversation address: the callback gets the address back, or an error when
 * there is none.
 */
public class RetryHelper {

    public static void execute(String address, MessageActionCallback callback) {
        if (StringUtil.isEmpty(address)) {
            callback.onResendError("No recipient to resend to");
        } else {
            callback.onResendResult(address);
        }
    }
}
