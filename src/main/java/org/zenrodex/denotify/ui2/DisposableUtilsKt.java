/*
 * Disposes an RxJava Disposable unless it is null or already disposed, so it can be called
 * repeatedly.
 */
package org.zenrodex.denotify.ui2;

import io.reactivex.disposables.Disposable;

public final class DisposableUtilsKt {

    public static final void disposeIfActive(Disposable $receiver) {
        if (($receiver != null) && (!$receiver.isDisposed())) {
            $receiver.dispose();
        }
    }
}
