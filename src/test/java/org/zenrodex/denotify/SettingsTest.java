/*
 * Drives the settings screen end to end under Robolectric. Each test opens the main activity,
 * fires its settings menu item, and builds the preferences activity from the intent that item
 * starts. It then clicks preference rows and dialog items as a user would, and checks the stored
 * settings and the row summaries. The helpers share the controller and screen fields that
 * openSettings sets, so any helper that touches the screen needs openSettings to have run earlier
 * in the same test.
 */
package org.zenrodex.denotify;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.zenrodex.denotify.db.DenotifyDatabase;
import org.zenrodex.denotify.model.AppNotification;
import org.zenrodex.denotify.model.NotificationId;
import org.zenrodex.denotify.settings.AppSettings;
import org.zenrodex.denotify.settings.HistoryLimit;
import org.zenrodex.denotify.settings.RemovalAge;
import org.zenrodex.denotify.ui.activity.PreferencesActivity;

/** Issue 6: the settings screen, opened from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<PreferencesActivity> controller;
    private PreferencesActivity screen;

    /**
     * Each test starts from a reset install with the first-run flag already marked done, so the
     * main screen opens as on a later run rather than as a first start.
     */
    @Before
    public void freshInstall() throws Exception {
        FreshInstall.reset();
        AppSettings.Companion.getInstance(app).markFirstRunDone();
    }

    private AppSettings settings() {
        return AppSettings.Companion.getInstance(app);
    }

    @Test
    public void historyLimitIsPickedFromADialogAndShownAsSummary() {
        openSettings();
        MaterialDialog dialog = click(AppSettings.Companion.getSaveBlockedKey());
        // The history limit starts at ALL, so that entry is checked. The list follows enum order,
        // so each constant's ordinal is also its row position.
        assertEquals(HistoryLimit.ALL.ordinal(), dialog.getSelectedIndex());
        List<String> labels = new ArrayList<>();
        for (HistoryLimit limit : HistoryLimit.values()) labels.add(app.getString(limit.getLabelResId()));
        assertEquals(labels, items(dialog));

        pickItem(dialog, HistoryLimit.LAST_10.ordinal());
        assertEquals(HistoryLimit.LAST_10, settings().getHistoryLimit());
        assertEquals(app.getString(R.string.last_10), summary(AppSettings.Companion.getSaveBlockedKey()));
        // Reopening the dialog proves the stored choice, not the default, is the one preselected.
        assertEquals(HistoryLimit.LAST_10.ordinal(), click(AppSettings.Companion.getSaveBlockedKey()).getSelectedIndex());
    }

    @Test
    public void removalAgeIsPickedFromADialogAndShownAsSummary() {
        openSettings();
        String key = AppSettings.Companion.getRemoveOldKey();
        MaterialDialog dialog = click(key);
        assertEquals(RemovalAge.NEVER.ordinal(), dialog.getSelectedIndex());
        List<String> labels = new ArrayList<>();
        for (RemovalAge age : RemovalAge.values()) labels.add(app.getString(age.getLabelResId()));
        assertEquals(labels, items(dialog));

        pickItem(dialog, RemovalAge.AFTER_6_MONTH.ordinal());
        assertEquals(RemovalAge.AFTER_6_MONTH, settings().getRemovalAge());
        assertEquals(app.getString(R.string.after_6_months), summary(key));
        assertEquals(RemovalAge.AFTER_6_MONTH.ordinal(), click(key).getSelectedIndex());
    }

    @Test
    public void defaultSoundIsPickedFromSystemDefaultAndNotificationSounds() {
        // These two titles get media ids 1 and 2 from installNotificationSounds.
        installNotificationSounds("Chime", "Ding");
        openSettings();
        String key = AppSettings.Companion.getDefaultSoundKey();
        MaterialDialog dialog = click(key);
        assertEquals(List.of(app.getString(R.string.system_default), "Chime", "Ding"), items(dialog));
        assertEquals(0, dialog.getSelectedIndex());

        // The system default entry sits at position 0, ahead of the media rows, so position 2 is
        // Ding. Its id 2 gives the internal audio URI checked next.
        pickItem(dialog, 2);
        assertEquals("content://media/internal/audio/media/2", settings().getSoundUri());
        assertEquals("Ding", settings().getSoundName(app));
        dialog = click(key);
        assertEquals(2, dialog.getSelectedIndex());

        // Position 0 stores the app's default sound URI, and the name then falls back to the
        // system default label.
        pickItem(dialog, 0);
        assertEquals(AppSettings.Companion.getDefaultSoundUri(), settings().getSoundUri());
        assertEquals(app.getString(R.string.system_default), settings().getSoundName(app));
    }

    @Test
    public void vibrationPatternIsTypedTestedAndStored() {
        openSettings();
        MaterialDialog dialog = click(AppSettings.Companion.getVibrationPatternKey());
        EditText input = dialog.getInputEditText();
        assertEquals("500,500,500", input.getText().toString());

        input.setText("");
        // Text is appended after clearing so that the field's input filtering applies to it.
        // Letters are dropped, so "1a00, 2b00" arrives as "100, 200", with digits, commas and
        // spaces kept.
        input.append("1a00, 2b00");
        assertEquals("100, 200", input.getText().toString());
        // The neutral button plays the pattern and leaves the dialog open. The vibrator sees a
        // leading 0, its start delay, so "100, 200" plays as {0, 100, 200}.
        dialog.getActionButton(DialogAction.NEUTRAL).performClick();
        settle();
        assertArrayEquals(new long[] {0, 100, 200}, shadowOf((Vibrator) app.getSystemService(Vibrator.class)).getPattern());
        assertTrue(dialog.isShowing());

        // The positive button closes the dialog and stores the text exactly as it appears in the
        // field.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        settle();
        assertTrue(!dialog.isShowing());
        assertEquals("100, 200", settings().getVibrationPattern());
        assertEquals("100, 200", click(AppSettings.Companion.getVibrationPatternKey()).getInputEditText().getText().toString());
    }

    @Test
    public void creditsLicencesAndVersionAreShown() {
        openSettings();
        MaterialDialog credits = click(AppSettings.Companion.getCreditsKey());
        assertEquals(app.getString(R.string.credits_text), credits.getContentView().getText().toString());
        credits.getActionButton(DialogAction.POSITIVE).performClick();

        MaterialDialog licences = click(AppSettings.Companion.getLicenseKey());
        assertEquals(app.getString(R.string.licenses_text), ((TextView) licences.getCustomView()).getText().toString());
        licences.getActionButton(DialogAction.POSITIVE).performClick();

        assertEquals("1.0", summary(AppSettings.Companion.getAppVersionKey()));
    }

    @Test
    public void leavingTheScreenAppliesHistoryLimitThenRemovalAge() {
        long now = System.currentTimeMillis();
        // Ids 0 to 8 are i minutes old, and ids 9 to 11 are two days plus i minutes old.
        for (int i = 0; i < 12; i++) {
            // the three oldest are more than a day old
            store(i, now - (i < 9 ? i * 60_000L : 2 * 86_400_000L + i * 60_000L));
        }
        openSettings();
        pickItem(click(AppSettings.Companion.getSaveBlockedKey()), HistoryLimit.LAST_10.ordinal());
        // Pausing the screen is what applies the limits. The later check of 9 rows, all newer than
        // a day, means this step must remove two of the three day-old rows, leaving one for the
        // removal age.
        controller.pause();
        // waitFor polls rather than asserting once, so the deletion has time to finish.
        waitFor(() -> db().getAllNotifications().size() == 10);

        // Resuming returns the screen to the foreground, so the next pause applies the settings a
        // second time.
        controller.resume();
        pickItem(click(AppSettings.Companion.getRemoveOldKey()), RemovalAge.AFTER_1_DAY.ordinal());
        controller.pause();
        waitFor(() -> db().getAllNotifications().size() == 9);
        for (AppNotification n : db().getAllNotifications()) {
            assertTrue(n.getTimestamp().getTime() > now - 86_400_000L);
        }
    }

    @Test
    public void toolbarBackArrowLeavesTheScreen() {
        openSettings();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // The navigation arrow is an unnamed ImageButton child of the toolbar, so it is found by
        // matching its drawable against the navigation icon.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof android.widget.ImageButton
                    && ((android.widget.ImageButton) child).getDrawable() == toolbar.getNavigationIcon()) {
                child.performClick();
            }
        }
        settle();
        assertTrue(screen.isFinishing());
    }

    // ---- helpers ----


    private DenotifyDatabase db() {
        return DenotifyDatabase.PROVIDER.getDatabase(app);
    }

    private void store(int id, long time) {
        // Every row shares the package "com.a" and differs only in the numeric id, the title "T"
        // plus id, and the time.
        db().insertBlockedNotification(new AppNotification(
                new NotificationId("com.a", id, null, null, 12, null), "T" + id, "", new Date(time)));
    }

    /** The device's media store with these notification sounds (ids 1, 2, ...). */
    private void installNotificationSounds(String... titles) {
        ContentProvider media = new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            // A query on the internal audio URI returns one row per title. The _ID column holds
            // the title's position plus one and every other requested column holds the title. Any
            // other URI gets an empty cursor with the requested columns.
            @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                MatrixCursor cursor = new MatrixCursor(projection);
                if (uri.equals(MediaStore.Audio.Media.INTERNAL_CONTENT_URI)) {
                    for (int i = 0; i < titles.length; i++) {
                        Object[] row = new Object[projection.length];
                        for (int c = 0; c < projection.length; c++) {
                            row[c] = projection[c].equals(MediaStore.Audio.Media._ID) ? (Object) (i + 1L) : titles[i];
                        }
                        cursor.addRow(row);
                    }
                }
                return cursor;
            }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        };
        android.content.pm.ProviderInfo info = new android.content.pm.ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        media.attachInfo(app, info);
        // Registering under the media authority routes the app's content resolver queries for
        // media to this provider.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
    }

    private void openSettings() {
        // Reaches settings the way a user does. The menu item must start PreferencesActivity, and
        // that same intent builds the activity under test. The controller is kept so that tests
        // can pause and resume the screen.
        DenotifyActivity main = Robolectric.buildActivity(DenotifyActivity.class).setup().get();
        settle();
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_settings, 0);
        // Robolectric only records the started intent and does not launch the activity, so it is
        // launched by hand below.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(PreferencesActivity.class, intent).setup();
        screen = controller.get();
        settle();
    }

    private PreferenceFragment prefs() {
        return (PreferenceFragment) screen.getFragmentManager().findFragmentById(R.id.fragment_main);
    }

    private String summary(String key) {
        // String.valueOf turns a missing summary into "null" rather than throwing.
        return String.valueOf(prefs().findPreference(key).getSummary());
    }

    /** Clicks the preference's row in the settings list and returns the dialog it opens. */
    private MaterialDialog click(String key) {
        ListView list = screen.findViewById(android.R.id.list);
        Preference pref = prefs().findPreference(key);
        // The row is matched by identity against the Preference object, and a fresh row view is
        // built for the click, so the list's item-click handling runs as for a tap.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == pref) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
            }
        }
        settle();
        // Returns the most recently shown dialog. If the click opened none, this is an earlier
        // dialog or null.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static List<String> items(MaterialDialog dialog) {
        List<String> out = new ArrayList<>();
        for (CharSequence item : dialog.getItems()) out.add(item.toString());
        return out;
    }

    private void pickItem(MaterialDialog dialog, int position) {
        // The dialog's RecyclerView binds rows only after layout, so layout runs before and after
        // scrolling. Without it, findViewHolderForAdapterPosition has no holder for the target
        // position.
        layout(dialog.getWindow().getDecorView());
        RecyclerView rv = dialog.getRecyclerView();
        rv.scrollToPosition(position);
        layout(dialog.getWindow().getDecorView());
        rv.findViewHolderForAdapterPosition(position).itemView.performClick();
        settle();
    }

    private static void layout(View v) {
        // Width is exactly 480 pixels and height is at most 800, and the layout then uses whatever
        // height the view measured.
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        v.layout(0, 0, 480, v.getMeasuredHeight());
    }

    private void settle() {
        // Five rounds of 20 ms move the main looper's clock 100 ms in total and run every task
        // that falls due, including briefly delayed ones.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private void waitFor(BooleanSupplier condition) {
        // Allows at most 500 rounds, each settling the looper and sleeping 10 ms of real time, and
        // checks the condition before every round.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            settle();
            // The interrupt is rethrown unchecked because the helper declares no checked
            // exceptions.
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }
}
