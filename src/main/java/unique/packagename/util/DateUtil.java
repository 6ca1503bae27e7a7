/*
 * Formats epoch-millisecond times with the device's date and time styles from
 * android.text.format.DateFormat, and parses timestamps of one fixed pattern. Parsing uses the US
 * locale, so digits and field handling do not vary with the device's language.
 */
package unique.packagename.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateUtil {

    private DateUtil() {
    }

    public static String formatDateTime(Context context, long time) {
        Date date = new Date(time);
        return DateFormat.getDateFormat(context).format(date) + " " + DateFormat.getTimeFormat(context).format(date);
    }

    public static String formatTime(Context context, long time) {
        return DateFormat.getTimeFormat(context).format(new Date(time));
    }

    /** Parses "yyyy-MM-dd HH:mm:ss", the server's date form. */
    public static Date parseDate(String date) throws ParseException {
        // A new formatter is built on each call because SimpleDateFormat instances are not
        // thread-safe. Text that does not match the pattern throws ParseException.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(date);
    }

    /** An empty string for a null date. */
    public static String formatDate(Context context, Date date) {
        return date == null ? "" : DateFormat.getDateFormat(context).format(date);
    }
}
