package org.zenrodex.denotify;

/**
 * Stateless and empty, so one shared instance serves all callers.
 */
final class EmptyAction implements a.a.d.a_2 {
   public static final EmptyAction instance = new EmptyAction();

   @Override
   public final void a() {
   }
}
