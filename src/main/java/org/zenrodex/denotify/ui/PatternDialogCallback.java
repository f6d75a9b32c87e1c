/*
 * Handles button presses for the vibration pattern dialog. Cancel dismisses the dialog. The
 * neutral button parses the text field and plays the result on the device vibrator, and the dialog
 * stays open. Every other action does nothing here.
 */
package org.zenrodex.denotify.ui;

import android.content.Context;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.zenrodex.denotify.ui2.ContextExtensionsKt;
import org.zenrodex.denotify.ui2.SettingsUtilsKt;
import org.zenrodex.denotify.ui2.VibratorKt;

final class PatternDialogCallback implements MaterialDialog.SingleButtonCallback {
    private final Context context;

    PatternDialogCallback(Context context) {
        this.context = context;
    }

    @Override
    public final void onClick(MaterialDialog dialog, DialogAction which) {
        switch (which) {
            case NEGATIVE:
                dialog.dismiss();
                break;
            case NEUTRAL: {
                // plays the entered pattern so it can be tested
                EditText input = dialog.getInputEditText();
                // getInputEditText gives null when the dialog has no input field, and this check
                // skips playback in that case.
                if (input != null) {
                    VibratorKt.vibratePattern(ContextExtensionsKt.getVibrator(context),
                            SettingsUtilsKt.parseVibrationPattern(input.getText().toString()));
                }
                break;
            }
            // Positive and other actions fall through without dismissing, because the dialog was
            // built with autoDismiss off.
            default:
                break;
        }
    }
}
