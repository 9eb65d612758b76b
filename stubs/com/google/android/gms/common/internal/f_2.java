// Stand-in for Google Play services' argument checks, under the shrunk name the SDK uses.
package com.google.android.gms.common.internal;

public final class f_2 {

    /** Throws IllegalArgumentException with the message when the expression is false. */
    public static void b(boolean expression, Object message) {
        if (!expression) throw new IllegalArgumentException(String.valueOf(message));
    }

    /** Throws NullPointerException with the message when the reference is null. */
    public static <T> T f(T reference, Object message) {
        if (reference == null) throw new NullPointerException(String.valueOf(message));
        return reference;
    }
}
