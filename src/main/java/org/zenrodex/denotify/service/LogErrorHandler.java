package org.zenrodex.denotify.service;

import a.a.d.e;

import com.google.firebase.crash.FirebaseCrash;

/**
 * Prints the stack trace of a failed log or retention step and passes it to FirebaseCrash.
 */
final class LogErrorHandler implements e<Throwable> {
    @Override
    public final void a(Throwable ex) {
        ex.printStackTrace();
        FirebaseCrash.a(ex);
    }

    public static final LogErrorHandler INSTANCE;

    static {
        LogErrorHandler instance = new LogErrorHandler();
        INSTANCE = instance;
    }
}
