/*
 * Lists the LED modes, each with a string resource for its label. Companion.fromIndex maps a
 * position in declaration order back to a mode.
 */
package org.zenrodex.denotify.model;

import kotlin.jvm.internal.DefaultConstructorMarker;

import org.zenrodex.denotify.R;

public enum LedMode {
  DEFAULT(R.string._default),
  ON(R.string.on),
  BLINK(R.string.blink),
  OFF(R.string.off);

  public static final Companion companion = new Companion((DefaultConstructorMarker)null);
  private final int labelRes;

  private LedMode(int labelRes) {
    this.labelRes = labelRes;
  }

  public final int getLabelRes() {
    return this.labelRes;
  }

  public static final class Companion {

    /**
     * Uses declaration order, so 0 is DEFAULT and 3 is OFF. An index outside 0 to 3 throws
     * ArrayIndexOutOfBoundsException, and reordering the constants changes the mapping.
     */
    public final LedMode fromIndex(int id) {
      return LedMode.values()[id];
    }

    private  Companion() {
    }

    public  Companion( DefaultConstructorMarker constructorMarker) {
      this();
    }
  }
}
