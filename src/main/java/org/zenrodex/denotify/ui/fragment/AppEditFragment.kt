/*
 * Shows and edits the notification settings of one BlockedApp: block mode, time window, content
 * filters, Wi-Fi networks, sound, vibration and LED. It works on a copy given through
 * setAppPackage or read back from the saved Bundle. Every dialog and click handler writes into
 * that copy and then calls the matching update method, which shows or hides the card for the
 * current mode. Time windows come from chained TimePickerDialogs whose tags route each result
 * through onTimeSet. Toolbar navigation runs persistAndExit, which merges the copy into the
 * AppRegistry entry, saves it on an IO thread and broadcasts an invalidate action to
 * NotificationsControlService.
 */
package org.zenrodex.denotify.ui.fragment

import android.Manifest
import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.net.wifi.ScanResult
import android.os.Build
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v7.widget.CardView
import android.support.v7.widget.Toolbar
import android.text.Html
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import butterknife.BindView
import butterknife.ButterKnife
import butterknife.Unbinder
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.android.datetimepicker.time.RadialPickerLayout
import com.android.datetimepicker.time.TimePickerDialog
import com.melnykov.fab.FloatingActionButton
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers
import org.zenrodex.denotify.DenotifyActivity
import org.zenrodex.denotify.R
import org.zenrodex.denotify.db.DenotifyDatabase
import org.zenrodex.denotify.model.BlockMode
import org.zenrodex.denotify.model.BlockedApp
import org.zenrodex.denotify.model.ContentFilter
import org.zenrodex.denotify.model.LedMode
import org.zenrodex.denotify.model.NotificationColor
import org.zenrodex.denotify.model.SoundMode
import org.zenrodex.denotify.service.NotificationsControlService
import org.zenrodex.denotify.settings.AppSettings
import org.zenrodex.denotify.ui.DialogFactory
import org.zenrodex.denotify.ui.SwipeDismissListener
import org.zenrodex.denotify.ui.adapter.AppRegistry
import org.zenrodex.denotify.ui.adapter.BlockTypeAdapter
import org.zenrodex.denotify.ui.adapter.LedColorAdapter
import org.zenrodex.denotify.ui.adapter.WifiNetworkAdapter
import org.zenrodex.denotify.ui.widget.ContentFilterView
import org.zenrodex.denotify.ui.widget.NotificationBlockView
import org.zenrodex.denotify.ui2.NumberFilter
import org.zenrodex.denotify.ui2.DateFormatsKt.formatDate
import org.zenrodex.denotify.ui2.formatTimeRange
import org.zenrodex.denotify.ui2.CircleIconKt.getCircleIcon
import org.zenrodex.denotify.ui2.getColorCompat
import org.zenrodex.denotify.ui2.ColoredIconKt.getColoredIcon
import org.zenrodex.denotify.ui2.WifiNetworksKt.getConfiguredSsids
import org.zenrodex.denotify.ui2.ResourceDrawablesKt.getIconDrawable
import org.zenrodex.denotify.ui2.getRingtoneTitle
import org.zenrodex.denotify.ui2.vibrator
import org.zenrodex.denotify.ui2.wifiManager
import org.zenrodex.denotify.ui2.hasPermission
import org.zenrodex.denotify.ui2.isValidVibrationPattern
import org.zenrodex.denotify.ui2.parseVibrationPattern
import org.zenrodex.denotify.ui2.VibratorKt.vibratePattern
import org.zenrodex.denotify.ui2.dateFormat
import java.io.IOException
import java.util.Calendar
import java.util.concurrent.Callable

/**
 * Implements OnTimeSetListener so every time picker it opens reports back to onTimeSet, and
 * FilterChangedListener so each ContentFilterView can report a removal.
 */
