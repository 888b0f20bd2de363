package galtetia.batterychargealertmanagement.common;

import android.util.Log;

/**
 * Application debug logger. Prints messages to Logcat with debug level when enabled.
 */
public class DebugLog {

    /** Flag that indicates if debug level messages should be logged. */
    public static boolean enabled;

    /**
     * Logs messages with debug level if {@link #enabled} is set to true.
     *
     * @param tag Tag.
     * @param msg Message.
     */
    public static void debug(final String tag, final String msg) {
        // A static boolean defaults to false, so nothing is logged until some code sets enabled.
        if(enabled)
            Log.d(tag, msg);
    }
}
