package org.zenrodex.denotify.service;

/**
 * Completion callback with nothing to do. Failures go to LogErrorHandler.
 */
final class EmptyActionAfterLog implements a.a.d.a_2 {
    @Override
    public final void a() {
    }

    public static final EmptyActionAfterLog INSTANCE;

    static {
        EmptyActionAfterLog instance = new EmptyActionAfterLog();
        INSTANCE = instance;
    }
}
