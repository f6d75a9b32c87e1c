/*
 * Ties a text filter to one package name and tests notification text against it as a plain
 * substring, honoring a case-sensitivity flag. It travels through a Parcel via CREATOR, or by Java
 * serialization, and the parcel constructor reads the fields in the order writeToParcel writes
 * them.
 */
package org.zenrodex.denotify.model

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable
import java.util.Locale

data class ContentFilter(val packageName: String, var filter: String,
                         var caseSensitive: Boolean = true,
                         val id: Long = System.currentTimeMillis()) : Parcelable, Serializable {

    /**
     * A null string in the parcel makes the !! throw, and the flag comes back true only when 1 was
     * written.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt() == 1,
        parcel.readLong()
    )

    // Case-insensitive matching lowercases both sides with the default locale.
    fun matches(text: String?): Boolean {
        // Null text never matches, and an empty filter matches any non-null text; filter "Sale"
        // misses "sale today" unless caseSensitive is false.
        return if (caseSensitive) {
            text?.contains(filter) ?: false
        } else {
            text?.lowercase(Locale.getDefault())?.contains(filter.lowercase(Locale.getDefault())) ?: false
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(packageName)
        parcel.writeString(filter)
        parcel.writeInt(if (caseSensitive) 1 else 0)
        parcel.writeLong(id)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ContentFilter> {
        override fun createFromParcel(parcel: Parcel): ContentFilter {
            return ContentFilter(parcel)
        }

        override fun newArray(size: Int): Array<ContentFilter?> {
            return arrayOfNulls(size)
        }
    }

}
