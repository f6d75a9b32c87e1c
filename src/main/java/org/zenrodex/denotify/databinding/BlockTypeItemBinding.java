package org.zenrodex.denotify.databinding;

import android.view.LayoutInflater;
import android.view.View;

/**
 * Binds one block-mode option to a list_item_block_type row: the name goes into the label and the
 * mode's tinted icon into the image. A null mode leaves the icon empty.
 */
public class BlockTypeItemBinding extends android.databinding.ViewDataBinding {
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final android.util.SparseIntArray sViewsWithIds = null;
    // views
    public final android.widget.ImageView icon;
    public final android.widget.TextView label;
    private final android.widget.RelativeLayout root;
    // variables
    private String name;
    private org.zenrodex.denotify.model.BlockMode blockType;

    /**
     * All bits start set, so the first pass binds both views. 0x1 marks a new name, 0x2 a new mode
     * and 0x4 a full rebind.
     */
    private long dirtyFlags = 0xffffffffffffffffL;

    public BlockTypeItemBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Slots 0 to 2 hold root, icon and label.
        final Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.icon = (android.widget.ImageView) bindings[1];
        this.icon.setTag(null);
        this.label = (android.widget.TextView) bindings[2];
        this.label.setTag(null);
        this.root = (android.widget.RelativeLayout) bindings[0];
        this.root.setTag(null);
        setRootTag(root);
        // rebind dirty flags
        invalidateAll();
    }

    public static BlockTypeItemBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, android.databinding.DataBindingUtil.getDefaultComponent());
    }

    public static BlockTypeItemBinding inflate(LayoutInflater inflater, android.databinding.DataBindingComponent bindingComponent) {
        return bind(inflater.inflate(org.zenrodex.denotify.R.layout.list_item_block_type, null, false), bindingComponent);
    }

    public static BlockTypeItemBinding bind(View view, android.databinding.DataBindingComponent bindingComponent) {
        if (!"layout/list_item_block_type_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new BlockTypeItemBinding(bindingComponent, view);
    }

    public void setName(String name) {
        this.name = name;
        synchronized (this) {
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(5);  // BR.name
        super.requestRebind();
    }

    public org.zenrodex.denotify.model.BlockMode getBlockType() {
        return blockType;
    }

    public void setBlockType(org.zenrodex.denotify.model.BlockMode blockType) {
        this.blockType = blockType;
        synchronized (this) {
            dirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(3);  // BR.blockType
        super.requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        switch (variableId) {
            case 5: // BR.name
                setName((String) variable);
                return true;
            case 3: // BR.blockType
                setBlockType((org.zenrodex.denotify.model.BlockMode) variable);
                return true;
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable field is registered, so there is nothing to react to.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            // Read and clear in one locked step, so a value set during the update is bound on the
            // next pass.
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }

        java.lang.String name = this.name;
        org.zenrodex.denotify.model.BlockMode blockType = this.blockType;
        android.graphics.drawable.Drawable blockTypeTintedIcon = null;

        if ((dirtyFlags & 0x6L) != 0) {

                if (blockType != null) {
                    // read ResourceDrawables.getTintedIconDrawable(blockType, getRoot().getContext())
                    blockTypeTintedIcon = org.zenrodex.denotify.ui2.ResourceDrawablesKt.getTintedIconDrawable(blockType, getRoot().getContext());
                }
        }
        // batch finished
        if ((dirtyFlags & 0x6L) != 0) {

                android.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.icon, blockTypeTintedIcon);
        }
        if ((dirtyFlags & 0x5L) != 0) {

                android.databinding.adapters.TextViewBindingAdapter.setText(this.label, name);
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return dirtyFlags != 0;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
        // 0x4 on its own is enough to bind both views.
        dirtyFlags = 0x4L;
        }
        requestRebind();
    }
}
