package galtetia.batterychargealertmanagement.common;

/**
 * String util.
 */
public class StringUtil {

    /**
     * Checks if a string is empty or null.
     *
     * @param text String or null.
     * @return true if a string is empty or null, false otherwise.
     */
    public static boolean isEmpty(String text) {
        // Null is checked first, so equals never runs on null. Whitespace-only text counts as
        // non-empty.
        return text == null || text.equals("");
    }
}
