/*
 * Binds a network SSID string to a list row built from list_item_wifi_network by writing the
 * string into one TextView. setSsid or setVariable stores the string, sets bit 0x1 and requests a
 * rebind. executeBindings takes and clears the flags under the lock and writes the label when bit
 * 0x1 or 0x2 was set. The signal-level ImageView is mapped by id, and the binding never writes to
 * it.
 */
package org.zenrodex.denotify.databinding;

import android.view.LayoutInflater;
import android.view.View;

public class WifiItemBinding extends android.databinding.ViewDataBinding {
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        // The signal image has no binding expression, so it is found by id into slot 2. Having no
        // binding tag, it is not cleared in the constructor.
        sViewsWithIds.put(org.zenrodex.denotify.R.id.img_wifi_signal_level, 2);
    }
    // views
    public final android.widget.ImageView signalIcon;
    public final android.widget.TextView ssidLabel;
    private final android.widget.RelativeLayout root;
    // variables
    private String ssid;

    private long dirtyFlags = 0xffffffffffffffffL;

    public WifiItemBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Three slots: root 0 and ssidLabel 1 come from binding tags, and signalIcon 2 comes from
        // the id table.
        final Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.signalIcon = (android.widget.ImageView) bindings[2];
        this.ssidLabel = (android.widget.TextView) bindings[1];
        this.ssidLabel.setTag(null);
        this.root = (android.widget.RelativeLayout) bindings[0];
        this.root.setTag(null);
        setRootTag(root);
        // rebind dirty flags
        invalidateAll();
    }

    public static WifiItemBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, android.databinding.DataBindingUtil.getDefaultComponent());
    }

    public static WifiItemBinding inflate(LayoutInflater inflater, android.databinding.DataBindingComponent bindingComponent) {
        return bind(inflater.inflate(org.zenrodex.denotify.R.layout.list_item_wifi_network, null, false), bindingComponent);
    }

    public static WifiItemBinding bind(View view, android.databinding.DataBindingComponent bindingComponent) {
        // Accepts only a root tagged layout/list_item_wifi_network_0 and throws a RuntimeException
        // that shows the actual tag.
        if (!"layout/list_item_wifi_network_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new WifiItemBinding(bindingComponent, view);
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        // The string is stored as given, null included, and is passed to the label unchanged on
        // the next pass.
        this.ssid = ssid;
        synchronized (this) {
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(6);  // BR.ssid
        super.requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        switch (variableId) {
            // Id 6 is BR.ssid. A value that is not a String throws ClassCastException, and any
            // other id returns false.
            case 6: // BR.ssid
                setSsid((String) variable);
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

        // No intermediate values or branch bits are needed, so this pass reads the field and
        // writes the label directly.
        java.lang.String ssid = this.ssid;

        // batch finished
        if ((dirtyFlags & 0x3L) != 0) {

                android.databinding.adapters.TextViewBindingAdapter.setText(this.ssidLabel, ssid);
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
        // Replaces any pending bits with 0x2, so the next pass rewrites the label even if setSsid
        // was never called.
        dirtyFlags = 0x2L;
        }
        requestRebind();
    }
}
