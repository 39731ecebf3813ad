package app.sdk.android.core.common;

/**
 * Emptiness checks for text.
 */
public class StringUtils {

    public static boolean isEmpty(CharSequence text) {
        return isEmpty(text, true);
    }

    /**
     * With trim set, text of only whitespace counts as empty too.
     */
    public static boolean isEmpty(CharSequence text, boolean trim) {
        // Null counts as empty. Trimming only affects the check and never changes the text.
        return text == null || (trim ? text.toString().trim() : text).length() == 0;
    }
}
