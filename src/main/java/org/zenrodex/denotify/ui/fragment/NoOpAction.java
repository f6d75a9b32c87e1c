/*
 * Completion handler that does nothing, used where only errors need handling.
 */
package org.zenrodex.denotify.ui.fragment;

import io.reactivex.functions.Action;

final class NoOpAction implements Action {
    public static final NoOpAction INSTANCE = new NoOpAction();

    @Override
    public final void run() {
    }
}
