/*
 * Error consumer for RxJava chains; it prints each failure's stack trace and reports it to
 * Firebase crash reporting.
 */
package org.zenrodex.denotify.ui.adapter;

import com.google.firebase.crash.FirebaseCrash;

import io.reactivex.functions.Consumer;

final class ErrorLogger<T> implements Consumer<Throwable> {

    public static final ErrorLogger INSTANCE = new ErrorLogger<>();

    @Override
    public final void accept(Throwable throwable) {
        throwable.printStackTrace();
        FirebaseCrash.report(throwable);
    }
}
