/*
 * Helpers for turning settings values into display text and vibration patterns. formatTimeRange
 * and getRingtoneTitle build strings for the UI. parseVibrationPattern checks its input with
 * isValidVibrationPattern before parsing, and parseVibrationPatternOrNull wraps it so that bad
 * input yields null.
 */
@file:JvmName("SettingsUtilsKt")

package org.zenrodex.denotify.ui2

import android.content.Context
import android.media.RingtoneManager
import android.net.Uri
import org.zenrodex.denotify.R
import org.zenrodex.denotify.settings.AppSettings
import java.text.SimpleDateFormat
import java.util.Locale

val dateFormat = SimpleDateFormat("HH:mm:ss dd.MM.yyyy", Locale.getDefault())

internal fun formatTimeRange(context: Context, fromHour: Int, fromMinute: Int, toHour: Int,
                    toMinute: Int): String {
    // The end counts as the same day only when it is not earlier than the start; 22:00 to 06:30
    // takes the next-day template, while 10:30 to 10:30 stays same-day.
    val template = context.getString(
            if (toHour >= fromHour && (toHour != fromHour || toMinute >= fromMinute))
                R.string.from_start_to_end
            else
                R.string.from_start_to_end_next_day)
    return String.format(template, fromHour, fromMinute, toHour, toMinute)
}

fun String.getRingtoneTitle(context: Context): String {
    // The default sound sentinel has no ringtone URI of its own, so the default notification
    // sound's title is shown.
    val ringtone = if (this == AppSettings.Companion.defaultSoundUri) {
        RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
    } else {
        RingtoneManager.getRingtone(context, Uri.parse(this))
    }

    return ringtone?.getTitle(context) ?: ""
}

/**
 * Parses vibrator patterns strings like
 * 0,1,2,3,4,5
 * 00,0001,11,22,33,44
 */
fun String.parseVibrationPattern(): LongArray {
    // A blank string returns an empty array before validation runs, so no leading zero is added.
    if (isBlank()) return longArrayOf()
    if (!isValidVibrationPattern()) {
        throw IllegalArgumentException("String is not a valid vibration pattern string: [$this]")
    }

    val splitted = replace(" ", "").split(",")

    // Scans backwards to drop trailing empty entries, so "100,200,," keeps only 100 and 200, and
    // ",," leaves an empty list.
    val withoutTail =  splitted.listIterator(splitted.size).run {
        while (hasPrevious()) {
            if (previous().isNotEmpty()) return@run splitted.take(nextIndex() + 1)
        }
        emptyList<String>()
    }

    // A zero is always placed first, so "100,200" becomes 0, 100, 200.
    val result = LongArray(withoutTail.size + 1)
    result[0] = 0

    withoutTail.forEachIndexed { index, value ->
        result[index + 1] = (if (value.length >= 5) value.slice(0..4) else value).toLong()
    }

    return result
}

fun String.parseVibrationPatternOrNull(): LongArray? {
    // NumberFormatException is a subclass of IllegalArgumentException, so failures from toLong are
    // caught here as well.
    return try {
        this.parseVibrationPattern()
    } catch (e: IllegalArgumentException) {
        e.printStackTrace()
        null
    }
}

fun String.isValidVibrationPattern(): Boolean {
    // Matches any character other than a digit, comma or space, so "1, 2" passes while "-1" or
    // "1;2" fails.
    val regex = Regex("[^\\d, ]")
    return !regex.containsMatchIn(this)
}
