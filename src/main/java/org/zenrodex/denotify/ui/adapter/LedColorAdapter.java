/*
 * Lists one row per NotificationColor value so a LED color can be picked. When a row is bound, its
 * position maps to a color through fromIndex and the color is kept in the row's binding. A tap
 * reads the color back and passes it to whatever listener the adapter holds at that moment.
 */
package org.zenrodex.denotify.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.zenrodex.denotify.databinding.LedColorItemBinding;
import org.zenrodex.denotify.model.NotificationColor;

public final class LedColorAdapter extends RecyclerView.Adapter {

    public final class LedColorViewHolder
            extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final LedColorItemBinding binding;

        public void setColor(NotificationColor color) {
            binding.setLedColor(color);
        }

        public LedColorViewHolder(LedColorItemBinding binder) {
            super(binder.getRoot());

            binding = binder;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The listener is fetched on each click, so setListener also affects rows created
            // earlier; with no listener set, taps do nothing.
            OnLedColorSelectedListener listener = getListener();
            if (listener != null) {
                NotificationColor color = binding.getLedColor();
                // A row that was never bound with a color fails here instead of passing null to
                // the listener.
                if (color == null) {
                    throw new NullPointerException();
                }
                listener.onLedColorSelected(color);
            }
        }
    }

    private OnLedColorSelectedListener listener;

    public final OnLedColorSelectedListener getListener() {
        return listener;
    }

    public final void setListener(OnLedColorSelectedListener value) {
        listener = value;
    }

    @Override
    public int getItemCount() {
        // The count follows the enum, so bind only passes indexes 0 to values().length - 1 to
        // fromIndex.
        return NotificationColor.values().length;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bind((LedColorViewHolder) holder, position);
    }

    public void bind(LedColorViewHolder holder, int position) {
        holder.setColor(NotificationColor.companion.fromIndex(position));
    }

    public LedColorViewHolder createHolder(ViewGroup parent, int viewType) {
        LedColorItemBinding binding = LedColorItemBinding.inflate(LayoutInflater.from(parent.getContext()));
        return new LedColorViewHolder(binding);
    }

    public interface OnLedColorSelectedListener {
        void onLedColorSelected(NotificationColor color);
    }
}
