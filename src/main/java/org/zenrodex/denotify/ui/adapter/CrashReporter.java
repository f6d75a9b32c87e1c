package org.zenrodex.denotify.ui.adapter;

import com.google.firebase.crash.FirebaseCrash;

/**
 * Every Throwable is printed to standard error and also reported to Firebase Crash.
 */
final class CrashReporter implements a.a.d.e<Throwable> {
    public static final CrashReporter INSTANCE = new CrashReporter();

    @Override
    public final void a(Throwable throwable) {
        throwable.printStackTrace();
        FirebaseCrash.report(throwable);
    }
}
