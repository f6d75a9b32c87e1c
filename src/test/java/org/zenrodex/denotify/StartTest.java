/*
 * Checks the first launch after a reset install. The main activity must show the app title, an
 * empty blocked-apps list and the add button, and open the notification-access dialog. After that
 * dialog is declined, a second launch must not show it again. ShadowDialog.reset clears the
 * latest-dialog record, so the final check sees only what the second launch opened.
 */
package org.zenrodex.denotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartShowsBlockedAppsScreenAndAccessDialogOnce() throws Exception {
        FreshInstall.reset();
        DenotifyActivity activity = Robolectric.buildActivity(DenotifyActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.app_name), toolbar.getTitle().toString());
        RecyclerView list = activity.findViewById(R.id.list_blocking_apps);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_add_app).getVisibility());

        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.notifications_access), dialog.getTitleView().getText().toString());
        // The dialog is declined rather than accepted, so the next launch must stay quiet even
        // though access was never granted.
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        ShadowDialog.reset();
        Robolectric.buildActivity(DenotifyActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Object next = ShadowDialog.getLatestDialog();
        // Passes when the second launch shows no dialog at all, or shows one with a different
        // title.
        assertTrue(next == null || !((MaterialDialog) next).getTitleView().getText().toString()
                .equals(activity.getString(R.string.notifications_access)));
    }
}
