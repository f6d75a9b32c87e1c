/*
 * Lists the LED colors that can be chosen. Each constant holds a full ARGB int, a separate RGB int
 * and a string resource for its label. BlockedApp uses WHITE as its default. Companion.fromIndex
 * maps a position in declaration order back to a color.
 */
package org.zenrodex.denotify.model;

import kotlin.jvm.internal.DefaultConstructorMarker;

import org.zenrodex.denotify.R;

public enum NotificationColor {
  WHITE(-1, 16777215, R.string.white),
  RED(-2818048, 16711680, R.string.red),
  BLUE(-14064897, 255, R.string.blue),
  GREEN(-16725933, 65280, R.string.green),
  YELLOW(-10752, 16776960, R.string.yellow),
  ORANGE(-37632, 16736256, R.string.orange),
  PURPLE(-5635841, 16711935, R.string.purple),
  DEEP_PURPLE(-10354454, 6488319, R.string.deep_purple),
  CYAN(-16729900, 65535, R.string.cyan);

  public static final Companion companion = new Companion((DefaultConstructorMarker)null);
  /**
   * argb and rgb are stored as given; neither is derived from the other here.
   */
  private final int argb;
  private final int rgb;
  private final int labelRes;

  private NotificationColor(int argb, int rgb, int labelRes) {
    this.argb = argb;
    this.rgb = rgb;
    this.labelRes = labelRes;
  }

  public final int getArgb() {
    return this.argb;
  }

  public final int getRgb() {
    return this.rgb;
  }

  public final int getLabelRes() {
    return this.labelRes;
  }

  public static final class Companion {

    /**
     * Uses declaration order, so 0 is WHITE and 8 is CYAN. Any other index throws
     * ArrayIndexOutOfBoundsException, and inserting or reordering constants shifts every later
     * index.
     */
    public final NotificationColor fromIndex(int id) {
      return NotificationColor.values()[id];
    }

    private  Companion() {
    }

    public  Companion( DefaultConstructorMarker constructorMarker) {
      this();
    }
  }
}