class AppEditFragment : Fragment(), TimePickerDialog.OnTimeSetListener, ContentFilterView.FilterChangedListener {
    /**
     * Working copy of the app's settings, set by setAppPackage or restored from the saved Bundle;
     * it must be assigned before onCreateView reads it, or the lateinit access throws.
     */
    private lateinit var appPackage: BlockedApp
    /**
     * The host activity, cast in onAttach; it receives remove and history requests.
     */
    private lateinit var packageActionListener: AppSelectionListener
    private lateinit var unbinder: Unbinder
    @BindView(R.id.img_app_icon) lateinit var imgAppIcon: ImageView
    @BindView(R.id.lbl_app_name) lateinit var lblAppName: TextView
    @BindView(R.id.lbl_notification_time) lateinit var lblLastBlockedTime: TextView
    @BindView(R.id.lbl_block_time) lateinit var lblAppBlockTime: TextView
    @BindView(R.id.layout_notification_ids) lateinit var layoutNotificationIds: LinearLayout
    @BindView(R.id.layout_last_blocked_notification) lateinit var layoutLastBlocked: RelativeLayout
    @BindView(R.id.layout_sound_mode) lateinit var layoutSoundMode: RelativeLayout
    @BindView(R.id.layout_sound_selection) lateinit var layoutSoundSelection: RelativeLayout
    @BindView(R.id.layout_vibration_selection) lateinit var layoutVibrationSelection: RelativeLayout
    @BindView(R.id.layout_led_mode) lateinit var layoutLedMode: RelativeLayout
    @BindView(R.id.layout_content_filters) lateinit var layoutContentFilters: LinearLayout
    @BindView(R.id.layout_wifi_networks) lateinit var layoutWifiNetworks: LinearLayout
    @BindView(R.id.layout_extended_features) lateinit var layoutExtendedFeatures: CardView
    @BindView(R.id.view_wifi_networks) lateinit var viewWifiNetworks: CardView
    @BindView(R.id.view_content_filters) lateinit var viewContentFilters: CardView
    @BindView(R.id.btn_select_block_type) lateinit var btnAppBlockType: FloatingActionButton
    @BindView(R.id.btn_edit_block_time) lateinit var btnEditAppBlockTime: ImageButton
    @BindView(R.id.card_block_time) lateinit var cardBlockTime: CardView
    /**
     * Block type chooser built once per onCreateView around appBlockTypeAdapter; the adapter's
     * listener dismisses it after a choice.
     */
    private lateinit var blockTypesDialog: MaterialDialog
    private lateinit var appBlockTypeAdapter: BlockTypeAdapter
    private lateinit var appPrefs: AppSettings
    @BindView(R.id.lbl_total_notifications_blocked) lateinit var lblTotalNotificationsBlocked: TextView
    @BindView(R.id.lbl_sound_mode) lateinit var lblSoundMode: TextView
    @BindView(R.id.lbl_sound) lateinit var lblSound: TextView
    @BindView(R.id.lbl_vibration) lateinit var lblVibration: TextView
    @BindView(R.id.lbl_led_mode) lateinit var lblLedMode: TextView
    @BindView(R.id.img_sound_mode) lateinit var imgSoundMode: ImageView
    @BindView(R.id.img_sound_selection) lateinit var imgSoundPreview: ImageView
    @BindView(R.id.btn_play_vibration) lateinit var btnPlayVibration: ImageButton
    @BindView(R.id.btn_led_color) lateinit var btnLedColor: ImageButton
    @BindView(R.id.img_led_mode) lateinit var imgLedMode: ImageView
    /**
     * One player per fragment instance, reset before each preview and released in onDestroy.
     */
    private val mediaPlayer = MediaPlayer()
    @BindView(R.id.btn_add_content_filter) lateinit var btnAddContentFilter: ImageButton
    @BindView(R.id.btn_add_wifi_network) lateinit var btnAddWifiNetwork: ImageButton
    /**
     * The picker currently on screen. onTimeSet reads its tag to decide which step of a time
     * selection just finished, so it must be replaced before each new picker is shown.
     */
    private var timePickerDialog: TimePickerDialog? = null
    @BindView(R.id.toolbar) lateinit var toolbar: Toolbar


    companion object {
        /**
         * Public so callers can use it as this fragment's tag.
         */
        val fragmentTagKey = "app_edit_fragment"
        /**
         * These four strings are the tags of the time pickers: the first pair chooses a window
         * when switching to TIME mode, the second pair edits an existing window.
         */
        private val blockTimeStartKey = "app_block_time_start"
        private val blockTimeEndKey = "app_block_time_end"
        private val blockTimeEditStartKey = "app_block_time_edit_start"
        private val blockTimeEditEndKey = "app_block_time_edit_end"
        /**
         * Bundle key for the serialized working copy.
         */
        private val savedPackageKey = "saved_package"
        /**
         * Request code for the location permission; onRequestPermissionsResult opens the Wi-Fi
         * dialog when this code comes back.
         */
        private val permissionRequestCode = 1
    }

    /**
     * Each picker is shown with a tag, and the tag tells which step finished. Start steps save the
     * start time and open the matching end picker; end steps save the end time. Example: switching
     * to TIME with no window opens the blockTimeStartKey picker, choosing 22:00 opens the
     * blockTimeEndKey picker at the current time, and choosing 07:00 stores the window and only
     * then sets the mode to TIME.
     */
    override fun onTimeSet(radialPickerLayout: RadialPickerLayout, hourOfDay: Int, minute: Int) {
        val tag = timePickerDialog?.tag

        if (tag == blockTimeStartKey) {
            appPackage.setStartTime(hourOfDay, minute)
            val now = Calendar.getInstance()
            // The end picker for a new window starts at the current time, not at the chosen start
            // time.
            timePickerDialog = TimePickerDialog.newInstance(this, now.get(Calendar.HOUR_OF_DAY),
                    now.get(Calendar.MINUTE), true)
            timePickerDialog!!.show(activity.fragmentManager, blockTimeEndKey)

        } else if (tag == blockTimeEndKey) {
            appPackage.setEndTime(hourOfDay, minute)
            // The mode is switched only here, after both times are known, so cancelling either
            // picker leaves blockMode unchanged by this flow.
            appPackage.blockMode = BlockMode.TIME
            updateBlockTypeButton(appPackage)
            updateBlockTimeCard(appPackage)
            updateBlockTimeLabel(appPackage)
            // Per-notification block controls only apply to CUSTOM mode, so they are hidden here.
            setNotificationIdsBlockControlVisibility(false)
            updateExtendedFeaturesVisibility(appPackage)
            updateContentFiltersVisibility(appPackage)
            updateWifiNetworksVisibility(appPackage)

        } else if (tag == blockTimeEditStartKey) {
            appPackage.setStartTime(hourOfDay, minute)
            // When editing, the end picker opens at the stored end time.
            timePickerDialog = TimePickerDialog.newInstance(this, appPackage.endHour,
                    appPackage.endMinute, true)
            timePickerDialog!!.show(activity.fragmentManager, blockTimeEditEndKey)

        } else if (tag == blockTimeEditEndKey) {
            appPackage.setEndTime(hourOfDay, minute)
            // Editing only changes the times, so only the label is redrawn; the mode and card
            // visibility stay as they were.
            updateBlockTimeLabel(appPackage)
        }
    }

