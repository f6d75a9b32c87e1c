/*
 * No-op completion callback for UpdateAppCallable's background save; SaveErrorHandler handles its
 * failures instead.
 */
package org.zenrodex.denotify.service;

import io.reactivex.functions.Action;

final class EmptyActionAfterUpdate implements Action {
    @Override
    public final void run() {
    }

    public static final EmptyActionAfterUpdate INSTANCE;

    static {
        EmptyActionAfterUpdate instance = new EmptyActionAfterUpdate();
        INSTANCE = instance;
    }
}
