package org.zenrodex.denotify.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration

/**
 * A [touch listener][android.view.View.OnTouchListener] that can be
 * attached to views to give them swipe-to-dismiss
 * functionality.
 */
internal class SwipeDismissListener(
        /** The view to be dismissed*/
        private val mView: View,
        /** The token to pass to [DismissCallbacks.onDismiss] */
        private val token: Any?,
        /** The callbacks that decide whether the view can be dismissed and receive the dismissal**/
        private val mCallbacks: DismissCallbacks): View.OnTouchListener {
    /**
     * The presenter is able to tell the listener if a view can be dismissed.
     * This enables a view to be temporarily undismissable.
     */
    internal interface DismissCallbacks {
        /**
         * Return true if the given view can be dismissed.
         * [token] is [SwipeDismissListener.token]
         */
        fun canDismiss(token: Any?): Boolean

        /**
         * Will be called after the [view] has been swiped away and collapsed.
         * [token] is [SwipeDismissListener.token]
         */
        fun onDismiss(view: View?, token: Any?)
    }

    // Cached ViewConfiguration and system-wide constant values
    private val touchSlop: Int
    /** Minimal velocity to slide*/
    private val minFlingVelocity: Int
    /** Maximum slide velocity*/
    private val maxFlingVelocity: Int
    /** Default value for slide animations*/
    private val animationDuration: Long

    /** The offset for translation drawing**/
    private var swipeOffset = 0
    /** The raw coordinates of the first touch */
    private var downX = 0f
    private var downY = 0f
    /** The current offset for dragging**/
    private var dragOffset = 0f
    /** Whether the view is being swiped */
    private var swiping = false
    /** The tracker for touch velocities**/
    private var velocityTracker: VelocityTracker? = null

    /** The width of our view. Start as 1 for
     * disabling sliding while the view is not inflated**/
    private var viewWidth = 1

    init {
        val config = ViewConfiguration.get(mView.context)
        touchSlop = config.scaledTouchSlop
        // Flings must reach 16 times the system minimum velocity; slower flings can only dismiss
        // through the half-width distance rule.
        minFlingVelocity = config.scaledMinimumFlingVelocity * 16
        maxFlingVelocity = config.scaledMaximumFlingVelocity
        animationDuration = mView.context.resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
    }

    /** Collapse the notification. */
    private fun collapse() {
        val layoutParams = mView.layoutParams
        val originalHeight = mView.height
        val animator =
                ValueAnimator.ofInt(originalHeight, 1).setDuration(animationDuration)
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // onDismiss runs while the view is still collapsed; height, alpha and translation
                // are restored only afterwards, so a reused view shows at full size again.
                mCallbacks.onDismiss(mView, token) // Notify that the view was dismissed
                mView.alpha = 1f // return back to defaults
                mView.translationX = 0f // return back to defaults
                layoutParams.height = originalHeight // return back to defaults
                mView.layoutParams = layoutParams // back it in
            }
        })
        // Shrink the view's height
        animator.addUpdateListener { valueAnimator -> // Set his new height
            layoutParams.height = valueAnimator.animatedValue as Int
            mView.layoutParams = layoutParams
        }
        animator.start()
    }

    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean { // Offset our event
        motionEvent.offsetLocation(dragOffset, 0f)
        // Get our view width
        if (viewWidth < 2) {
            // Width is 0 before layout, so it is read again on each event until it is at least 2;
            // the drag and alpha math divide by it.
            viewWidth = mView.width
        }
        when (motionEvent.actionMasked) {
            MotionEvent.ACTION_DOWN -> { // We get an first touch of a gesture
                // Save the coordinates of first touch
                downX = motionEvent.rawX
                downY = motionEvent.rawY
                // The tracker exists only when canDismiss is true, and MOVE, UP and CANCEL ignore
                // the gesture without it, so an undismissable view never moves.
                if (mCallbacks.canDismiss(token)) {// Check, can I dismiss provided view?
                    // Start tracking the gesture velocity
                    velocityTracker = VelocityTracker.obtain()
                    velocityTracker?.addMovement(motionEvent) // and pass current event as start
                }
            }
            MotionEvent.ACTION_UP -> {
                // Get the tracker
                if (velocityTracker != null) {
                    // Horizontal distance since the first touch
                    val deltaX = motionEvent.rawX - downX
                    // Pass the event for obtain latest movement
                    velocityTracker!!.addMovement(motionEvent)
                    // Handle velocity in sec
                    velocityTracker!!.computeCurrentVelocity(1000)
                    // Get velocity and handle it's absolute value
                    val velocityX = velocityTracker!!.xVelocity
                    // computeCurrentVelocity(1000) gives pixels per second, the same unit as the
                    // fling limits.
                    val absVelocityX = Math.abs(velocityX)
                    val absVelocityY = Math.abs(velocityTracker!!.yVelocity)
                    // Also checked we need to dismiss and what direction the swipe us going
                    var dismiss = false
                    var dismissRight = false
                    // Dismiss if we're swiping and the view was dragged more than half of its width
                    if (Math.abs(deltaX) > viewWidth / 2 && swiping) {
                        // Dismiss in the direction of the drag
                        dismiss = true
                        // Distance rule: with a 600 px wide view, a drag beyond 300 px dismisses
                        // in the drag's direction whatever the velocity.
                        dismissRight = deltaX > 0
                    } else if (absVelocityX in minFlingVelocity.toFloat()..maxFlingVelocity.toFloat()
                            && absVelocityY < absVelocityX && absVelocityY < absVelocityX && swiping) {
                        // dismiss only if flinging in the same direction as dragging
                        dismiss = velocityX < 0 == deltaX < 0
                        dismissRight = velocityTracker!!.xVelocity > 0
                    }
                    if (dismiss) {
                        // Initiate moving for given view
                        mView.animate()
                                .translationX(if (dismissRight) viewWidth.toFloat() else (-viewWidth).toFloat())
                                .alpha(0f)// with alpha going away
                                .setDuration(animationDuration)
                                .setListener(object : AnimatorListenerAdapter() {
                                    // And when the animation end
                                    override fun onAnimationEnd(animation: Animator) {
                                        collapse() // collapse the notification
                                    }
                                })
                    } else { // Animate the view back
                        // A tap or a gesture that never became a swipe leaves the view where it
                        // is, so nothing needs animating.
                        if (swiping) {
                            mView.animate()
                                    .translationX(0f) // Move back in
                                    .alpha(1f) // and with alpha
                                    .setDuration(animationDuration)
                                    .setListener(null) // Without listeners
                        }
                    }
                    // Return back to defaults
                    velocityTracker!!.recycle()// reset our tracker
                    velocityTracker = null
                    dragOffset = 0f
                    downX = 0f
                    downY = 0f
                    swiping = false
                }
            }
            // Update (transform) the view if we are going to swipe
            MotionEvent.ACTION_MOVE -> {
                if (velocityTracker == null) { // No velocity data, so we not going to swipe
                    return false
                }
                velocityTracker!!.addMovement(motionEvent) // pass current event
                val deltaX = motionEvent.rawX - downX // calculate changed distance
                // A swipe starts only when the horizontal move exceeds touchSlop and the vertical
                // move is under half of it: with slop 24 and deltaX 40, deltaY must stay below 20.
                val deltaY = motionEvent.rawY - downY
                // Check that the horizontal distance exceeds the touch slop
                // and the delta Y is less than half of the delta X
                if (Math.abs(deltaX) > touchSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    // We are swiping
                    swiping = true
                    // Offset the translation by the touch slop in the swipe direction
                    swipeOffset = if (deltaX > 0) touchSlop else -touchSlop
                    // Ask the parent not to intercept touch events
                    mView.parent.requestDisallowInterceptTouchEvent(true)
                    // Cancel the view's own touch handling
                    val cancelEvent = MotionEvent.obtain(motionEvent)
                    // The copied event keeps the pointer index but becomes ACTION_CANCEL, so once
                    // a swipe starts the view drops its pressed state and any pending click or
                    // long press.
                    cancelEvent.action = MotionEvent.ACTION_CANCEL or (motionEvent.actionIndex shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    mView.onTouchEvent(cancelEvent)
                    cancelEvent.recycle() // and recycle it clean all stuff
                }
                // swiping stays true for the rest of the gesture, even if later moves fail the
                // start test, until ACTION_UP or ACTION_CANCEL resets it.
                if (swiping) { // Finally, move given view if we are going to swipe
                    dragOffset = deltaX
                    // Subtracting swipeOffset starts the movement from where the swipe was
                    // recognised, so the view does not jump by touchSlop on the first swiping
                    // move.
                    mView.translationX = deltaX - swipeOffset // And move it
                    // Alpha falls linearly and reaches 0 at half the width: with viewWidth 600 and
                    // deltaX 150, alpha is 1 - 300/600 = 0.5.
                    mView.alpha = Math.max(0f, Math.min( // from full alpha (1) to 0 when the view will disappear
                            1f, 1f - 2 * Math.abs(deltaX) / viewWidth))

                    // Moves are consumed only while swiping; otherwise they fall through to the
                    // view's own handling.
                    return true
                }
            }
            // Cancel always animates back to full alpha and zero translation, even if no swipe had
            // started.
            MotionEvent.ACTION_CANCEL -> {
                // Get the gesture action out
                if (velocityTracker == null) {
                    return false
                }
                // We're done
                mView.animate() // So move stuff back
                        .translationX(0f)// Left
                        .alpha(1f)// With full alpha
                        .setDuration(animationDuration)
                        .setListener(null)// Without listeners
                // Reset and clean and fresh
                velocityTracker!!.recycle()
                velocityTracker = null
                dragOffset = 0f
                downX = 0f
                downY = 0f
                swiping = false
            }
        }
        // Returning false for DOWN and UP lets the view's own touch handling, such as clicks,
        // still see them.
        return false
    }
}
