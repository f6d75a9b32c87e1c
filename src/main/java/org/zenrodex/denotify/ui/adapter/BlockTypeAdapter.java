/*
 * Shows one selectable row per blocking mode in a RecyclerView, for either app-level or
 * notification-level blocking. The constructor loads two parallel resource arrays: display names
 * and numeric values. Each row is bound with the name at its position and the BlockMode built from
 * the value at the same position. A tap reads that mode back from the row's binding and passes it
 * to the adapter's listener. The listener is looked up at click time, so one set after rows exist
 * still receives taps.
 */
package org.zenrodex.denotify.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.zenrodex.denotify.R;
import org.zenrodex.denotify.databinding.BlockTypeItemBinding;
import org.zenrodex.denotify.model.BlockMode;

public final class BlockTypeAdapter extends RecyclerView.Adapter {

    public enum BlockOptionsType {
        APPLICATION_BLOCK_OPTIONS,
        NOTIFICATION_BLOCK_OPTIONS
    }

    private String[] blockTypeNames;

    private int[] blockTypeValues;

    public BlockTypeAdapter(Context context, BlockOptionsType type) {
        super();

        // Any type other than APPLICATION_BLOCK_OPTIONS, including null, loads the notification
        // arrays. The two arrays must line up index by index. The values array must be at least as
        // long as the names array, because the item count comes from names and both arrays are
        // read at the same position.
        if (type == BlockOptionsType.APPLICATION_BLOCK_OPTIONS) {
            blockTypeNames = context.getResources().getStringArray(R.array.app_block_type);
            blockTypeValues = context.getResources().getIntArray(R.array.app_block_type_values);
        } else {
            blockTypeNames = context.getResources().getStringArray(R.array.notification_block_type);
            blockTypeValues = context.getResources().getIntArray(R.array.notification_block_type_values);
        }
    }

    public final class BlockTypeViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        private final BlockTypeItemBinding binding;

        public BlockTypeViewHolder(BlockTypeItemBinding binder) {
            super(binder.getRoot());

            binding = binder;
            itemView.setOnClickListener(this);
        }

        public final void bind(String name, long id) {
            binding.setName(name);
            binding.setBlockType(BlockMode.companion.fromId(id));
        }

        @Override
        public void onClick(View v) {
            OnBlockTypeSelectedListener listener = getListener();
            if (listener != null) {
                BlockMode blockType = binding.getBlockType();
                // A row whose binding holds no mode fails here instead of handing null to the
                // listener.
                if (blockType == null) {
                    throw new NullPointerException();
                }

                listener.onBlockTypeSelected(blockType);
            }
        }
    }

    public final OnBlockTypeSelectedListener getListener() {
        return listener;
    }

    public final void setListener(OnBlockTypeSelectedListener listener) {
        this.listener = listener;
    }

    private OnBlockTypeSelectedListener listener;

    @Override
    public int getItemCount() {
        return blockTypeNames.length;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bind((BlockTypeViewHolder) holder, position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is its resource value, the same number that bind turns into a BlockMode
        // through fromId.
        return blockTypeValues[position];
    }

    public void bind(BlockTypeAdapter.BlockTypeViewHolder holder, int position) {
        holder.bind(blockTypeNames[position], blockTypeValues[position]);
    }

    public BlockTypeAdapter.BlockTypeViewHolder createHolder(ViewGroup parent, int viewType) {
        BlockTypeItemBinding binding = BlockTypeItemBinding.inflate(LayoutInflater.from(parent.getContext()));
        return new BlockTypeViewHolder(binding);
    }

    public interface OnBlockTypeSelectedListener {
        void onBlockTypeSelected(BlockMode blockType);
    }
}
