package galtetia.batterychargealertmanagement.common;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Date format helper.
 */
public class DateFormatter {

    /**
     * Returns date format for the current time in Korean locale.
     *
     * @param format Date format - see {@link SimpleDateFormat}.
     * @return Date in the specified format.
     */
    public static String formatNow(final String format) {
        // The clock is read once, so every field in the result comes from the same instant.
        final long currentTimeMillis = System.currentTimeMillis();
        return format(format, currentTimeMillis);
    }

    /**
     * Returns date format for a given time in Korean locale.
     *
     * @param format Date format - see {@link SimpleDateFormat}.
     * @param timeInMillis Time in milliseconds since Unix Epoch.
     * @return Date in the specified format and time in milliseconds.
     */
    public static String format(final String format, final long timeInMillis) {
        // The fixed locale keeps output independent of the device locale, which matters because
        // these strings are stored and compared as text. A new formatter is made per call because
        // SimpleDateFormat is not thread-safe.
        final SimpleDateFormat fmt = new SimpleDateFormat(format, Locale.KOREA);
        return fmt.format(timeInMillis);
    }
}
