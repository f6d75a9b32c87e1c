/*
 * Stores one outcome, either a result in d or an exception in e, with c marking that an outcome
 * was set; the three fields change only while the lock object a is held. a(Exception) and
 * a(TResult) first call the private a() check, while b(Exception) instead reports an earlier
 * completion through its return value. Each completing method passes this instance to b.a after
 * leaving the lock.
 */
package com.google.android.gms.d;

import com.google.android.gms.common.internal.ac;

final class f<TResult> extends a_2<TResult> {
    private final Object a = new Object();
    private final e<TResult> b = new e<>();
    private boolean c;
    private TResult d;
    private Exception e;

    f() {
    }

    public final void a(Exception exception) {
        ac.a(exception, "Exception must not be null");
        synchronized (this.a) {
            a();
            this.c = true;
            this.e = exception;
        }
        // Runs outside the synchronized block, so the lock is not held during this call.
        this.b.a(this);
    }

    public final void a(TResult result) {
        synchronized (this.a) {
            a();
            this.c = true;
            this.d = result;
        }
        this.b.a(this);
    }

    /**
     * The first completion wins here: if c is already set, nothing is stored, b.a is not called
     * and false is returned.
     */
    public final boolean b(Exception exception) {
        ac.a(exception, "Exception must not be null");
        synchronized (this.a) {
            if (this.c) {
                return false;
            }
            this.c = true;
            this.e = exception;
        }
        this.b.a(this);
        return true;
    }

    private final void a() {
        ac.a(!this.c, "Task is already complete");
    }
}
