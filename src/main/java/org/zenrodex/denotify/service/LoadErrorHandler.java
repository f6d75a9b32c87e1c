/*
 * Error callback for loadApps: prints the stack trace and reports the throwable to FirebaseCrash.
 * appMap keeps its old contents because the replacing consumer never runs.
 */
package org.zenrodex.denotify.service;

import io.reactivex.functions.Consumer;

import com.google.firebase.crash.FirebaseCrash;

final class LoadErrorHandler implements Consumer<Throwable> {
    @Override
    public final void accept(Throwable ex) {
        ex.printStackTrace();
        FirebaseCrash.report(ex);
    }

    public static final LoadErrorHandler INSTANCE;

    static {
        LoadErrorHandler instance = new LoadErrorHandler();
        INSTANCE = instance;
    }
}
