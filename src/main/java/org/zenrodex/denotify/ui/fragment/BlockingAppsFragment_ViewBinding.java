/*
 * Binds the app list screen's toolbar, warning banner and list into BlockingAppsFragment. It
 * routes the banner's click and long click, and the add button's click, to fragment methods. The
 * two clickable views are also kept here so unbind can detach their listeners after clearing the
 * fragment's fields. unbind throws if it is called twice.
 */
package org.zenrodex.denotify.ui.fragment;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import org.zenrodex.denotify.R;

public final class BlockingAppsFragment_ViewBinding implements Unbinder {
  private BlockingAppsFragment target;

  /**
   * Kept only so that unbind can remove the listeners set on it.
   */
  private View warningView;

  private View addAppButton;

  public BlockingAppsFragment_ViewBinding(final BlockingAppsFragment target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    View warningView = Utils.findRequiredView(source, R.id.layout_service_not_started_warning, "field 'layoutWarning', method 'onWarningClick', and method 'onWarningLongClick'");
    target.layoutWarning = warningView;
    this.warningView = warningView;
    // The debouncing listener collapses rapid repeated taps into a single call.
    warningView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onWarningClick();
      }
    });
    warningView.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View view) {
        // The fragment's return value decides whether the long press is consumed.
        return target.onWarningLongClick();
      }
    });
    target.listApps = Utils.findRequiredViewAsType(source, R.id.list_blocking_apps, "field 'listApps'", RecyclerView.class);
    View addAppButton;
    this.addAppButton = addAppButton = Utils.findRequiredView(source, R.id.btn_add_app, "method 'onAddAppButtonClick'");
    addAppButton.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onAddAppButtonClick();
      }
    });
  }

  @Override
  public void unbind() {
    BlockingAppsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.layoutWarning = null;
    target.listApps = null;

    // Removing the listeners drops their references to the fragment.
    warningView.setOnClickListener(null);
    warningView.setOnLongClickListener(null);
    warningView = null;
    addAppButton.setOnClickListener(null);
    addAppButton = null;
  }
}
