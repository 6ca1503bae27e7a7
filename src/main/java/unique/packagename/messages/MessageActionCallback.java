package unique.packagename.messages;

/**
 * Result of a message action run by RetryHelper.
 */
public interface MessageActionCallback {

    void onResendResult(String groupId);

    void onResendError(String errorMsg);
}
