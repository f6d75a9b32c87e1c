/*
 * Robolectric tests that drive the app edit screen of DenotifyActivity from a tap on the app's row
 * to what ends up in the database. Each test builds a BlockedApp for the one package installed in
 * freshInstall, stores it, starts the activity and opens the edit fragment through open(). It then
 * works the screen's controls through clicks, dialogs, time pickers and permission results, and
 * checks the views and the stored app. The helpers share the app, db and activity fields, so
 * open() must run before any helper that looks up the edit fragment. Results written off the main
 * thread are read through waitFor polling.
 */
package org.zenrodex.denotify;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.*;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.melnykov.fab.FloatingActionButton;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.zenrodex.denotify.db.DenotifyDatabase;
import org.zenrodex.denotify.model.*;
import org.zenrodex.denotify.settings.AppSettings;
import org.zenrodex.denotify.ui.adapter.AppRegistry;
import org.zenrodex.denotify.ui.fragment.NotificationsHistoryFragment;

/** The app edit screen, opened by a tap on an app's row on the main screen; back stores what it shows. */
@RunWith(RobolectricTestRunner.class)
public class AppEditTest {
    /**
     * The only installed package: every stored app and notification id uses it, and stored()
     * matches on it.
     */
    private static final String PKG = "com.example.chat";
    /**
     * The sound URI expected after picking "Chime": MediaSounds answers internal media queries
     * with _id "1", and ShadowMediaPlayer gets media info for this URI so playback can start.
     */
    private static final String CHIME = "content://media/internal/audio/media/1";
    /**
     * Fragment tag of the edit screen; open(), editScreen() and the remove test find or miss the
     * fragment through it.
     */
    private static final String EDIT = "app_edit_fragment";
    private Application app;
    private DenotifyDatabase db;
    private DenotifyActivity activity;
    /**
     * Holds the first ShadowMediaPlayer created after the create listener is set; later players
     * leave it unchanged.
     */
    private ShadowMediaPlayer player;

