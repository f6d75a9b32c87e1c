/*
 * Estimates how long a notification's sound plays, in milliseconds, by loading it into a
 * MediaPlayer and reading its duration.
 */
package org.zenrodex.denotify.ui2;

import android.app.Notification;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.RingtoneManager;

import kotlin.jvm.internal.Intrinsics;

public final class NotificationSoundKt {

    public static final long getSoundDuration(Notification $receiver, Context context) {
        Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
        Intrinsics.checkParameterIsNotNull(context, "context");
        long res = 0;
        // A sound plays when an explicit URI is set or the DEFAULT_SOUND bit is on; the explicit
        // URI wins, the flag alone uses the device's default notification sound, and neither gives
        // 0.
        if (($receiver.sound != null) || (($receiver.defaults & Notification.DEFAULT_SOUND) != 0)) {
            MediaPlayer it;
            if ($receiver.sound != null) {
                it = MediaPlayer.create(context, $receiver.sound);
            } else {
                it = MediaPlayer.create(context,
                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            }
            // MediaPlayer.create returns null when the sound cannot be loaded, so 1000 ms is
            // assumed; the player is released right after, since only its duration was needed.
            res = it != null ? it.getDuration() : defaultDurationMillis;
            if (it != null) {
                it.release();
            }
        } else {
            res = 0;
        }
        return res;
    }

    private static long defaultDurationMillis = 1000L;
}
