/*
 * Binds one NotificationColor to a list row built from the list_item_led_color layout. An
 * ImageView gets a circle drawable made for the color, and a TextView gets the color's label
 * string resource. setLedColor or setVariable stores the color, marks bit 0x1 and requests a
 * rebind. executeBindings later takes and clears the dirty flags under the lock and writes both
 * views in one batch.
 */
package org.zenrodex.denotify.databinding;

import android.view.LayoutInflater;
import android.view.View;

import org.zenrodex.denotify.R;
import org.zenrodex.denotify.model.NotificationColor;
import org.zenrodex.denotify.ui2.CircleIconKt;

public class LedColorItemBinding extends android.databinding.ViewDataBinding {
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final android.util.SparseIntArray sViewsWithIds = null;
    // views
    public final android.widget.ImageView icon;
    public final android.widget.TextView label;
    private final android.widget.RelativeLayout root;
    // variables
    private NotificationColor ledColor;

    /**
     * Every bit starts set. The constructor's invalidateAll then narrows the value to 0x2, and
     * executeBindings tests only bits 0x1 and 0x2.
     */
    private long dirtyFlags = 0xffffffffffffffffL;

    public LedColorItemBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Three views are mapped by binding index: root 0, label 1 and icon 2. Each tag is cleared
        // once its view is captured.
        final Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.icon = (android.widget.ImageView) bindings[2];
        this.icon.setTag(null);
        this.label = (android.widget.TextView) bindings[1];
        this.label.setTag(null);
        this.root = (android.widget.RelativeLayout) bindings[0];
        this.root.setTag(null);
        setRootTag(root);
        // rebind dirty flags
        invalidateAll();
    }

    public static LedColorItemBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, android.databinding.DataBindingUtil.getDefaultComponent());
    }

    public static LedColorItemBinding inflate(LayoutInflater inflater, android.databinding.DataBindingComponent bindingComponent) {
        return bind(inflater.inflate(R.layout.list_item_led_color, null, false), bindingComponent);
    }

    public static LedColorItemBinding bind(View view, android.databinding.DataBindingComponent bindingComponent) {
        // Rejects any view not inflated from list_item_led_color and reports the tag it found.
        if (!"layout/list_item_led_color_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new LedColorItemBinding(bindingComponent, view);
    }

    public NotificationColor getLedColor() {
        return ledColor;
    }

    /**
     * If setLedColor runs again before the scheduled pass, it replaces the color, so only the
     * latest color is drawn.
     */
    public void setLedColor(NotificationColor ledColor) {
        this.ledColor = ledColor;
        synchronized (this) {
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(4);  // BR.ledColor
        super.requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        switch (variableId) {
            // BR.ledColor is id 4 for this layout. Any other id returns false, which tells the
            // caller the variable does not belong here.
            case 4: // BR.ledColor
                setLedColor((NotificationColor) variable);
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
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }

        android.graphics.drawable.Drawable ledColorCircleIcon = null;
        int ledColorLabelRes = 0;
        NotificationColor ledColor = this.ledColor;

        // With a null color, the label resource id stays 0, and the circle icon is still requested
        // with null as the color.
        if ((dirtyFlags & 0x3L) != 0) {



                if (ledColor != null) {
                    // read ledColor.getLabelRes()
                    ledColorLabelRes = ledColor.getLabelRes();
                }
                // read CircleIcon.getCircleIcon(ledColor, getRoot().getContext())
                ledColorCircleIcon = CircleIconKt.getCircleIcon(ledColor, getRoot().getContext());
        }
        // batch finished
        if ((dirtyFlags & 0x3L) != 0) {

                android.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.icon, ledColorCircleIcon);
                // A string resource id is passed, not text, so the TextView looks the string up in
                // its own resources.
                this.label.setText(ledColorLabelRes);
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
        // Replaces every pending bit with 0x2, which makes the next pass rewrite both views.
        dirtyFlags = 0x2L;
        }
        requestRebind();
    }
}
