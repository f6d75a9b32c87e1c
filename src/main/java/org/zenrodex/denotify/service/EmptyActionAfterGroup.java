/*
 * No-op completion callback for InsertGroupCallable's background work; GroupErrorHandler handles
 * its failures instead.
 */
package org.zenrodex.denotify.service;

import io.reactivex.functions.Action;

final class EmptyActionAfterGroup implements Action {
    @Override
    public final void run() {
    }

    public static final EmptyActionAfterGroup INSTANCE;

    static {
        EmptyActionAfterGroup instance = new EmptyActionAfterGroup();
        INSTANCE = instance;
    }
}