    @Before
    public void freshInstall() throws Exception {
        // The application from FreshInstall.reset is the context for the settings, the database
        // and the package manager below.
        app = FreshInstall.reset();
        AppSettings.Companion.getInstance(app).markFirstRunDone(); // the user answered the first-run dialog before
        // The same database the screen reads: the tests seed it before open() and poll it after
        // actions.
        db = DenotifyDatabase.PROVIDER.getDatabase(app);
        // Registers PKG with the shadow package manager under the label Chat.
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PKG;
        info.applicationInfo.nonLocalizedLabel = "Chat";
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @After
    public void closeDatabase() {
        // JUnit runs this after every test, whether or not it failed, so each test's handle is
        // closed.
        db.close();
    }

    @Test
    public void headerAndTimeBlockModeArePickedEditedAndStoredOnBack() {
        // Stored in WIFI mode, so the Wi-Fi card is the one shown when the screen opens.
        BlockedApp stored = app(BlockMode.WIFI);
        // The next id is shown as the total blocked count in the header: 7 gives "Total blocked:
        // 7".
        stored.setNextId(7);
        stored.setLastSeen(new Date(1_700_000_000_000L));
        open(stored);
        assertEquals("Chat", text(R.id.lbl_app_name));
        assertEquals("Total blocked: 7", text(R.id.lbl_total_notifications_blocked));
        // Only the prefix is compared; the formatted time after it is not checked.
        assertTrue(text(R.id.lbl_notification_time).startsWith("Last blocked: "));
        assertOnlyCard(R.id.view_wifi_networks);

        click(view(R.id.btn_select_block_type));
        // Choosing TIME opens the start picker and then the end picker; 22:00 to 06:30 ends before
        // it starts, so the label adds "the next day".
        pickRow(2); // TIME
        pickTime("app_block_time_start", 22, 0);
        pickTime("app_block_time_end", 6, 30);
        assertOnlyCard(R.id.card_block_time);
        assertEquals("From 22:00 to 06:30 the next day", text(R.id.lbl_block_time));
        FloatingActionButton blockType = (FloatingActionButton) view(R.id.btn_select_block_type);
        // TIME mode turns the mode button yellow_700 and gives it the clock icon.
        assertEquals(ContextCompat.getColor(app, R.color.yellow_700), blockType.getColorNormal());
        assertEquals(R.drawable.ic_clock_24dp, shadowOf(blockType.getDrawable()).getCreatedFromResId());

        // The edit button reopens both pickers preset to the current range: the start shows hour
        // 22, the end 6:30.
        click(view(R.id.btn_edit_block_time));
        assertEquals(22, picker("app_block_time_edit_start").getHour());
        pickTime("app_block_time_edit_start", 8, 15);
        assertEquals(Arrays.asList(6, 30), Arrays.asList(picker("app_block_time_edit_end").getHour(), picker("app_block_time_edit_end").getMinute()));
        pickTime("app_block_time_edit_end", 17, 45);
        // 08:15 to 17:45 ends after it starts, so no "the next day" suffix.
        assertEquals("From 08:15 to 17:45", text(R.id.lbl_block_time));
        click(view(R.id.btn_select_block_type));
        pickRow(5); // WIFI
        click(view(R.id.btn_select_block_type));
        // No pickers are driven here: returning to TIME reuses the range from the edit above, and
        // the card and clock icon come back straight away.
        pickRow(2); // TIME again: the stored range applies at once
        assertOnlyCard(R.id.card_block_time);
        assertEquals(R.drawable.ic_clock_24dp, shadowOf(blockType.getDrawable()).getCreatedFromResId());

        back();
        // Polls until the saved app is in TIME mode, then waits for FreshInstall.serviceTold
        // before checking the stored range.
        BlockedApp saved = stored(a -> a.getBlockMode() == BlockMode.TIME);
        waitFor(() -> FreshInstall.serviceTold(app), true);
        assertEquals(Arrays.asList(8, 15, 17, 45), Arrays.asList(saved.getStartHour(), saved.getStartMinute(), saved.getEndHour(), saved.getEndMinute()));
    }

    @Test
    public void contentFiltersAreAddedEditedToggledRemovedAndStoredOnBack() {
        open(app(BlockMode.CONTENT));
        assertOnlyCard(R.id.view_content_filters);
        // Four filters; the empty one is accepted and is the one that survives with "Promo".
        addFilter("sale", true);
        addFilter("Promo", false);
        addFilter("", false);
        addFilter("spam", false);
        List<View> rows = rows(R.id.layout_content_filters);
        assertEquals(4, rows.size());

        // Tapping a row opens the edit dialog with the filter's text filled in.
        click(rows.get(0)); // edit "sale"
        EditText edit = dialog().getCustomView().findViewById(R.id.edit_content_filter);
        assertEquals("sale", edit.getText().toString());
        edit.setText("Sale!");
        clickButton(DialogAction.POSITIVE);
        assertEquals("Sale!", text(rows.get(0), R.id.lbl_content_filter));
        // Toggles "Promo" from case-insensitive to case-sensitive, as the stored "Promo/true"
        // shows.
        click(rows.get(1).findViewById(R.id.btn_content_filter_case_sensitive)); // "Promo" becomes case-sensitive
        click(rows.get(3).findViewById(R.id.btn_remove_content_filter)); // "spam"
        // A horizontal swipe removes "Sale!", leaving "" and "Promo".
        swipeAway(rows.get(0)); // "Sale!"
        assertEquals(2, rows(R.id.layout_content_filters).size());

        back();
        List<String> filters = new ArrayList<>();
        // Polls until exactly two filters are stored, then turns each into text/caseSensitive.
        for (ContentFilter f : stored(a -> a.getContentFilters().size() == 2).getContentFilters().values()) {
            filters.add(f.getFilter() + "/" + f.getCaseSensitive());
        }
        // Sorted so the check does not depend on the map's order; "/false" sorts before
        // "Promo/true" because '/' comes before 'P'.
        filters.sort(null);
        assertEquals(Arrays.asList("/false", "Promo/true"), filters);
    }

    @Test
    public void wifiNetworksArePickedFromConfiguredOnesAndStoredOnBack() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi starts off so the test can see the screen turn it on for the picker and off again
        // after a pick.
        wifi.setWifiEnabled(false);
        for (String ssid : new String[] {"Home", "Office", "Cafe"}) {
            WifiConfiguration config = new WifiConfiguration();
            // Configured SSIDs are stored in quotes; the picker rows show them without, as "Home".
            config.SSID = "\"" + ssid + "\"";
            wifi.addNetwork(config);
        }
        ScanResult home = new ScanResult();
        home.SSID = "Home";
        home.level = -40;
        // Only Home is in the scan, at -40 dBm; Cafe and Office have no scan result.
        shadowOf(wifi).setScanResults(Arrays.asList(home));
        BlockedApp stored = app(BlockMode.WIFI);
        // Office is already a stored network, so it is the one row shown on open.
        stored.getTags().add("Office");
        open(stored);
        assertOnlyCard(R.id.view_wifi_networks);
        assertEquals(1, rows(R.id.layout_wifi_networks).size());

        click(view(R.id.btn_add_wifi_network));
        // Adding a network asks for coarse location; passing true grants it and sends the result
        // back to the activity.
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION), requestedPermissions(true));
        assertTrue(wifi.isWifiEnabled());
        MaterialDialog dialog = dialog();
        RecyclerView list = dialog.getRecyclerView();
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Home", find(row(list, 0), TextView.class).getText().toString());
        assertEquals(R.drawable.ic_signal_wifi_4_bar_24dp, signalIcon(row(list, 0)));
        // A network missing from the scan gets the zero-bar icon, while Home at -40 gets four
        // bars.
        assertEquals(R.drawable.ic_signal_wifi_0_bar_24dp, signalIcon(row(list, 2))); // Cafe: not in the last scan
        // The already picked network (Office) is marked with a grey_300 background.
        assertEquals(ContextCompat.getColor(app, R.color.grey_300), ((ColorDrawable) row(list, 1).getBackground()).getColor()); // Office: picked
        // Picking a row closes the dialog, turns Wi-Fi back off and appends Home after Office.
        click(row(list, 0));
        assertFalse(dialog.isShowing());
        assertFalse(wifi.isWifiEnabled());
        List<View> rows = rows(R.id.layout_wifi_networks);
        assertEquals("Home", text(rows.get(1), R.id.lbl_ssid));
        click(rows.get(0).findViewById(R.id.btn_remove)); // Office

        back();
        // After Office is removed and back is pressed, the stored tags must be exactly [Home].
        stored(a -> a.getTags().equals(Arrays.asList("Home")));
    }

    @Test
    public void perNotificationRulesAreSetAndStoredAtOnceInCustomMode() {
        // Saved once, without open(), and open(null) saves nothing more, so the ids inserted next
        // belong to this app.
        db.saveApp(app(BlockMode.CUSTOM));
        db.insertNotificationId(new NotificationId(PKG, 11, "New message", BlockMode.ALLOWED));
        db.insertNotificationId(new NotificationId(PKG, 12, "Missed call", BlockMode.ALLOWED));
        // The edit screen is reached here through open(null), which skips the save step.
        open(null);
        ViewGroup ids = (ViewGroup) view(R.id.layout_notification_ids);
        // One row per stored notification id, in insertion order here: 11 then 12.
        assertEquals(2, ids.getChildCount());
        View first = ids.getChildAt(0);
        View second = ids.getChildAt(1);
        assertEquals("11", text(first, R.id.lbl_notification_id));
        assertEquals("New message", text(first, R.id.lbl_notification_title));

        click(first.findViewById(R.id.btn_select_block_type));
        pickRow(1); // PERMANENT
        // The rule is stored without pressing back: the poll ends once id 11 reads PERMANENT in
        // the database.
        stored(a -> a.getNotifications().get(11).getBlockType() == BlockMode.PERMANENT);
        waitFor(() -> FreshInstall.serviceTold(app), true);

        click(second.findViewById(R.id.btn_select_block_type));
        pickRow(2); // TIME
        pickTime("app_block_time_start", 9, 0);
        pickTime("app_block_time_end", 12, 0);
        assertEquals("From 09:00 to 12:00", text(second, R.id.lbl_block_time));
        // Polls until id 12 is stored in TIME mode, then checks the stored times 9:00 to 12:00.
        NotificationId saved = stored(a -> a.getNotifications().get(12).getBlockType() == BlockMode.TIME).getNotifications().get(12);
        assertEquals(Arrays.asList(9, 0, 12, 0), Arrays.asList(saved.getStartTimeHour(), saved.getStartTimeMinute(), saved.getEndTimeHour(), saved.getEndTimeMinute()));
    }

    @Test
    public void soundVibrationAndLedAreChosenAndStoredOnBack() {
        // Storage permission is granted first, so the sound list is read without a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(MediaSounds.class, "media");
        // Media info for CHIME: 500 ms long, no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(CHIME)), new ShadowMediaPlayer.MediaInfo(500, 0));
        // Keeps the first player created, and ignores any later ones.
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player = player == null ? shadow : player); // the screen's own player
        open(app(BlockMode.ALLOWED));
        assertOnlyCard(R.id.layout_extended_features);

        click(view(R.id.layout_sound_mode));
        pickRow(1); // SOUND_AND_VIBRATION
        assertEquals("Sound and vibration", text(R.id.lbl_sound_mode));
        assertEquals(View.VISIBLE, view(R.id.layout_sound_selection).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.layout_vibration_selection).getVisibility());
        click(view(R.id.layout_sound_selection));
        assertEquals("[Default, Chime]", dialog().getItems().toString());
        pickRow(1);
        assertEquals("Chime", text(R.id.lbl_sound));
        click(view(R.id.img_sound_selection));
        // Tapping the sound image plays the picked sound on that first player.
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

        String defaultPattern = AppSettings.Companion.getInstance(app).getVibrationPattern();
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        click(view(R.id.layout_vibration_selection));
        EditText pattern = dialog().getInputEditText();
        assertEquals(defaultPattern, pattern.getText().toString());
        pattern.setText("100a,2b00,300");
        // The input keeps only digits and commas: "100a,2b00,300" becomes "100,200,300".
        assertEquals("100,200,300", pattern.getText().toString());
        clickButton(DialogAction.NEUTRAL); // test
        // The neutral button vibrates the typed pattern with a leading 0, giving [0, 100, 200,
        // 300].
        assertEquals("[0, 100, 200, 300]", Arrays.toString(shadowOf(vibrator).getPattern()));
        clickButton(DialogAction.POSITIVE);
        assertEquals("Vibration: 100,200,300", text(R.id.lbl_vibration));
        // A long click on the vibration row asks to reset; the positive button brings back the
        // settings' default pattern.
        view(R.id.layout_vibration_selection).performLongClick();
        clickButton(DialogAction.POSITIVE); // reset
        assertEquals("Vibration: " + defaultPattern, text(R.id.lbl_vibration));
        click(view(R.id.layout_vibration_selection));
        dialog().getInputEditText().setText("50,50");
        clickButton(DialogAction.POSITIVE);
        click(view(R.id.btn_play_vibration));
        // The play button vibrates the stored pattern 50,50 as [0, 50, 50].
        assertEquals("[0, 50, 50]", Arrays.toString(shadowOf(vibrator).getPattern()));

        click(view(R.id.layout_led_mode));
        pickRow(2); // BLINK
        assertEquals("Blink", text(R.id.lbl_led_mode));
        click(view(R.id.btn_led_color));
        for (int i = 0; i < 2; i++) {
            // The first two color rows are tinted with the matching NotificationColor ARGB in
            // MULTIPLY mode, so the rows follow the enum's order.
            assertEquals(new PorterDuffColorFilter(NotificationColor.values()[i].getArgb(), PorterDuff.Mode.MULTIPLY),
                    find(row(dialog().getRecyclerView(), i), ImageView.class).getDrawable().getColorFilter());
        }
        // Relies on that order: RED's ordinal is its row position.
        pickRow(NotificationColor.RED.ordinal());
        assertEquals(new PorterDuffColorFilter(NotificationColor.RED.getArgb(), PorterDuff.Mode.MULTIPLY),
                ((ImageButton) view(R.id.btn_led_color)).getDrawable().getColorFilter());

        back();
        BlockedApp saved = stored(a -> a.getLedMode() == LedMode.BLINK);
        // The expected values are paired with the getters: getFallbackUri is expected to return
        // "50,50".
        assertEquals(Arrays.asList(SoundMode.SOUND_AND_VIBRATION, CHIME, "50,50", NotificationColor.RED),
                Arrays.asList(saved.getSoundMode(), saved.getSoundUri(), saved.getFallbackUri(), saved.getLedColor()));
    }

    @Test
    public void menuOpensTheAppsHistoryAndRemoveTakesTheAppOutOfListAndDatabase() {
        BlockedApp stored = app(BlockMode.PERMANENT);
        stored.setLastSeen(new Date());
        open(stored);
        // The history menu item opens NotificationsHistoryFragment with PKG in its package
        // argument.
        toolbar().getMenu().performIdentifierAction(R.id.menu_notifications_list, 0);
        assertHistoryOfApp();
        // Tapping the last-blocked area opens the same history for this app.
        click(view(R.id.layout_last_blocked_notification));
        assertHistoryOfApp();

        toolbar().getMenu().performIdentifierAction(R.id.menu_remove, 0);
        // Polls the database without running the main looper, until the app is gone.
        waitFor(() -> db.getAllApps().isEmpty(), false);
        // Runs the main looper afterwards so the edit fragment can be removed.
        idle();
        assertNull(activity.getFragmentManager().findFragmentByTag(EDIT));
        RecyclerView list = activity.findViewById(R.id.list_blocking_apps);
        waitFor(() -> list.getAdapter().getItemCount() == 0, true);
        // The removed app must also be gone from AppRegistry.
        assertFalse(AppRegistry.INSTANCE.getApps().containsKey(PKG));
        waitFor(() -> FreshInstall.serviceTold(app), true);
    }

    @Test
    public void modeChangesToTimeOnlyOnceBothTimesArePicked() {
        open(app(BlockMode.PERMANENT));
        // An app that was never blocked hides its last-blocked time.
        assertEquals(View.GONE, view(R.id.lbl_notification_time).getVisibility()); // never blocked
        click(view(R.id.btn_select_block_type));
        pickRow(2); // TIME, no range yet
        // Cancelling the start picker leaves no range, so the mode does not change.
        timeDialog("app_block_time_start").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // -1 matches no card id, so all four cards must be hidden.
        assertOnlyCard(-1);
        back(); // copies the settings into the listed app
        // The listed app still shows PERMANENT after back.
        assertEquals(BlockMode.PERMANENT, AppRegistry.INSTANCE.getApps().get(PKG).getBlockMode());
    }

    @Test
    public void missingStoragePermissionOrWifiNetworksAreAskedForOrExplained() {
        open(app(BlockMode.WIFI));
        click(view(R.id.layout_sound_mode));
        // Picking SOUND without storage permission keeps the label at "Default" and asks for the
        // permission; false leaves the request unanswered.
        pickRow(2); // SOUND
        assertEquals("Default", text(R.id.lbl_sound_mode));
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), requestedPermissions(false));

        // Location is granted up front, so the add button goes straight to the picker, which has
        // no configured networks here.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        click(view(R.id.btn_add_wifi_network));
        assertEquals("No Wi-Fi networks", dialog().getTitleView().getText().toString());
    }

    /** The media store's notification sounds: one internal sound, "Chime". */
    public static class MediaSounds extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor has the columns the caller asked for; external-media queries get it with
            // no rows.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.toString().startsWith("content://media/internal/")) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < row.length; i++) {
                    // The single internal row carries "1" as _id and "Chime" as title; every other
                    // requested column is null.
                    row[i] = projection[i].equals("_id") ? "1" : projection[i].equals("title") ? "Chime" : null;
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        /**
         * The remaining operations store nothing and return null, 0 or true.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private BlockedApp app(BlockMode mode) {
        // Default sound and LED modes, name "Chat"; only the block mode varies between tests.
        return new BlockedApp(PKG, "Chat", mode, SoundMode.DEFAULT, LedMode.DEFAULT);
    }

    /** Stores the app as added before (a second save writes its filters and networks), starts the app and taps its row. */
    private void open(BlockedApp stored) {
        if (stored != null) {
            db.saveApp(stored);
            db.saveApp(stored);
        }
        // setup() runs the activity through create, start and resume.
        activity = Robolectric.buildActivity(DenotifyActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.list_blocking_apps);
        // Runs the main looper while polling until the main list shows the one stored app.
        waitFor(() -> list.getAdapter().getItemCount() == 1, true);
        click(row(list, 0));
        // Runs the pending transaction so the edit fragment can be found by its tag at once.
        activity.getFragmentManager().executePendingTransactions();
        assertNotNull(activity.getFragmentManager().findFragmentByTag(EDIT));
    }

    private BlockedApp stored(Predicate<BlockedApp> condition) {
        BlockedApp[] found = new BlockedApp[1];
        // Scans all stored apps on each poll and keeps the last one that matches; a match from an
        // earlier poll is kept.
        waitFor(() -> {
            for (BlockedApp a : db.getAllApps()) {
                found[0] = a.getPackageName().equals(PKG) && condition.test(a) ? a : found[0];
            }
            return found[0] != null;
        }, true);
        return found[0];
    }

    /** The toolbar's back (navigation) button. */
    private void back() {
        click(find(toolbar(), ImageButton.class));
    }

    private Toolbar toolbar() {
        return (Toolbar) view(R.id.toolbar);
    }

    private View view(int id) {
        // Looks only inside the edit fragment's view, so this needs the fragment to be attached.
        return editScreen().findViewById(id);
    }

    private View editScreen() {
        return activity.getFragmentManager().findFragmentByTag(EDIT).getView();
    }

    private String text(int id) {
        return text(editScreen(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void assertOnlyCard(int shown) {
        // Each of the four cards must be VISIBLE if it is the one named and GONE otherwise.
        for (int id : new int[] {R.id.card_block_time, R.id.view_content_filters, R.id.view_wifi_networks, R.id.layout_extended_features}) {
            assertEquals(id == shown ? View.VISIBLE : View.GONE, view(id).getVisibility());
        }
    }

    private void assertHistoryOfApp() {
        // Executes the pending transaction before looking up the history fragment, then presses
        // back to return to the edit screen.
        activity.getFragmentManager().executePendingTransactions();
        Fragment history = activity.getFragmentManager().findFragmentByTag(NotificationsHistoryFragment.Companion.getTag());
        assertEquals(PKG, history.getArguments().getString(NotificationsHistoryFragment.Companion.getEXTRA_APP_PACKAGE()));
        activity.onBackPressed();
        activity.getFragmentManager().executePendingTransactions();
    }

    private void addFilter(String text, boolean caseSensitive) {
        pause(2); // filters are told apart by the time they were added
        click(view(R.id.btn_add_content_filter));
        View form = dialog().getCustomView();
        ((EditText) form.findViewById(R.id.edit_content_filter)).setText(text);
        ((CheckBox) form.findViewById(R.id.check_content_filter_case_sensitive)).setChecked(caseSensitive);
        clickButton(DialogAction.POSITIVE);
    }

    /** The rows of a list that keeps a spacer as its last child. */
    private List<View> rows(int listId) {
        ViewGroup group = (ViewGroup) view(listId);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < group.getChildCount() - 1; i++) {
            rows.add(group.getChildAt(i));
        }
        return rows;
    }

    private void swipeAway(View view) {
        // Lays out first so the row has a real width and height for the touch coordinates.
        layout(view);
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        for (int i = 1; i <= 5; i++) {
            // Five moves to the right, each a sixth of the width; with a width of 1080 they land
            // at 185, 365, 545, 725 and 905.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 5 + i * view.getWidth() / 6f, y, 0));
        }
        // The up event lands at five sixths of the width, at 905 for a width of 1080.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 5 + view.getWidth() * 5 / 6f, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // slide out, then collapse
    }

    private AlertDialog timeDialog(String tag) {
        // The pickers are DialogFragments added by tag, so pending transactions run before the
        // lookup.
        activity.getFragmentManager().executePendingTransactions();
        return (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private TimePicker picker(String tag) {
        return find(timeDialog(tag).getWindow().getDecorView(), TimePicker.class);
    }

    private void pickTime(String tag, int hour, int minute) {
        picker(tag).setHour(hour);
        picker(tag).setMinute(minute);
        // Confirms with the positive button, then idles so the screen handles the chosen time.
        timeDialog(tag).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // Depth-first: the root itself if it matches, else the first match among its children in
        // order, else null.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static int signalIcon(View wifiRow) {
        // The drawable resource the signal icon was created from.
        return shadowOf(((ImageView) wifiRow.findViewById(R.id.img_wifi_signal_level)).getDrawable()).getCreatedFromResId();
    }

    /** The permissions the screen asked for; the user allows them when asked to. */
    private List<String> requestedPermissions(boolean allow) {
        // The permission request is read from the next activity started for result.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        String[] asked = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        if (allow) {
            shadowOf(app).grantPermissions(asked);
            // The result array is all zeros, which is PERMISSION_GRANTED for each name.
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[asked.length]));
            idle();
        }
        return Arrays.asList(asked);
    }

    private MaterialDialog dialog() {
        // Idles first so a dialog opened by the last action is showing; the cast fails if the
        // latest dialog is not a MaterialDialog.
        idle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private void clickButton(DialogAction action) {
        dialog().getActionButton(action).performClick();
        idle();
    }

    /** Taps a row of the list in the dialog on top. */
    private void pickRow(int position) {
        click(row(dialog().getRecyclerView(), position));
    }

    private static View row(RecyclerView list, int position) {
        idle();
        // Scrolls and lays out so the holder for that position exists before it is looked up.
        list.scrollToPosition(position);
        layout(list);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    private static void layout(View view) {
        View root = view.getRootView();
        // Measures the whole window at exactly 1080 by 1920.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    private static void click(View view) {
        // Fails unless a click listener handled the click, then runs the main looper.
        assertTrue(view.performClick());
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Polls for work the app does on its io threads, running the main looper between polls when asked. */
    private static void waitFor(BooleanSupplier condition, boolean runMainLooper) {
        // At most 300 polls with 10 ms sleeps, so about three seconds plus the time the polls
        // take.
        for (int i = 0; i < 300; i++) {
            if (runMainLooper) {
                idle();
            }
            if (condition.getAsBoolean()) {
                return;
            }
            pause(10);
        }
        throw new AssertionError("condition not met in time");
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupted sleep fails the test instead of returning early.
            throw new AssertionError(e);
        }
    }
}
