/*
 * Settings screen built from the preferences XML, where each known preference key gets a click
 * handler that opens a dialog and writes the choice to AppSettings. onCreate reads the shared
 * AppSettings instance once and the listeners capture it. The summaries shown at start come from
 * its stored values and are updated in place when a choice is made. onPause then schedules
 * RetentionSettingsCallable on the IO scheduler so the database is trimmed to the current history
 * limit and removal age. Errors go to ErrorLogConsumer and completion to NoOpAction.
 */
package org.zenrodex.denotify.ui.fragment;

import android.media.RingtoneManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

import kotlin.jvm.internal.DefaultConstructorMarker;

import org.zenrodex.denotify.R;
import org.zenrodex.denotify.settings.AppSettings;
import org.zenrodex.denotify.settings.HistoryLimit;
import org.zenrodex.denotify.settings.RemovalAge;
import org.zenrodex.denotify.ui.DialogFactory;
import org.zenrodex.denotify.ui2.ContextExtensionsKt;
import org.zenrodex.denotify.ui2.NumberFilter;
import org.zenrodex.denotify.ui2.RingtoneTitlesKt;

public final class AppPrefsFragment extends PreferenceFragment {
    /**
     * Tag under which this fragment is identified. The field initializer and the static block both
     * assign fragment_app_prefs, and both getFragmentTag and the companion read it.
     */
    private static String fragmentTag = "fragment_app_prefs";
    /**
     * Built through the marker constructor, which only forwards to the private one; the null
     * argument is unused.
     */
    public static final Companion companion = new Companion(null);

    static {
        fragmentTag = "fragment_app_prefs";
    }

