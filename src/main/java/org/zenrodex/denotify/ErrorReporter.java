package org.zenrodex.denotify;

import a.a.d.e;

import com.google.firebase.crash.FirebaseCrash;

/**
 * Prints the stack trace locally, then sends the error to Firebase Crash.
 */
final class ErrorReporter<T> implements e<Throwable> {
   public static final ErrorReporter instance = new ErrorReporter();

   @Override
   public final void a(Throwable error) {
      error.printStackTrace();
      FirebaseCrash.report(error);
   }
}
