/*
 * Feeds a RecyclerView with BlockedApp rows, kept in a SortedList ordered by AppComparator.
 * Multi-selection is stored as row positions, so each insert or removal rewrites the selection
 * through shiftSelection to keep it on the same items. Each view holder binds one app and opens a
 * block-type dialog. Picking a mode updates the app, saves it and its notification ids on an io
 * thread, then broadcasts the service's invalidate action. Tapping a row opens the editor through
 * the callback, but only while nothing is selected.
 */
package org.zenrodex.denotify.ui.adapter;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;

import io.reactivex.Completable;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import kotlin.Unit;

import org.zenrodex.denotify.R;
import org.zenrodex.denotify.databinding.AppItemBinding;
import org.zenrodex.denotify.db.DenotifyDatabase;
import org.zenrodex.denotify.model.BlockMode;
import org.zenrodex.denotify.model.BlockedApp;
import org.zenrodex.denotify.model.NotificationId;
import org.zenrodex.denotify.service.NotificationsControlService;
import org.zenrodex.denotify.ui.fragment.AppSelectionListener;
import org.zenrodex.denotify.ui2.ResourceDrawablesKt;
import org.zenrodex.denotify.ui2.SettingsUtilsKt;
import org.zenrodex.denotify.ui2.SortedList;

/**
 * AppListAdapter is responsible for managing the application data in {@link SortedList} and
 * providing access to the associated view holders.
 */
public final class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.AppViewHolder> {
    /**
     * Row positions everywhere in this class are indexes into this sorted order.
     */
    private final SortedList<BlockedApp> apps = new SortedList<BlockedApp>(new BlockedApp.AppComparator());

    /**
     * Holds positions, not items. The field is replaced rather than edited by shiftSelection and
     * refreshSelection, and LinkedHashSet keeps the order in which positions were added.
     */
    private Set<Integer> selectedPositions = new LinkedHashSet<>();
    /**
     * May be null; every use below checks it first.
     */
    private AppSelectionListener callback;

