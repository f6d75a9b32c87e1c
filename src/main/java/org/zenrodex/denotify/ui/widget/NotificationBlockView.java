/*
 * Lets the user choose how notifications with one id are blocked and, for time blocks, the hours
 * the block covers. Picking a block type other than TIME in the dialog saves it at once. TIME
 * instead starts a chain of two time pickers handled in onTimeSet, and the row is saved only when
 * the end time arrives. Every save goes through DenotifyDatabase and SaveObserver, which
 * broadcasts the notifications service's invalidate action on success. setNotificationId and
 * setFragmentManager must be called before the type dialog or a picker is used, because those
 * paths read both fields without a null check.
 */
package org.zenrodex.denotify.ui.widget;

import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.datetimepicker.time.RadialPickerLayout;
import com.android.datetimepicker.time.TimePickerDialog;
import com.google.firebase.crash.FirebaseCrash;

import io.reactivex.CompletableObserver;
import io.reactivex.disposables.Disposable;

import java.util.Calendar;
import java.util.Objects;

import org.zenrodex.denotify.R;
import org.zenrodex.denotify.db.DenotifyDatabase;
import org.zenrodex.denotify.model.BlockMode;
import org.zenrodex.denotify.model.NotificationId;
import org.zenrodex.denotify.service.NotificationsControlService;
import org.zenrodex.denotify.ui.adapter.BlockTypeAdapter;
import org.zenrodex.denotify.ui2.ResourceDrawablesKt;
import org.zenrodex.denotify.ui2.SettingsUtilsKt;

/**
 * Row for one notification id, with a block type button and, for time blocks, a start to end
 * range. Picked times arrive in onTimeSet(...), and what happens next depends on which tag the
 * current picker was shown with.
 */
public final class NotificationBlockView extends RelativeLayout implements TimePickerDialog.OnTimeSetListener {
    /**
     * These four tags must stay distinct, because onTimeSet(...) chooses its branch by string
     * equality with them.
     */
    private static String blockTimeStartKey = "app_block_time_start";
    private static String blockTimeEndKey = "app_block_time_end";
    private static String blockTimeEditStartKey = "app_block_time_edit_start";
    private static String blockTimeEditEndKey = "app_block_time_edit_end";
    /**
     * The single shared instance that is passed to the static Keys accessors.
     */
    public static final Keys keys = new Keys();
    /**
     * Configured with the notification-block options, so it lists the block modes offered for a
     * notification id.
     */
    private final BlockTypeAdapter blockTypeAdapter;
    /**
     * Built once in the constructor and shown again on each tap of the block type button.
     */
    private final MaterialDialog blockTypeDialog;
    /**
     * Holds the picker most recently shown. onTimeSet reads its tag, so this field must be
     * replaced before each new picker is shown.
     */
    private TimePickerDialog timePickerDialog;

    /**
     * Used to show the time pickers, and set by the owner through setFragmentManager.
     */
    public FragmentManager fragmentManager;
    /**
     * Null until setNotificationId is called. The dialog and the pickers edit this object in place
     * before it is saved.
     */
    private NotificationId notificationId;
    private final TextView notificationIdLabel;
    private final TextView notificationTitleLabel;
    private final ImageButton blockTypeButton;
    private final RelativeLayout blockTimeLayout;
    private final TextView blockTimeLabel;

