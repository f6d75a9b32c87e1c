/*
 * Holds one app's notification blocking settings. It is serializable, and its identity is the
 * package name alone, through equals and hashCode. It keeps a block mode with one saved previous
 * mode, sound and LED choices, a daily time window, an id counter, and content filters and
 * notifications keyed by id. It also keeps history and tags. The copy constructor and
 * copySettingsFrom move every setting between instances. Both refill this instance's own
 * collections, so the collections themselves are not shared, but their elements are. The icon is
 * cached weakly and reloaded through IconCache.
 */
package org.zenrodex.denotify.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.zenrodex.denotify.ui2.IconCache;

public final class BlockedApp implements Serializable {
  public static final Companion companion = new Companion((DefaultConstructorMarker)null);
  /**
   * Serves as both default sound and default fallback. The setters map an empty string to it, and
   * the isDefault checks compare against it.
   */
  private static String defaultSoundUri = "default://";
  private static String defaultFallbackUri = "default://";
  private final String packageName;
  private String appName;
  private int iconResId;
  /**
   * Weak, so the drawable can be collected. getIcon reloads it when that happens, and after
   * deserialization, which leaves it out.
   */
  private transient WeakReference<Drawable> cachedIcon;
  private BlockMode blockMode;
  /**
   * Saved by setBlockMode before each overwrite, so restoreBlockMode goes back only one step.
   */
  private BlockMode previousBlockMode;
  private SoundMode soundMode;
  private String soundUri;
  private String fallbackSoundUri;
  private LedMode ledMode;
  private org.zenrodex.denotify.model.NotificationColor ledColor;
  /**
   * Each of the four time fields is -1 when unset, and isTimeSet needs all four set.
   */
  private int startHour;
  private int startMinute;
  private int endHour;
  private int endMinute;
  /**
   * Handed out by takeNextId and advanced on each call.
   */
  private long nextId;
  private Date lastSeen;
  /**
   * Insertion ordered; putting an existing id replaces that entry.
   */
  private final Map<Long, ContentFilter> contentFilters;
  private final Map<Integer, NotificationId> notificationsById;
  private final List<HistoryEntry> history;
  private final List<String> tags;

  public BlockedApp( String packageName,  String appName,
                     BlockMode block, SoundMode soundMode,
                     LedMode ledMode) {
    this.packageName = packageName;
    this.appName = appName;
    this.blockMode = block;
    this.soundMode = soundMode;
    this.ledMode = ledMode;
    // Starts equal to the initial mode, so calling restoreBlockMode before any setBlockMode leaves
    // the mode unchanged.
    this.previousBlockMode = this.blockMode;
    this.soundUri = companion.getDefaultSoundUri();
    this.fallbackSoundUri = companion.getDefaultFallbackUri();
    this.ledColor = NotificationColor.WHITE;
    // All four time fields start at -1, so isTimeSet is false until both setStartTime and
    // setEndTime have stored real values.
    this.startHour = this.startMinute = this.endHour = this.endMinute = -1;
    this.contentFilters = (Map)(new LinkedHashMap());
    this.notificationsById = (Map)(new LinkedHashMap());
    this.history = (List)(new ArrayList());
    this.tags = (List)(new ArrayList());
  }

  // Uses the default value for every argument whose bit is set in mask.
  public BlockedApp( String packageName,
                     String appName, BlockMode block,
                     SoundMode soundMode, LedMode ledMode,
                     int mask, DefaultConstructorMarker defaultConstructorMarker) {
    // packageName has no mask bit and is always used. For example, mask 6 sets bits 2 and 4,
    // giving a null appName and ALLOWED, while sound and LED modes are taken as passed.
    this(packageName,
         (mask & 2) != 0 ? (String)null : appName,
         (mask & 4) != 0 ? BlockMode.ALLOWED : block,
         (mask & 8) != 0 ? SoundMode.DEFAULT : soundMode,
         (mask & 16) != 0 ? LedMode.DEFAULT : ledMode);
  }

