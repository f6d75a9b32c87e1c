/*
 * Builds the app's preconfigured MaterialDialog builders: the vibration pattern editor, the
 * content filter view, the Wi-Fi network list, the sound, LED mode and LED color pickers, and the
 * notifications access prompt. Each method returns an unbuilt Builder, so the caller can still add
 * items, input, callbacks or buttons before building and showing it. Of these builders, only the
 * vibration pattern one attaches its own button handler. The notifications access prompt picks its
 * message by Android version.
 */
package org.zenrodex.denotify.ui;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.InputType;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

import org.zenrodex.denotify.R;
import org.zenrodex.denotify.ui.adapter.WifiNetworkAdapter;

public final class DialogFactory {
    /**
     * Single shared instance; the private constructor below keeps it the only one.
     */
    public static final DialogFactory INSTANCE = new DialogFactory();

    private DialogFactory() {
    }

    /**
     * No positive button is set here, so any confirm action has to be added by the caller.
     */
    public final MaterialDialog.Builder createVibrationPatternDialog(Context context) {
        return new MaterialDialog.Builder(context)
                .title(R.string.vibration_pattern)
                // plain text input without suggestions
                .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
                .negativeText(R.string.cancel)
                .negativeColorRes(R.color.text_inactive)
                .neutralText(R.string.test_pattern)
                .autoDismiss(false)
                .onAny(new PatternDialogCallback(context));
    }

    public final MaterialDialog.Builder createCustomViewDialog(Context context, View customView) {
        return new MaterialDialog.Builder(context)
                .title(R.string.content_filter)
                .positiveText(R.string.ok)
                .negativeText(R.string.cancel)
                .negativeColorRes(R.color.text_inactive)
                .customView(customView, true);
    }

    public final MaterialDialog.Builder createWifiNetworksDialog(Context context, WifiNetworkAdapter adapter) {
        return new MaterialDialog.Builder(context)
                .title(context.getString(R.string.wifi_networks))
                .adapter(adapter, null)
                .negativeText(R.string.cancel)
                .negativeColorRes(R.color.text_inactive);
    }

    public final MaterialDialog.Builder createSoundAndVibrationDialog(Context context) {
        return new MaterialDialog.Builder(context)
                .title(R.string.sound_and_vibration)
                .items(R.array.sound_mode);
    }

    public final MaterialDialog.Builder createLedModeDialog(Context context) {
        return new MaterialDialog.Builder(context)
                .title(R.string.led_mode)
                .items(R.array.led_mode);
    }

    /**
     * Sets only the title; the caller must supply the color choices.
     */
    public final MaterialDialog.Builder createLedColorDialog(Context context) {
        return new MaterialDialog.Builder(context)
                .title(R.string.led_color);
    }

    public final MaterialDialog.Builder createNotificationsAccessDialog(Context context) {
        String message;
        // Both branches fill the same format string with two values, the button label and a
        // settings path, and differ only in the path shown: one for releases before Lollipop and
        // one for Lollipop and later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            message = String.format(context.getString(R.string.first_time_notifications_access_note),
                    context.getString(R.string.go_to_settings),
                    context.getString(R.string.notifications_access_settings_jb_kk));
        } else {
            message = String.format(context.getString(R.string.first_time_notifications_access_note),
                    context.getString(R.string.go_to_settings),
                    context.getString(R.string.notifications_access_settings_lollipop));
        }

        return new MaterialDialog.Builder(context)
                .title(context.getString(R.string.notifications_access))
                .positiveText(context.getString(R.string.go_to_settings))
                .negativeText(context.getString(R.string.later))
                .negativeColorRes(R.color.text_inactive)
                .content(Html.fromHtml(message));
    }
}