    public static final String getFragmentTag() {
        return fragmentTag;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // This must run before any findPreference call below, since those look up keys in the
        // hierarchy it inflates. Each block that follows checks for null, so a key absent from the
        // XML simply gets no handler.
        addPreferencesFromResource(R.xml.preferences);
        AppSettings settings = AppSettings.Companion.getInstance(getActivity());
        Preference saveBlockedPreference = findPreference(AppSettings.Companion.getSaveBlockedKey());
        if (saveBlockedPreference != null) {
            // The summary shows the label of the stored HistoryLimit at start and is rewritten by
            // the dialog callback below.
            saveBlockedPreference.setSummary(getActivity().getString(settings.getHistoryLimit().getLabelResId()));
            saveBlockedPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public final boolean onPreferenceClick(final Preference it) {
                    // The dialog preselects the current limit by its enum ordinal, so the entries
                    // in R.array.blocked_saving_options must follow HistoryLimit's declaration
                    // order.
                    new MaterialDialog.Builder(AppPrefsFragment.this.getActivity()).title(R.string.save_blocked).negativeText(R.string.cancel).negativeColorRes(R.color.text_inactive).items(R.array.blocked_saving_options).itemsCallbackSingleChoice(settings.getHistoryLimit().ordinal(), new MaterialDialog.ListCallbackSingleChoice() {
                        @Override
                        public final boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                            // The index maps straight to the enum. Choosing the third row gives
                            // HistoryLimit.values()[2], whose label becomes the summary before it
                            // is saved.
                            HistoryLimit limit = HistoryLimit.values()[which];
                            it.setSummary(AppPrefsFragment.this.getActivity().getString(limit.getLabelResId()));
                            settings.setHistoryLimit(limit);
                            return true;
                        }
                    }).show();
                    // Returning true reports the click as handled.
                    return true;
                }
            });
        }
        Preference removeOldPreference = findPreference(AppSettings.Companion.getRemoveOldKey());
        if (removeOldPreference != null) {
            removeOldPreference.setSummary(getActivity().getString(settings.getRemovalAge().getLabelResId()));
            removeOldPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public final boolean onPreferenceClick(final Preference it) {
                    new MaterialDialog.Builder(AppPrefsFragment.this.getActivity()).title(R.string.remove_old_notifications).negativeText(R.string.cancel).negativeColorRes(R.color.text_inactive).items(R.array.cleanup_periods).itemsCallbackSingleChoice(settings.getRemovalAge().ordinal(), new MaterialDialog.ListCallbackSingleChoice() {
                        @Override
                        public final boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                            // The summary uses the RemovalAge at this index, while setRemovalAge
                            // receives the raw index. R.array.cleanup_periods, the enum order and
                            // the way AppSettings reads that index must therefore agree.
                            it.setSummary(AppPrefsFragment.this.getActivity().getString(RemovalAge.values()[which].getLabelResId()));
                            settings.setRemovalAge(which);
                            return true;
                        }
                    }).show();
                    return true;
                }
            });
        }
        Preference defaultSoundPreference = findPreference(AppSettings.Companion.getDefaultSoundKey());
        if (defaultSoundPreference != null) {
            defaultSoundPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public final boolean onPreferenceClick(Preference it) {
                    final RingtoneManager rm = new RingtoneManager(AppPrefsFragment.this.getActivity());
                    // The titles list is offset by one from the RingtoneManager positions: row 0
                    // is the system default and row n is ringtone n - 1.
                    final ArrayList titles = new ArrayList();
                    String systemDefault = AppPrefsFragment.this.getActivity().getString(R.string.system_default);
                    // The first entry stands for the system default sound
                    titles.add(0, systemDefault);
                    titles.addAll(RingtoneTitlesKt.getRingtoneTitles(rm));
                    // The saved sound is found by its title, not its URI. indexOf gives -1 when
                    // the stored name is not in the list and picks the first of any duplicate
                    // titles.
                    final int currentIndex = titles.indexOf(settings.getSoundName(AppPrefsFragment.this.getActivity()));
                    new MaterialDialog.Builder(AppPrefsFragment.this.getActivity()).title(R.string.notification_sound).items(titles).itemsCallbackSingleChoice(currentIndex, new MaterialDialog.ListCallbackSingleChoice() {
                        @Override
                        public final boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                            if (which != 0) {
                                // Picking row 3, for example, stores the URI of ringtone position
                                // 2.
                                settings.setSoundUriFromUri(rm.getRingtoneUri(which - 1));
                            } else {
                                // Row 0 stores the default sound URI instead of a ringtone
                                // position.
                                settings.setSoundUri(AppSettings.Companion.getDefaultSoundUri());
                            }
                            // The displayed title is saved as the sound name, which is what
                            // indexOf matches when the dialog opens again.
                            settings.setSoundName((String) titles.get(which));
                            return true;
                        }
                    }).negativeText(R.string.cancel).negativeColorRes(R.color.text_inactive).show();
                    return true;
                }
            });
        }
        Preference vibrationPatternPreference = findPreference(AppSettings.Companion.getVibrationPatternKey());
        if (vibrationPatternPreference != null) {
            vibrationPatternPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public final boolean onPreferenceClick(Preference it) {
                    MaterialDialog.Builder builder = DialogFactory.INSTANCE.createVibrationPatternDialog(AppPrefsFragment.this.getActivity());
                    MaterialDialog.InputCallback inputCallback = new MaterialDialog.InputCallback() {
                        @Override
                        public final void onInput(MaterialDialog materialDialog, CharSequence input) {
                            // The entered text is saved as a string, and the dialog is closed from
                            // here.
                            settings.setVibrationPattern(input.toString());
                            materialDialog.dismiss();
                        }
                    };
                    // The current pattern serves as both hint and prefilled text. build is called
                    // instead of show so the input field exists and can get its filter before the
                    // dialog appears.
                    MaterialDialog dialog = builder.input(settings.getVibrationPattern(), settings.getVibrationPattern(), inputCallback).build();
                    EditText inputField = dialog.getInputEditText();
                    if (inputField != null) {
                        // setFilters replaces any filters already on the field with NumberFilter
                        // alone.
                        inputField.setFilters(new InputFilter[]{new NumberFilter()});
                    }
                    dialog.show();
                    return true;
                }
            });
        }
        Preference creditsPreference = findPreference(AppSettings.Companion.getCreditsKey());
        if (creditsPreference != null) {
            creditsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public final boolean onPreferenceClick(Preference it) {
                    new MaterialDialog.Builder(AppPrefsFragment.this.getActivity()).title(R.string.credits).content(R.string.credits_text).positiveText(R.string.ok).show();
                    return true;
                }
            });
        }
        Preference licensePreference = findPreference(AppSettings.Companion.getLicenseKey());
        if (licensePreference != null) {
            licensePreference.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public final boolean onPreferenceClick(Preference it) {
                            new MaterialDialog.Builder(AppPrefsFragment.this.getActivity()).title(R.string.licenses).customView(R.layout.view_licenses, true).positiveText(R.string.ok).show();
                            return true;
                        }
                    }
            );
        }
        Preference appVersionPreference = findPreference(AppSettings.Companion.getAppVersionKey());
        if (appVersionPreference != null) {
            // This preference only shows a summary and gets no click handler.
            appVersionPreference.setSummary(ContextExtensionsKt.getAppVersionName(getActivity()));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        final AppSettings settings = AppSettings.Companion.getInstance(getActivity());
        // This runs on every pause, including pauses where no setting changed. The fragment itself
        // is handed over, so its activity is read on an IO thread when the work runs. The result
        // value is ignored, and failures only reach ErrorLogConsumer.
        Completable.fromCallable(new RetentionSettingsCallable(settings, this)).subscribeOn(Schedulers.io()).subscribe(NoOpAction.INSTANCE, ErrorLogConsumer.INSTANCE);
    }

    /**
     * Companion exposes getFragmentTag as an instance method. The marker constructor only
     * delegates to the private one.
     */
    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final String getFragmentTag() {
            return AppPrefsFragment.getFragmentTag();
        }
    }

}
