/*
 * Binds the edit screen's views into an AppEditFragment and releases them again. The constructor
 * looks up each view by resource id inside the given root view and assigns it to the matching
 * fragment field. It must run after the fragment's layout is inflated and before any of those
 * fields are read. unbind nulls the same fields and the stored target, and a second unbind throws.
 * Both methods cover the same thirty-one fields, so a field added to one must be added to the
 * other.
 */
package org.zenrodex.denotify.ui.fragment;

import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melnykov.fab.FloatingActionButton;

import org.zenrodex.denotify.R;

public final class AppEditFragment_ViewBinding implements Unbinder {
  /**
   * Fragment whose fields are filled in; it becomes null once unbind has run, which is how a
   * repeated unbind is detected.
   */
  private AppEditFragment target;

  /**
   * source is the root view of the inflated layout, and every lookup below searches within it.
   */
  public AppEditFragment_ViewBinding(AppEditFragment target, View source) {
    this.target = target;

    // Each lookup throws IllegalStateException if the id is missing from source or the view is not
    // of the given class; the quoted text names the field in that message. Only fields are set
    // here; no listeners are attached.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.imgAppIcon = Utils.findRequiredViewAsType(source, R.id.img_app_icon, "field 'imgAppIcon'", ImageView.class);
    target.lblAppName = Utils.findRequiredViewAsType(source, R.id.lbl_app_name, "field 'lblAppName'", TextView.class);
    // Field and id names differ in several rows: layoutLastBlocked is
    // layout_last_blocked_notification, lblLastBlockedTime is lbl_notification_time and
    // btnAppBlockType is btn_select_block_type, so search by id when editing layouts.
    target.layoutLastBlocked = Utils.findRequiredViewAsType(source, R.id.layout_last_blocked_notification, "field 'layoutLastBlocked'", RelativeLayout.class);
    target.lblTotalNotificationsBlocked = Utils.findRequiredViewAsType(source, R.id.lbl_total_notifications_blocked, "field 'lblTotalNotificationsBlocked'", TextView.class);
    target.lblLastBlockedTime = Utils.findRequiredViewAsType(source, R.id.lbl_notification_time, "field 'lblLastBlockedTime'", TextView.class);
    target.btnAppBlockType = Utils.findRequiredViewAsType(source, R.id.btn_select_block_type, "field 'btnAppBlockType'", FloatingActionButton.class);
    target.layoutLedMode = Utils.findRequiredViewAsType(source, R.id.layout_led_mode, "field 'layoutLedMode'", RelativeLayout.class);
    target.imgLedMode = Utils.findRequiredViewAsType(source, R.id.img_led_mode, "field 'imgLedMode'", ImageView.class);
    target.lblLedMode = Utils.findRequiredViewAsType(source, R.id.lbl_led_mode, "field 'lblLedMode'", TextView.class);
    target.btnLedColor = Utils.findRequiredViewAsType(source, R.id.btn_led_color, "field 'btnLedColor'", ImageButton.class);
    target.cardBlockTime = Utils.findRequiredViewAsType(source, R.id.card_block_time, "field 'cardBlockTime'", CardView.class);
    target.lblAppBlockTime = Utils.findRequiredViewAsType(source, R.id.lbl_block_time, "field 'lblAppBlockTime'", TextView.class);
    target.btnEditAppBlockTime = Utils.findRequiredViewAsType(source, R.id.btn_edit_block_time, "field 'btnEditAppBlockTime'", ImageButton.class);
    target.layoutNotificationIds = Utils.findRequiredViewAsType(source, R.id.layout_notification_ids, "field 'layoutNotificationIds'", LinearLayout.class);
    target.viewContentFilters = Utils.findRequiredViewAsType(source, R.id.view_content_filters, "field 'viewContentFilters'", CardView.class);
    target.btnAddContentFilter = Utils.findRequiredViewAsType(source, R.id.btn_add_content_filter, "field 'btnAddContentFilter'", ImageButton.class);
    target.layoutContentFilters = Utils.findRequiredViewAsType(source, R.id.layout_content_filters, "field 'layoutContentFilters'", LinearLayout.class);
    target.viewWifiNetworks = Utils.findRequiredViewAsType(source, R.id.view_wifi_networks, "field 'viewWifiNetworks'", CardView.class);
    target.btnAddWifiNetwork = Utils.findRequiredViewAsType(source, R.id.btn_add_wifi_network, "field 'btnAddWifiNetwork'", ImageButton.class);
    target.layoutWifiNetworks = Utils.findRequiredViewAsType(source, R.id.layout_wifi_networks, "field 'layoutWifiNetworks'", LinearLayout.class);
    target.layoutExtendedFeatures = Utils.findRequiredViewAsType(source, R.id.layout_extended_features, "field 'layoutExtendedFeatures'", CardView.class);
    target.layoutSoundMode = Utils.findRequiredViewAsType(source, R.id.layout_sound_mode, "field 'layoutSoundMode'", RelativeLayout.class);
    target.imgSoundMode = Utils.findRequiredViewAsType(source, R.id.img_sound_mode, "field 'imgSoundMode'", ImageView.class);
    target.lblSoundMode = Utils.findRequiredViewAsType(source, R.id.lbl_sound_mode, "field 'lblSoundMode'", TextView.class);
    // imgSoundPreview is bound to img_sound_selection, not to an id named after the field.
    target.imgSoundPreview = Utils.findRequiredViewAsType(source, R.id.img_sound_selection, "field 'imgSoundPreview'", ImageView.class);
    target.layoutSoundSelection = Utils.findRequiredViewAsType(source, R.id.layout_sound_selection, "field 'layoutSoundSelection'", RelativeLayout.class);
    target.lblSound = Utils.findRequiredViewAsType(source, R.id.lbl_sound, "field 'lblSound'", TextView.class);
    target.layoutVibrationSelection = Utils.findRequiredViewAsType(source, R.id.layout_vibration_selection, "field 'layoutVibrationSelection'", RelativeLayout.class);
    target.lblVibration = Utils.findRequiredViewAsType(source, R.id.lbl_vibration, "field 'lblVibration'", TextView.class);
    target.btnPlayVibration = Utils.findRequiredViewAsType(source, R.id.btn_play_vibration, "field 'btnPlayVibration'", ImageButton.class);
  }

