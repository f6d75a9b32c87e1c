/*
 * Binds the notification history screen's toolbar, list, empty-state label and progress bar into
 * NotificationsHistoryFragment, and clears those four fields again on unbind. No listeners are
 * attached. A missing id or a wrong view type throws during construction, and a second unbind
 * throws because target is already null.
 */
package org.zenrodex.denotify.ui.fragment;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import org.zenrodex.denotify.R;

public final class NotificationsHistoryFragment_ViewBinding implements Unbinder {
  private NotificationsHistoryFragment target;

  public NotificationsHistoryFragment_ViewBinding(NotificationsHistoryFragment target,
      View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.listNotifications = Utils.findRequiredViewAsType(source, R.id.list_notifications, "field 'listNotifications'", RecyclerView.class);
    target.lblEmptyNotifications = Utils.findRequiredViewAsType(source, R.id.lbl_empty_notifications, "field 'lblEmptyNotifications'", TextView.class);
    target.progress = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progress'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    NotificationsHistoryFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared before the fields, so any later unbind call hits the check above.
    this.target = null;

    target.toolbar = null;
    target.listNotifications = null;
    target.lblEmptyNotifications = null;
    target.progress = null;
  }
}
