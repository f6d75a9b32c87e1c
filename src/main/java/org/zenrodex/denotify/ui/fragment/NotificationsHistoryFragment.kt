/*
 * Shows stored blocked notifications, for a single app when a package name arrives in the
 * arguments, and lets the user remove them with an undo option. onStart loads records from
 * DenotifyDatabase on an IO thread, adds each app icon and streams the items into the adapter on
 * the main thread; onStop stops that stream. Touches on the list go to a gesture detector: a long
 * press starts an action mode on the toolbar, and while that mode is active, taps toggle row
 * selection. Removing takes rows out of the adapter at once, but the database delete waits until
 * the undo snackbar is dismissed by something other than its undo button. The host must implement
 * AppSelectionListener; onAttach captures it, and onCreateView later passes it to the adapter.
 */
package org.zenrodex.denotify.ui.fragment

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.view.GestureDetectorCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.ActionMode
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import butterknife.BindView
import butterknife.ButterKnife
import butterknife.Unbinder
import com.google.firebase.crash.FirebaseCrash
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import org.zenrodex.denotify.R
import org.zenrodex.denotify.db.DenotifyDatabase
import org.zenrodex.denotify.model.AppNotification
import org.zenrodex.denotify.ui.adapter.NotificationsAdapter
import org.zenrodex.denotify.ui2.IconCache
import org.zenrodex.denotify.ui2.DisposableUtilsKt.disposeIfActive
import java.util.ArrayList
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit

class NotificationsHistoryFragment : Fragment(), RecyclerView.OnItemTouchListener,
        ActionMode.Callback {

    companion object {
        val tag = "notif_history_fragment"
        /**
         * Argument key for the package filter; when the argument is absent or empty, all
         * notifications are loaded.
         */
        val EXTRA_APP_PACKAGE = "extra_app_package"
    }

    @BindView(R.id.list_notifications) lateinit var listNotifications: RecyclerView
    @BindView(R.id.toolbar) lateinit var toolbar: Toolbar
    @BindView(R.id.progress) lateinit var progress: ProgressBar
    @BindView(R.id.lbl_empty_notifications) lateinit var lblEmptyNotifications: TextView

    private lateinit var unbinder: Unbinder

    private var appPackage: String? = null
    /**
     * Created with the fragment rather than the view, so it keeps its rows across onStop and view
     * recreation.
     */
    private val adapter = NotificationsAdapter()

    /**
     * Holds the load subscription started in onStart and disposed in onStop.
     */
    private var statusDisposable: Disposable? = null
    /**
     * Holds the subscription that auto-dismisses the undo snackbar; at most one is kept, because
     * replaceUndoTimer disposes the previous one.
     */
    private var undoTimer: Disposable? = null

    /**
     * Points to the latest undo snackbar, which onStop and the timer dismiss; that dismissal is
     * what starts the database delete.
     */
    var undoSnackbar: Snackbar? = null

    /**
     * Non-null while a selection is active; the gesture listener uses it to choose between
     * starting a selection and toggling one.
     */
    private var actionMode: ActionMode? = null
    private lateinit var gestureDetector: GestureDetectorCompat

    private lateinit var selectionListener: AppSelectionListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_notifications_history, container, false)

        unbinder = ButterKnife.bind(this, view)

        // Receives its events from onInterceptTouchEvent, not from a touch listener on the view.
        gestureDetector = GestureDetectorCompat(activity, GestureListener())

        arguments?.let { args ->
            appPackage = args.getString(EXTRA_APP_PACKAGE)
        }

        toolbar.setNavigationOnClickListener { activity.onBackPressed() }

        listNotifications.layoutManager = LinearLayoutManager(activity)
        listNotifications.addOnItemTouchListener(this)
        listNotifications.adapter = adapter
        // Relies on onAttach, which runs before onCreateView, having already set
        // selectionListener.
        adapter.setListener(selectionListener)

        return view
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)

        try {
            // A host that does not implement the interface fails here, with a message naming the
            // host, rather than later when the listener is first used.
            selectionListener = activity as AppSelectionListener
        } catch (e: ClassCastException) {
            throw ClassCastException("${activity.toString()} must implement AppSelectionListener")
        }
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)

        try {
            selectionListener = context as AppSelectionListener
        } catch (e: ClassCastException) {
            throw ClassCastException("${context.toString()} must implement AppSelectionListener")
        }

    }

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
        // no op
    }

    /**
     * Every event is fed to the detector, but returning false leaves scrolling and the rows' own
     * touch handling to the list.
     */
    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        gestureDetector.onTouchEvent(e)

        return false

    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
        // no op
    }

    override fun onDestroyView() {
        unbinder.unbind()

        super.onDestroyView()
    }

    override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        mode?.menuInflater?.inflate(R.menu.menu_action_mode, menu)

        return true
    }

    override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        // Returning false tells the framework that the menu inflated in onCreateActionMode needs
        // no update.
        return false
    }

    override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.menu_remove -> {
                // Every notification is being removed, so show the empty text
                if (adapter.itemCount == adapter.selectedCount) {
                    lblEmptyNotifications.visibility = View.VISIBLE
                    lblEmptyNotifications.setText(R.string.no_notifications_blocked)
                }

                // Copies the selection into a list owned here; the undo action and
                // UndoSnackbarCallback share this same list.
                val removed = ArrayList<AppNotification>()
                removed.addAll(adapter.selectedNotifications)

                adapter.clearSelection()
                adapter.removeAll(removed)

                // LENGTH_INDEFINITE hands the timing to the five-second timer below. For example,
                // removing 3 rows formats the count 3 into the message.
                undoSnackbar = Snackbar
                        .make(listNotifications,
                                String.format(getString(R.string.__removed), removed.size),
                                Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.undo, {
                            // Cancelling the timer stops it from later dismissing undoSnackbar,
                            // which by then may point to a newer snackbar.
                            disposeUndoTimer()

                            adapter.addAll(removed)
                            lblEmptyNotifications.visibility = View.GONE
                        })
                        .addCallback(UndoSnackbarCallback(removed))

                undoSnackbar?.show()

                // A second removal within five seconds cancels the first timer; the new snackbar
                // displaces the old one, whose dismissal then deletes the first batch.
                replaceUndoTimer(
                        Single.timer(5, TimeUnit.SECONDS)
                                .subscribe({ undoSnackbar?.dismiss() }, {
                                    it.printStackTrace()
                                })
                )
            }
        }

        // Any item click ends the mode, which runs onDestroyActionMode.
        actionMode?.finish()

        return true
    }

    override fun onDestroyActionMode(mode: ActionMode?) {
        actionMode = null

        (listNotifications.adapter as NotificationsAdapter).clearSelection()
    }

    override fun onStart() {
        super.onStart()

        // The adapter outlives onStop, so without this clear every restart would append the rows a
        // second time.
        adapter.clear()

        // Each arriving row hides the empty label. On completion, the label gets its text only if
        // nothing arrived, and the progress bar is hidden; the error path reports the error but
        // leaves the progress bar shown.
        statusDisposable = loadNotifications(appPackage)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { adapter.addNotification(it); lblEmptyNotifications.visibility = View.GONE },
                        {
                            it.printStackTrace()

                            FirebaseCrash.report(it)
                        },
                        {
                            if (adapter.itemCount == 0)
                                lblEmptyNotifications.setText(R.string.no_notifications_blocked)

                            progress.visibility = View.GONE
                        }
                )
    }

    override fun onStop() {
        // Dismissing here sends a non-undo dismiss event, so pending removals are deleted before
        // the screen stops.
        undoSnackbar?.dismiss()
        disposeUndoTimer()
        disposeIfActive(statusDisposable)

        super.onStop()
    }

    private fun loadNotifications(appPackage: String?): Flowable<AppNotification> {
        // Reads the whole result once, then flattens it so rows reach the adapter one by one.
        return Flowable.fromCallable({
            val db = DenotifyDatabase.PROVIDER.getDatabase(activity)

            if (!appPackage.isNullOrEmpty()) {
                db.getNotificationsForApp(appPackage)
            } else {
                db.getAllNotifications()
            }
        })
                .flatMap({ Flowable.fromIterable(it) })
                .doOnNext {
                    // The icon lookup runs on the IO thread with the load, before each item
                    // reaches the main thread.
                    it.setIcon(IconCache.instance.getAppIcon(activity, it.notificationId.packageName))
                }
                .subscribeOn(Schedulers.io())
    }

    private inner class GestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onLongPress(e: MotionEvent) {
            // While a selection is active, long presses are ignored; taps handle toggling instead.
            if (actionMode != null)
                return

            val child = listNotifications.findChildViewUnder(e.x, e.y)
            val childPosition = child?.let { listNotifications.getChildAdapterPosition(it) } ?: RecyclerView.NO_POSITION
            // Where no row is under the finger, nothing is selected and no action mode starts.
            if (childPosition == RecyclerView.NO_POSITION)
                return

            // The fragment itself is the callback, and the pressed row is selected straight away,
            // so the title starts at "1".
            actionMode = toolbar.startActionMode(this@NotificationsHistoryFragment)

            updateSelection(childPosition)

            super.onLongPress(e)
        }

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            if (actionMode == null)
                // With no active selection, taps are not consumed here.
                return super.onSingleTapConfirmed(e)

            val child = listNotifications.findChildViewUnder(e.x, e.y)
            val childPosition = child?.let { listNotifications.getChildAdapterPosition(it) } ?: RecyclerView.NO_POSITION

            if (childPosition != RecyclerView.NO_POSITION)
                updateSelection(childPosition)

            return super.onSingleTapConfirmed(e)
        }
    }

    private fun updateSelection(childPosition: Int) {
        val notificationsAdapter = listNotifications.adapter as NotificationsAdapter
        notificationsAdapter.toggleSelection(childPosition)

        val selected = notificationsAdapter.selectedCount

        // For example, deselecting the only selected row leaves 0, which ends the action mode
        // instead of setting the title to "0".
        if (selected > 0)
            actionMode?.title = selected.toString()
        else
            actionMode?.finish()
    }

    /**
     * A nested rather than inner class, so it holds only the removed list and no reference to the
     * fragment.
     */
    class UndoSnackbarCallback(val removed: MutableList<AppNotification>) : Snackbar.Callback() {
        override fun onDismissed(snackbar: Snackbar?, event: Int) {
            when(event) {
                Snackbar.Callback.DISMISS_EVENT_ACTION -> {
                    // When undo is pressed, nothing to perform
                }
                else -> {
                    // Timeout, swipe, replacement by another snackbar or a manual dismiss all
                    // delete in the background; the list is emptied only after the delete
                    // succeeds.
                    snackbar?.context?.let {
                        Completable.fromCallable(DeleteNotificationsTask(it, this))
                                .subscribeOn(Schedulers.io())
                                .subscribe({ removed.clear() }, {
                                    it.printStackTrace()
                                })
                    }
                }
            }

            super.onDismissed(snackbar, event)
        }

    }

    /**
     * Reads the rows to delete through the callback, so it deletes the same list the undo action
     * would have restored.
     */
    class DeleteNotificationsTask(private val context: Context, private val undo: UndoSnackbarCallback):
            Callable<Unit> {
        override fun call() {
            DenotifyDatabase.PROVIDER.getDatabase(context).deleteNotifications(undo.removed)
        }
    }

    private fun replaceUndoTimer(timer: Disposable) {
        disposeUndoTimer()

        undoTimer = timer
    }

    /**
     * Disposes without clearing the field; replaceUndoTimer overwrites it when a new timer starts.
     */
    private fun disposeUndoTimer() {
        undoTimer?.let {
            if (!it.isDisposed)
                it.dispose()
        }
    }
}