  @Override
  public void unbind() {
    AppEditFragment target = this.target;
    // The check comes before anything is cleared, so a double unbind fails at once and leaves no
    // fields half cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is dropped first so that this binder no longer refers to the fragment.
    this.target = null;

    // Each view field is nulled so the fragment stops holding references to the views of this
    // layout.
    target.toolbar = null;
    target.imgAppIcon = null;
    target.lblAppName = null;
    target.layoutLastBlocked = null;
    target.lblTotalNotificationsBlocked = null;
    target.lblLastBlockedTime = null;
    target.btnAppBlockType = null;
    target.layoutLedMode = null;
    target.imgLedMode = null;
    target.lblLedMode = null;
    target.btnLedColor = null;
    target.cardBlockTime = null;
    target.lblAppBlockTime = null;
    target.btnEditAppBlockTime = null;
    target.layoutNotificationIds = null;
    target.viewContentFilters = null;
    target.btnAddContentFilter = null;
    target.layoutContentFilters = null;
    target.viewWifiNetworks = null;
    target.btnAddWifiNetwork = null;
    target.layoutWifiNetworks = null;
    target.layoutExtendedFeatures = null;
    target.layoutSoundMode = null;
    target.imgSoundMode = null;
    target.lblSoundMode = null;
    target.imgSoundPreview = null;
    target.layoutSoundSelection = null;
    target.lblSound = null;
    target.layoutVibrationSelection = null;
    target.lblVibration = null;
    target.btnPlayVibration = null;
  }
}
