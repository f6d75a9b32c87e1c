/*
 * Lists AppNotification items in the order kept by a SortedList with a newest-first comparator,
 * and tracks a multi-selection of them by position. Items enter through addNotification or addAll
 * and leave through removeAt, removeNotification or removeAll. Each of these shifts the selected
 * positions in step with the list and sends the matching insert or remove notice. Rows show as
 * activated when their position is selected, and toggleSelection and clearSelection rebind only
 * the rows they change. When nothing is selected, tapping a row loads the stored app for that
 * notification off the main thread, fills in its label and icons, and passes it to the listener.
 */
package org.zenrodex.denotify.ui.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.reactivex.Maybe;
import io.reactivex.MaybeEmitter;
import io.reactivex.MaybeOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.zenrodex.denotify.R;
import org.zenrodex.denotify.databinding.NotificationItemBinding;
import org.zenrodex.denotify.db.DenotifyDatabase;
import org.zenrodex.denotify.model.AppNotification;
import org.zenrodex.denotify.model.BlockedApp;
import org.zenrodex.denotify.ui.fragment.AppSelectionListener;
import org.zenrodex.denotify.ui2.DateFormatsKt;
import org.zenrodex.denotify.ui2.IconCache;
import org.zenrodex.denotify.ui2.SettingsUtilsKt;
import org.zenrodex.denotify.ui2.SortedList;

public final class NotificationsAdapter extends RecyclerView.Adapter {

    public final class NotificationViewHolder
            extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView timeView;

        private final NotificationItemBinding binding;

        /**
         * Copied from the adapter when the holder is created, so a later setListener call does not
         * reach holders that already exist.
         */
        private AppSelectionListener listener;

        public final NotificationItemBinding getBinding() {
            return binding;
        }

        public final void bind(AppNotification notification, boolean selected) {
            binding.setNotification(notification);
            // The time text is formatted with the date format from settings on every bind, so a
            // changed setting shows the next time a row is bound.
            timeView.setText(DateFormatsKt.formatDate(notification.getTimestamp(), SettingsUtilsKt.getDateFormat()));
            // Activated state is how selection shows. It is set on every bind because rows are
            // reused for other positions, so unselected rows must be cleared too.
            binding.getRoot().setActivated(selected);
        }

        public NotificationViewHolder(NotificationItemBinding binder, AppSelectionListener listener) {
            super(binder.getRoot());

            this.binding = binder;
            this.listener = listener;
            itemView.setOnClickListener(this);

            View findViewById = itemView.findViewById(R.id.lbl_notification_time);
            this.timeView = (TextView) findViewById;
        }

