package org.zenrodex.denotify.service;

import a.a.d.e;

import com.google.firebase.crash.FirebaseCrash;

/**
 * Prints the stack trace of a failed block-path save and passes it to FirebaseCrash.
 */
final class SaveErrorHandler implements e<Throwable> {
    @Override
    public final void a(Throwable ex) {
        ex.printStackTrace();
        FirebaseCrash.a(ex);
    }

    public static final SaveErrorHandler INSTANCE;

    static {
        SaveErrorHandler instance = new SaveErrorHandler();
        INSTANCE = instance;
    }
}