    fun setAppPackage(app: BlockedApp) {
        // This keeps a new BlockedApp built from app rather than app itself. persistAndExit copies
        // the settings back into the registry entry when the two are different objects.
        this.appPackage = BlockedApp(app)
    }

    /**
     * Nothing is done here; edits made in addContentFilterView's dialog update the filter and
     * appPackage directly.
     */
    override fun onFilterChanged(filter: ContentFilter) {
    }

    /**
     * Called from the swipe-to-dismiss callback in addContentFilterView. Finds the child view
     * whose filter id matches, removes that view, then removes the filter from appPackage and
     * hides the list if it is now empty.
     */
    override fun onFilterRemoved(filter: ContentFilter) {
        var i: Int = 0
        // The search stops before the last child, which stays at the end because new filter views
        // are inserted before it.
        while (i < layoutContentFilters.childCount - 1) {
            val view = layoutContentFilters.getChildAt(i) as ContentFilterView
            val viewFilter = view.getFilter()
            if (viewFilter != null && viewFilter.id == filter.id) {break}
            i++
        }
        layoutContentFilters.removeViewAt(i)
        appPackage.removeContentFilter(filter)
        updateContentFiltersVisibility(appPackage)
    }

    /**
     * Older platform versions call only this overload, so the host is cast here too; a host that
     * does not implement AppSelectionListener fails at attach time with a clearer message.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)

        try {
            packageActionListener = activity as AppSelectionListener
        } catch (e: ClassCastException) {
            throw ClassCastException(activity.toString()
                    + " must implement AppSelectionListener")
        }
    }

    /**
     * Newer platforms call this overload, and super may also route to onAttach(Activity); both
     * assign the same object.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        try {
            packageActionListener = context as AppSelectionListener
        } catch (e: ClassCastException) {
            throw ClassCastException(context.toString()
                    + " must implement AppSelectionListener")
        }
    }

    /**
     * Binds views, restores appPackage if the fragment is being recreated, then fills every
     * section and wires all click handlers. Each handler edits appPackage in place; nothing is
     * saved until persistAndExit runs.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val root = inflater.inflate(R.layout.fragment_app_edit, container, false)
        unbinder = ButterKnife.bind(this, root)

        // After a configuration change the saved copy replaces whatever setAppPackage stored; on
        // first creation appPackage must already be set.
        if (savedInstanceState != null) {
            appPackage = savedInstanceState.getSerializable(savedPackageKey) as BlockedApp
        }
        appBlockTypeAdapter = BlockTypeAdapter(activity, BlockTypeAdapter.BlockOptionsType.APPLICATION_BLOCK_OPTIONS)
        // container is asserted non-null, so the fragment must be added into a parent view.
        appPrefs = AppSettings.Companion.getInstance(container!!.context)
        blockTypesDialog = MaterialDialog.Builder(activity)
                .title(R.string.select_block_type)
                .negativeText(R.string.cancel)
                .negativeColorRes(R.color.text_inactive)
                .adapter(appBlockTypeAdapter, null)
                .build()

        // The navigation button saves before leaving; the remove menu item below leaves without
        // saving.
        toolbar.setNavigationOnClickListener { persistAndExit() }
        toolbar.inflateMenu(R.menu.menu_app_edit)
        toolbar.setOnMenuItemClickListener(object : Toolbar.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem?): Boolean {
                val id = item?.itemId

                if (id == R.id.menu_remove) {
                    // A single-element list is passed to removeApps before going back.
                    packageActionListener.removeApps(listOf(appPackage))
                    activity.onBackPressed();
                    return true

                } else if (id == R.id.menu_notifications_list) {
                        packageActionListener.showHistory(appPackage)
                        return true
                }
                return false
            }
        })

        // Set app name and icon.
        lblAppName.text = if (!appPackage.appName.isNullOrEmpty()) appPackage.appName else appPackage.packageName
        imgAppIcon.setImageDrawable(appPackage.getIcon(activity))

        // An app that arrives in TIME mode without a time window opens the start picker right
        // away. restoreBlockMode runs first, and TIME is set again only when onTimeSet receives
        // the end time.
        if (appPackage.blockMode == BlockMode.TIME) {
            if (!appPackage.isTimeSet) {
                val now = Calendar.getInstance()
                timePickerDialog = TimePickerDialog.newInstance(this, now.get(Calendar.HOUR_OF_DAY),
                        now.get(Calendar.MINUTE), true)
                appPackage.restoreBlockMode()
                timePickerDialog!!.show(activity.fragmentManager, blockTimeStartKey)
            }
        }

        // Each card follows blockMode: the time card for TIME, extended features for ALLOWED,
        // content filters for CONTENT and the Wi-Fi list for WIFI.
        updateBlockTimeCard(appPackage)
        updateExtendedFeaturesVisibility(appPackage)
        updateContentFiltersVisibility(appPackage)
        updateWifiNetworksVisibility(appPackage)
        updateBlockTypeButton(appPackage)
        appBlockTypeAdapter.setListener(object : BlockTypeAdapter.OnBlockTypeSelectedListener {
            // Choosing TIME with a stored window applies it at once; without one, it starts the
            // start/end picker chain and the mode changes later in onTimeSet. Any other mode is
            // applied immediately and hides the time card.
            override fun onBlockTypeSelected(block: BlockMode) {
                if (block == BlockMode.TIME) {
                    if (appPackage.isTimeSet) {
                        appPackage.blockMode = BlockMode.TIME
                        updateBlockTypeButton(appPackage)
                        updateBlockTimeCard(appPackage)
                        updateBlockTimeLabel(appPackage)
                        setNotificationIdsBlockControlVisibility(false)
                        updateExtendedFeaturesVisibility(appPackage)
                        updateContentFiltersVisibility(appPackage)
                        updateWifiNetworksVisibility(appPackage)
                    } else {
                        val now = Calendar.getInstance()
                        timePickerDialog = TimePickerDialog.newInstance(this@AppEditFragment, now.get(Calendar.HOUR_OF_DAY),
                                now.get(Calendar.MINUTE), true)
                        timePickerDialog!!.show(activity.fragmentManager, blockTimeStartKey)
                    }
                } else {
                    appPackage.blockMode = block
                    cardBlockTime.visibility = View.GONE
                    updateBlockTypeButton(appPackage)
                    updateExtendedFeaturesVisibility(appPackage)
                    updateContentFiltersVisibility(appPackage)
                    updateWifiNetworksVisibility(appPackage)
                }

                // Runs for every choice, including a TIME choice still waiting on the pickers. For
                // example, picking CUSTOM shows the per-notification block controls and picking
                // TIME hides them.
                setNotificationIdsBlockControlVisibility(block == BlockMode.CUSTOM)
                blockTypesDialog.dismiss()
            }
        })
        btnAppBlockType.setOnClickListener { blockTypesDialog.show() }

        layoutLastBlocked.setOnClickListener {
            packageActionListener.showHistory(appPackage)
        }

        // nextId is shown as the total blocked count.
        lblTotalNotificationsBlocked.text = String.format(activity.getString(R.string.total_blocked___), appPackage.nextId)
        val lastSeen = appPackage.lastSeen
        // With no lastSeen, the label is hidden instead of being formatted.
        if (lastSeen == null) {
            lblLastBlockedTime.visibility = View.GONE
        } else {
            lblLastBlockedTime.text = String.format(activity.getString(R.string.last_blocked___),
                    formatDate(lastSeen, dateFormat))
        }
        updateBlockTimeLabel(appPackage)
        // The edit flow starts the picker at the stored start time with the edit tags, so
        // onTimeSet only updates the label and never changes the mode.
        btnEditAppBlockTime.setOnClickListener {
            timePickerDialog = TimePickerDialog.newInstance(this@AppEditFragment, appPackage.startHour,
                    appPackage.startMinute, true)
            timePickerDialog!!.show(activity.fragmentManager, blockTimeEditStartKey)
        }

        // Builds a fresh dialog view on each tap. On OK, a new ContentFilter for this package is
        // added to appPackage and a view for it is inserted into the list.
        btnAddContentFilter.setOnClickListener {
            val customView = inflater.inflate(R.layout.dialog_content_filter, layoutContentFilters, false)
            val editContentFilter = customView.findViewById<View>(R.id.edit_content_filter) as EditText
            val chkCaseSensitive = customView.findViewById<View>(R.id.check_content_filter_case_sensitive) as CheckBox
            DialogFactory.INSTANCE.createCustomViewDialog(activity, customView)
                    .onPositive(object : MaterialDialog.SingleButtonCallback {
                        override fun onClick(dialog: MaterialDialog, action: DialogAction) {
                            val filter = ContentFilter(appPackage.packageName, editContentFilter.text.toString(),
                                    chkCaseSensitive.isChecked)
                            appPackage.addContentFilter(filter)
                            updateContentFiltersVisibility(appPackage)
                            addContentFilterView(layoutContentFilters, filter)
                        }
                    }).show()
        }
        // One view per stored filter, in the map's iteration order.
        for (filter in appPackage.contentFilters.values) {
            addContentFilterView(layoutContentFilters, filter)
        }
        updateContentFiltersVisibility(appPackage)

        // On API 23 and later, the location permission is requested first, with a rationale dialog
        // when the platform asks for one; the Wi-Fi dialog then opens from
        // onRequestPermissionsResult. Older versions, or an already granted permission, open it
        // directly.
        btnAddWifiNetwork.setOnClickListener {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    !activity.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    MaterialDialog.Builder(activity)
                            .title(R.string.location_permission)
                            .content(Html.fromHtml(getString(R.string.location_permission_description)))
                            .positiveText(R.string.ok)
                            .onPositive(object : MaterialDialog.SingleButtonCallback {
                                override fun onClick(dialog: MaterialDialog, action: DialogAction) {
                                    requestPermissions(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
                                            permissionRequestCode)
                                }
                            }).show()
                } else {
                    requestPermissions(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
                            permissionRequestCode)
                }
            } else {
                showWifiNetworksDialog()
            }
        }
        // Each stored SSID in tags gets one removable row.
        for (ssid in appPackage.tags) {
            addWifiNetworkView(ssid)
        }
        updateWifiNetworksVisibility(appPackage)

        // One NotificationBlockView per known notification. Its block control is shown only in
        // CUSTOM mode, and setNotificationIdsBlockControlVisibility toggles it later.
        val notifications = appPackage.notifications
        if (notifications.size > 0) {
            layoutNotificationIds.visibility = View.VISIBLE

            for (notification in notifications.values) {
                val notificationView = NotificationBlockView(activity)
                notificationView.setFragmentManager(activity.fragmentManager)
                notificationView.setNotificationId(notification)
                notificationView.setBlockControlVisibility(appPackage.blockMode == BlockMode.CUSTOM)
                layoutNotificationIds.addView(notificationView)
            }
        }
        if (!appPackage.notifications.isEmpty()) {
            layoutNotificationIds.visibility = View.VISIBLE
        }

        updateSoundModeViews(appPackage)
        // Dialog rows map to SoundMode by position: the preselected row is soundMode.ordinal, and
        // the chosen row indexes SoundMode.values().
        layoutSoundMode.setOnClickListener {
            DialogFactory.INSTANCE.createSoundAndVibrationDialog(activity)
                    .itemsCallbackSingleChoice(appPackage.soundMode.ordinal, object: MaterialDialog.ListCallbackSingleChoice {
                        override fun onSelection(dialog: MaterialDialog?, view: View?,
                                                                which: Int, text: CharSequence?): Boolean {
                            val mode = SoundMode.values()[which]
                            // For the listed modes, the storage permission is requested first.
                            // Returning false leaves the previous choice selected, so the user
                            // picks again after granting.
                            if ((mode == SoundMode.SOUND_AND_VIBRATION || mode == SoundMode.SOUND ||
                                    mode == SoundMode.VIBRATION || mode == SoundMode.SILENT) &&
                                    !activity.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                requestStoragePermission()
                                return false
                            }

                            appPackage.soundMode = mode
                            lblSoundMode.text = activity.getString(appPackage.soundMode.labelRes)
                            imgSoundMode.setImageDrawable(getColoredIcon(appPackage.soundMode, activity))
                            updateSoundModeViews(appPackage)
                            updateVibrationViews(appPackage)
                            return true
                        }
                    }).show()
        }
        imgSoundMode.setOnClickListener { Toast.makeText(activity, activity.getString(R.string.sound_mode_control),
                Toast.LENGTH_SHORT).show() }
        lblSoundMode.text = activity.getString(appPackage.soundMode.labelRes)

        // Lists the system notification sounds after a Default entry at index 0 and preselects the
        // row whose title matches the current sound.
        layoutSoundSelection.setOnClickListener {
            var currentIndex = 0

            // Get indexes for the sound list.
            val ringtoneManager = RingtoneManager(activity)
            ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION)
            val notificationCursor = ringtoneManager.cursor
            // One extra slot is kept for Default: a cursor with 3 sounds gives an array of 4, with
            // rows 1 to 3 holding the sounds.
            val soundArray = arrayOfNulls<CharSequence>(notificationCursor.count + 1)
            val soundName = appPackage.soundUri.getRingtoneTitle(activity)
            var i = 0
            soundArray[i++] = activity.getString(R.string._default)
            while (notificationCursor.moveToNext()) {
                soundArray[i] = notificationCursor.getString(RingtoneManager.TITLE_COLUMN_INDEX)

                // If several titles match, the last one wins; with no match, the Default row stays
                // selected.
                if (soundArray[i] == soundName) {
                    currentIndex = i
                }

                i++
            }

            // Show dialog.
            MaterialDialog.Builder(activity)
                    .title(R.string.notification_sound)
                    .items(*soundArray)
                    .itemsCallbackSingleChoice(currentIndex, object : MaterialDialog.ListCallbackSingleChoice {
                        override fun onSelection(dialog: MaterialDialog?, view: View?,
                                                which: Int, text: CharSequence?): Boolean {
                            val selectedSound: String
                            // The row index minus one is the cursor position: picking row 2 stores
                            // the URI of the cursor's second sound (position 1). Row 0 stores an
                            // empty string.
                            if (which != 0) {
                                selectedSound = ringtoneManager.getRingtoneUri(which - 1).toString()
                                appPackage.soundUri = selectedSound
                            } else {
                                appPackage.soundUri = ""
                            }

                            updateSoundSelection(appPackage)
                            return true
                        }
                    })
                    .negativeText(R.string.cancel)
                    .negativeColorRes(R.color.text_inactive)
                    .show()
        }

        // Plays the sound that would be used: the app's own URI, or the global setting when the
        // app uses the default. When the global setting is itself the default value, the system
        // default notification sound plays.
        imgSoundPreview.setOnClickListener {
            val soundUri: Uri

            if (appPackage.isDefaultSound) {
                if (appPrefs.soundUri == AppSettings.Companion.defaultSoundUri) {
                    soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                } else {
                    soundUri = Uri.parse(appPrefs.soundUri)
                }
            } else {
                soundUri = Uri.parse(appPackage.soundUri)
            }

            try {
                // reset lets the same player be prepared again on every tap. prepare is
                // synchronous, and only IOException is caught and logged.
                mediaPlayer.reset()
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION)
                mediaPlayer.setDataSource(activity, soundUri)
                mediaPlayer.prepare()
                mediaPlayer.start()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        // The dialog is prefilled with the app's own pattern when it is set and valid, otherwise
        // with the global pattern; updateVibrationViews and the play button use the same rule.
        layoutVibrationSelection.setOnClickListener {
            val pattern: String
            if (!appPackage.isDefaultFallback && appPackage.fallbackUri.isValidVibrationPattern()) {
                pattern = appPackage.fallbackUri
            } else {
                pattern = AppSettings.Companion.getInstance(activity).vibrationPattern
            }

            val vibrationDialog = DialogFactory.INSTANCE.createVibrationPatternDialog(activity)
                    .input(pattern, pattern, object : MaterialDialog.InputCallback {
                        override fun onInput(dialog: MaterialDialog, input: CharSequence?) {
                            appPackage.fallbackUri = input.toString()
                            updateVibrationViews(appPackage)
                            dialog.dismiss()
                        }
                    })
                    .build()
            // NumberFilter limits what can be typed; inputEditText can be null, hence the safe
            // call.
            vibrationDialog.inputEditText?.setFilters(arrayOf(NumberFilter()))
            vibrationDialog.show()
        }

        // A long press offers to reset the pattern. Returning true consumes the long click, so no
        // normal click follows.
        layoutVibrationSelection.setOnLongClickListener {
            MaterialDialog.Builder(activity)
                    .title(R.string.reset_vibration)
                    .content(R.string.reset_vibration_description)
                    .positiveText(R.string.ok)
                    .negativeText(R.string.cancel)
                    .negativeColorRes(R.color.text_inactive)
                    .onPositive(object : MaterialDialog.SingleButtonCallback {
                        override fun onClick(dialog: MaterialDialog, action: DialogAction) {
                            appPackage.resetFallbackUri()
                            updateVibrationViews(appPackage)
                        }
                    }).show()
            true
        }

        // Parses the same pattern the label shows into a LongArray and passes it to vibratePattern
        // with the device vibrator.
        btnPlayVibration.setOnClickListener {
            val vibrationPattern: LongArray
            if (!appPackage.isDefaultFallback && appPackage.fallbackUri.isValidVibrationPattern()) {
                vibrationPattern = appPackage.fallbackUri.parseVibrationPattern()
            } else {
                vibrationPattern = appPrefs.vibrationPattern.parseVibrationPattern()
            }

            vibratePattern(activity.vibrator, vibrationPattern)
        }

        layoutLedMode.setOnClickListener {
            // fromIndex maps the row position to a LedMode; only the label is updated after a
            // choice.
            DialogFactory.INSTANCE.createLedModeDialog(activity).itemsCallbackSingleChoice(appPackage.ledMode.ordinal, object : MaterialDialog.ListCallbackSingleChoice {
                        override fun onSelection(dialog: MaterialDialog?, view: View?,
                                                which: Int, text: CharSequence?): Boolean {
                            val mode = LedMode.companion.fromIndex(which)
                            appPackage.ledMode = mode
                            lblLedMode.text = activity.getString(mode.labelRes)
                            return true
                        }
                    }).show()
        }
        imgLedMode.setOnClickListener {
            Toast.makeText(activity, R.string.led_control, Toast.LENGTH_SHORT).show()
        }
        lblLedMode.text = activity.getString(appPackage.ledMode.labelRes)

        // The color dialog is built once here and reused. Selecting a color stores it, redraws the
        // button's circle and closes the dialog.
        btnLedColor.setImageDrawable(getCircleIcon(appPackage.ledColor, activity))
        val adapter = LedColorAdapter()
        val colorsDialog = DialogFactory.INSTANCE.createLedColorDialog(activity)
                .negativeText(R.string.cancel)
                .adapter(adapter, null)
                .build()
        adapter.setListener(object : LedColorAdapter.OnLedColorSelectedListener {
            override fun onLedColorSelected(color: NotificationColor) {
                appPackage.ledColor = color
                btnLedColor.setImageDrawable(getCircleIcon(color, activity))
                colorsDialog.dismiss()
            }
        })
        btnLedColor.setOnClickListener { colorsDialog.show() }

        return root
    }

    /**
     * Releases the player created with the fragment; it is not recreated, so no preview can run
     * after this.
     */
    override fun onDestroy() {
        mediaPlayer.release()
        super.onDestroy()
    }

