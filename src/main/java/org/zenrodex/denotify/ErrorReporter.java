/*
 * A shared RxJava error consumer that prints each throwable's stack trace and reports it to
 * Firebase Crash.
 */
package org.zenrodex.denotify;

import io.reactivex.functions.Consumer;

import com.google.firebase.crash.FirebaseCrash;

final class ErrorReporter<T> implements Consumer<Throwable> {
   public static final ErrorReporter instance = new ErrorReporter();

   @Override
   public final void accept(Throwable error) {
      error.printStackTrace();
      FirebaseCrash.report(error);
   }
}
