/*
 * RxJava error handler: prints the stack trace, then reports the throwable to Firebase Crash;
 * AppListAdapter uses it when saving fails.
 */
package org.zenrodex.denotify.ui.adapter;

import com.google.firebase.crash.FirebaseCrash;

import io.reactivex.functions.Consumer;

final class CrashReporter implements Consumer<Throwable> {
    public static final CrashReporter INSTANCE = new CrashReporter();

    @Override
    public final void accept(Throwable throwable) {
        throwable.printStackTrace();
        FirebaseCrash.report(throwable);
    }
}