    /**
     * Unbinds the views but keeps appPackage and the player, since the fragment may create its
     * view again.
     */
    override fun onDestroyView() {
        unbinder.unbind()
        super.onDestroyView()
    }

    /**
     * Any result for the location request code opens the Wi-Fi dialog; showWifiNetworksDialog
     * checks the permission again before reading scan results.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == permissionRequestCode) {
            showWifiNetworksDialog()
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * The stored copy is what onCreateView reads back; clearIcon(null) runs on it just before it
     * is serialized.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        appPackage.clearIcon(null)
        outState.putSerializable(savedPackageKey, appPackage)
    }

    /**
     * Builds a row for one filter and inserts it before the list's last child. Tapping the row
     * edits the same ContentFilter object in place and writes it back with addContentFilter;
     * swiping it away calls onFilterRemoved.
     */
    private fun addContentFilterView(layout: LinearLayout, filter: ContentFilter) {
        val filterView = ContentFilterView(activity)
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        filterView.setFilter(filter)
        filterView.setOnClickListener(fun(_: View?) {
                val customView = inflater.inflate(R.layout.dialog_content_filter, layout, false)
                val editContentFilter = customView.findViewById<View>(R.id.edit_content_filter) as EditText
                val chkCaseSensitive = customView.findViewById<View>(R.id.check_content_filter_case_sensitive) as CheckBox
                editContentFilter.setText(filter.filter)
                chkCaseSensitive.isChecked = filter.caseSensitive
                DialogFactory.INSTANCE.createCustomViewDialog(activity, customView)
                        .onPositive(object : MaterialDialog.SingleButtonCallback {
                            override fun onClick(dialog: MaterialDialog, action: DialogAction) {
                                filter.filter = editContentFilter.text.toString()
                                filter.caseSensitive = chkCaseSensitive.isChecked
                                appPackage.addContentFilter(filter)
                                // The filter object is shared with the view, so a redraw is enough
                                // to show the new values.
                                filterView.invalidate()
                            }
                        }).show()
        })
        filterView.setFilterChangedListener(this)
        // canDismiss allows every swipe; the token passed in is null.
        filterView.setOnTouchListener(SwipeDismissListener(filterView, null, object : SwipeDismissListener.DismissCallbacks {
            override fun canDismiss(token: Any?): Boolean {
                return true
            }

            override fun onDismiss(view: View?, token: Any?) {
                onFilterRemoved(filter)
            }
        }))

        // Inserted before the last child, keeping that child at the end; onFilterRemoved relies on
        // this order.
        layoutContentFilters.addView(filterView, layoutContentFilters.childCount - 1)
    }

