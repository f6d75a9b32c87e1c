/*
 * No-op completion callback that ends the blocked-notification log chain; LogErrorHandler handles
 * its failures instead.
 */
package org.zenrodex.denotify.service;

import io.reactivex.functions.Action;

final class EmptyActionAfterLog implements Action {
    @Override
    public final void run() {
    }

    public static final EmptyActionAfterLog INSTANCE;

    static {
        EmptyActionAfterLog instance = new EmptyActionAfterLog();
        INSTANCE = instance;
    }
}
