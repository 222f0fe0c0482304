/*
 * Shows one undo snackbar at a time and runs its countdown on a main-thread Handler instead of
 * using the Snackbar's own duration. show() dismisses any earlier offer and records the new one in
 * current. Every listener and runnable checks current === offer, so those left over from a
 * replaced bar do nothing. The countdown starts once the bar is shown and pauses while a finger is
 * down on it. A separate watchdog dismisses the bar 30 seconds after it appears, whatever the
 * touch state.
 */
package com.zentano.shuhe.ui.common

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityManager
import com.google.android.material.snackbar.Snackbar
import com.zentano.shuhe.R

internal class TransientUndoSnackbar {
    /**
     * Only the offer held here may act; it is cleared by dismiss() or by the bar's onDismissed
     * callback.
     */
    private var current: Offer? = null
    private val handler = Handler(Looper.getMainLooper())

    fun show(parent: View, message: String, undo: () -> Unit) {
        // Clearing the previous offer first means current names only this bar, so the old bar's
        // later onDismissed callback only cancels its own runnables.
        dismiss()
        val bar = Snackbar.make(parent, message, Snackbar.LENGTH_INDEFINITE)
        val offer = Offer(bar, parent.context.timeoutMillis())
        current = offer
        bar.setAction(R.string.highlight_undo) {
            // Tapping Undo on a bar that has already been replaced or dismissed runs nothing.
            if (current === offer) {
                dismiss()
                undo()
            }
        }
        val action = bar.view.findViewById<View>(com.google.android.material.R.id.snackbar_action)
        val touchListener = View.OnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> offer.touching = true
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> offer.touching = false
            }
            offer.updateTimer()
            // Returning false leaves the event unconsumed, so the bar and its action button still
            // handle it as usual.
            false
        }
        bar.view.setOnTouchListener(touchListener)
        action?.setOnTouchListener(touchListener)
        bar.addCallback(object : Snackbar.Callback() {
            override fun onShown(sb: Snackbar?) {
                if (current === offer) {
                    offer.shown = true
                    offer.updateTimer()
                    // The watchdog counts from when the bar appears and is not paused by touches.
                    handler.postDelayed(offer.watchdog, MAX_VISIBLE_MILLIS)
                }
            }

            override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                // Runnables are removed here unconditionally, which covers dismissals by swipe or
                // by the Snackbar itself and not only those from dismiss().
                handler.removeCallbacks(offer.expire)
                handler.removeCallbacks(offer.watchdog)
                if (current === offer) {
                    current = null
                }
            }
        })
        bar.show()
    }

    fun dismiss() {
        val offer = current ?: return
        // current is cleared before bar.dismiss(), so the onDismissed callback that follows finds
        // it already null.
        current = null
        handler.removeCallbacks(offer.expire)
        handler.removeCallbacks(offer.watchdog)
        offer.bar.dismiss()
    }

    private fun Context.timeoutMillis(): Long {
        val accessibility = getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        val base = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            accessibility.getRecommendedTimeoutMillis(
                5_000,
                AccessibilityManager.FLAG_CONTENT_TEXT or AccessibilityManager.FLAG_CONTENT_CONTROLS,
            )
        } else {
            if (accessibility.isTouchExplorationEnabled) 30_000 else 5_000
        }
        // Example: a recommended value of 60,000 becomes 30,000. Before Q, touch exploration gives
        // 30,000 and otherwise 5,000.
        return base.toLong().coerceIn(5_000L, 30_000L)
    }

    /**
     * remaining starts as the value from timeoutMillis(). startedAt is null while the countdown is
     * paused or has not started yet.
     */
    private inner class Offer(val bar: Snackbar, var remaining: Long) {
        var shown = false
        var touching = false
        var startedAt: Long? = null

        val expire = Runnable {
            if (current === this) dismiss()
        }
        val watchdog = Runnable {
            if (current === this) dismiss()
        }

        // Pauses the countdown while the bar is touched and resumes it with the time left.
        fun updateTimer() {
            if (current !== this || !shown) return
            val now = SystemClock.uptimeMillis()
            // Charges the time since the last start against remaining. Example: with 5,000 ms
            // left, a touch after 2,000 ms leaves 3,000, which is posted again on release.
            startedAt?.let { remaining = (remaining - (now - it)).coerceAtLeast(0) }
            handler.removeCallbacks(expire)
            startedAt = null
            if (!touching) {
                startedAt = now
                handler.postDelayed(expire, remaining)
            }
        }
    }

    private companion object {
        const val MAX_VISIBLE_MILLIS = 30_000L
    }
}