    /**
     * Adds one row per SSID before the list's last child. Its remove button deletes both the row
     * and the SSID from tags.
     */
    private fun addWifiNetworkView(ssid: String) {
        val inflater = LayoutInflater.from(activity)
        val root = inflater.inflate(R.layout.view_wifi_network, layoutWifiNetworks, false)
        val lblSSID = root.findViewById<View>(R.id.lbl_ssid) as TextView
        val btnRemove = root.findViewById<View>(R.id.btn_remove) as ImageButton

        lblSSID.text = ssid
        btnRemove.setOnClickListener {
            layoutWifiNetworks.removeView(root)
            appPackage.tags.remove(ssid)
            updateWifiNetworksVisibility(appPackage)
        }

        layoutWifiNetworks.addView(root, layoutWifiNetworks.childCount - 1)
    }

    private fun setNotificationIdsBlockControlVisibility(visible: Boolean) {
        // The range is empty when there are no children. Every child is assumed to be a
        // NotificationBlockView.
        for (i in 0..layoutNotificationIds.childCount - 1) {
            (layoutNotificationIds.getChildAt(i) as NotificationBlockView).setBlockControlVisibility(visible)
        }
    }

    /**
     * The icon and colors come from the BlockMode itself; pressed and ripple both use the dark
     * variant.
     */
    private fun updateBlockTypeButton(app: BlockedApp) {
        btnAppBlockType.setImageDrawable(getIconDrawable(app.blockMode, activity))
        btnAppBlockType.colorNormal = activity.getColorCompat(app.blockMode.colorRes)
        btnAppBlockType.colorPressed = activity.getColorCompat(app.blockMode.darkColorRes)
        btnAppBlockType.colorRipple = activity.getColorCompat(app.blockMode.darkColorRes)
    }

