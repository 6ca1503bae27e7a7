/*
 * Null-tolerant string checks: null and zero-length both count as empty.
 */
package unique.packagename.util;

public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }
}
