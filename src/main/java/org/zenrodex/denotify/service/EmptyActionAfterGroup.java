package org.zenrodex.denotify.service;

/**
 * Completion callback with nothing to do. Failures go to GroupErrorHandler.
 */
final class EmptyActionAfterGroup implements a.a.d.a_2 {
    @Override
    public final void a() {
    }

    public static final EmptyActionAfterGroup INSTANCE;

    static {
        EmptyActionAfterGroup instance = new EmptyActionAfterGroup();
        INSTANCE = instance;
    }
}
