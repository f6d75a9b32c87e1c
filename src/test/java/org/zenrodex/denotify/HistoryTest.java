/*
 * Robolectric tests that drive the notification history screen through DenotifyActivity, as a user
 * would. Each test starts from a reset install with two fake packages, com.a and com.b, then
 * writes notifications straight into the database with store. openHistory then starts the
 * activity, picks the history entry in the toolbar menu and waits for the progress view to go.
 * Touches are built as MotionEvents aimed at rows, and settle runs the main looper and forces a
 * 480x800 layout so rows get view holders. Database work runs off the main thread, so waitFor
 * polls with real sleeps, and the undo tests put a TestScheduler in as the computation scheduler
 * so the undo delay passes only when the test advances it.
 */
package org.zenrodex.denotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zenrodex.denotify.db.DenotifyDatabase;
import org.zenrodex.denotify.model.AppNotification;
import org.zenrodex.denotify.model.BlockMode;
import org.zenrodex.denotify.model.BlockedApp;
import org.zenrodex.denotify.model.LedMode;
import org.zenrodex.denotify.model.NotificationId;
import org.zenrodex.denotify.model.SoundMode;
import org.zenrodex.denotify.settings.AppSettings;
import org.zenrodex.denotify.ui.fragment.AppEditFragment;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

