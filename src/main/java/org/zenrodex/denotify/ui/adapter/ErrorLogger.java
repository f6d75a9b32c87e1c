package org.zenrodex.denotify.ui.adapter;

import a.a.d.e;

import com.google.firebase.crash.FirebaseCrash;

final class ErrorLogger<T> implements e<Throwable> {

    public static final ErrorLogger INSTANCE = new ErrorLogger<>();

    @Override
    public final void a(Throwable throwable) {
        throwable.printStackTrace();
        FirebaseCrash.report(throwable);
    }
}
