/*
 * Lists Wi-Fi network names, each with a signal-strength icon, and marks the ones already chosen.
 * The adapter keeps the list of names, the chosen names and the last scan results. Each bind looks
 * up the row's name in the scan results to get a signal level, and in the chosen names to decide
 * the row's background. Tapping a row that is not chosen passes its name to the listener, which is
 * read at click time; tapping a chosen row does nothing.
 */
package org.zenrodex.denotify.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.ButterKnife;

import java.util.Iterator;
import java.util.List;

import org.zenrodex.denotify.R;
import org.zenrodex.denotify.databinding.WifiItemBinding;
import org.zenrodex.denotify.ui2.ContextExtensionsKt;

public final class WifiNetworkAdapter extends RecyclerView.Adapter {

    public final class WifiNetworkViewHolder
            extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final WifiItemBinding binding;

        private final ImageView signalIcon;

        private boolean selected;

        /**
         * The background the row had when inflated; it is put back when a reused row shows an
         * unchosen network.
         */
        private final Drawable defaultBackground;

        public WifiNetworkViewHolder(WifiItemBinding binder) {
            super(binder.getRoot());

            binding = binder;
            View findById = ButterKnife.findById(binding.getRoot(), R.id.img_wifi_signal_level);
            signalIcon = (ImageView) findById;
            defaultBackground = binding.getRoot().getBackground();
            binding.getRoot().setOnClickListener(this);
        }

        public final void bind(String ssid, List<? extends ScanResult> scanResults, List<String> selectedValues) {
            boolean isNetworkSelected;

            this.binding.setSsid(ssid);

            // Scan result of this network, if it was seen in the last scan.
            ScanResult networkScanResult = null;
            Iterator<? extends ScanResult> scanIterator = scanResults.iterator();
            while (scanIterator.hasNext()) {
                ScanResult scanResult = scanIterator.next();
                // Only the first scan result whose SSID equals the name is used. equals is called
                // on the row's name, so a scan result with a null SSID never matches.
                if (ssid.equals(scanResult.SSID)) {
                    networkScanResult = scanResult;
                    break;
                }
            }

            // calculateSignalLevel with 5 levels gives 0 to 4. A network absent from the scan gets
            // 0, the empty-bars icon.
            int signalLevel = networkScanResult != null ? WifiManager.calculateSignalLevel(networkScanResult.level, 5) : 0;
            ImageView imageView = this.signalIcon;
            Context context = this.binding.getRoot().getContext();
            imageView.setImageDrawable(
                    WifiSignalIcons.getSignalIcon(context, signalLevel));

            Iterator<String> selectedIterator = selectedValues.iterator();
            String element;
            // Searches the chosen names for this name. element ends as the match, or as null once
            // the names run out, and an empty list gives null at once.
            do {

                if (!selectedIterator.hasNext()) {
                    element = null;
                    break;
                }

                element = selectedIterator.next();
            } while (!ssid.equals(element));

            if (element != null) {
                isNetworkSelected = true;
            } else {
                isNetworkSelected = false;
            }

            this.selected = isNetworkSelected;
            if (this.selected) {
                // Chosen rows get a fixed grey background; other rows have the saved default
                // restored, because rows are reused across positions.
                itemView.setBackgroundColor(
                        ContextExtensionsKt.getColorCompat(this.binding.getRoot().getContext(), R.color.grey_300));
            } else {
                itemView.setBackground(this.defaultBackground);
            }

        }

        @Override
        public void onClick(View v) {
            // Chosen rows ignore taps, so the listener only hears about names that are not yet
            // chosen.
            if (!this.selected) {
                OnNetworkSelectedListener listener = getListener();
                if (listener != null) {
                    String ssid = this.binding.getSsid();
                    if (ssid == null) {
                        throw new NullPointerException();
                    }

                    listener.onNetworkSelected(ssid);
                }
            }

        }
    }

    private final List<String> networks;

    private final List<? extends ScanResult> lastScan;

    private final List<String> selectedNetworks;

    public final OnNetworkSelectedListener getListener() {

        return listener;
    }

    public final void setListener(OnNetworkSelectedListener listener) {
        this.listener = listener;
    }

    private OnNetworkSelectedListener listener;

    @Override
    public int getItemCount() {

        return this.networks.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bind((WifiNetworkViewHolder) holder, position);
    }

    public WifiNetworkViewHolder createHolder(ViewGroup parent, int viewType) {
        WifiItemBinding binder = WifiItemBinding.inflate(LayoutInflater.from(parent.getContext()));
        return new WifiNetworkViewHolder(binder);
    }

    /**
     * The lists are kept by reference, so changes the caller makes to them show the next time each
     * row is bound.
     */
    public WifiNetworkAdapter(List<String> networks, List<String> selected, List<? extends ScanResult> lastScan) {
        super();

        this.networks = networks;
        this.selectedNetworks = selected;
        this.lastScan = lastScan;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return createHolder(parent, viewType);
    }

    public void bind(WifiNetworkViewHolder holder, int position) {
        holder.bind(this.networks.get(position), this.lastScan, this.selectedNetworks);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public interface OnNetworkSelectedListener {
        void onNetworkSelected(String ssid);
    }
}
