/*
 * Robolectric tests of DenotifyActivity's main screen, done through its real views, dialogs and
 * menu. Each test resets the install, and start builds the activity through a kept
 * ActivityController, optionally marking the first run done. restart destroys that activity and
 * starts a new one, to prove state was stored. Fake packages come from the shadow package manager,
 * and stored apps and notifications are written straight to the database. Loading and saving run
 * on background threads, so settle and waitFor mix main-looper idles with real sleeps, and row
 * lookups force a 720x1280 layout first so view holders exist.
 */
package org.zenrodex.denotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.zenrodex.denotify.db.DenotifyDatabase;
import org.zenrodex.denotify.model.AppNotification;
import org.zenrodex.denotify.model.BlockMode;
import org.zenrodex.denotify.model.BlockedApp;
import org.zenrodex.denotify.model.LedMode;
import org.zenrodex.denotify.model.NotificationId;
import org.zenrodex.denotify.model.SoundMode;
import org.zenrodex.denotify.service.NotificationsControlService;
import org.zenrodex.denotify.settings.AppSettings;
import org.zenrodex.denotify.settings.RemovalAge;
import org.zenrodex.denotify.ui.activity.PreferencesActivity;
import org.zenrodex.denotify.ui.fragment.AppEditFragment;
import org.zenrodex.denotify.ui.fragment.NotificationsHistoryFragment;

