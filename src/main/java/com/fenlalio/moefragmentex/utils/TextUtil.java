/*
 * Null-tolerant emptiness check for any CharSequence.
 */
package com.fenlalio.moefragmentex.utils;

public class TextUtil {

    /**
     * True for null or "".
     */
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }
}