    @Override
    public int getItemCount() {
        return apps.size();
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createAppViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(AppViewHolder holder, int position) {
        bindAppViewHolder(holder, position);
    }

    public final void removeApps(Collection<BlockedApp> apps) {
        for (BlockedApp app : apps) {
            removeApp(app);
        }
    }

    public final void removeApp(BlockedApp app) {
        // The index is read before removal, because after remove the app is no longer in the list.
        final int position = apps.indexOf(app);
        apps.remove(app);
        // Shifting by -1 drops the removed row from the selection and moves the selected rows
        // below it up by one.
        selectedPositions = shiftSelection(selectedPositions, position, -1);

        notifyItemRemoved(position);
    }

    public void bindAppViewHolder(AppViewHolder holder, int position) {
        holder.bind(apps.get(position), selectedPositions.contains(position));
    }

    public final void setCallback(AppSelectionListener callback) {
        this.callback = callback;
    }

    public final void addApps(Collection<BlockedApp> apps) {
        for (BlockedApp app : apps) {
            addApp(app);
        }
    }

    public final void addApp(BlockedApp app) {
        // The SortedList decides where the app lands, so its index is looked up after adding. For
        // example, with {2, 5} selected, an insert at 3 turns the selection into {2, 6}.
        apps.add(app);
        selectedPositions = shiftSelection(selectedPositions, apps.indexOf(app), 1);
        notifyItemInserted(apps.indexOf(app));
    }

    /**
     * Keeps a selection of positions on the same items when a row is inserted (by 1) or removed
     * (by -1) at position: the rows below it move by one, and a removed row leaves the selection.
     */
    static Set<Integer> shiftSelection(Set<Integer> selectedPositions, int position, int by) {
        Set<Integer> shiftedPositions = new LinkedHashSet<>();
        for (int selected : selectedPositions) {
            // Removal example: {1, 4, 6} with position 4 removed gives {1, 5}. On insert no entry
            // is dropped, and a selected row at the insert position becomes position + 1, because
            // the new row takes its place.
            if (by > 0 || selected != position) {
                shiftedPositions.add(selected >= position ? selected + by : selected);
            }
        }
        return shiftedPositions;
    }

    public AppViewHolder createAppViewHolder(ViewGroup parent, int viewType) {
        // The binding is inflated with no parent view, so the row's root gets no layout params
        // from the RecyclerView.
        AppItemBinding binding = AppItemBinding.inflate(LayoutInflater.from(parent.getContext()));
        return new AppViewHolder(binding);
    }

    public final AppSelectionListener getCallback() {
        return callback;
    }

    public final void clearApps() {
        apps.clear();
        notifyDataSetChanged();
    }

    public void refreshSelection() {
        // This is not a copy. The old set is kept aside while the field gets a fresh empty set, so
        // no position counts as selected from here on. Each old position is then passed to
        // notifyItemChanged.
        Set<Integer> clonedSelectedPositions = selectedPositions;
        selectedPositions = new LinkedHashSet<>();

        // Each formerly selected row is rebound with selected false, which clears its activated
        // highlight.
        for (int position : clonedSelectedPositions) {
            notifyItemChanged(position);
        }
    }

    public void toggleSelection(int position) {
        if (selectedPositions.contains(position)) {
            selectedPositions.remove(position);
        } else {
            selectedPositions.add(position);
        }

        // The rebind that follows updates the row's activated state to match the set.
        notifyItemChanged(position);
    }

    public int getSelectedCount() {
        return selectedPositions.size();
    }

    public List<BlockedApp> getSelectedApps() {
        List<BlockedApp> selectedApps = new ArrayList<>();
        int position = 0;
        // Positions are counted while walking the sorted list, so the result follows list order,
        // not the order of selection.
        for (BlockedApp app : apps) {
            if (selectedPositions.contains(position)) {
                selectedApps.add(app);
            }
            position++;
        }
        return selectedApps;
    }

    /**
     * AppViewHolder is used to provide access to the view components of a
     * {@link BlockedApp} data item.
     */
    public final class AppViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final AppItemBinding binding;

        private final RelativeLayout appInfoLayout;
        private final ImageButton blockTypeButton;
        /**
         * One adapter per holder; its listener is replaced on every bind so that it acts on the
         * app currently shown.
         */
        private final BlockTypeAdapter blockOptions;

        /**
         * The most recently shown block-type dialog, kept so the listener can close it after a
         * choice.
         */
        private MaterialDialog dialog;

        public AppViewHolder(AppItemBinding binding) {
            super(binding.getRoot());
            this.binding = binding;

            this.appInfoLayout = (RelativeLayout) ButterKnife.findById(this.binding.getRoot(), R.id.layout_app_info);
            this.blockTypeButton = (ImageButton) ButterKnife.findById(this.binding.getRoot(), R.id.btn_select_block_type);
            this.blockOptions = new BlockTypeAdapter(this.binding.getRoot().getContext(), BlockTypeAdapter.BlockOptionsType.APPLICATION_BLOCK_OPTIONS);

            // A tap on the whole row goes to onClick below.
            this.binding.getRoot().setOnClickListener(this);
        }

        public void bind(final BlockedApp app, boolean selected) {
            binding.setApp(app);

            appInfoLayout.setActivated(selected);

            blockOptions.setListener(new BlockTypeAdapter.OnBlockTypeSelectedListener() {
                @Override
                public void onBlockTypeSelected(BlockMode blockType) {
                    // Choosing TIME for an app with no time set leaves the bound app unchanged. A
                    // TIME copy goes to the callback, whose edit screen starts the time pickers.
                    if (blockType == BlockMode.TIME && binding.getApp() != null && !binding.getApp().isTimeSet()) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }

                        if (AppListAdapter.this.getCallback() != null) {
                            final BlockedApp app = new BlockedApp(binding.getApp());
                            app.setBlockMode(blockType);

                            AppListAdapter.this.getCallback().editApp(app);
                        }

                        return;
                    }

                    // The app is updated in place before saving, so the row and the stored record
                    // show the new mode.
                    if (binding.getApp() != null) {
                        binding.getApp().setBlockMode(blockType);
                    }

                    setBlockIcon(blockTypeButton, blockType);

                    if (dialog != null) {
                        dialog.dismiss();
                    }

                    // Saves the app passed to bind along with each of its notification records.
                    // With no observeOn, the broadcast is sent from the io thread once saving
                    // succeeds, and any error goes to CrashReporter instead.
                    Completable.fromCallable(new Callable<Object>() {
                        @Override
                        public Object call() {
                            DenotifyDatabase database = DenotifyDatabase.PROVIDER.getDatabase(binding.getRoot().getContext());
                            database.saveApp(app);

                            for (NotificationId record : app.getNotifications().values()) {
                                database.updateNotificationId(record);
                            }

                            return Unit.INSTANCE;
                        }
                    }).subscribeOn(Schedulers.io()).subscribe(new Action() {
                        @Override
                        public final void run() {
                            Intent intent = new Intent();
                            intent.setAction(NotificationsControlService.Companion.getInvalidateAction());
                            binding.getRoot().getContext().sendBroadcast(intent);
                        }
                    }, CrashReporter.INSTANCE);


                    // TIME only gets here when a time is already set, because the branch above
                    // returns otherwise, so the toast always has a range to show. CONTENT with no
                    // filters opens the editor so filters can be added.
                    switch (blockType) {
                        case TIME:
                            Toast.makeText(binding.getRoot().getContext(), SettingsUtilsKt.formatTimeRange(binding.getRoot().getContext(),
                                    binding.getApp().getStartHour(),
                                    binding.getApp().getStartMinute(),
                                    binding.getApp().getEndHour(),
                                    binding.getApp().getEndMinute()), Toast.LENGTH_SHORT).show();
                            break;
                        case CONTENT:
                            if (!binding.getApp().hasContentFilters() && AppListAdapter.this.getCallback() != null) {
                                AppListAdapter.this.getCallback().editApp(binding.getApp());
                            }
                            break;
                        default:
                            break;
                    }
                }
            });

            this.blockTypeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // A new dialog is built on every click and stored in the field, replacing the
                    // previous reference.
                    dialog = new MaterialDialog.Builder(binding.getRoot().getContext())
                        .title(R.string.select_block_type)
                        .negativeText(R.string.cancel)
                        .negativeColorRes(R.color.text_inactive)
                        .adapter(blockOptions, null)
                        .build();

                    dialog.show();

                }
            });
        }

        @Override
        public void onClick(View v) {
            BlockedApp app = binding.getApp();

            // While any row is selected, a tap opens no editor. getSelectedApps walks the whole
            // list on each tap.
            if (app != null && getSelectedApps().isEmpty()) {
                if (AppListAdapter.this.getCallback() != null) {
                    AppListAdapter.this.getCallback().editApp(app);
                }
            }
        }
    }

    /**
     * A function utility that sets the drawable of the provided button depending
     * on the provided {@link BlockMode} value.
     */
    private void setBlockIcon(ImageButton button, BlockMode blockMode) {
        // Shows the tinted icon for the mode and makes the button non-focusable.
        button.setImageDrawable(ResourceDrawablesKt.getTintedIconDrawable(blockMode, button.getContext()));
        button.setFocusable(false);
    }
}
