package unique.packagename.messages;

/**
 * How a call-back from a push is placed: calling the caller directly, or the reverse call to
 * the caller's callback number.
 */
public enum CallDirection {
    DIRECT,
    REVERSE
}
