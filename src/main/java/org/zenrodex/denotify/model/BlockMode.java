/*
 * Lists the blocking modes. Each mode carries a numeric id, an icon drawable and two color
 * resources for display. Companion.fromId turns an id back into a mode. The ids run 0 to 5, and
 * UNKNOWN uses 100.
 */
package org.zenrodex.denotify.model;

import kotlin.jvm.internal.DefaultConstructorMarker;

import org.zenrodex.denotify.R;

public enum BlockMode {
  ALLOWED(0L, R.drawable.ic_eye_24dp, R.color.green, R.color.green_700),
  PERMANENT(1L, R.drawable.ic_block_24dp, R.color.red, R.color.red_700),
  TIME(2L, R.drawable.ic_clock_24dp, R.color.yellow_700, R.color.yellow_900),
  CONTENT(3L, R.drawable.ic_edit_24dp, R.color.deep_orange, R.color.deep_orange_700),
  CUSTOM(4L, R.drawable.ic_customizable_24dp, R.color.indigo, R.color.indigo_700),
  WIFI(5L, R.drawable.ic_wifi_24dp, R.color.blue_700, R.color.blue_900),
  UNKNOWN(100L, R.drawable.ic_more_vert_36dp, R.color.icons_main_color, R.color.grey_300);

  public static final Companion companion = new Companion((DefaultConstructorMarker)null);
  /**
   * The only key fromId matches on, so a mode's id must stay unique for the lookup to be
   * unambiguous.
   */
  private final long id;
  private final int iconRes;
  private final int colorRes;
  /**
   * A second color resource, kept next to colorRes.
   */
  private final int darkColorRes;

  private BlockMode(long id, int iconRes, int color, int darkColor) {
    this.id = id;
    this.iconRes = iconRes;
    this.colorRes = color;
      this.darkColorRes = darkColor;
  }

  public final long getId() {
    return this.id;
  }

  public final int getIconRes() {
    return this.iconRes;
  }

  public final int getColorRes() {
    return this.colorRes;
  }

  public final int getDarkColorRes() {
    return this.darkColorRes;
  }

  public static final class Companion {

    // Falls back to ALLOWED when no mode has the given id.
    public final BlockMode fromId(long id) {
        // Scans modes in declaration order and stops at the first id match. For example,
        // fromId(100) gives UNKNOWN and fromId(3) gives CONTENT.
        BlockMode[] modes = BlockMode.values();
        BlockMode mode=null;
        for(BlockMode m:modes){
            if(m.getId()==id){
                mode=m;
                break;
            }
        }
      // An unmatched id such as 7 gives ALLOWED, not UNKNOWN.
      return  mode==null ?  BlockMode.ALLOWED : mode;
    }

    private  Companion() {
    }

    public  Companion( DefaultConstructorMarker constructorMarker) {
      this();
    }
  }
}
