/*
 * String checks that accept null: emptiness, blankness after trimming, and equality in which null
 * matches only null.
 */
package com.brivivia.video3d.maker.util;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isBlank(String s) {
        // Whitespace-only strings such as "  " count as blank but not as empty.
        return s == null || s.trim().length() == 0;
    }

    /**
     * Null-safe equals: two nulls are equal.
     */
    public static boolean areEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
