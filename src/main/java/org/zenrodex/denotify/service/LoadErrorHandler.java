package org.zenrodex.denotify.service;

import a.a.d.e;

import com.google.firebase.crash.FirebaseCrash;

/**
 * Prints the stack trace of a failed app list load and passes it to FirebaseCrash.
 */
final class LoadErrorHandler implements e<Throwable> {
    @Override
    public final void a(Throwable ex) {
        ex.printStackTrace();
        FirebaseCrash.a(ex);
    }

    public static final LoadErrorHandler INSTANCE;

    static {
        LoadErrorHandler instance = new LoadErrorHandler();
        INSTANCE = instance;
    }
}