    public NotificationBlockView(final Context context) {
        super(context);
        BlockTypeAdapter.BlockOptionsType blockOptionsType = BlockTypeAdapter.BlockOptionsType.NOTIFICATION_BLOCK_OPTIONS;
        blockTypeAdapter = new BlockTypeAdapter(context, blockOptionsType);
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
        builder.title(R.string.select_block_type);
        builder.negativeText(R.string.cancel);
        builder.negativeColorRes(R.color.text_inactive);
        builder.adapter((RecyclerView.Adapter) blockTypeAdapter, null);
        blockTypeDialog = builder.build();
        // attachToRoot is true, so the row layout's views become children of this view and the
        // lookups below search within it.
        LayoutInflater.from(context).inflate(R.layout.view_notification_id, this, true);

        View findViewById = ButterKnife.findById(this, R.id.lbl_notification_id);
        TextView notificationIdLabel = (TextView) findViewById;
        this.notificationIdLabel = notificationIdLabel;

        View findViewById2 = ButterKnife.findById(this, R.id.lbl_notification_title);
        TextView notificationTitleLabel = (TextView) findViewById2;
        this.notificationTitleLabel = notificationTitleLabel;

        View findViewById3 = ButterKnife.findById(this, R.id.btn_select_block_type);
        ImageButton blockTypeButton = (ImageButton) findViewById3;
        this.blockTypeButton = blockTypeButton;

        View findViewById4 = ButterKnife.findById(this, R.id.layout_block_time);
        RelativeLayout blockTimeLayout = (RelativeLayout) findViewById4;
        this.blockTimeLayout = blockTimeLayout;

        View findViewById5 = ButterKnife.findById(this, R.id.lbl_block_time);
        TextView blockTimeLabel = (TextView) findViewById5;
        this.blockTimeLabel = blockTimeLabel;

        blockTypeAdapter.setListener(new BlockTypeAdapter.OnBlockTypeSelectedListener() {
            @Override
            public void onBlockTypeSelected(BlockMode block) {
                NotificationId notificationId = NotificationBlockView.this.notificationId;
                if (block == BlockMode.TIME) {
                    // The picker starts from the stored start time when the row is already a time
                    // block, otherwise from the current time. For example, an unblocked row opened
                    // at 14:30 starts the picker at 14:30.
                    int startHour = notificationId.getStartTimeHour();
                    int startMinute = notificationId.getStartTimeMinute();
                    if (notificationId.getBlockType() != BlockMode.TIME) {
                        Calendar instance = Calendar.getInstance();
                        startHour = instance.get(Calendar.HOUR_OF_DAY);
                        startMinute = instance.get(Calendar.MINUTE);
                    }
                    // The time block is saved only after both start and end are picked
                    timePickerDialog = TimePickerDialog.newInstance(NotificationBlockView.this, startHour, startMinute, true);
                    // Shown with the start tag so that onTimeSet(...) follows it with the end
                    // picker.
                    timePickerDialog.show(NotificationBlockView.this.getFragmentManager(), NotificationBlockView.Keys.getStartKeyOf(keys));
                } else {
                    // The icon is updated before the asynchronous save finishes, so it already
                    // shows the new mode if the write fails.
                    notificationId.setBlockType(block);
                    updateBlockTypeIcon(block);
                    DenotifyDatabase.PROVIDER.getDatabase(context).updateNotificationIdAsync(notificationId).subscribe(new SaveObserver());
                }
                // Dismissed in both branches, because the time pickers are separate dialogs that
                // do not need the type list.
                blockTypeDialog.dismiss();
            }
        });
        blockTypeButton.setOnClickListener(new OnClickListener() {

            @Override

            public final void onClick(View view) {
                blockTypeDialog.show();
            }
        });
    }

    public static final String getBlockTimeEditEndKey() {
        return blockTimeEditEndKey;
    }

    public static final String getBlockTimeEditStartKey() {
        return blockTimeEditStartKey;
    }

    public static final String getBlockTimeEndKey() {
        return blockTimeEndKey;
    }

    public static final String getBlockTimeStartKey() {
        return blockTimeStartKey;
    }

    /**
     * The tinted icon is chosen from the block mode, so the button always reflects the mode last
     * set on this row.
     */
    private final void updateBlockTypeIcon(BlockMode blockType) {
        ImageButton button = this.blockTypeButton;
        Context context = getContext();
        button.setImageDrawable(ResourceDrawablesKt.getTintedIconDrawable(blockType, context));
    }

    // The dialog's tag tells which step of picking the block time has finished
    @Override
    public void onTimeSet(RadialPickerLayout radialPickerLayout, int hourOfDay, int minute) {
        // The tag is read before any branch replaces the field, so it belongs to the picker that
        // just closed.
        TimePickerDialog currentPicker = this.timePickerDialog;
        String tag = currentPicker != null ? currentPicker.getTag() : null;
        if (Objects.equals(tag, Keys.getStartKeyOf(keys))) {
            NotificationId notificationId = this.notificationId;
            // The start time is kept only in memory here. If the end picker is dismissed, nothing
            // is saved and the block type stays as it was.
            notificationId.setStartTime(hourOfDay, minute);
            Calendar instance = Calendar.getInstance();
            // The end picker opens at the current time, not at any stored end time.
            this.timePickerDialog = TimePickerDialog.newInstance(this, instance.get(Calendar.HOUR_OF_DAY), instance.get(Calendar.MINUTE), true);
            TimePickerDialog endPicker = this.timePickerDialog;
            if (endPicker != null) {
                FragmentManager fragmentManager = this.fragmentManager;
                endPicker.show(fragmentManager, NotificationBlockView.Keys.getEndKeyOf(keys));
            }
        } else if (Objects.equals(tag, Keys.getEndKeyOf(keys))) {
            NotificationId notificationId = this.notificationId;
            notificationId.setEndTime(hourOfDay, minute);
            // TIME is set only once both ends are known. For example, picking 22:00 and then 06:00
            // stores both times, marks the row TIME and saves it in a single write.
            notificationId.setBlockType(BlockMode.TIME);
            updateBlockTypeIcon(BlockMode.TIME);
            TextView textView = this.blockTimeLabel;
            Context context = getContext();
            textView.setText(SettingsUtilsKt.formatTimeRange(context, notificationId.getStartTimeHour(), notificationId.getStartTimeMinute(), notificationId.getEndTimeHour(), notificationId.getEndTimeMinute()));
            // Shown here because the range layout may have been GONE while the row had another
            // mode.
            this.blockTimeLayout.setVisibility(View.VISIBLE);
            Context context2 = getContext();
            DenotifyDatabase.PROVIDER.getDatabase(context2).updateNotificationIdAsync(notificationId).subscribe(new SaveObserver());
        } else if (Objects.equals(tag, Keys.getEditStartKeyOf(keys))) {
            NotificationId notificationId = this.notificationId;
            notificationId.setStartTime(hourOfDay, minute);
            // Unlike the first pass, the edit chain opens the end picker at the stored end time.
            this.timePickerDialog = TimePickerDialog.newInstance(this, notificationId.getEndTimeHour(), notificationId.getEndTimeMinute(), true);
            this.timePickerDialog.show(this.fragmentManager, NotificationBlockView.Keys.getEditEndKeyOf(keys));
        } else if (Objects.equals(tag, Keys.getEditEndKeyOf(keys))) {
            NotificationId notificationId = this.notificationId;
            // The edit chain changes only the times. The block type is left as it is and the row
            // is saved.
            notificationId.setEndTime(hourOfDay, minute);
            this.blockTimeLabel.setText(SettingsUtilsKt.formatTimeRange(getContext(), notificationId.getStartTimeHour(), notificationId.getStartTimeMinute(), notificationId.getEndTimeHour(), notificationId.getEndTimeMinute()));
            DenotifyDatabase.PROVIDER.getDatabase(getContext()).updateNotificationIdAsync(notificationId).subscribe(new SaveObserver());
        }
    }