        @Override
        public void onClick(View v) {
            final AppSelectionListener listener = this.listener;

            // Taps open the app only while no item is selected; during a selection this handler
            // does nothing. getSelectedNotifications builds a fresh list on each call.
            if (listener != null && getSelectedNotifications().isEmpty()) {
                final AppNotification notification = binding.getNotification();

                if (notification != null) {
                    // Look up the stored app of this notification, fill in its label and icons,
                    // then hand it to the listener. The lookup runs on an io thread; the listener
                    // touches views, so it is called on the main thread.
                    Maybe.create(new MaybeOnSubscribe<BlockedApp>() {
                        @Override
                        public final void subscribe(MaybeEmitter<BlockedApp> emitter) {
                            Context context = binding.getRoot().getContext();
                            BlockedApp app = DenotifyDatabase.PROVIDER.getDatabase(context)
                                    .findApp(notification.getNotificationId().getPackageName());
                            // If no stored app matches the package, the Maybe completes empty and
                            // the listener is never called.
                            if (app != null) {
                                emitter.onSuccess(app);
                            }
                            emitter.onComplete();
                        }
                    }).doOnSuccess(new Consumer<BlockedApp>() {
                        @Override
                        public final void accept(BlockedApp app) {
                            // This runs on the io thread because observeOn comes after it, so the
                            // package manager and icon lookups stay off the main thread. If a
                            // lookup throws NameNotFoundException, the remaining fields are left
                            // unfilled and the app is still passed on.
                            PackageManager packageManager = binding.getRoot().getContext().getPackageManager();
                            try {
                                // Keeps the catch clause below valid for the checked exception.
                                if (false) {
                                    throw (PackageManager.NameNotFoundException) null;
                                }
                                IconCache iconCache = IconCache.instance;
                                CharSequence appLabel = iconCache.getAppLabel(packageManager, app.getPackageName());
                                app.setAppName(appLabel != null ? appLabel.toString() : null);
                                app.setIconResId(IconCache.instance.getAppIconResId(packageManager, app.getPackageName()));

                                Context context = binding.getRoot().getContext();
                                app.setIcon(IconCache.instance.getAppIcon(context, app.getPackageName()));
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }

                        }
                    }).hide().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<BlockedApp>() {
                        @Override
                        public final void accept(BlockedApp app) {
                            // Runs on the main thread; an error anywhere in the chain goes to
                            // ErrorLogger instead of reaching here.
                            listener.editApp(app);
                        }
                    }, ErrorLogger.INSTANCE);
                }
            }

        }
    }

    private AppSelectionListener listener;

    public final void setListener(AppSelectionListener listener) {
        this.listener = listener;
    }

    public final void addNotification(AppNotification notification) {
        notifications.add(notification);
        // The position is read back with indexOf after the add, so the selection shift and the
        // insert notice both use the place where the list put the item. That position is passed to
        // shiftSelection with a delta of +1.
        selectedPositions = AppListAdapter.shiftSelection(selectedPositions, notifications.indexOf(notification), 1);
        notifyItemInserted(notifications.indexOf(notification));
    }

    private List<AppNotification> notifications = new SortedList<>(new AppNotification.NewestFirstComparator());

    public final void clear() {
        notifications.clear();
        notifyDataSetChanged();
    }

    /**
     * This set holds positions, not items. Adding and removing items shift it so that it stays on
     * the same items; clearing items leaves it as it is.
     */
    private Set<Integer> selectedPositions = new LinkedHashSet<>();

    public int getSelectedCount() {
        return selectedPositions.size();
    }

    public final void removeAt(int position) {
        // A negative position is ignored. removeNotification relies on this when indexOf returns
        // -1 for an item that is not in the list.
        if (position >= 0) {
            notifications.remove(position);
            // The selection is shifted by -1 from the removed position before the remove notice is
            // sent.
            selectedPositions = AppListAdapter.shiftSelection(selectedPositions, position, -1);
            notifyItemRemoved(position);
        }
    }

    public List<AppNotification> getSelectedNotifications() {
        Iterable items = (Iterable) notifications;
        // Walks the list with a running index and keeps items whose index is in the selected set.
        // The result follows list order, not the order of selection. Selected positions past the
        // end match nothing, and an empty selection gives an empty list.
        Collection selected = (Collection) (new ArrayList());
        int index = 0;

        for (Object item : items) {
            int position = index++;

            if (selectedPositions.contains(position)) {
                selected.add(item);
            }
        }

        return (List) selected;
    }

    @Override
    public long getItemId(int position) {
        return 0L;
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }

    public void bind(NotificationViewHolder holder, int position) {
        // Each row gets its item plus whether its position is in the selected set.
        holder.bind(notifications.get(position), selectedPositions.contains(position));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bind((NotificationViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return this.createHolder(parent, viewType);
    }

    public final void removeAll(Collection<AppNotification> notifications) {
        Iterator iterator = notifications.iterator();

        while (iterator.hasNext()) {
            AppNotification notification = (AppNotification) iterator.next();
            // Each item is found by an equality lookup, so items not in the list are skipped, and
            // each removal sends its own notice.
            this.removeNotification(notification);
        }

    }

    public final void addAll(List<AppNotification> list) {
        Iterator iterator = list.iterator();

        while (iterator.hasNext()) {
            AppNotification notification = (AppNotification) iterator.next();
            // Items are added one at a time so each gets its own position lookup, selection shift
            // and insert notice.
            this.addNotification(notification);
        }

    }

    public final void removeNotification(AppNotification notification) {
        this.removeAt(this.notifications.indexOf(notification));
    }

    public void toggleSelection(int position) {
        if (selectedPositions.contains(position)) {
            // The int is boxed to an Integer, so this removes the position value from the set.
            selectedPositions.remove(position);
        } else {
            selectedPositions.add(position);
        }

        // Only the toggled row is rebound, which updates its activated state.
        notifyItemChanged(position);
    }

    public void clearSelection() {
        Set previousSelection = this.selectedPositions;
        // The new empty set is in place before the notices go out, so the rows rebound for these
        // positions are drawn as unselected.
        this.selectedPositions = new LinkedHashSet<>();
        Iterator iterator = previousSelection.iterator();

        while (iterator.hasNext()) {
            int position = (Integer) iterator.next();
            notifyItemChanged(position);
        }

    }

    public NotificationViewHolder createHolder(ViewGroup parent, int viewType) {
        NotificationItemBinding binding = NotificationItemBinding.inflate(LayoutInflater.from(parent.getContext()));
        AppSelectionListener currentListener = this.listener;

        // The holder keeps the listener set at this moment; see the holder's listener field.
        return new NotificationViewHolder(binding, currentListener);
    }
}
