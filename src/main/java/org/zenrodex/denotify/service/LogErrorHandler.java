/*
 * Error callback for the blocked-notification log chain: prints the stack trace and reports to
 * FirebaseCrash. A failed insert also skips the retention step.
 */
package org.zenrodex.denotify.service;

import io.reactivex.functions.Consumer;

import com.google.firebase.crash.FirebaseCrash;

final class LogErrorHandler implements Consumer<Throwable> {
    @Override
    public final void accept(Throwable ex) {
        ex.printStackTrace();
        FirebaseCrash.report(ex);
    }

    public static final LogErrorHandler INSTANCE;

    static {
        LogErrorHandler instance = new LogErrorHandler();
        INSTANCE = instance;
    }
}