  /**
   * Builds fresh collections from the constructor and then copies the other app's entries into
   * them, so later changes to one app's maps or lists do not affect the other.
   */
  public BlockedApp( BlockedApp app) {
    this(app.packageName, app.appName, app.blockMode, app.soundMode, app.ledMode);
    this.iconResId = app.iconResId;
    // Shares the same weak reference, so both copies see the icon until it is collected.
    this.cachedIcon = app.cachedIcon;
    this.previousBlockMode = app.previousBlockMode;
    // Goes through the setter, so an empty source string becomes the default.
    this.setSoundUri(app.soundUri);
    this.setFallbackUri(app.fallbackSoundUri);
    this.ledColor = app.ledColor;
    this.startHour = app.startHour;
    this.startMinute = app.startMinute;
    this.endHour = app.endHour;
    this.endMinute = app.endMinute;
    this.nextId = app.nextId;
    this.lastSeen = app.lastSeen;
    this.contentFilters.clear();
    this.contentFilters.putAll(app.contentFilters);
    this.tags.clear();
    this.tags.addAll((Collection)app.tags);
    this.notificationsById.putAll(app.notificationsById);
    this.history.addAll((Collection)app.history);
  }

  public final String getPackageName() {
    return this.packageName;
  }

  public final String getAppName() {
    return this.appName;
  }

  public final void setAppName( String appName) {
    this.appName = appName;
  }

  public final void setIconResId(int iconResId) {
    this.iconResId = iconResId;
  }

  /**
   * Returns the same field as getBlockMode.
   */
  public final BlockMode getActiveBlockMode() {
    return this.blockMode;
  }

  public final BlockMode getBlockMode() {
    return this.blockMode;
  }

  /**
   * For example, ALLOWED then setBlockMode(PERMANENT) stores ALLOWED as previous, and
   * restoreBlockMode brings ALLOWED back. A second restore keeps ALLOWED.
   */
  public final void setBlockMode( BlockMode block) {
    this.previousBlockMode = this.blockMode;
    this.blockMode = block;
  }

  public final void restoreBlockMode() {
    this.blockMode = this.previousBlockMode;
  }

  public final SoundMode getSoundMode() {
    return this.soundMode;
  }

  public final void setSoundMode( SoundMode soundMode) {
    this.soundMode = soundMode;
  }

  public final LedMode getLedMode() {
    return this.ledMode;
  }

  public final void setLedMode( LedMode ledMode) {
    this.ledMode = ledMode;
  }

  /**
   * A string comparison, so any URI other than the default counts as a chosen sound.
   */
  public final boolean isDefaultSound() {
    return Intrinsics.areEqual((Object) this.soundUri, (Object) companion.getDefaultSoundUri());
  }

  public final Drawable getIcon( Context context ) {
    Drawable drawable = this.cachedIcon != null ?  (Drawable)this
      .cachedIcon.get() : null;
    // Loads when there is no reference yet, after deserialization or setIcon(null), or when the
    // drawable was collected. A null load is stored and tried again on the next call.
    if(drawable == null) {
      Drawable icon = this.loadIcon(context);
      this.cachedIcon = new WeakReference<>(icon);
      drawable = icon;
    }

    return drawable;
  }

  /**
   * Puts an icon loaded elsewhere into the weak cache, so getIcon returns it while it is alive.
   */
  public final void setIcon( Drawable icon) {
    this.cachedIcon = new WeakReference<>(icon);
  }

  private final Drawable loadIcon( Context context) {
    return IconCache.instance.getAppIconFromResource(context, this.packageName, this.iconResId);
  }

  public final String getSoundUri() {
    return this.soundUri;
  }

  /**
   * For example, setSoundUri("") stores the default, and isDefaultSound then returns true.
   */
  public final void setSoundUri( String value) {
    if(value.length() == 0) {
      this.soundUri = companion.getDefaultSoundUri();
    } else {
      this.soundUri = value;
    }

  }

  public final String getFallbackUri() {
    return this.fallbackSoundUri;
  }

  public final void setFallbackUri( String value) {
    if(value.length() == 0) {
      this.fallbackSoundUri = companion.getDefaultFallbackUri();
    } else {
      this.fallbackSoundUri = value;
    }

  }

  /**
   * Passes the default through setFallbackUri, so it behaves the same as setting an empty string.
   */
  public final void resetFallbackUri() {
    this.setFallbackUri(companion.getDefaultFallbackUri());
  }

  public final boolean isDefaultFallback() {
    return Intrinsics.areEqual((Object) this.fallbackSoundUri, (Object) companion.getDefaultFallbackUri());
  }

  public final org.zenrodex.denotify.model.NotificationColor getLedColor() {
    return this.ledColor;
  }

