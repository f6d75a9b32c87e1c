/*
 * Maps a Wi-Fi signal level to a bar icon tinted with the main icon color.
 */
package org.zenrodex.denotify.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;

import org.zenrodex.denotify.R;
import org.zenrodex.denotify.ui2.ContextExtensionsKt;

public final class WifiSignalIcons {

    public static final Drawable getSignalIcon(Context context, int level) {

        return getSignalIconDrawable(context, level);
    }

    private static final Drawable getSignalIconDrawable(Context context, int level) {
        int resId;
        // Levels 1 to 4 get that many bars. 0 and any value outside 1 to 4 fall to the empty icon,
        // so a level of 7 or -1 shows no bars.
        switch (level) {
            case 1:
                resId = R.drawable.ic_signal_wifi_1_bar_24dp;
                break;
            case 2:
                resId = R.drawable.ic_signal_wifi_2_bar_24dp;
                break;
            case 3:
                resId = R.drawable.ic_signal_wifi_3_bar_24dp;
                break;
            case 4:
                resId = R.drawable.ic_signal_wifi_4_bar_24dp;
                break;
            default:
                resId = R.drawable.ic_signal_wifi_0_bar_24dp;
                break;
        }

        return ContextExtensionsKt.getTintedDrawable(context, resId, R.color.icons_main_color);
    }
}
