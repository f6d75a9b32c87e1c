// Stand-in for the Play-services precondition checks that f.java calls; Play services are not served by any
// registry here.
package com.google.android.gms.common.internal;

public final class ac {
    private ac() {
    }

    public static <T> T a(T reference, Object message) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(message));
        }
        return reference;
    }

    public static void a(boolean expression, Object message) {
        if (!expression) {
            throw new IllegalStateException(String.valueOf(message));
        }
    }
}
