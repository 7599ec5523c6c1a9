/*
 * Gives a static equality test where two nulls are equal and null never equals non-null.
 */
package com.torvalin.Sholawatmuhammadhadiassegaf;

public final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * Null-safe equality.
     */
    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