    /**
     * Extended features only apply to apps that are ALLOWED.
     */
    private fun updateExtendedFeaturesVisibility(app: BlockedApp) {
        if (app.blockMode == BlockMode.ALLOWED) {
            layoutExtendedFeatures.visibility = View.VISIBLE
        } else {
            layoutExtendedFeatures.visibility = View.GONE
        }
    }

    /**
     * Refreshes the mode label and icon, then the dependent sound and vibration rows.
     */
    private fun updateSoundModeViews(app: BlockedApp) {
        lblSoundMode.setText(app.soundMode.labelRes)
        imgSoundMode.setImageDrawable(getColoredIcon(app.soundMode, activity))
        updateSoundSelection(app)
        updateVibrationViews(app)
    }

    /**
     * The sound row is shown only for modes that include sound.
     */
    private fun updateSoundSelection(app: BlockedApp) {
        when (app.soundMode) {
            SoundMode.SOUND_AND_VIBRATION, SoundMode.SOUND -> layoutSoundSelection.visibility = View.VISIBLE
            else -> layoutSoundSelection.visibility = View.GONE
        }

        // Display ringtone title.
        if (app.isDefaultSound) {
            lblSound.text = appPrefs.soundUri.getRingtoneTitle(activity)
        } else {
            lblSound.text = app.soundUri.getRingtoneTitle(activity)
        }
    }