    public final FragmentManager getFragmentManager() {
        FragmentManager fragmentManager = this.fragmentManager;
        return fragmentManager;
    }

    public final NotificationId getNotificationId() {
        NotificationId notificationId = this.notificationId;
        return notificationId;
    }

    /**
     * With showControl false, both the button and the range are GONE. Otherwise the range is shown
     * only for TIME rows, and its label is rebuilt from the stored times.
     */
    public final void setBlockControlVisibility(boolean showControl) {
        if (showControl) {
            this.blockTypeButton.setVisibility(View.VISIBLE);
            NotificationId notificationId = this.notificationId;
            // Requires setNotificationId to have been called first, since the switch reads the
            // block type directly.
            switch (notificationId.getBlockType()) {
                case TIME:
                    this.blockTimeLayout.setVisibility(View.VISIBLE);
                    TextView textView = this.blockTimeLabel;
                    Context context = getContext();
                    textView.setText(SettingsUtilsKt.formatTimeRange(context, notificationId.getStartTimeHour(), notificationId.getStartTimeMinute(), notificationId.getEndTimeHour(), notificationId.getEndTimeMinute()));
                    return;
                default:
                    // GONE, so the range takes no space in the row.
                    this.blockTimeLayout.setVisibility(View.GONE);
                    return;
            }
        } else {
            this.blockTypeButton.setVisibility(View.GONE);
            this.blockTimeLayout.setVisibility(View.GONE);
        }
    }

    public final void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public final void setNotificationId(NotificationId notificationId) {
        this.notificationId = notificationId;
        // Converted to text with String.valueOf, so a numeric id is displayed as digits instead of
        // being taken as a string resource id.
        this.notificationIdLabel.setText(String.valueOf(notificationId.getId()));
        this.notificationTitleLabel.setText(notificationId.getTitle());
        // Only the labels and icon are bound here. The time range is filled in by
        // setBlockControlVisibility.
        updateBlockTypeIcon(notificationId.getBlockType());
    }

    /**
     * Inner class, so each save uses this view's context for the broadcast that follows it.
     */
    public final class SaveObserver implements CompletableObserver {
        @Override
        public void onSubscribe(Disposable disposable) {
        }

        @Override
        public void onError(Throwable e) {
            // Failures are logged and reported, and the in-memory values and icon keep their new
            // state.
            e.printStackTrace();
            FirebaseCrash.report(e);
        }

        @Override
        public void onComplete() {
            // Broadcast with the service's invalidate action, and sent only after the database
            // write has completed.
            Intent intent = new Intent();
            intent.setAction(NotificationsControlService.Companion.getInvalidateAction());
            getContext().sendBroadcast(intent);
        }
    }

    // Tags of the time picker dialogs
    public static final class Keys {

        /**
         * Private, so the shared keys field is the only instance.
         */
        private Keys() {
        }

        private final String getStartKey() {
            return getBlockTimeStartKey();
        }

        /**
         * Each static accessor takes the shared instance and forwards to a private getter that
         * returns the matching static tag string.
         */
        public static final String getStartKeyOf(Keys keys) {
            return keys.getStartKey();
        }

        private final String getEndKey() {
            return getBlockTimeEndKey();
        }

        public static final String getEndKeyOf(Keys keys) {
            return keys.getEndKey();
        }

        private final String getEditStartKey() {
            return getBlockTimeEditStartKey();
        }

        public static final String getEditStartKeyOf(Keys keys) {
            return keys.getEditStartKey();
        }

        private final String getEditEndKey() {
            return getBlockTimeEditEndKey();
        }

        public static final String getEditEndKeyOf(Keys keys) {
            return keys.getEditEndKey();
        }
    }
}
