package org.zenrodex.denotify.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.zenrodex.denotify.databinding.SimpleAppItemBinding;
import org.zenrodex.denotify.model.BlockedApp;
import org.zenrodex.denotify.ui2.SortedList;

/**
 * AppPickerAdapter backs the installed-app picker: one row per app with a check box. The rows shown
 * are the apps whose name contains the text given to the filter, ignoring case. Checked apps stay
 * checked while the filter hides them.
 */
public final class AppPickerAdapter extends RecyclerView.Adapter<AppPickerAdapter.SimpleAppViewHolder>
        implements Filterable {
    /**
     * Every app, in list order. The filter reads it on a worker thread, so changes and reads take
     * its lock.
     */
    private final SortedList<BlockedApp> apps = new SortedList<BlockedApp>(new BlockedApp.AppComparator());

    /**
     * The rows shown, a subset of apps in the same order. Every position used in this adapter is
     * an index into this list.
     */
    private List<BlockedApp> shownApps = new ArrayList<>();

    /**
     * Checked apps. BlockedApp equality is the package name.
     */
    private final Set<BlockedApp> checkedApps = new LinkedHashSet<>();

    /**
     * The text of the last filter run, applied again when apps are added.
     */
    private String nameFilter = "";

    private final Filter filter = new AppNameFilter();

    @Override
    public int getItemCount() {
        return shownApps.size();
    }

    @Override
    public SimpleAppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        SimpleAppItemBinding binding = SimpleAppItemBinding.inflate(LayoutInflater.from(parent.getContext()));
        return new SimpleAppViewHolder(binding);
    }

    @Override
    public void onBindViewHolder(SimpleAppViewHolder holder, int position) {
        BlockedApp app = shownApps.get(position);
        holder.bind(app, checkedApps.contains(app));
    }

    /**
     * Removes every app, the checks and the filter text.
     */
    public final void clearApps() {
        synchronized (apps) {
            apps.clear();
        }
        checkedApps.clear();
        nameFilter = "";
        shownApps = new ArrayList<>();
        notifyDataSetChanged();
    }

    public final void addApps(Collection<BlockedApp> apps) {
        synchronized (this.apps) {
            this.apps.addAll(apps);
        }
        shownApps = findApps(nameFilter);
        notifyDataSetChanged();
    }

    /**
     * The checked apps in list order, including those the filter hides. An empty selection gives
     * an empty list.
     */
    public List<BlockedApp> getSelectedApps() {
        List<BlockedApp> selectedApps = new ArrayList<>();
        synchronized (apps) {
            for (BlockedApp app : apps) {
                if (checkedApps.contains(app)) {
                    selectedApps.add(app);
                }
            }
        }
        return selectedApps;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    /**
     * The apps whose shown name contains text, ignoring case. Empty text matches every app.
     */
    private List<BlockedApp> findApps(String text) {
        String query = text.toLowerCase(Locale.getDefault());
        List<BlockedApp> found = new ArrayList<>();
        synchronized (apps) {
            for (BlockedApp app : apps) {
                if (getLabel(app).toLowerCase(Locale.getDefault()).contains(query)) {
                    found.add(app);
                }
            }
        }
        return found;
    }

    /**
     * The name the row shows: the package name when the app name is empty.
     */
    private static String getLabel(BlockedApp app) {
        return TextUtils.isEmpty(app.getAppName()) ? app.getPackageName() : app.getAppName();
    }

    /**
     * Matches on a worker thread; the result is shown on the thread that called filter.
     */
    private final class AppNameFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<BlockedApp> found = findApps(constraint == null ? "" : constraint.toString());
            FilterResults results = new FilterResults();
            results.values = found;
            results.count = found.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            nameFilter = constraint == null ? "" : constraint.toString();
            shownApps = (List<BlockedApp>) results.values;
            notifyDataSetChanged();
        }
    }

    /**
     * SimpleAppViewHolder shows one app and its check box.
     */
    public final class SimpleAppViewHolder extends RecyclerView.ViewHolder
            implements CompoundButton.OnCheckedChangeListener {
        private final SimpleAppItemBinding binding;

        public SimpleAppViewHolder(SimpleAppItemBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        /**
         * The box listener is removed while the box is set, so binding a recycled row does not
         * change the selection.
         */
        public void bind(BlockedApp app, boolean checked) {
            binding.setApp(app);

            binding.checkBox.setOnCheckedChangeListener(null);
            binding.checkBox.setChecked(checked);
            binding.checkBox.setOnCheckedChangeListener(this);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            BlockedApp app = binding.getApp();
            if (app != null) {
                if (isChecked) {
                    checkedApps.add(app);
                } else {
                    checkedApps.remove(app);
                }
            }
        }
    }
}