    /**
     * The vibration row is shown only for modes that include vibration. The label shows the app's
     * pattern when it is set and valid, otherwise the global one.
     */
    private fun updateVibrationViews(app: BlockedApp) {
        when (app.soundMode) {
            SoundMode.SOUND_AND_VIBRATION, SoundMode.VIBRATION -> layoutVibrationSelection.visibility = View.VISIBLE
            else -> layoutVibrationSelection.visibility = View.GONE
        }

        val vibrationPattern: String
        if (!app.isDefaultFallback && app.fallbackUri.isValidVibrationPattern()) {
            vibrationPattern = app.fallbackUri
        } else {
            vibrationPattern = appPrefs.vibrationPattern
        }
        lblVibration.text = String.format(getString(R.string.vibration___), vibrationPattern)
    }

    /**
     * The outer card shows for CONTENT mode; the inner list is hidden while there are no filters,
     * leaving only the card.
     */
    private fun updateContentFiltersVisibility(app: BlockedApp) {
        if (app.blockMode == BlockMode.CONTENT) {
            viewContentFilters.visibility = View.VISIBLE
            layoutContentFilters.visibility = if (app.hasContentFilters()) View.VISIBLE else View.GONE
        } else {
            viewContentFilters.visibility = View.GONE
        }
    }

