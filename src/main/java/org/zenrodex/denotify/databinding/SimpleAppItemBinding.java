/*
 * Binds one BlockedApp to a plain list row built from list_item_apps_simple, which holds an icon,
 * a name label and a checkbox. setApp or setVariable passes in the app, sets bit 0x1 and requests
 * a rebind. executeBindings then snapshots and clears the shared flags under the lock and loads
 * the app's icon and name. When the name is empty it falls back to the package name, and then it
 * writes the icon and the label. The checkbox is only looked up by id, and this binding never sets
 * its state.
 */
package org.zenrodex.denotify.databinding;

import android.view.LayoutInflater;
import android.view.View;

public class SimpleAppItemBinding extends android.databinding.ViewDataBinding {
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        // The checkbox has no binding expression, so it is located by id into slot 3 instead of by
        // a binding tag.
        sViewsWithIds.put(org.zenrodex.denotify.R.id.checkbox_app, 3);
    }
    // views
    public final android.widget.CheckBox checkBox;
    public final android.widget.ImageView icon;
    public final android.widget.TextView label;
    private final android.widget.RelativeLayout root;
    // variables
    private org.zenrodex.denotify.model.BlockedApp app;

    /**
     * Only bits 0x1 and 0x2 are set from outside. Bits 0x4 and 0x8 are added to the local copy
     * inside executeBindings.
     */
    private long dirtyFlags = 0xffffffffffffffffL;

    public SimpleAppItemBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Slots: root 0, icon 1 and label 2 come from binding tags, and checkBox 3 comes from the
        // id table. This is why the checkbox alone has no tag to clear.
        final Object[] bindings = mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds);
        this.checkBox = (android.widget.CheckBox) bindings[3];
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

    public static SimpleAppItemBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, android.databinding.DataBindingUtil.getDefaultComponent());
    }

    public static SimpleAppItemBinding inflate(LayoutInflater inflater, android.databinding.DataBindingComponent bindingComponent) {
        return bind(inflater.inflate(org.zenrodex.denotify.R.layout.list_item_apps_simple, null, false), bindingComponent);
    }

    public static SimpleAppItemBinding bind(View view, android.databinding.DataBindingComponent bindingComponent) {
        // Only a root tagged layout/list_item_apps_simple_0 passes. Any other tag throws a
        // RuntimeException that includes the tag found.
        if (!"layout/list_item_apps_simple_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new SimpleAppItemBinding(bindingComponent, view);
    }

    public org.zenrodex.denotify.model.BlockedApp getApp() {
        return app;
    }

    /**
     * The app is stored, bit 0x1 is set and a rebind is scheduled. A second call before the pass
     * overrides the first.
     */
    public void setApp(org.zenrodex.denotify.model.BlockedApp app) {
        this.app = app;
        synchronized (this) {
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(1);  // BR.app
        super.requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        switch (variableId) {
            // Id 1 is BR.app. A non-BlockedApp value throws ClassCastException, and any other id
            // returns false.
            case 1: // BR.app
                setApp((org.zenrodex.denotify.model.BlockedApp) variable);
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
        // The snapshot and reset happen under the lock, so a setter that runs during this pass is
        // picked up by a later pass rather than erased.
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }

        android.graphics.drawable.Drawable appIcon = null;
        boolean appAppNameEmpty = false;
        java.lang.String appAppName = null;
        java.lang.String appAppNameEmptyAppPackageNameAppAppName = null;
        java.lang.String appPackageName = null;
        org.zenrodex.denotify.model.BlockedApp app = this.app;

        // With a null app, the icon stays null and the null name counts as empty.
        if ((dirtyFlags & 0x3L) != 0) {



                if (app != null) {
                    // read app.getIcon(getRoot().getContext())
                    appIcon = app.getIcon(getRoot().getContext());
                    // read app.getAppName()
                    appAppName = app.getAppName();
                }
                // read TextUtils.isEmpty(app.getAppName())
                appAppNameEmpty = android.text.TextUtils.isEmpty(appAppName);
            // Example: name "Mail" sets 0x4, so the package is never read and the label shows
            // "Mail". Name "" with package "a.b" sets 0x8, and the label shows "a.b".
            if((dirtyFlags & 0x3L) != 0) {
                if(appAppNameEmpty) {
                        dirtyFlags |= 0x8L;
                }
                else {
                        dirtyFlags |= 0x4L;
                }
            }
        }
        if ((dirtyFlags & 0x8L) != 0) {



                // This step is guarded because a null app also sets 0x8. The package then stays
                // null and the label gets null.
                if (app != null) {
                    // read app.getPackageName()
                    appPackageName = app.getPackageName();
                }
        }

        if ((dirtyFlags & 0x3L) != 0) {

                // read TextUtils.isEmpty(app.getAppName()) ? app.getPackageName() : app.getAppName()
                appAppNameEmptyAppPackageNameAppAppName = appAppNameEmpty ? appPackageName : appAppName;
        }
        // batch finished
        if ((dirtyFlags & 0x3L) != 0) {

                // Both views are written only after every value is computed, and only when bit 0x1
                // or 0x2 was in the snapshot.
                android.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.icon, appIcon);
                android.databinding.adapters.TextViewBindingAdapter.setText(this.label, appAppNameEmptyAppPackageNameAppAppName);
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
        // 0x2 on its own triggers every step in executeBindings().
        dirtyFlags = 0x2L;
        }
        requestRebind();
    }
}