/** Main screen (issue 3): each job done through DenotifyActivity's views and dialogs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MainScreenTest {
    private static final String LISTENER_SETTINGS = "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS";
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    private Application app;
    private DenotifyDatabase db;
    /**
     * Kept so tests can pause, resume, stop or destroy the activity they started.
     */
    private ActivityController<DenotifyActivity> controller;

    @Before
    public void setUp() throws Exception {
        app = FreshInstall.reset();
        db = DenotifyDatabase.PROVIDER.getDatabase(app);
    }

    // ---- jobs ----

    @Test
    public void firstStartGoToSettingsOpensListenerSettingsThenRequestsStorage() {
        // First run: the access dialog shows, and storage is not yet requested.
        DenotifyActivity activity = start(false);
        MaterialDialog access = dialog();
        assertTrue(shows(access, app.getString(R.string.notifications_access)));
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // Going to settings opens the listener settings, ends the first run and then asks for
        // storage.
        click(access, DialogAction.POSITIVE);
        assertTrue(startedActions().contains(LISTENER_SETTINGS));
        assertFalse(AppSettings.Companion.getInstance(app).isFirstRun());
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions).contains(STORAGE));
    }

    @Test
    public void firstStartLaterClosesDialogThenStorageRationaleLeadsToRequest() {
        controller = Robolectric.buildActivity(DenotifyActivity.class);
        // Set before setup, so the activity already sees that a rationale is due when it checks
        // after the dialog.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        DenotifyActivity activity = controller.setup().get();
        MaterialDialog access = dialog();

        // Later closes the dialog without opening anything, and the rationale comes before any
        // request.
        click(access, DialogAction.NEGATIVE);
        assertFalse(access.isShowing());
        assertTrue(startedActions().isEmpty());
        assertFalse(AppSettings.Companion.getInstance(app).isFirstRun());
        MaterialDialog rationale = dialog();
        assertTrue(shows(rationale, app.getString(R.string.storage_permission)));
        assertNull(shadowOf(activity).getLastRequestedPermission());

        click(rationale, DialogAction.POSITIVE);
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions).contains(STORAGE));
    }

    @Test
    public void eachResumeTrimsHistoryOlderThanRemovalSetting() {
        // A one-day limit. The notification 2 days old goes, and the one 1 hour old stays.
        AppSettings.Companion.getInstance(app).setRemovalAge(RemovalAge.AFTER_1_DAY.ordinal());
        store("com.example.alpha", BlockMode.PERMANENT);
        long now = Calendar.getInstance().getTimeInMillis();
        notification("com.example.alpha", now - 2 * 86_400_000L);
        notification("com.example.alpha", now - 3_600_000L);

        start(true);
        waitFor(() -> db.getAllNotifications().size() == 1);
        // Added after the first trim, so only the next resume can remove it.
        notification("com.example.alpha", now - 3 * 86_400_000L);
        controller.pause().resume();
        waitFor(() -> db.getAllNotifications().size() == 1);
        // The survivor must be the 1-hour-old notification.
        assertEquals(now - 3_600_000L, db.getAllNotifications().get(0).getTimestamp().getTime());
    }

    @Test
    public void startListsStoredAppsSortedWithLabelIconAndBlockMode() {
        install("com.example.zeta", "Zeta");
        install("com.example.alpha", "Alpha");
        store("com.example.zeta", BlockMode.TIME);
        store("com.example.alpha", BlockMode.PERMANENT);
        // Not installed, so its row falls back to the package name and the default icon.
        store("com.example.uninstalled", BlockMode.CONTENT);

        DenotifyActivity activity = start(true);
        RecyclerView list = list(activity);
        waitFor(() -> labels(list).size() == 3);
        // Sorted by label, with the uninstalled package name last.
        assertEquals(Arrays.asList("Alpha", "Zeta", "com.example.uninstalled"), labels(list));
        // Expected icons in row order: PERMANENT (Alpha), TIME (Zeta), CONTENT (the uninstalled
        // app).
        int[] icons = {R.drawable.ic_block_24dp, R.drawable.ic_clock_24dp, R.drawable.ic_edit_24dp};
        for (int i = 0; i < 3; i++) {
            View row = row(list, i);
            assertEquals(icons[i], shadowOf(((ImageButton) row.findViewById(R.id.btn_select_block_type)).getDrawable()).getCreatedFromResId());
            assertTrue(firstOf(row, android.widget.ImageView.class, View.NO_ID).getDrawable() != null);
        }
        assertEquals(R.mipmap.def_app_icon, shadowOf(firstOf(row(list, 2), android.widget.ImageView.class, View.NO_ID).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void addButtonLoadsPickerFiltersAndStoresTwoCheckedApps() {
        install("com.example.alpha", "Alpha");
        install("com.example.beta", "Beta");
        install("com.example.gamma", "Gamma");
        DenotifyActivity activity = start(true);

        MaterialDialog picker = openPicker(activity);
        RecyclerView rows = picker.getCustomView().findViewById(R.id.list_apps);
        // mm matches only Gamma.
        type(picker, "mm");
        waitFor(() -> labels(rows).equals(Collections.singletonList("Gamma")));
        checkBox(row(rows, 0)).performClick();
        // Clearing the filter brings all rows back. Waiting for more than three rows makes sure
        // the unfiltered list has returned.
        type(picker, "");
        waitFor(() -> labels(rows).contains("Alpha") && labels(rows).size() > 3);
        checkBox(row(rows, labels(rows).indexOf("Alpha"))).performClick();
        // Gamma's check survives the filter change.
        assertTrue(checkBox(row(rows, labels(rows).indexOf("Gamma"))).isChecked());
        click(picker, DialogAction.POSITIVE);

        waitFor(() -> labels(list(activity)).equals(Arrays.asList("Alpha", "Gamma")));
        waitFor(() -> db.getAllApps().size() == 2);
        // Saving must also send the invalidate broadcast.
        waitFor(() -> FreshInstall.serviceTold(app));
        // A new activity lists the same two apps, so they were stored, not just shown.
        DenotifyActivity next = restart();
        waitFor(() -> labels(list(next)).equals(Arrays.asList("Alpha", "Gamma")));
    }

    @Test
    public void pickerWithNothingMatchedOrCheckedAddsNothing() {
        install("com.example.alpha", "Alpha");
        DenotifyActivity activity = start(true);

        MaterialDialog picker = openPicker(activity);
        RecyclerView rows = picker.getCustomView().findViewById(R.id.list_apps);
        type(picker, "no such app");
        // An empty filtered list leaves nothing to check, so confirming must add no app.
        waitFor(() -> rows.getAdapter().getItemCount() == 0);
        click(picker, DialogAction.POSITIVE);
        settle();
        assertEquals(0, list(activity).getAdapter().getItemCount());
        assertTrue(db.getAllApps().isEmpty());
    }

    @Test
    public void leavingTheScreenWhileThePickerLoadsClosesTheLoadingDialog() {
        DenotifyActivity activity = start(true);
        // A TestScheduler that is never advanced holds the load on the io scheduler open.
        RxJavaPlugins.setIoSchedulerHandler(s -> new TestScheduler()); // the load never ends
        try {
            activity.findViewById(R.id.btn_add_app).performClick();
            settle();
            MaterialDialog loading = dialog();
            assertTrue(loading.isShowing());
            // Stopping while loading must dismiss the loading dialog.
            controller.pause().stop();
            assertFalse(loading.isShowing());
        } finally {
            // Resets the io handler so later tests get real io threads.
            RxJavaPlugins.reset();
        }
    }

    @Test
    public void blockTypeChoiceChangesIconStoresAppAndInvalidatesService() {
        install("com.example.alpha", "Alpha");
        store("com.example.alpha", BlockMode.ALLOWED);
        DenotifyActivity activity = start(true);

        // The dialog closes on choice, and the icon changes at once, before the save lands.
        MaterialDialog types = chooseBlockType(activity, BlockMode.PERMANENT);
        assertFalse(types.isShowing());
        assertEquals(R.drawable.ic_block_24dp, blockIcon(activity));
        waitFor(() -> db.findApp("com.example.alpha").getBlockMode() == BlockMode.PERMANENT);
        waitFor(() -> FreshInstall.serviceTold(app));
    }

    @Test
    public void contentForAppWithoutFiltersOpensItsEditScreen() {
        install("com.example.alpha", "Alpha");
        store("com.example.alpha", BlockMode.ALLOWED);
        DenotifyActivity activity = start(true);

        // With no filters stored, CONTENT is saved and the edit screen opens to add some.
        chooseBlockType(activity, BlockMode.CONTENT);
        waitFor(() -> db.findApp("com.example.alpha").getBlockMode() == BlockMode.CONTENT);
        assertTrue(editScreen(activity) != null);
    }

    @Test
    public void timeWithoutRangeOpensEditScreenToPickOne() {
        install("com.example.alpha", "Alpha");
        store("com.example.alpha", BlockMode.ALLOWED);
        DenotifyActivity activity = start(true);

        chooseBlockType(activity, BlockMode.TIME);
        assertTrue(editScreen(activity) != null);
        // The start-time picker is shown by tag right away.
        assertTrue(activity.getFragmentManager().findFragmentByTag("app_block_time_start") != null);
        settle();
        // Without a range, TIME is not saved yet, so the stored mode stays ALLOWED.
        assertEquals(BlockMode.ALLOWED, db.findApp("com.example.alpha").getBlockMode());
    }

    @Test
    public void timeWithRangeIsAppliedStoredAndToasted() {
        install("com.example.alpha", "Alpha");
        BlockedApp stored = store("com.example.alpha", BlockMode.ALLOWED);
        // The range crosses midnight, from 22:00 to 07:30, hence the toast's next-day wording.
        stored.setStartTime(22, 0);
        stored.setEndTime(7, 30);
        db.saveApp(stored);
        DenotifyActivity activity = start(true);

        chooseBlockType(activity, BlockMode.TIME);
        // With a range already set, no edit screen opens.
        assertNull(editScreen(activity));
        assertEquals(R.drawable.ic_clock_24dp, blockIcon(activity));
        assertEquals("From 22:00 to 07:30 the next day", ShadowToast.getTextOfLatestToast());
        waitFor(() -> db.findApp("com.example.alpha").getBlockMode() == BlockMode.TIME);
    }

    @Test
    public void longPressSelectsRowsAndUndoPutsRemovedAppsBack() {
        storeInstalled("Alpha", "Beta", "Gamma");
        DenotifyActivity activity = start(true);
        RecyclerView list = list(activity);
        waitFor(() -> labels(list).size() == 3);
        // 40 px below the third row, a point with no row under it.
        float belowRows = row(list, 2).getBottom() + 40;

        // A long press on empty space starts no selection.
        press(list, belowRows, true); // no row under the finger
        assertNull(actionModeTitle(activity));
        press(list, 0, true);
        assertEquals("1", actionModeTitle(activity));
        // Taps count only while a selection is active. A tap below rows changes nothing.
        press(list, belowRows, false);
        assertEquals("1", actionModeTitle(activity));
        press(list, 1, false);
        assertEquals("2", actionModeTitle(activity));
        press(list, 1, false);
        assertEquals("1", actionModeTitle(activity));
        // Deselecting the last selected row closes the action mode.
        press(list, 0, false);
        assertNull(actionModeTitle(activity));

        press(list, 0, true);
        press(list, 2, false);
        // Alpha and Gamma are removed, so the snackbar says 2 removed and Beta stays.
        removeSelected(activity);
        waitFor(() -> labels(list).equals(Collections.singletonList("Beta")));
        waitFor(() -> shows(activity, "2 removed"));
        // Selecting Beta during the undo window shows the restore keeps it selected.
        press(list, 0, true); // Beta, selected while UNDO is offered
        // Tapped by screen position, so the snackbar's action gets the touch like a finger would.
        tap(firstOf(activity.getWindow().getDecorView(), TextView.class, R.id.snackbar_action));
        waitFor(() -> labels(list).equals(Arrays.asList("Alpha", "Beta", "Gamma")) && !shows(activity, "2 removed"));
        settle();
        // Undo came before the timeout, so all three apps are still stored.
        assertEquals(3, db.getAllApps().size());
        for (int i = 0; i < 3; i++) { // the selection stays on Beta
            assertEquals(i == 1, row(list, i).findViewById(R.id.layout_app_info).isActivated());
        }
    }

    @Test
    public void removedAppsAreDeletedWhenSnackbarTimesOut() {
        storeInstalled("Alpha", "Beta");
        BlockedApp beta = db.findApp("com.example.beta");
        // Beta gets a tag so its deletion must also clear related rows, checked against
        // wifi_networks below.
        beta.getTags().add("Home");
        db.saveApp(beta);
        DenotifyActivity activity = start(true);
        RecyclerView list = list(activity);
        waitFor(() -> labels(list).size() == 2);

        press(list, 1, true);
        removeSelected(activity);
        waitFor(() -> shows(activity, "1 removed"));
        // Waits up to 10 s for the snackbar to time out on its own.
        waitFor(() -> !shows(activity, "1 removed"), 10_000);
        waitFor(() -> db.getAllApps().size() == 1);
        assertEquals(0, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "wifi_networks")); // Beta's network went too
        waitFor(() -> FreshInstall.serviceTold(app));
        // After restart only Alpha is listed, so the deletion was stored.
        DenotifyActivity next = restart();
        waitFor(() -> labels(list(next)).equals(Collections.singletonList("Alpha")));
    }

    @Test
    public void bannerShowsUntilServiceIsBoundAndOpensAccess() {
        DenotifyActivity bound = start(true);
        // The service binds normally here, so the banner is hidden.
        assertEquals(View.GONE, bound.findViewById(R.id.layout_service_not_started_warning).getVisibility());

        // Binding now fails, so the restarted activity must show the banner.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, NotificationsControlService.class));
        DenotifyActivity activity = restart();
        View banner = activity.findViewById(R.id.layout_service_not_started_warning);
        assertTrue(banner.isShown() && shows(activity, app.getString(R.string.service_not_started_warning)));
        // A click goes straight to listener settings.
        banner.performClick();
        assertEquals(LISTENER_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // A long click shows the access dialog first, and confirming it opens the same settings.
        banner.performLongClick();
        MaterialDialog access = dialog();
        assertTrue(shows(access, app.getString(R.string.notifications_access)));
        click(access, DialogAction.POSITIVE);
        assertEquals(LISTENER_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void menuOpensAllHistoryAndSettingsAndBackPopsThenLeaves() {
        DenotifyActivity activity = start(true);
        android.support.v7.widget.Toolbar toolbar = activity.findViewById(R.id.toolbar);

        toolbar.findViewById(R.id.menu_notifications_list).performClick();
        settle();
        Fragment shown = activity.getFragmentManager().findFragmentById(R.id.fragment_main);
        assertTrue(shown instanceof NotificationsHistoryFragment);
        // No arguments means the history of all apps. The edit screen passes one app.
        assertTrue(shown.getArguments() == null);
        activity.onBackPressed();
        settle();
        assertFalse(activity.getFragmentManager().findFragmentById(R.id.fragment_main) instanceof NotificationsHistoryFragment);

        // "settings" sits in the overflow menu; choosing it there runs this.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_settings, 0));
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), settings.getComponent().getClassName());
        activity.onBackPressed();
        // With the history fragment popped, back leaves the activity.
        assertTrue(activity.isFinishing());
    }

    // ---- helpers ----

    private DenotifyActivity start(boolean firstRunDone) {
        // Skipping this leaves the first-run access dialog to appear on start.
        if (firstRunDone) {
            AppSettings.Companion.getInstance(app).markFirstRunDone();
        }
        controller = Robolectric.buildActivity(DenotifyActivity.class).setup();
        settle();
        return controller.get();
    }

    private DenotifyActivity restart() {
        // The old activity is fully torn down first. The new one always starts past the first run.
        controller.pause().stop().destroy();
        return start(true);
    }

    private List<String> startedActions() {
        List<String> actions = new ArrayList<>();
        // getNextStartedActivity removes each intent it returns, so this drains them all in order.
        for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
            actions.add(i.getAction());
        }
        return actions;
    }

    private void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private BlockedApp store(String pkg, BlockMode mode) {
        BlockedApp stored = new BlockedApp(pkg, null, mode, SoundMode.DEFAULT, LedMode.DEFAULT);
        db.saveApp(stored);
        return stored;
    }

    private void storeInstalled(String... labels) {
        for (String label : labels) {
            install("com.example." + label.toLowerCase(), label);
            store("com.example." + label.toLowerCase(), BlockMode.PERMANENT);
        }
    }

    private void notification(String pkg, long time) {
        db.insertBlockedNotification(new AppNotification(
                new NotificationId(pkg, 1, "t", BlockMode.PERMANENT), "t", "x", new java.util.Date(time)));
    }

    private MaterialDialog openPicker(DenotifyActivity activity) {
        activity.findViewById(R.id.btn_add_app).performClick();
        MaterialDialog loading = dialog();
        // The loading dialog comes first. The picker replaces it as the latest dialog once apps
        // load.
        assertTrue(loading.isShowing() && shows(loading, app.getString(R.string.loading_app_list)));
        waitFor(() -> shows(dialog(), app.getString(R.string.select_applications)));
        assertFalse(loading.isShowing());
        return dialog();
    }

    private void type(MaterialDialog picker, String text) {
        ((EditText) picker.getCustomView().findViewById(R.id.edit_app_name)).setText(text);
    }

    private static android.widget.CheckBox checkBox(View row) {
        return row.findViewById(R.id.checkbox_app);
    }

    private MaterialDialog chooseBlockType(DenotifyActivity activity, BlockMode mode) {
        RecyclerView list = list(activity);
        // Expects exactly one stored app, whose row holds the block-type button.
        waitFor(() -> labels(list).size() == 1);
        row(list, 0).findViewById(R.id.btn_select_block_type).performClick();
        MaterialDialog types = dialog();
        RecyclerView rows = types.getRecyclerView();
        int position = -1;
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            // Matches each item's id against the mode id, not a fixed position. If none matches,
            // position stays -1 and row fails.
            if (rows.getAdapter().getItemId(i) == mode.getId()) {
                position = i;
            }
        }
        row(rows, position).performClick();
        settle();
        return types;
    }

    private int blockIcon(DenotifyActivity activity) {
        ImageButton button = row(list(activity), 0).findViewById(R.id.btn_select_block_type);
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    private static Fragment editScreen(Activity activity) {
        return activity.getFragmentManager().findFragmentByTag(AppEditFragment.Companion.getFragmentTagKey());
    }

    /** A finger on a row: a tap, or a press held past the long-press timeout. */
    private void press(RecyclerView list, int position, boolean longPress) {
        View row = row(list, position);
        // Presses at the row's vertical middle.
        press(list, row.getTop() + row.getHeight() / 2f, longPress);
    }

    private void press(RecyclerView list, float y, boolean longPress) {
        float x = 20;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // 800 ms held counts as a long press, 50 ms as a tap. The idle after UP lets the resulting
        // UI settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(longPress ? 800 : 50));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** A finger on the screen where the view is drawn: whatever lies on top there gets the touch. */
    private void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The UP comes 50 ms after the DOWN, short enough for a tap.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    private void removeSelected(DenotifyActivity activity) {
        View remove = activity.getWindow().getDecorView().findViewById(R.id.menu_remove);
        assertTrue(remove.isShown());
        remove.performClick();
        settle();
    }

    /** The title of the action mode bar, null while no action mode is shown. */
    private static String actionModeTitle(Activity activity) {
        android.support.v7.widget.ActionBarContextView bar = firstOf(activity.getWindow().getDecorView(),
                android.support.v7.widget.ActionBarContextView.class, View.NO_ID);
        // Null when no bar exists or it is hidden.
        return bar == null || !bar.isShown() ? null : String.valueOf(bar.getTitle());
    }

    private static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.list_blocking_apps);
    }

    private static View row(RecyclerView list, int position) {
        // Layout first, or the holder for a row not yet laid out may be null.
        layout(list.getRootView());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The label of each row, in adapter order. */
    private static List<String> labels(RecyclerView list) {
        layout(list.getRootView());
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            // A row's first TextView is its label. Unbound rows give null, so the list size still
            // matches the item count.
            TextView label = holder == null ? null : firstOf(holder.itemView, TextView.class, View.NO_ID);
            labels.add(label == null ? null : label.getText().toString());
        }
        return labels;
    }

    private static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private void click(MaterialDialog dialog, DialogAction action) {
        dialog.getActionButton(action).performClick();
        settle();
    }

    private static boolean shows(MaterialDialog dialog, String text) {
        return dialog != null && dialog.isShowing() && shows(dialog.getWindow().getDecorView(), text);
    }

    private static boolean shows(Activity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    private static boolean shows(View view, String text) {
        if (!view.isShown()) {
            return false;
        }
        // Needs an exact match on a shown TextView. Hidden branches are skipped.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The first view of the type in the tree (depth first), with the id unless NO_ID. */
    private static <T extends View> T firstOf(View view, Class<T> type, int id) {
        if (type.isInstance(view) && (id == View.NO_ID || view.getId() == id)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = firstOf(((ViewGroup) view).getChildAt(i), type, id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void layout(View root) {
        // A fixed exact size lets RecyclerView lay out every row the tests look at.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
    }

    /** Lets the Rx io threads and the main looper finish what the last action started. */
    private void settle() {
        // Five rounds of a 20 ms looper idle and 20 ms of real sleep, so io threads and the main
        // looper can hand work back and forth. A final idle drains what is left.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitFor(BooleanSupplier condition) {
        waitFor(condition, 3_000);
    }

    private void waitFor(BooleanSupplier condition, long timeoutMs) {
        // Counts 20 ms per round but also sleeps 20 ms, so the 3000 ms default runs 150 rounds and
        // lasts at least that long in real time.
        for (long waited = 0; waited < timeoutMs; waited += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not met in " + timeoutMs + " ms");
    }
}