  public final void setLedColor( org.zenrodex.denotify.model.NotificationColor ledColor) {
    this.ledColor = ledColor;
  }

  public final int getStartHour() {
    return this.startHour;
  }

  public final int getStartMinute() {
    return this.startMinute;
  }

  public final int getEndHour() {
    return this.endHour;
  }

  public final int getEndMinute() {
    return this.endMinute;
  }

  public final void setStartTime(int hour, int minute) {
    this.startHour = hour;
    this.startMinute = minute;
  }

  public final void setEndTime(int hour, int minute) {
    this.endHour = hour;
    this.endMinute = minute;
  }

  /**
   * True only when all four fields differ from the -1 unset marker; a single unset field makes it
   * false.
   */
  public final boolean isTimeSet() {
    return this.startHour != -1 && this.startMinute != -1 && this.endHour != -1 && this.endMinute != -1;
  }

  public final long getNextId() {
    return this.nextId;
  }

  /**
   * Returns the current value and then increments it, so with nextId 5 the call returns 5 and
   * leaves 6.
   */
  public final long takeNextId() {
    return this.nextId++;
  }

  public final void setNextId(long nextId) {
    this.nextId = nextId;
  }

  public final Date getLastSeen() {
    return this.lastSeen;
  }

  public final void setLastSeen( Date lastSeen) {
    this.lastSeen = lastSeen;
  }

  public final Map<Long, ContentFilter> getContentFilters() {
    return this.contentFilters;
  }

  public final Map<Integer, NotificationId> getNotifications() {
    return this.notificationsById;
  }

  public final List<String> getTags() {
    return this.tags;
  }

  /**
   * Two instances with different settings but the same package are equal, and so match in
   * collection lookups and removals.
   */
  @Override
  public boolean equals( Object other) {
    return other instanceof BlockedApp && Intrinsics.areEqual((Object) ((BlockedApp)other).packageName, (Object) this.packageName);
  }

  @Override
  public int hashCode() {
    return this.packageName.hashCode();
  }

  /**
   * Returns true at the first filter that matches; with no filters it is always false.
   */
  public final boolean matchesContent( String content) {
    for (ContentFilter filter : this.contentFilters.values()) {
      if (filter.matches(content)) {
        return true;
      }
    }
    return false;
  }

  // A range whose end lies before its start wraps over midnight.
  public final boolean isInTimeRange( Calendar time) {
      // The start and end calendars take today's date with the stored hour and minute, whatever
      // the date of time is.
      boolean inRange;
      Calendar start = this.getStartCalendar();
      Calendar end = this.getEndCalendar();
      int startDay = start.get(Calendar.DAY_OF_YEAR);

      // The wrap check is reached when the end is earlier than the start, either in hours or,
      // within the same hour, in minutes.
      if(this.endHour < this.startHour || this.endHour == this.startHour && this.endMinute < this.startMinute) {
          // The first window tried runs from yesterday's start to today's end. For 22:00 to 06:00
          // at 02:00, that is yesterday 22:00 to today 06:00, so the time is in range. The
          // Calendar is lenient, so day 0 rolls back into the previous year.
          start.set(Calendar.DAY_OF_YEAR, startDay - 1);
          if(!time.after((Object)start) || !time.before((Object)end)) {
              // The second window runs from today's start to tomorrow's end. At 23:00, the first
              // window fails because 23:00 is not before today 06:00, but today 22:00 to tomorrow
              // 06:00 contains it.
              start.set(Calendar.DAY_OF_YEAR, startDay);
              end.set(Calendar.DAY_OF_YEAR, startDay + 1);
              inRange = time.after((Object)start) && time.before((Object)end);
          } else {
              inRange = true;
          }
      } else {
          // Both bounds are exclusive. For 09:00 to 17:00, a time of exactly 09:00:00 is not yet
          // in range.
          inRange = time.after((Object)start) && time.before((Object)end);
      }
      return inRange;
  }

  /**
   * Seconds are zeroed, but milliseconds keep the current clock value from getInstance.
   */
  private final Calendar getStartCalendar() {
    Calendar time = Calendar.getInstance();
    time.set(Calendar.HOUR_OF_DAY, this.startHour);
    time.set(Calendar.MINUTE, this.startMinute);
    time.set(Calendar.SECOND, 0);
    return time;
  }

