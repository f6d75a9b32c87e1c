/*
 * Lists five sound modes, each pairing a label string resource with an icon drawable resource. The
 * ids are fixed per constant and are read back through getLabelRes and getIconRes.
 */
package org.zenrodex.denotify.model;

import org.zenrodex.denotify.R;

public enum SoundMode {
    DEFAULT(R.string._default, R.drawable.ic_volume_up_36dp),
    SOUND_AND_VIBRATION(R.string.sound_and_vibration, R.drawable.ic_notifications_on_36dp),
    SOUND(R.string.sound, R.drawable.ic_notifications_36dp),
    VIBRATION(R.string.vibration_only, R.drawable.ic_vibration_36dp),
    SILENT(R.string.silent, R.drawable.ic_notifications_off_36dp);

    private final int labelRes;
    private final int iconRes;

    SoundMode(int labelRes, int iconRes) {
        this.labelRes = labelRes;
        this.iconRes = iconRes;
    }

    public final int getLabelRes() {
        return labelRes;
    }

    public final int getIconRes() {
        return iconRes;
    }
}
