/*
 * Error handler for Rx subscriptions: prints the throwable's stack trace, then reports it through
 * Firebase crash reporting.
 */
package org.zenrodex.denotify.ui.fragment;

import com.google.firebase.crash.FirebaseCrash;

import io.reactivex.functions.Consumer;

final class ErrorLogConsumer<T> implements Consumer<Throwable> {
    public static final ErrorLogConsumer INSTANCE = new ErrorLogConsumer();

    @Override
    public final void accept(Throwable it) {
        it.printStackTrace();
        FirebaseCrash.report(it);
    }
}