    private fun updateBlockTimeCard(app: BlockedApp) {
        if (app.blockMode == BlockMode.TIME) {
            cardBlockTime.visibility = View.VISIBLE
        } else {
            cardBlockTime.visibility = View.GONE
        }
    }

    /**
     * Called after any change to the window and once when the view is built.
     */
    private fun updateBlockTimeLabel(app: BlockedApp) {
        lblAppBlockTime.text = formatTimeRange(activity, app.startHour, app.startMinute, app.endHour, app.endMinute)
    }

    /**
     * Works like the content filters: the card shows for WIFI, and the list shows only when tags
     * is not empty.
     */
    private fun updateWifiNetworksVisibility(app: BlockedApp) {
        if (app.blockMode == BlockMode.WIFI) {
            viewWifiNetworks.visibility = View.VISIBLE
            layoutWifiNetworks.visibility = if (app.tags.size > 0) View.VISIBLE else View.GONE
        } else {
            viewWifiNetworks.visibility = View.GONE
        }
    }

    /** Save changes and go back. */
    private fun persistAndExit() {
        // The registry holds the live entry keyed by package name; the edited copy is merged into
        // it when they are different objects.
        val app = AppRegistry.INSTANCE.apps[appPackage.packageName]
        if (app != null && app !== appPackage) {
            app.copySettingsFrom(appPackage)
        }

        // An app missing from the registry is not saved. Otherwise saving runs on the IO scheduler
        // and, once done, a broadcast with the invalidate action goes to
        // NotificationsControlService; failures are only logged.
        if (app != null) {
            val db = DenotifyDatabase.PROVIDER.getDatabase(activity)
            // The application context is kept for the broadcast because onBackPressed below runs
            // without waiting for the save.
            val context = activity.applicationContext
            Completable.fromCallable(Callable {
                db.saveApp(app)
            })
                    .subscribeOn(Schedulers.io())
                    .subscribe({ context.sendBroadcast(Intent(NotificationsControlService.getInvalidateAction())) }, { error -> error.printStackTrace() })
        }
        activity.onBackPressed()
    }

    /**
     * Wi-Fi must be on to list configured networks, so it is switched on for the dialog's
     * lifetime. Nearby scan results are included only with the location permission; otherwise the
     * adapter gets an empty list.
     */
    private fun showWifiNetworksDialog() {
        val wifiManager = activity.wifiManager
        val enabled = wifiManager.isWifiEnabled
        if (!enabled) {
            // If Wi-Fi can't be enabled, a toast is shown and no dialog opens.
            if (!wifiManager.setWifiEnabled(true)) {
                Toast.makeText(activity, R.string.cant_turn_on_wifi, Toast.LENGTH_SHORT).show()
                return
            }
        }
        // Restore the previous Wi-Fi state when either dialog below is dismissed.
        val restoreWifi = DialogInterface.OnDismissListener {
            if (!enabled) {
                wifiManager.setWifiEnabled(false)
            }
        }

        val configuredNetworks = getConfiguredSsids(wifiManager)
        // With no configured networks there is nothing to choose, so an info dialog is shown
        // instead.
        if (configuredNetworks.isEmpty()) {
            MaterialDialog.Builder(activity)
                    .title(R.string.no_wifi_networks)
                    .content(R.string.no_wifi_networks_description)
                    .positiveText(R.string.ok)
                    .dismissListener(restoreWifi)
                    .show()
        } else {
            val nearbyNetworks = ArrayList<ScanResult>()
            if (activity.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                nearbyNetworks.addAll(wifiManager.scanResults)
            }
            // The adapter receives the current tags alongside the configured and nearby networks.
            val adapter = WifiNetworkAdapter(configuredNetworks, appPackage.tags, nearbyNetworks)
            val dialog = DialogFactory.INSTANCE.createWifiNetworksDialog(activity, adapter)
                    .dismissListener(restoreWifi)
                    .build()
            adapter.setListener(object : WifiNetworkAdapter.OnNetworkSelectedListener {
                // Adds the SSID to tags and a row to the list; dismissing the dialog also runs
                // restoreWifi.
                override fun onNetworkSelected(ssid: String) {
                    appPackage.tags.add(ssid)
                    addWifiNetworkView(ssid)
                    updateWifiNetworksVisibility(appPackage)
                    dialog.dismiss()
                }
            })
            dialog.show()
        }
    }

    /** Request the permission to write to the shared storage. */
    private fun requestStoragePermission() {
        // Does nothing below API 23 or when the permission is already granted. The request uses
        // DenotifyActivity's request code, not this fragment's permissionRequestCode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                !activity.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                MaterialDialog.Builder(activity)
                        .title(R.string.storage_permission)
                        .content(Html.fromHtml(getString(R.string.storage_permission_description)))
                        .positiveText(R.string.ok)
                        .onPositive(object : MaterialDialog.SingleButtonCallback {
                            override fun onClick(dialog: MaterialDialog, action: DialogAction) {
                                requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                        DenotifyActivity.companion.permissionRequestCode)
                            }
                        }).show()
            } else {
                requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        DenotifyActivity.companion.permissionRequestCode)
            }
        }
    }
}
