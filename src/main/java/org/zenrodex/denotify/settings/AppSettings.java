/*
 * Keeps the app's user settings in the default SharedPreferences and offers typed getters and
 * setters for the notification sound URI and its display name, the vibration pattern, the history
 * limit, the removal age and a first-run flag. One instance is shared process-wide through
 * Companion.getInstance, which builds it lazily with double-checked locking. The static Accessor
 * hands out the key names and defaults so other code can read the same entries. Every setter
 * writes through apply(), so the in-memory value changes at once and the disk write happens in the
 * background. Enum settings are stored as ordinals, which ties saved data to the enums'
 * declaration order.
 */
package org.zenrodex.denotify.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import kotlin.Unit;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.zenrodex.denotify.R;

public final class AppSettings {

    /**
     * Volatile so that a thread reading it outside the lock in getInstance sees either null or a
     * fully built object, never a partly constructed one.
     */
    private static volatile AppSettings instance;

    /**
     * Holds no state of its own; it is the only route to the keys, the defaults and the shared
     * instance.
     */
    public static final Accessor Companion = new Accessor(null);

    /**
     * Key under which getHistoryLimit and setHistoryLimit keep a HistoryLimit ordinal as an int.
     */
    private static String saveBlockedKey = "pref_save_blocked_notifications";
    /**
     * Ordinal 0, because ALL is the first HistoryLimit constant; used when nothing has been saved
     * yet.
     */
    private static final int defaultLimitOrdinal =
            HistoryLimit.ALL.ordinal();
    /**
     * Key under which getRemovalAge and setRemovalAge keep a RemovalAge ordinal; its default is
     * NEVER, ordinal 0.
     */
    private static String removeOldKey = "pref_remove_old_notifications";
    private static final int defaultRemovalOrdinal =
            RemovalAge.NEVER.ordinal();
    private static String defaultSoundKey = "pref_default_notifications_sound";
    private static String defaultSoundUri = "default://";
    private static String defaultSoundNameKey =
            "pref_default_notifications_sound_name";
    private static String vibrationPatternKey =
            "pref_default_vibration_pattern";
    /**
     * Kept as text; this class stores and returns it without parsing.
     */
    private static String defaultVibrationPattern = "500,500,500";
    /**
     * The credits, license and app-version keys are never read or written here; they are only
     * exposed through Accessor.
     */
    private static String creditsKey = "pref_credits";
    private static String licenseKey = "pref_license";
    private static String appVersionKey = "pref_app_version";
    private static String firstRunKey = "pref_first_run";
    /**
     * Because the default is true, isFirstRun reports true until markFirstRunDone has stored
     * false.
     */
    private static boolean firstRunDefault = true;

    private final SharedPreferences preferences;

    /**
     * Only the SharedPreferences object is kept, not the passed context; resolving through the
     * application context gives the app-wide default preferences whatever kind of Context the
     * caller holds.
     */
    private AppSettings(Context context) {
        preferences =
                PreferenceManager
                        .getDefaultSharedPreferences(
                                context.getApplicationContext());
    }

    /**
     * Delegates to the private constructor; getInstance calls it with a null marker.
     */
    public AppSettings(Context context, DefaultConstructorMarker marker) {
        this(context);
    }

    /**
     * The name lives under its own key, separate from the URI, and falls back to the localized
     * system_default string when none is saved; a null context is rejected.
     */
    public final String getSoundName(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        String string = preferences.
                getString(Companion.getDefaultSoundNameKey(),
                        context.getString(R.string.system_default));
        Intrinsics.checkExpressionValueIsNotNull(string,
                "sharedPreferences.getStr\u2026R.string.system_default))");
        return string;
    }

    public final boolean isFirstRun() {
        return preferences.getBoolean(
                Companion.readFirstRunKey(),
                Companion.readFirstRunDefault());
    }

    public final void markFirstRunDone() {
        preferences.edit().putBoolean(Companion.readFirstRunKey(),
                false)
                .apply();
    }

    /**
     * Returns the stored string, or the defaultSoundUri placeholder when no URI has been saved
     * yet.
     */
    public final String getSoundUri() {
        String string = preferences.getString(
                Companion.getDefaultSoundKey(),
                Companion.getDefaultSoundUri());
        Intrinsics.checkExpressionValueIsNotNull(string,
                "sharedPreferences.getStr\u2026TIFICATION_SOUND_DEFAULT)");
        return string;
    }

    /**
     * Writes only the URI; the display name is a separate entry, so callers that change the sound
     * should also call setSoundName to keep the two in step.
     */
    public final void setSoundUri(String value) {
        Intrinsics.checkParameterIsNotNull(value, "value");
        preferences.edit().putString(
                Companion.getDefaultSoundKey(), value)
                .apply();
    }

    /**
     * Stores uri.toString(), so getSoundUri gives the text back and callers must parse it again.
     */
    public final void setSoundUriFromUri(Uri uri) {
        Intrinsics.checkParameterIsNotNull(uri, "uri");
        String string = uri.toString();
        Intrinsics.checkExpressionValueIsNotNull(string, "uri.toString()");
        setSoundUri(string);
    }

