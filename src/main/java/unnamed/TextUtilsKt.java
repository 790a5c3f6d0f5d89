/*
 * Small static helpers over CharSequence text.
 */
package unnamed;

/**
 * Text helpers shared by the service and the activity.
 */
public abstract class TextUtilsKt {

    /**
     * Drops leading and trailing whitespace, Unicode space separators included.
     */
    public static CharSequence trim(CharSequence text) {
        int start = 0;
        int end = text.length();
        while (start < end && isWhitespace(text.charAt(start))) start++;
        while (end > start && isWhitespace(text.charAt(end - 1))) end--;
        // All-space input ends with start equal to end and gives an empty sequence.
        return text.subSequence(start, end);
    }

    /**
     * First index of other in text, or -1. flags is a leftover argument and is ignored: the search
     * always starts at index 0.
     */
    public static int indexOf(CharSequence text, String other, int flags) {
        return text.toString().indexOf(other);
    }

    private static boolean isWhitespace(char c) {
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }
}
