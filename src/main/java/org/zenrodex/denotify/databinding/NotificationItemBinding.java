/*
 * Binds one AppNotification to a list row built from the list_item_notifications layout, which
 * holds an icon and two text views driven by the notification. setNotification or setVariable
 * stores the notification, sets bit 0x1 and requests a rebind. executeBindings takes and clears
 * the flags under the lock. It reads the notification's icon, text and title, and reads the
 * package name from its NotificationId only when the title is empty. It then writes every bound
 * view in one batch. Bits 0x4 to 0x20 live only in the local copy during a pass and decide which
 * values get read.
 */
package org.zenrodex.denotify.databinding;

import android.view.LayoutInflater;
import android.view.View;

public class NotificationItemBinding extends android.databinding.ViewDataBinding {
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        // The time label has no binding expression. It is found by id and placed in slot 4, and
        // executeBindings() never sets it.
        sViewsWithIds.put(org.zenrodex.denotify.R.id.lbl_notification_time, 4);
    }
    // views
    public final android.widget.ImageView icon;
    public final android.widget.TextView detailLabel;
    public final android.widget.RelativeLayout root;
    public final android.widget.TextView timeLabel;
    public final android.widget.TextView titleLabel;
    // variables
    private org.zenrodex.denotify.model.AppNotification notification;

    /**
     * All bits start set, so the first pass binds every view. 0x1 marks a new notification and 0x2
     * a full rebind; 0x4 to 0x20 are set only inside executeBindings().
     */
    private long dirtyFlags = 0xffffffffffffffffL;

    public NotificationItemBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // There are five slots. Root 0, icon 1, detailLabel 2 and titleLabel 3 come from binding
        // tags, and timeLabel 4 comes from the id table.
        final Object[] bindings = mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds);
        this.icon = (android.widget.ImageView) bindings[1];
        this.icon.setTag(null);
        this.detailLabel = (android.widget.TextView) bindings[2];
        this.detailLabel.setTag(null);
        this.root = (android.widget.RelativeLayout) bindings[0];
        this.root.setTag(null);
        // The time label is located by id rather than by a binding tag, so it has no binding tag
        // to clear.
        this.timeLabel = (android.widget.TextView) bindings[4];
        this.titleLabel = (android.widget.TextView) bindings[3];
        this.titleLabel.setTag(null);
        setRootTag(root);
        // rebind dirty flags
        invalidateAll();
    }

    public static NotificationItemBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, android.databinding.DataBindingUtil.getDefaultComponent());
    }

    public static NotificationItemBinding inflate(LayoutInflater inflater, android.databinding.DataBindingComponent bindingComponent) {
        return bind(inflater.inflate(org.zenrodex.denotify.R.layout.list_item_notifications, null, false), bindingComponent);
    }

    public static NotificationItemBinding bind(View view, android.databinding.DataBindingComponent bindingComponent) {
        if (!"layout/list_item_notifications_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new NotificationItemBinding(bindingComponent, view);
    }

    public org.zenrodex.denotify.model.AppNotification getNotification() {
        return notification;
    }

    /**
     * The field is stored before bit 0x1 is set and the rebind requested, so the pending pass
     * binds this notification. Repeated calls before that pass keep only the last one.
     */
    public void setNotification(org.zenrodex.denotify.model.AppNotification notification) {
        this.notification = notification;
        synchronized (this) {
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(2);  // BR.notification
        super.requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        switch (variableId) {
            // Id 2 is BR.notification. The value is cast to AppNotification, and any other id
            // returns false.
            case 2: // BR.notification
                setNotification((org.zenrodex.denotify.model.AppNotification) variable);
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
        // The flags are copied and cleared under the lock, so a setter that runs during this pass
        // sets a new bit and triggers a further pass.
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }

        android.graphics.drawable.Drawable notificationIcon = null;
        java.lang.String notificationText = null;
        int notificationTextEmptyViewVISIBLEViewGONE = 0;
        boolean notificationTitleEmpty = false;
        java.lang.String notificationTitle = null;
        java.lang.String notificationTitleEmptyNotificationNotificationIdPackageNameNotificationTitle = null;
        java.lang.String notificationNotificationIdPackageName = null;
        org.zenrodex.denotify.model.AppNotification notification = this.notification;
        org.zenrodex.denotify.model.NotificationId notificationNotificationId = null;

        // Bit 0x1 (new notification) or bit 0x2 (full rebind) reloads every value. A null
        // notification leaves icon, text and title null, and both emptiness checks treat null as
        // empty.
        if ((dirtyFlags & 0x3L) != 0) {



                if (notification != null) {
                    // read notification.getIcon()
                    notificationIcon = notification.getIcon();
                    // read notification.getText()
                    notificationText = notification.getText();
                    // read notification.getTitle()
                    notificationTitle = notification.getTitle();
                }
                // read TextUtils.isEmpty(notification.getText())
                boolean notificationTextEmpty = android.text.TextUtils.isEmpty(notificationText);
                // read TextUtils.isEmpty(notification.getTitle())
                notificationTitleEmpty = android.text.TextUtils.isEmpty(notificationTitle);
            // There are two independent pairs of branch bits: 0x4/0x8 mark non-empty/empty text,
            // and 0x10/0x20 mark non-empty/empty title. Only 0x20 is tested later, to decide
            // whether to read the package name.
            if((dirtyFlags & 0x3L) != 0) {
                if(notificationTextEmpty) {
                        dirtyFlags |= 0x8L;
                }
                else {
                        dirtyFlags |= 0x4L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(notificationTitleEmpty) {
                        dirtyFlags |= 0x20L;
                }
                else {
                        dirtyFlags |= 0x10L;
                }
            }


                // read TextUtils.isEmpty(notification.getText()) ? View.GONE : View.VISIBLE
                notificationTextEmptyViewVISIBLEViewGONE = notificationTextEmpty ? android.view.View.GONE : android.view.View.VISIBLE;
        }
        // The NotificationId is read only when the title is empty. A null notification gives a
        // null id, and the next step then leaves the package name null.
        if ((dirtyFlags & 0x20L) != 0) {



                // read notification.getNotificationId()
                notificationNotificationId = notification != null ? notification.getNotificationId() : null;
        }
        if ((dirtyFlags & 0x20L) != 0) {



                if (notificationNotificationId != null) {
                    // read notification.getNotificationId().getPackageName()
                    notificationNotificationIdPackageName = notificationNotificationId.getPackageName();
                }
        }

        if ((dirtyFlags & 0x3L) != 0) {

                // read TextUtils.isEmpty(notification.getTitle()) ? notification.getNotificationId().getPackageName() : notification.getTitle()
                notificationTitleEmptyNotificationNotificationIdPackageNameNotificationTitle = notificationTitleEmpty ? notificationNotificationIdPackageName : notificationTitle;
        }
        // batch finished
        if ((dirtyFlags & 0x3L) != 0) {

                android.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.icon, notificationIcon);
                android.databinding.adapters.TextViewBindingAdapter.setText(this.titleLabel, notificationText);
                // The visibility is written on every pass in the same batch as the text. A row
                // that was hidden for an empty text becomes visible again when it is rebound to a
                // notification that has text.
                this.titleLabel.setVisibility(notificationTextEmptyViewVISIBLEViewGONE);
                android.databinding.adapters.TextViewBindingAdapter.setText(this.detailLabel, notificationTitleEmptyNotificationNotificationIdPackageNameNotificationTitle);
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
        // Replaces any pending bits with 0x2, so the next pass recomputes and writes every bound
        // value.
        dirtyFlags = 0x2L;
        }
        requestRebind();
    }
}
