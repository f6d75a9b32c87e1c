package org.zenrodex.denotify.service;

import a.a.d.e;

import com.google.firebase.crash.FirebaseCrash;

/**
 * Prints the stack trace of a failed NotificationId insert and passes it to FirebaseCrash.
 */
final class GroupErrorHandler implements e<Throwable> {
    @Override
    public final void a(Throwable ex) {
        ex.printStackTrace();
        FirebaseCrash.a(ex);
    }

    public static final GroupErrorHandler INSTANCE;

    static {
        GroupErrorHandler instance = new GroupErrorHandler();
        INSTANCE = instance;
    }
}
