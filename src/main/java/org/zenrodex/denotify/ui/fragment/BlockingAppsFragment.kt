/*
 * Shows the stored blocked apps in a list, lets the user add installed apps through a picker
 * dialog, and lets the user remove apps with an undo window. onStart reads the database, adds
 * labels and icons, then fills both the shared AppRegistry map (keyed by package name) and
 * selectionAdapter. Adding puts apps in the adapter and registry, then saves each one to the
 * database. Removing takes apps out of the adapter and registry at once, but deletes them from the
 * database only when the undo snackbar is dismissed without Undo. Adding and removing both end
 * with an invalidate broadcast. Binding to NotificationsControlService between onResume and
 * onPause decides whether the warning banner shows.
 */
package org.zenrodex.denotify.ui.fragment

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.BiConsumer
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import android.app.Activity
import android.app.Fragment
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.IBinder
import android.support.design.widget.Snackbar
import android.support.v4.view.GestureDetectorCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.TextWatcher
import android.view.ActionMode
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import butterknife.BindView
import butterknife.ButterKnife
import butterknife.OnClick
import butterknife.OnLongClick
import butterknife.Unbinder
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.google.firebase.crash.FirebaseCrash
import org.zenrodex.denotify.R
import org.zenrodex.denotify.model.BlockMode
import org.zenrodex.denotify.model.BlockedApp
import org.zenrodex.denotify.model.LedMode
import org.zenrodex.denotify.model.SoundMode
import org.zenrodex.denotify.db.DenotifyDatabase
import org.zenrodex.denotify.ui2.IconCache
import org.zenrodex.denotify.ui2.SortedList
import org.zenrodex.denotify.ui.adapter.AppListAdapter
import org.zenrodex.denotify.ui.adapter.AppPickerAdapter
import org.zenrodex.denotify.ui.adapter.AppRegistry
import org.zenrodex.denotify.ui.DialogFactory
import org.zenrodex.denotify.service.NotificationsControlService
import org.zenrodex.denotify.ui.activity.PreferencesActivity
import java.util.ArrayList
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit

/**
 * This fragment displays the user's blocked apps and allows him to add new apps to that list
 */
class BlockingAppsFragment : Fragment(), ServiceConnection, RecyclerView.OnItemTouchListener, ActionMode.Callback {

    @BindView(R.id.toolbar)
    lateinit var toolbar: Toolbar

    @BindView(R.id.list_blocking_apps)
    lateinit var listApps: RecyclerView

    @BindView(R.id.layout_service_not_started_warning)
    lateinit var layoutWarning: View

    private lateinit var unbinder: Unbinder

    /**
     * Null whenever no contextual action bar is open. The gesture listener checks it: taps toggle
     * rows only while it is set, and a long press starts a new mode only while it is null.
     */
    private var actionMode: ActionMode? = null
    /**
     * Holds the rows of blocked apps shown on screen and tracks which rows are selected for
     * removal.
     */
    private var selectionAdapter: AppListAdapter = AppListAdapter()
    /**
     * Reused on every press of the add button, and cleared before each new installed-app list is
     * loaded into it.
     */
    private var appPickerAdapter: AppPickerAdapter = AppPickerAdapter()

    private lateinit var gestureDetector: GestureDetectorCompat
    /**
     * At most one undo timer and one installed-app load are kept. The setters dispose the old one
     * before storing the new one, and onStop disposes both.
     */
    private var undoSubscription: Disposable? = null
    private var loadSubscription: Disposable? = null

    private lateinit var appListLoadingDialog: MaterialDialog
    private lateinit var packageManager: PackageManager
    private lateinit var selectionListener: AppSelectionListener

