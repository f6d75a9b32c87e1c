/*
 * A no-op RxJava Action, used where a completion needs no handling.
 */
package org.zenrodex.denotify;

import io.reactivex.functions.Action;

final class EmptyAction implements Action {
   public static final EmptyAction instance = new EmptyAction();

   @Override
   public final void run() {
   }
}
