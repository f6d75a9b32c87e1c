package org.zenrodex.denotify.service;

/**
 * Completion callback with nothing to do. Failures go to SaveErrorHandler.
 */
final class EmptyActionAfterUpdate implements a.a.d.a_2 {
    @Override
    public final void a() {
    }

    public static final EmptyActionAfterUpdate INSTANCE;

    static {
        EmptyActionAfterUpdate instance = new EmptyActionAfterUpdate();
        INSTANCE = instance;
    }
}
