/*
 * Holds one captured notification's id, title, text and timestamp, and moves it between components
 * through a Parcel or Java serialization. Reading a parcel goes through CREATOR and the secondary
 * constructor, which must read the fields in the same order that writeToParcel writes them. The
 * icon is set separately after construction and is lost in both kinds of transfer.
 * NewestFirstComparator orders notifications by timestamp alone.
 */
package org.zenrodex.denotify.model

import android.graphics.drawable.Drawable
import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable
import java.util.Comparator
import java.util.Date

data class AppNotification (val notificationId: NotificationId, val title: String?, val text: String?, val timestamp: Date) : Parcelable, Serializable {

    /**
     * writeToParcel stores a null title or text as "", so a parceled copy comes back with empty
     * strings rather than nulls.
     */
    constructor(parcel : Parcel) : this(
        parcel.readSerializable() as NotificationId,
        parcel.readString(),
        parcel.readString(),
        parcel.readSerializable() as Date
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeSerializable(notificationId)
        parcel.writeString(title ?: "")
        parcel.writeString(text ?: "")
        parcel.writeSerializable(timestamp)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Not a constructor property, so equals, hashCode, copy and the parcel all leave the icon out;
     * serialization does too.
     */
    @Transient private var icon: Drawable? = null
    fun setIcon(icon: Drawable?) {
        this.icon = icon
    }
    fun getIcon(): Drawable? {
        return icon
    }

    // Orders notifications with the most recent first.
    class NewestFirstComparator : Comparator<AppNotification> {
        /**
         * With n1 at 10:00 and n2 at 09:00 this returns -1, so n1 sorts first; equal timestamps
         * give 0.
         */
        fun compareByTimestamp(n1: AppNotification, n2: AppNotification) : Int {
            return if (n1.timestamp.after(n2.timestamp)) -1
            else if (n1.timestamp.before(n2.timestamp)) 1
            else 0
        }

        override fun compare(o1: AppNotification, o2: AppNotification) : Int {
            return compareByTimestamp(o1, o2)
        }
    }

    companion object CREATOR : Parcelable.Creator<AppNotification> {
        override fun createFromParcel(parcel: Parcel): AppNotification {
            return AppNotification(parcel)
        }

        override fun newArray(size: Int): Array<AppNotification?> {
            return arrayOfNulls(size)
        }
    }

}
