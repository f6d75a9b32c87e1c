/*
 * Helpers that vibrate once for a single millisecond or play a given vibration pattern once.
 */
package org.zenrodex.denotify.ui2;

import android.os.Vibrator;

import kotlin.jvm.internal.Intrinsics;

public final class VibratorKt {

    /**
     * Milliseconds, so vibrate gives a 1 ms pulse.
     */
    private static int vibrationDuration = 1;

    public static final void vibrate(Vibrator $receiver) {
        Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
        $receiver.vibrate(vibrationDuration);
    }

    public static final void vibratePattern(Vibrator $receiver, long[] pattern) {
        Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
        Intrinsics.checkParameterIsNotNull(pattern, "pattern");
        // A repeat index of -1 plays the pattern once; values alternate wait and vibrate times in
        // ms, so {500,500,500} waits 500, vibrates 500 and then pauses 500.
        $receiver.vibrate(pattern, -1);
    }
}
