/*
 * Error callback for the background insert of a newly seen notification id: prints the stack
 * trace, then reports the throwable through FirebaseCrash.
 */
package org.zenrodex.denotify.service;

import io.reactivex.functions.Consumer;

import com.google.firebase.crash.FirebaseCrash;

final class GroupErrorHandler implements Consumer<Throwable> {
    @Override
    public final void accept(Throwable ex) {
        ex.printStackTrace();
        FirebaseCrash.report(ex);
    }

    public static final GroupErrorHandler INSTANCE;

    static {
        GroupErrorHandler instance = new GroupErrorHandler();
        INSTANCE = instance;
    }
}