/** Issue 5: the notification history, opened from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private DenotifyActivity activity;
    /**
     * Fixed once per test, so the stored timestamps and the expected time text all count from the
     * same base.
     */
    private final long now = System.currentTimeMillis();

    @Before
    public void freshInstall() throws Exception {
        FreshInstall.reset();
        // Without this the first start would open the notification-access dialog (see
        // MainScreenTest) instead of the plain main screen.
        AppSettings.Companion.getInstance(app).markFirstRunDone();
        // Installs COM.A and COM.B with a ColorDrawable icon. assertRow checks for that icon type,
        // and the edit-screen test checks the label.
        for (String pkg : new String[] {"com.a", "com.b"}) {
            android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new android.content.pm.ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            info.applicationInfo.nonLocalizedLabel = pkg.toUpperCase();
            shadowOf(app.getPackageManager()).installPackage(info);
            shadowOf(app.getPackageManager()).setApplicationIcon(pkg, new android.graphics.drawable.ColorDrawable(pkg.length()));
        }
    }

    @After
    public void resetRx() {
        // RxJavaPlugins handlers are static, so a TestScheduler set by one test would otherwise
        // stay in place for the tests after it.
        RxJavaPlugins.reset();
    }

    @Test
    public void listsStoredNotificationsNewestFirst() {
        // The times are -60 s, -1 s and -120 s, so newest first gives B, A, C. B has an empty
        // title, so its row shows the package name, and C has empty text, so its text view is
        // hidden.
        store("com.a", 1, "Title A", "Text A", now - 60_000);
        store("com.b", 2, "", "Text B", now - 1_000);
        store("com.a", 3, "Title C", "", now - 120_000);
        RecyclerView list = openHistory();

        assertEquals(3, list.getAdapter().getItemCount());
        assertRow(list, 0, "com.b", "Text B");
        // Same pattern and default time zone as the row, applied to B's timestamp. B is row 0,
        // being the newest.
        assertEquals(new java.text.SimpleDateFormat("HH:mm:ss dd.MM.yyyy").format(new Date(now - 1_000)),
                ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.lbl_notification_time)).getText().toString());
        assertRow(list, 1, "Title A", "Text A");
        assertRow(list, 2, "Title C", null);
        assertEquals(View.GONE, view(R.id.lbl_empty_notifications).getVisibility());
        assertEquals(View.GONE, view(R.id.progress).getVisibility());
    }

    @Test
    public void showsEmptyTextWhenNothingStored() {
        openHistory();
        TextView empty = (TextView) view(R.id.lbl_empty_notifications);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(app.getString(R.string.no_notifications_blocked), empty.getText().toString());
        assertEquals(View.GONE, view(R.id.progress).getVisibility());
    }

    @Test
    public void removeSelectedThenUndoRestoresThem() {
        TestScheduler clock = new TestScheduler();
        // Every computation-scheduler request gets the test clock, so the undo timeout waits for
        // advanceTimeBy.
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        storeThree();
        RecyclerView list = openHistory();
        // Position 3 equals the item count, so touch aims below the last row.
        longPress(list, 3); // below the rows: no selection starts
        assertNull(actionBar());
        longPress(list, 0);
        assertEquals("1", actionModeTitle());
        // While selecting, a tap on empty space must not change the count.
        tap(list, 3);
        assertEquals("1", actionModeTitle());
        tap(list, 1);
        tap(list, 2);
        assertEquals("3", actionModeTitle());
        // Selection is now B and C. Removing them leaves only A.
        tap(list, 1); // toggles off again
        assertEquals("2", actionModeTitle());
        clickRemove();

        assertEquals(1, list.getAdapter().getItemCount());
        // Selecting A before undo shows that restored rows do not clear the current selection.
        longPress(list, 0); // Title A, selected while UNDO is offered
        View undo = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_action);
        assertNotNull(undo);
        undo.performClick();
        // Undo puts all three rows back in date order, so A is at position 1 again.
        settle();
        assertEquals(3, list.getAdapter().getItemCount());
        assertRow(list, 1, "Title A", "Text A");
        for (int i = 0; i < 3; i++) { // the selection stays on Title A
            assertEquals(i == 1, list.findViewHolderForAdapterPosition(i).itemView.isActivated());
        }
        // If the deletion timer were still running, 5 s would fire it and the count below would
        // drop.
        clock.advanceTimeBy(5, TimeUnit.SECONDS); // the undo stopped the timer
        // Deletion runs on io threads, so the check waits some rounds before trusting the count.
        idleWhileIoRuns();
        assertEquals(3, db().getAllNotifications().size());
    }

    @Test
    public void removingAllShowsEmptyTextAndDeletesWhenUndoTimesOut() {
        TestScheduler clock = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        store("com.a", 1, "Title A", "Text A", now - 60_000);
        RecyclerView list = openHistory();
        longPress(list, 0);
        clickRemove();
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, view(R.id.lbl_empty_notifications).getVisibility());
        assertNull(actionBar());
        // The rows leave the list at once, but the database keeps them until the undo window ends.
        assertEquals(1, db().getAllNotifications().size());

        clock.advanceTimeBy(5, TimeUnit.SECONDS);
        // After the 5 s timeout the delete runs off the main thread, so this polls.
        waitFor(() -> db().getAllNotifications().isEmpty());
    }

    @Test
    public void removedRowsAreDeletedByTheNextRemovalAndByLeavingTheScreen() {
        // No TestScheduler here: deletion must come from the second snackbar and from leaving, not
        // from a timeout.
        storeThree();
        RecyclerView list = openHistory();
        longPress(list, 0); // Title B
        clickRemove();
        // The list now holds A and C, so row 0 is A.
        longPress(list, 0); // Title A: its snackbar dismisses the first one
        clickRemove();
        // Only B's removal is committed: A and C remain, because A's removal is still undoable.
        waitFor(() -> db().getAllNotifications().size() == 2);
        assertEquals("Title A", db().getAllNotifications().get(0).getTitle());

        navigateUp();
        // Leaving the screen commits A's pending removal, which leaves only C.
        waitFor(() -> db().getAllNotifications().size() == 1);
        assertEquals("Title C", db().getAllNotifications().get(0).getTitle());
    }

    @Test
    public void tapOnNotificationOpensItsAppsEditScreen() {
        storeThree();
        // Only com.a is stored as an app, so its rows lead to the edit screen and com.b's do not.
        db().saveApp(new BlockedApp("com.a", null, BlockMode.PERMANENT, SoundMode.DEFAULT, LedMode.DEFAULT));
        RecyclerView list = openHistory();
        // Row 1 is Title A, from com.a.
        tap(list, 1);
        waitFor(() -> editScreen() != null);
        assertEquals("COM.A", ((TextView) view(R.id.lbl_app_name)).getText().toString());
    }

    @Test
    public void tapOnNotificationOfAnAppNoLongerStoredOpensNothing() {
        storeThree();
        RecyclerView list = openHistory();
        // Row 0 is com.b, which has no stored app entry, so the lookup finds nothing.
        tap(list, 0);
        // The lookup runs on io threads, so the test waits before checking that nothing opened.
        idleWhileIoRuns();
        assertNull(editScreen());
        assertTrue(list.isShown());
    }

    @Test
    public void listsOnlyOneAppsNotificationsWhenOpenedFromItsEditScreen() {
        storeThree();
        db().saveApp(new BlockedApp("com.a", null, BlockMode.PERMANENT, SoundMode.DEFAULT, LedMode.DEFAULT));
        RecyclerView list = openHistory();
        tap(list, 1);
        waitFor(() -> editScreen() != null);
        // Opened from the edit screen, history is limited to that app.
        toolbar().getMenu().performIdentifierAction(R.id.menu_notifications_list, 0);
        settle();
        // The new list exists only after the fragment change, and it is filled only once progress
        // hides.
        waitFor(() -> view(R.id.list_notifications) != null && view(R.id.progress).getVisibility() == View.GONE);
        list = (RecyclerView) view(R.id.list_notifications);
        // Only com.a's two notifications remain, A (-60 s) before C (-120 s).
        assertEquals(2, list.getAdapter().getItemCount());
        assertRow(list, 0, "Title A", "Text A");
        assertRow(list, 1, "Title C", "Text C");
    }

    @Test
    public void toolbarBackReturnsToTheMainScreen() {
        openHistory();
        navigateUp();
        assertNull(view(R.id.list_notifications));
        assertTrue(view(R.id.list_blocking_apps).isShown());
        // Up must pop the history fragment, not leave an entry behind.
        assertEquals(0, activity.getFragmentManager().getBackStackEntryCount());
    }

    // ---- helpers ----

    private void storeThree() {
        store("com.a", 1, "Title A", "Text A", now - 60_000);
        store("com.b", 2, "Title B", "Text B", now - 1_000);
        store("com.a", 3, "Title C", "Text C", now - 120_000);
    }

    /** A position past the last row touches the empty space below the rows. */
    private void touch(RecyclerView list, int position, int action, long down) {
        // A position equal to the item count means empty space. The touch then uses the last row's
        // geometry.
        boolean below = position == list.getAdapter().getItemCount();
        View row = list.findViewHolderForAdapterPosition(below ? position - 1 : position).itemView;
        // DOWN and UP share the down time, so they read as one gesture. Below, y lies a full row
        // height under the last row's bottom edge.
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
                row.getX() + row.getWidth() / 2f, row.getY() + row.getHeight() * (below ? 2f : 0.5f), 0);
        list.dispatchTouchEvent(e);
        e.recycle();
    }

    private void longPress(RecyclerView list, int position) {
        long down = SystemClock.uptimeMillis();
        touch(list, position, MotionEvent.ACTION_DOWN, down);
        // Holding past the long-press timeout before UP makes it a long press and not a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        touch(list, position, MotionEvent.ACTION_UP, down);
        settle();
    }

    private void tap(RecyclerView list, int position) {
        long down = SystemClock.uptimeMillis();
        touch(list, position, MotionEvent.ACTION_DOWN, down);
        touch(list, position, MotionEvent.ACTION_UP, down);
        // Idling past the double-tap timeout lets any handler that waits to rule out a second tap
        // run before the test looks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));
        settle();
    }

    private android.support.v7.widget.ActionBarContextView actionBar() {
        // Returns null when no action mode is shown. actionModeTitle then fails, so it is only
        // called when a mode is expected.
        for (View v : all(activity.getWindow().getDecorView())) {
            if (v instanceof android.support.v7.widget.ActionBarContextView && v.isShown()) {
                return (android.support.v7.widget.ActionBarContextView) v;
            }
        }
        return null;
    }

    private String actionModeTitle() {
        return String.valueOf(actionBar().getTitle());
    }

    /** Clicks the action mode's "remove" button. */
    private void clickRemove() {
        // Walks every view in the action bar and clicks the item view whose menu item is remove.
        for (View v : all(actionBar())) {
            if (v instanceof android.support.v7.view.menu.ActionMenuItemView
                    && ((android.support.v7.view.menu.ActionMenuItemView) v).getItemData().getItemId() == R.id.menu_remove) {
                v.performClick();
            }
        }
        settle();
    }

    /**
     * Depth-first, root first.
     */
    private static List<View> all(View v) {
        List<View> out = new ArrayList<>();
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    private AppEditFragment editScreen() {
        Fragment f = activity.getFragmentManager().findFragmentById(R.id.fragment_main);
        // Only a resumed edit fragment counts, so waitFor does not pass while the fragment is
        // still being added.
        return f instanceof AppEditFragment && f.isResumed() ? (AppEditFragment) f : null;
    }

    private void navigateUp() {
        Toolbar toolbar = toolbar();
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            // The navigation button is found by its drawable being the toolbar's navigation icon.
            if (child instanceof android.widget.ImageButton
                    && ((android.widget.ImageButton) child).getDrawable() == toolbar.getNavigationIcon()) {
                child.performClick();
            }
        }
        settle();
    }

    private void store(String pkg, int id, String title, String text, long time) {
        db().insertBlockedNotification(new AppNotification(
                new NotificationId(pkg, id, null, null, 12, null), title, text, new Date(time)));
    }

    private DenotifyDatabase db() {
        return DenotifyDatabase.PROVIDER.getDatabase(app);
    }

    private RecyclerView openHistory() {
        // Each call builds a new activity, which setup takes through create, start and resume.
        activity = Robolectric.buildActivity(DenotifyActivity.class).setup().get();
        settle();
        toolbar().getMenu().performIdentifierAction(R.id.menu_notifications_list, 0);
        settle();
        // The progress view hides once the notifications have loaded.
        waitFor(() -> view(R.id.progress).getVisibility() == View.GONE);
        return (RecyclerView) view(R.id.list_notifications);
    }

    private Toolbar toolbar() {
        return (Toolbar) view(R.id.toolbar);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private void assertRow(RecyclerView list, int position, String title, String text) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        List<TextView> texts = new ArrayList<>();
        for (View v : all(row)) if (v instanceof TextView) texts.add((TextView) v);
        // texts: time, title (or package name), text
        assertEquals(title, texts.get(1).getText().toString());
        if (text == null) {
            assertEquals(View.GONE, texts.get(2).getVisibility());
        } else {
            assertEquals(View.VISIBLE, texts.get(2).getVisibility());
            assertEquals(text, texts.get(2).getText().toString());
        }
        // The icon is the row's first child. A ColorDrawable means the installed app's icon was
        // loaded.
        ImageView icon = (ImageView) ((ViewGroup) row).getChildAt(0);
        assertTrue(icon.getDrawable() instanceof android.graphics.drawable.ColorDrawable); // the app's icon
    }

    private void settle() {
        // Five 20 ms looper idles let posted work run, then fragment transactions are flushed.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        if (activity != null) {
            activity.getFragmentManager().executePendingTransactions();
            View decor = activity.getWindow().getDecorView();
            // A forced measure and layout makes RecyclerView bind rows. Otherwise
            // findViewHolderForAdapterPosition can return null.
            decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 480, 800);
        }
    }

    private void waitFor(BooleanSupplier condition) {
        // Up to 500 rounds of settle plus a 10 ms real sleep, since io work runs on real threads.
        // One last settle comes before the assert.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            settle();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        settle();
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** Gives io work that should not happen time to show up. */
    private void idleWhileIoRuns() {
        // The condition only counts calls and turns true on the 31st, so this never fails and just
        // spends about 30 rounds.
        int[] rounds = {0};
        waitFor(() -> ++rounds[0] > 30);
    }
}