    /**
     * Both attach overloads set selectionListener, so the listener is set whichever one the
     * platform calls. A host that does not implement AppSelectionListener fails here with a
     * message naming it.
     */
    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)
        try {
            selectionListener = activity as AppSelectionListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$activity must implement AppSelectionListener")
        }
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        try {
            selectionListener = context as AppSelectionListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement AppSelectionListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Cached once here so both app loaders below can look up labels and icons without going
        // through the activity again.
        packageManager = activity.packageManager

        // Built once and reused each time the add button is pressed; it is dismissed when the
        // installed-app list is ready, when the load fails or when the screen stops.
        appListLoadingDialog = MaterialDialog.Builder(activity)
                .title(activity.getString(R.string.loading_app_list))
                .content(activity.getString(R.string.please_wait_))
                .progress(true, 0)
                .cancelable(false)
                .build()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_blocking_apps, container, false)
        // Binding must happen before toolbar, listApps or layoutWarning are touched below. The
        // returned unbinder is released in onDestroyView.
        unbinder = ButterKnife.bind(this, view)

        // Fed every touch on the list by onInterceptTouchEvent. Its listener turns taps and long
        // presses into selection changes.
        gestureDetector = GestureDetectorCompat(activity, SelectionGestureListener())

        toolbar.inflateMenu(R.menu.menu_main)
        // Returns true only for the two items it handles, so any other menu item is left to
        // default handling.
        toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.menu_notifications_list -> {
                    selectionListener.showHistory(null)
                    return@setOnMenuItemClickListener true
                }

                R.id.menu_settings -> {
                    startActivity(Intent(activity, PreferencesActivity::class.java))
                    return@setOnMenuItemClickListener true
                }

                else -> return@setOnMenuItemClickListener false
            }
        }

        listApps.setLayoutManager(LinearLayoutManager(activity))
        listApps.setHasFixedSize(true)
        // Routes every touch on the list through onInterceptTouchEvent first, which is how the
        // gesture detector sees item taps.
        listApps.addOnItemTouchListener(this)

        // The adapter reports to the same host listener that the toolbar's history item uses.
        selectionAdapter.setCallback(selectionListener)
        listApps.setAdapter(selectionAdapter)

        return view
    }


    override fun onStart() {
        super.onStart()

        // Runs on every start, so returning to the screen reloads the list from the database.
        // Labels and icons are filled in doOnSuccess, before the switch to the main thread. An app
        // whose lookup throws NameNotFoundException is still listed, without the values from the
        // failing step onward.
        DenotifyDatabase.PROVIDER.getDatabase(activity).getAllAppsAsync()
                .doOnSuccess(Consumer<List<BlockedApp>> { list ->
                    for (app in list) {
                        try {
                            val label = IconCache.instance.getAppLabel(packageManager, app.packageName)
                            // A null label leaves appName null rather than the string "null".
                            app.appName = label?.toString()
                            app.setIconResId(IconCache.instance.getAppIconResId(packageManager, app.packageName))
                            app.setIcon(IconCache.instance.getAppIcon(activity, app.packageName))
                        } catch (e: PackageManager.NameNotFoundException) {
                            e.printStackTrace()
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(BiConsumer<List<BlockedApp>, Throwable?> { list, throwable ->
                    if (throwable != null) {
                        throwable.printStackTrace()
                        return@BiConsumer
                    }

                    val registry = AppRegistry.INSTANCE.apps
                    // Cleared and refilled so the registry mirrors the database list. If two
                    // entries share a package name, the later one wins.
                    registry.clear()
                    for (app in list) {
                        registry.put(app.packageName, app)
                    }

                    // Clearing first keeps repeated onStart calls from duplicating rows.
                    selectionAdapter.clearApps()
                    selectionAdapter.addApps(list)
                })
    }

    override fun onResume() {
        super.onResume()

        // The banner is shown first and is hidden only by onServiceConnected. With flags 0 the
        // bind does not create the service, so the banner stays unless the service is already
        // running.
        layoutWarning.visibility = View.VISIBLE
        activity.bindService(Intent(activity, NotificationsControlService::class.java), this, 0)
    }

    override fun onPause() {
        super.onPause()

        // Pairs with the bind in onResume, so each resume/pause cycle holds exactly one binding.
        activity.unbindService(this)
    }

    override fun onStop() {
        // Pending load and undo work is dropped so their results do not reach views after the
        // fragment stops. The loading dialog of a dropped load goes with it.
        disposeLoadSubscription()
        appListLoadingDialog.dismiss()
        disposeUndoSubscription()
        super.onStop()
    }

    override fun onDestroyView() {
        // Releases the bound views. After this, the toolbar, list and banner fields must not be
        // used until onCreateView binds again.
        unbinder.unbind()
        super.onDestroyView()
    }

    override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        // Fills the contextual bar with the remove action. Returning true lets the mode start.
        mode?.menuInflater?.inflate(R.menu.menu_action_mode, menu)
        return true
    }

    override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        // False tells the framework the menu was not changed.
        return false
    }

    override fun onDestroyActionMode(mode: ActionMode?) {
        // Clearing the field returns taps to normal and lets the next long press open a new mode.
        actionMode = null
        selectionAdapter.refreshSelection()
    }

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        // The detector sees every event, but returning false leaves scrolling and clicks to the
        // RecyclerView itself.
        gestureDetector.onTouchEvent(e)
        return false
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
        // nothing to do yet, we only need to override this method because it's abstract
        // and required by the RecyclerView.OnItemTouchListener interface
    }

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
        // nothing to do yet, we only need to override this method because it's abstract
        // and required by the RecyclerView.OnItemTouchListener interface
    }

    override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.menu_remove -> {
                val selectedApps = ArrayList<BlockedApp>()
                // Copied so the list shared by the undo action and the snackbar callback does not
                // depend on the adapter's selection, which refreshSelection and removeApps change
                // next.
                selectedApps.addAll(selectionAdapter.selectedApps)

                selectionAdapter.refreshSelection()

                selectionAdapter.removeApps(selectedApps)
                // The apps leave the screen and the registry now, but the database is untouched
                // until the snackbar is dismissed without Undo.
                AppRegistry.INSTANCE.removeApps(selectedApps)

                // The selection count fills the format string, so removing 3 apps puts 3 into the
                // __removed message.
                val removedAppsMessage = String.format(getString(R.string.__removed), selectedApps.size)
                // Indefinite length leaves dismissal to the five-second timer below, a swipe, or
                // the Undo button.
                val snackbar = Snackbar.make(listApps, removedAppsMessage, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.undo, {
                            // Stops the pending timer. Undo dismisses with the action event, so
                            // UndoSnackbarCallback skips the database delete, and putting the apps
                            // back in the adapter and registry fully restores them.
                            disposeUndoSubscription()

                            selectionAdapter.addApps(selectedApps)
                            AppRegistry.INSTANCE.addApps(selectedApps)
                        })
                        .addCallback(UndoSnackbarCallback(selectedApps))
                snackbar.show()

                // After five seconds DismissSnackbarAction dismisses the snackbar with a
                // non-action event, which makes UndoSnackbarCallback delete the apps from the
                // database.
                val snackbarTimeout = Single.timer(5, TimeUnit.SECONDS)
                val dismissSnackbar = DismissSnackbarAction(snackbar)
                setUndoSubscription(snackbarTimeout.subscribe(dismissSnackbar, PrintStackTraceConsumer()))
            }
        }

        // Any clicked item ends the mode, which runs onDestroyActionMode.
        mode?.finish()
        return true
    }

    @OnLongClick(R.id.layout_service_not_started_warning)
    fun onWarningLongClick(): Boolean {
        // Only the positive button opens settings, as decided in OpenSettingsClickListener. Every
        // other button just closes the dialog.
        DialogFactory.INSTANCE.createNotificationsAccessDialog(activity)
                .onAny(OpenSettingsClickListener())
                .show()
        return true
    }

    @OnClick(R.id.layout_service_not_started_warning)
    fun onWarningClick() {
        startActivity(Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"))
    }

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        // The banner is hidden only while the binding to the service is connected, and it
        // reappears if the connection drops.
        layoutWarning.visibility = View.GONE
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        layoutWarning.visibility = View.VISIBLE
    }

    @OnClick(R.id.btn_add_app)
    fun onAddAppButtonClick() {
        // Non-cancelable, and dismissed on the main thread whether the load succeeds or fails.
        appListLoadingDialog.show()

        /*
         * Load the list of apps asynchronously
         */
        val loadApps = Observable.fromCallable(Callable { packageManager.getInstalledApplications(PackageManager.GET_META_DATA) })
                .map(Function<List<ApplicationInfo>, SortedList<BlockedApp>> { applicationInfoList ->
                    val appPackages = SortedList<BlockedApp>(
                            applicationInfoList.size,
                            BlockedApp.AppComparator() as Comparator<BlockedApp>)

                    for (info in applicationInfoList) {
                        try {
                            val packageName = info.packageName
                            val applicationLabel = IconCache.instance.getAppLabel(packageManager, info)
                            // Each installed app starts as ALLOWED with default sound and LED
                            // settings until the user configures it.
                            val app = BlockedApp(packageName, applicationLabel.toString(), BlockMode.ALLOWED, SoundMode.DEFAULT, LedMode.DEFAULT)
                            app.setIconResId(IconCache.instance.getAppIconResId(packageManager, info.packageName))
                            app.setIcon(IconCache.instance.getAppIcon(activity, info))
                            appPackages.add(app)
                        } catch (e: OutOfMemoryError) {
                            // An OutOfMemoryError skips only this app and is reported. Other
                            // exceptions end the stream and reach the error consumer, which
                            // dismisses the loading dialog.
                            FirebaseCrash.report(e)
                        }

                    }

                    appPackages
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<SortedList<BlockedApp>> { appPackages ->
                    /*
                     * Use this app list as data set for the dialog adapter
                     */
                    appListLoadingDialog.dismiss()
                    // Cleared first so lists from earlier presses do not pile up in the picker.
                    appPickerAdapter.clearApps()
                    appPickerAdapter.addApps(appPackages)

                    /*
                     * Prepare the list view holding the app list
                     */
                    val listView = LayoutInflater
                            .from(activity)
                            .inflate(R.layout.view_filterable_list, null, false)
                    val appNameEditText = listView.findViewById<View>(R.id.edit_app_name) as EditText
                    // This local list belongs to the dialog and hides the fragment's own listApps
                    // field within this block.
                    val listApps = listView.findViewById<View>(R.id.list_apps) as RecyclerView
                    appNameEditText.addTextChangedListener(object : TextWatcher {
                        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                            // nothing to do here
                        }

                        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                            // nothing to do here
                        }

                        override fun afterTextChanged(s: Editable) {
                            // Each edit reruns the picker adapter's filter with the full current
                            // text.
                            appPickerAdapter.filter.filter(s)
                        }
                    })
                    listApps.setLayoutManager(LinearLayoutManager(activity))
                    listApps.setAdapter(appPickerAdapter)

                    MaterialDialog.Builder(activity)
                            .title(R.string.select_applications)
                            .positiveText(R.string.ok)
                            .negativeText(R.string.cancel)
                            .customView(listView, false)
                            .onPositive(MaterialDialog.SingleButtonCallback { dialog, _ ->
                                // add the selected apps to the list of blocked apps
                                selectionAdapter.addApps(appPickerAdapter.selectedApps)
                                // Registry entries are keyed by package name, so picking an app
                                // already in the map replaces that entry.
                                for (app in appPickerAdapter.selectedApps) {
                                    AppRegistry.INSTANCE.apps.put(app.packageName, app)
                                }

                                // store these apps in the blocklist
                                val database = DenotifyDatabase.PROVIDER.getDatabase(dialog.context)
                                // Saves each selected app in turn on the io scheduler. The
                                // invalidate broadcast is sent from the completion action, so an
                                // error during any save ends the stream without the broadcast and
                                // reports it through LogCrashConsumer.
                                Observable.fromIterable(appPickerAdapter.selectedApps)
                                        .subscribeOn(Schedulers.io())
                                        .subscribe(StoreAppConsumer(database), LogCrashConsumer(), Action {
                                            dialog.context.sendBroadcast(Intent(NotificationsControlService.getInvalidateAction()))
                                        })
                            })
                            .show()
                }, Consumer<Throwable> { throwable ->
                    appListLoadingDialog.dismiss()
                    LogCrashConsumer().accept(throwable)
                })

        // Kept so onStop, or a later press, can dispose a load that is still running.
        setLoadSubscription(loadApps)
    }

    private fun toggleSelection(position: Int) {
        // If three rows are selected, the bar's title becomes "3". When the count drops to 0, the
        // mode is finished instead.
        selectionAdapter.toggleSelection(position)
        val selectedItems = selectionAdapter.selectedCount
        if (selectedItems > 0) {
            actionMode?.title = selectedItems.toString()
        } else {
            actionMode?.finish()
        }
    }

    private fun setUndoSubscription(undoSubscription: Disposable) {
        // Disposing first ensures an older timer cannot dismiss a newer snackbar.
        disposeUndoSubscription()
        this.undoSubscription = undoSubscription
    }

    private fun setLoadSubscription(loadSubscription: Disposable) {
        disposeLoadSubscription()
        this.loadSubscription = loadSubscription
    }

    private fun disposeUndoSubscription() {
        // The field is not cleared afterwards, so later calls see isDisposed and do nothing.
        if (undoSubscription != null && !undoSubscription!!.isDisposed) {
            undoSubscription!!.dispose()
        }
    }

    private fun disposeLoadSubscription() {
        if (loadSubscription != null && !loadSubscription!!.isDisposed) {
            loadSubscription!!.dispose()
        }
    }

    /**
     * This class handles selections of multiple apps in the list
     */
    private inner class SelectionGestureListener : GestureDetector.SimpleOnGestureListener() {

        /**
         * Taps toggle rows only while a contextual mode is open. A tap on empty space gives
         * NO_POSITION and changes nothing. In that case false is returned so the tap is not
         * treated as consumed.
         */
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            if (actionMode != null) {
                val view = listApps.findChildViewUnder(e.x, e.y)
                val position = view?.let { listApps.getChildAdapterPosition(it) } ?: RecyclerView.NO_POSITION
                if (position != RecyclerView.NO_POSITION) toggleSelection(position)
                super.onSingleTapConfirmed(e)
                return false
            }

            return super.onSingleTapConfirmed(e)
        }

        /**
         * Starts the mode only when none is open and a row lies under the finger. The pressed row
         * is then selected, so the count starts at 1.
         */
        override fun onLongPress(e: MotionEvent) {
            if (actionMode == null) {
                val view = listApps.findChildViewUnder(e.x, e.y)
                val position = view?.let { listApps.getChildAdapterPosition(it) } ?: RecyclerView.NO_POSITION
                if (position == RecyclerView.NO_POSITION) return

                // Start the contextual action bar with this fragment as its callback
                actionMode = toolbar.startActionMode(this@BlockingAppsFragment)
                toggleSelection(position)
                super.onLongPress(e)
            }
        }
    }

    /**
     * The timer's emitted value is ignored. Receiving it only means the five seconds have passed.
     */
    private class DismissSnackbarAction internal constructor(private val snackbar: Snackbar) : Consumer<Long> {

        @Throws(Exception::class)
        override fun accept(aLong: Long?) {
            snackbar.dismiss()
        }
    }

    /**
     * Holds the same list the Undo action captured. Any dismissal other than pressing Undo, such
     * as the timer, a swipe or replacement, deletes these apps from the database on the io
     * scheduler. It then clears the list and broadcasts the invalidate action. The context is
     * taken from the snackbar's own view, so no fragment reference is held.
     */
    private class UndoSnackbarCallback internal constructor(private val removedApps: MutableList<BlockedApp>) : Snackbar.Callback() {

        override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
            if (event != Snackbar.Callback.DISMISS_EVENT_ACTION && transientBottomBar != null) {
                val context = transientBottomBar.context
                if (context != null) {
                    val removeAppsTask = Completable.fromCallable(RemoveAppsCallable(context, this))
                            .subscribeOn(Schedulers.io())
                    removeAppsTask.subscribe(Action {
                        this.removedApps.clear()
                        context.sendBroadcast(Intent(NotificationsControlService.getInvalidateAction()))
                    }, LogErrorConsumer())
                }
            }

            super.onDismissed(transientBottomBar, event)
        }

        /**
         * Reads the parent's list when call runs on the io thread. Returning Unit only satisfies
         * the Callable, because the Completable ignores the value.
         */
        private class RemoveAppsCallable internal constructor(private val context: Context, private val parent: UndoSnackbarCallback) : Callable<Any> {

            @Throws(Exception::class)
            override fun call(): Any? {
                removeApps()
                return Unit
            }

            private fun removeApps() {
                DenotifyDatabase.PROVIDER.getDatabase(context).deleteApps(parent.removedApps)
            }
        }

        private class LogErrorConsumer internal constructor() : Consumer<Throwable> {
            @Throws(Exception::class)
            override fun accept(throwable: Throwable?) {
                throwable!!.printStackTrace()
                FirebaseCrash.report(throwable)
            }

        }
    }

    private class PrintStackTraceConsumer internal constructor() : Consumer<Throwable> {
        @Throws(Exception::class)
        override fun accept(throwable: Throwable?) {
            throwable!!.printStackTrace()
        }
    }

    private class StoreAppConsumer internal constructor(private val database: DenotifyDatabase) : Consumer<BlockedApp> {
        @Throws(Exception::class)
        override fun accept(app: BlockedApp?) {
            database.saveApp(app as BlockedApp)
        }
    }

    private class LogCrashConsumer internal constructor() : Consumer<Throwable> {
        @Throws(Exception::class)
        override fun accept(throwable: Throwable?) {
            throwable!!.printStackTrace()
            FirebaseCrash.report(throwable)
        }
    }

    private class OpenSettingsClickListener internal constructor() : MaterialDialog.SingleButtonCallback {
        override fun onClick(dialog: MaterialDialog, which: DialogAction) {
            // Only the positive button opens the notification listener settings screen.
            if (which === DialogAction.POSITIVE) {
                dialog.context.startActivity(Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"))
            }
        }
    }

    companion object {

        private var fragmentTag = "blocking_apps_fragment"

        /**
         * Read-only access to the stored tag string.
         */
        val tag: String
            get() = fragmentTag
    }
}
