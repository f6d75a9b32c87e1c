/*
 * Identifies a notification by package name, numeric id, title and block mode, and carries an
 * optional daily time window. Instances travel as a Parcelable: writeToParcel writes them, and
 * CREATOR and the Parcel constructor rebuild them in the same field order. They are also
 * Serializable. equals, hashCode and toString use only the four identity fields. The window, set
 * through setStartTime and setEndTime, is used only by isActive to test whether a given moment
 * falls inside it.
 */
package org.zenrodex.denotify.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Calendar;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class NotificationId implements Parcelable, Serializable {

    public static final Companion Companion = new Companion(null);

    private final String packageName;
    private final int id;
    private final String title;
    private BlockMode blockType;

    /**
     * The start and end hour and minute default to 0 and are not written to the parcel, so a copy
     * rebuilt from a parcel has a 00:00 to 00:00 window.
     */
    private int startTimeHour;
    private int startTimeMinute;
    private int endTimeHour;
    private int endTimeMinute;

    public NotificationId(Parcel source) {
        // Reads the fields in the exact order writeToParcel writes them. The block mode travels as
        // its long id and is turned back into a BlockMode through BlockMode.companion.fromId.
        this(source.readString(), source.readInt(), source.readString(),
                BlockMode.companion.fromId(source.readLong()));
    }

    public NotificationId(String packageName, int id,
                          String title, BlockMode blockType) {
        this.packageName = packageName;
        this.id = id;
        this.title = title;
        this.blockType = blockType;
    }

    // default-argument constructor: bit 4 defaults the title, bit 8 the block type
    public NotificationId(String packageName, int id, String title, BlockMode blockType,
                          int defaultsMask, DefaultConstructorMarker marker) {
        // Example: mask 12 sets both bits, giving title "" and BlockMode.UNKNOWN. Mask 0 keeps
        // both arguments as passed.
        this(packageName, id, (defaultsMask & 4) != 0 ? "" : title,
                (defaultsMask & 8) != 0 ? BlockMode.UNKNOWN : blockType);
    }

    private Calendar getStartTime() {
        // Returns today's date in the default time zone, with the stored start hour and minute and
        // the seconds zeroed. getEndTime does the same for the end.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, startTimeHour);
        cal.set(Calendar.MINUTE, startTimeMinute);
        cal.set(Calendar.SECOND, 0);
        return cal;
    }

    private Calendar getEndTime() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, endTimeHour);
        cal.set(Calendar.MINUTE, endTimeMinute);
        cal.set(Calendar.SECOND, 0);
        return cal;
    }

    public int getStartTimeHour() {
        return startTimeHour;
    }

    public void setStartTime(int hour, int minute) {
        startTimeHour = hour;
        startTimeMinute = minute;
    }

    public boolean isActive(Calendar time) {
        Calendar startTime = getStartTime();
        Calendar endTime = getEndTime();

        // Today's day of year, used to move the start back one day or the end forward one day.
        int startDay = startTime.get(Calendar.DAY_OF_YEAR);
        boolean isActive;
        // crosses midnight
        if (endTimeHour < startTimeHour ||
                (endTimeHour == startTimeHour && endTimeMinute < startTimeMinute)) {

            // check if time is between yesterday's start and today's end
            startTime.set(Calendar.DAY_OF_YEAR, startDay - 1);
            // Example with a window from 22:00 to 06:00: at 03:00 the start moves to yesterday
            // 22:00, and 03:00 lies before today 06:00, so the window is active. Both bounds are
            // exclusive. On the first day of the year, startDay - 1 is 0, and the default lenient
            // Calendar rolls that into the last day of the previous year.
            isActive = time.after(startTime) && time.before(endTime);

            // else check if time is between today's start and tomorrow's end
            if (!isActive) {
                startTime.set(Calendar.DAY_OF_YEAR, startDay);
                endTime.set(Calendar.DAY_OF_YEAR, startDay + 1);
                // At 23:00 the first check fails, and this second check spans today 22:00 to
                // tomorrow 06:00, so 23:00 counts as active. At 12:00 both checks fail.
                isActive = time.after(startTime) && time.before(endTime);
            }
        } else {
            // A same-day window such as 09:00 to 17:00 is active only strictly between its two
            // times today.
            isActive = time.after(startTime) && time.before(endTime);
        }

        return isActive;
    }

    public int getStartTimeMinute() {
        return startTimeMinute;
    }

    public void setEndTime(int hour, int minute) {
        endTimeHour = hour;
        endTimeMinute = minute;
    }

    public int getEndTimeHour() {
        return endTimeHour;
    }

    public int getEndTimeMinute() {
        return endTimeMinute;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getPackageName() {
        return packageName;
    }

    @Override
    public boolean equals(Object o) {
        boolean result;
        if (this == o) {
            result = true;
        } else if (!(o instanceof NotificationId)) {
            result = false;
        } else {
            final NotificationId other = (NotificationId) o;
            // Compares the four identity fields with null-safe equality. The time window is not
            // part of identity, so two ids that differ only in their window are equal.
            result = Intrinsics.areEqual(packageName, other.packageName) &&
                    (id == other.id) &&
                    Intrinsics.areEqual(title, other.title) &&
                    Intrinsics.areEqual(blockType, other.blockType);
        }
        return result;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public BlockMode getBlockType() {
        return blockType;
    }

    public void setBlockType(BlockMode blockType) {
        this.blockType = blockType;
    }

    @Override
    public int hashCode() {
        // Combines the same four fields with the multiplier 31 and counts null as 0, which keeps
        // it consistent with equals.
        int result = packageName != null ? packageName.hashCode() : 0;
        result = 31 * result + id;
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (blockType != null ? blockType.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "NotificationId(packageName=" + packageName + ", id=" + id + ", title=" + title + ", blockType=" + blockType + ')';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeInt(id);
        dest.writeString(title);
        // The block mode is written as its long id, which the Parcel constructor reads back with
        // readLong.
        dest.writeLong(blockType.getId());
    }

    public static final Creator<NotificationId> CREATOR = new Creator<NotificationId>() {
        @Override
        public NotificationId createFromParcel(Parcel source) {
            return new NotificationId(source);
        }

        @Override
        public NotificationId[] newArray(int size) {
            return new NotificationId[size];
        }
    };

    public static final class Companion {
        private Companion() {}

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