  private final Calendar getEndCalendar() {
    Calendar time = Calendar.getInstance();
    time.set(Calendar.HOUR_OF_DAY, this.endHour);
    time.set(Calendar.MINUTE, this.endMinute);
    time.set(Calendar.SECOND, 0);
    return time;
  }

  /**
   * Keyed by the filter's id, so adding a filter with an id already present replaces the old one.
   */
  public final void addContentFilter( ContentFilter filter) {
      this.contentFilters.put(filter.getId(), filter);
  }

  public final void removeContentFilter(long id) {
      this.contentFilters.remove(id);
  }

  public final void removeContentFilter( ContentFilter filter) {
      this.removeContentFilter(filter.getId());
  }

  public final void addContentFilters( List<ContentFilter> contentFilters) {
    for (ContentFilter filter : contentFilters) {
      this.contentFilters.put(filter.getId(), filter);
    }

  }

  /**
   * Keyed by the notification's id, so a repeated id replaces the earlier entry.
   */
  public final void addNotification( NotificationId notificationId) {
      this.notificationsById.put(notificationId.getId(), notificationId);
  }

  public final void addNotifications( List<NotificationId> notificationIds) {
    for (NotificationId notificationId : notificationIds) {
      this.notificationsById.put(notificationId.getId(), notificationId);
    }

  }

  /**
   * Does nothing when the package names differ. Otherwise, it overwrites every other field with
   * the source's values, including the mode, time window, id counter and icon cache.
   */
  public final void copySettingsFrom( BlockedApp app) {
    if(Intrinsics.areEqual((Object) this.packageName, (Object) app.packageName)) {
      this.appName = app.appName;
      this.iconResId = app.iconResId;
      this.cachedIcon = app.cachedIcon;
      this.blockMode = app.getBlockMode();
      this.previousBlockMode = app.previousBlockMode;
      this.soundMode = app.soundMode;
      this.setSoundUri(app.soundUri);
      this.setFallbackUri(app.fallbackSoundUri);
      this.ledMode = app.ledMode;
      this.ledColor = app.ledColor;
      this.startHour = app.startHour;
      this.startMinute = app.startMinute;
      this.endHour = app.endHour;
      this.endMinute = app.endMinute;
      this.nextId = app.nextId;
      this.lastSeen = app.lastSeen;
      this.contentFilters.clear();
      this.contentFilters.putAll(app.contentFilters);
      this.tags.clear();
      this.tags.addAll((Collection)app.tags);
      // Clears before refilling, so entries present only in this instance are dropped rather than
      // merged.
      this.notificationsById.clear();
      this.notificationsById.putAll(app.notificationsById);
      this.history.clear();
      this.history.addAll((Collection)app.history);
    }
  }

  /**
   * Drops the cached reference only when the argument is null; a non-null drawable leaves the
   * cache as it is.
   */
  public final void clearIcon( Drawable drawable) {
    if(drawable == null) {
      this.cachedIcon = (WeakReference)null;
    }

  }

  @Override
  public String toString() {
      // Gives, for example, "Mail[com.example.mail]". A null appName is printed as "null".
      return this.appName + "[" + this.packageName + "]";
  }

  public final boolean hasContentFilters() {
    return !this.contentFilters.isEmpty();
  }

  public static final class Companion {

    public final String getDefaultSoundUri() {
      return BlockedApp.defaultSoundUri;
    }

    public final String getDefaultFallbackUri() {
      return BlockedApp.defaultFallbackUri;
    }

    private  Companion() {
    }

    public  Companion( DefaultConstructorMarker constructorMarker) {
      this();
    }
  }

  /**
   * A raw Comparator, so compare casts both arguments to BlockedApp.
   */
  public static final class AppComparator implements Comparator {

      public int compareApps( BlockedApp app1,  BlockedApp app2) {
          int result;
          if (app1 == null) {
              result = -1;
          } else if (app2 == null) {
              result = 1;
          } else {
              String name1 = app1.getAppName();
              String name2 = app2.getAppName();
              // Compares the app names, or the package name when a name is null, with
              // String.compareTo. That comparison is case-sensitive, so "Zed" sorts before
              // "alpha". A null first app sorts first.
              result = (name1 == null ? app1.getPackageName() : name1).compareTo(name2 == null ? app2.getPackageName() : name2);
          }
          return result;
      }

    @Override
    public int compare( Object app1,  Object app2) {

      return compareApps((BlockedApp)app1, (BlockedApp)app2);
    }
  }
}