    public final void setSoundName(String name) {
        Intrinsics.checkParameterIsNotNull(name, "name");
        preferences.edit().putString(
                Companion.getDefaultSoundNameKey(),
                name)
                .apply();
    }

    /**
     * SharedPreferences keeps listeners weakly, so the caller must hold a strong reference or the
     * listener may stop being called; changes from this class's setters also reach it.
     */
    public final void registerListener(
            SharedPreferences.OnSharedPreferenceChangeListener listener) {
        Intrinsics.checkParameterIsNotNull(listener, "listener");
        preferences.registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Must receive the same listener object that was registered.
     */
    public final void unregisterListener(
            SharedPreferences.OnSharedPreferenceChangeListener listener) {
        Intrinsics.checkParameterIsNotNull(listener, "listener");
        preferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * The stored text is returned unchanged with no validation, so a malformed pattern comes back
     * as saved.
     */
    public final String getVibrationPattern() {
        String string = preferences.getString(
                Companion.getVibrationPatternKey(),
                Companion.getDefaultVibrationPattern());
        Intrinsics.checkExpressionValueIsNotNull(string,
                "sharedPreferences.getStr\u2026IBRATION_PATTERN_DEFAULT)");
        return string;
    }

    public final void setVibrationPattern(String pattern) {
        Intrinsics.checkParameterIsNotNull(pattern, "pattern");
        preferences.edit()
                .putString(Companion.getVibrationPatternKey(), pattern)
                .apply();
    }

    /**
     * The stored int indexes HistoryLimit.values(): a saved 2 yields LAST_25; a value outside 0 to
     * 4 throws ArrayIndexOutOfBoundsException.
     */
    public final HistoryLimit getHistoryLimit() {
        return HistoryLimit.values()[
                preferences.getInt(Companion.getSaveBlockedKey(),
                        Companion.getDefaultLimitOrdinal())];
    }

    /**
     * Saves the ordinal, so reordering or inserting HistoryLimit constants changes what already
     * saved values mean.
     */
    public final void setHistoryLimit(HistoryLimit option) {
        Intrinsics.checkParameterIsNotNull(option, "option");
        preferences.edit().putInt(
                Companion.getSaveBlockedKey(),
                option.ordinal()).apply();
    }

    /**
     * Same ordinal lookup as getHistoryLimit, over 0 to 8: a saved 4 yields AFTER_1_WEEK.
     */
    public final RemovalAge getRemovalAge() {
        return RemovalAge.values()[
                preferences.getInt(Companion.getRemoveOldKey(),
                        Companion.getDefaultRemovalOrdinal())];
    }

    /**
     * Takes a raw int, unlike setHistoryLimit; the caller must pass a RemovalAge ordinal, because
     * getRemovalAge uses it as an array index without checks.
     */
    public final void setRemovalAge(int removalAge) {
        preferences.edit().putInt(Companion.getRemoveOldKey(),
                removalAge).apply();
    }

    public static final class Accessor {
        public final String getSaveBlockedKey() {
            return saveBlockedKey;
        }

        public final int getDefaultLimitOrdinal() {
            return defaultLimitOrdinal;
        }

        public final String getRemoveOldKey() {
            return removeOldKey;
        }

        public final int getDefaultRemovalOrdinal() {
            return defaultRemovalOrdinal;
        }

        public final String getDefaultSoundKey() {
            return defaultSoundKey;
        }

        public final String getDefaultSoundUri() {
            return defaultSoundUri;
        }

        public final String getDefaultSoundNameKey() {
            return defaultSoundNameKey;
        }

        public final String getVibrationPatternKey() {
            return vibrationPatternKey;
        }

        public final String getDefaultVibrationPattern() {
            return defaultVibrationPattern;
        }

        public final String getCreditsKey() {
            return creditsKey;
        }

        public final String getLicenseKey() {
            return licenseKey;
        }

        public final String getAppVersionKey() {
            return appVersionKey;
        }

        /**
         * The first null check avoids locking once the instance exists; the second, inside the
         * lock, stops two threads that both saw null from each building one. The context is used
         * only by the call that creates the instance and is ignored afterwards.
         */
        public final AppSettings getInstance(Context context) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            if (readInstance() == null) {
                synchronized (AppSettings.class) {
                    if (AppSettings.Companion.readInstance() == null) {
                        setInstance(new AppSettings(context, null));
                    }
                    Unit unit = Unit.INSTANCE;
                }
            }
            // Re-reads the volatile field to return whichever instance won the race.
            AppSettings res = readInstance();
            if (res == null) {
                Intrinsics.throwNpe();
            }
            return res;
        }

        private Accessor() {
        }

        public Accessor(DefaultConstructorMarker marker) {
            this();
        }

        private final AppSettings readInstance() {
            return instance;
        }

        private final void setInstance(AppSettings instance) {
            org.zenrodex.denotify.settings.AppSettings.instance = instance;
        }

        private final String readFirstRunKey() {
            return firstRunKey;
        }

        private final boolean readFirstRunDefault() {
            return firstRunDefault;
        }
    }

}
