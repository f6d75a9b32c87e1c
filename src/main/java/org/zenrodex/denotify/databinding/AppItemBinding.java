/*
 * Binds one BlockedApp to a list row built from the list_item_apps layout, which holds an icon, a
 * label and an image button. Callers create the binding through inflate or bind, then pass the app
 * with setApp or setVariable. Each setter marks a dirty bit and asks the base class for a rebind.
 * executeBindings later reads the app and writes its icon, a tinted drawable for its block mode
 * and a display name into the views. The setters and executeBindings share the dirty flags and
 * guard them with the object's own lock.
 */
package org.zenrodex.denotify.databinding;

import android.view.LayoutInflater;
import android.view.View;

public class AppItemBinding extends android.databinding.ViewDataBinding {
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final android.util.SparseIntArray sViewsWithIds = null;
    // views
    public final android.widget.ImageButton button;
    public final android.widget.ImageView icon;
    public final android.widget.TextView label;
    public final android.widget.RelativeLayout root;
    // variables
    private org.zenrodex.denotify.model.BlockedApp app;

    /**
     * All bits start set, so the first pass in executeBindings() binds every view. 0x1 marks a new
     * app and 0x2 a full rebind; 0x4 and 0x8 are set only inside executeBindings().
     */
    private long dirtyFlags = 0xffffffffffffffffL;

    public AppItemBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // mapBindings walks the inflated tree and fills four slots by each view's binding index:
        // root 0, icon 1, label 2 and button 3. No id table is needed because sViewsWithIds is
        // null.
        final Object[] bindings = mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds);
        this.button = (android.widget.ImageButton) bindings[3];
        // The tags on bound views only carried the binding index for mapBindings, so each one is
        // reset to null once its view is captured.
        this.button.setTag(null);
        this.icon = (android.widget.ImageView) bindings[1];
        this.icon.setTag(null);
        this.root = (android.widget.RelativeLayout) bindings[0];
        this.root.setTag(null);
        this.label = (android.widget.TextView) bindings[2];
        this.label.setTag(null);
        // setRootTag stores this binding on the root view, so the binding can be looked up again
        // from that view.
        setRootTag(root);
        // rebind dirty flags
        invalidateAll();
    }

    public static AppItemBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, android.databinding.DataBindingUtil.getDefaultComponent());
    }

    public static AppItemBinding inflate(LayoutInflater inflater, android.databinding.DataBindingComponent bindingComponent) {
        // The layout is inflated with no parent and is not attached, so the caller must add the
        // returned row to its own container.
        return bind(inflater.inflate(org.zenrodex.denotify.R.layout.list_item_apps, null, false), bindingComponent);
    }

    public static AppItemBinding bind(View view, android.databinding.DataBindingComponent bindingComponent) {
        // Only a root tagged layout/list_item_apps_0 is accepted. A view from any other layout
        // throws a RuntimeException that names the tag it actually has.
        if (!"layout/list_item_apps_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new AppItemBinding(bindingComponent, view);
    }

    public org.zenrodex.denotify.model.BlockedApp getApp() {
        return app;
    }

    /**
     * The field is set first, then bit 0x1, then a rebind is requested, so the scheduled
     * executeBindings reads this app. If setApp runs twice before that pass, only the second app
     * is bound.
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
        // The flags are copied and zeroed under the lock. A setter that runs during this pass
        // therefore sets a fresh bit and schedules another pass, instead of having its change
        // wiped here.
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }

        android.graphics.drawable.Drawable appAppIcon = null;
        org.zenrodex.denotify.model.BlockMode appBlockMode = null;
        android.graphics.drawable.Drawable appBlockModeTintedIcon = null;
        boolean appAppNameEmpty = false;
        java.lang.String appAppName = null;
        java.lang.String appAppNameEmptyAppPackageNameAppAppName = null;
        java.lang.String appPackageName = null;
        org.zenrodex.denotify.model.BlockedApp app = this.app;

        // Bit 0x1 (new app) or bit 0x2 (full rebind) reloads every value. With a null app, the
        // icon, mode and name stay null, and the tinted drawable is requested with a null mode.
        if ((dirtyFlags & 0x3L) != 0) {



                if (app != null) {
                    // read app.getIcon(getRoot().getContext())
                    appAppIcon = app.getIcon(getRoot().getContext());
                    // read app.getBlockMode()
                    appBlockMode = app.getBlockMode();
                    // read app.getAppName()
                    appAppName = app.getAppName();
                }
                // read ResourceDrawables.getTintedIconDrawable(app.getBlockMode(), getRoot().getContext())
                appBlockModeTintedIcon = org.zenrodex.denotify.ui2.ResourceDrawablesKt.getTintedIconDrawable(appBlockMode, getRoot().getContext());
                // read TextUtils.isEmpty(app.getAppName())
                appAppNameEmpty = android.text.TextUtils.isEmpty(appAppName);
            // The branch bit records which side of the name-or-package choice is needed, so the
            // package name is read only when the name is empty. Example: name "" and package "a.b"
            // set 0x8, read "a.b" and show it in the label.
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

                android.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.button, appBlockModeTintedIcon);
                android.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.icon, appAppIcon);
                android.databinding.adapters.TextViewBindingAdapter.setText(this.label, appAppNameEmptyAppPackageNameAppAppName);
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Returns true while any bit is set, meaning a setter or invalidateAll has run since
            // the last executeBindings snapshot.
            return dirtyFlags != 0;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
        // Assigning instead of OR-ing replaces the initial all-ones value and any pending 0x1 with
        // 0x2 alone. Bit 0x2 still makes executeBindings rebind every view.
        dirtyFlags = 0x2L;
        }
        requestRebind();
    }
}
