/*
 * Error callback for saving an app's stats after a block: prints the stack trace and reports the
 * throwable to FirebaseCrash.
 */
package org.zenrodex.denotify.service;

import io.reactivex.functions.Consumer;

import com.google.firebase.crash.FirebaseCrash;

final class SaveErrorHandler implements Consumer<Throwable> {
    @Override
    public final void accept(Throwable ex) {
        ex.printStackTrace();
        FirebaseCrash.report(ex);
    }

    public static final SaveErrorHandler INSTANCE;

    static {
        SaveErrorHandler instance = new SaveErrorHandler();
        INSTANCE = instance;
    }
}
