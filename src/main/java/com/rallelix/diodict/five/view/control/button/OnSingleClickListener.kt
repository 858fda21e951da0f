/*
 * Drops repeated taps: each click is stamped with the uptime clock, and only clicks more than 600
 * ms after the previous one reach onSingleClick.
 */
package com.rallelix.diodict.five.view.control.button

import android.os.SystemClock
import android.view.View

/**
 * OnClickListener add 600ms as the time interval
 */
abstract class OnSingleClickListener : View.OnClickListener {

    companion object {
        private const val SINGLE_CLICK_INTERVAL_TIME = 600L
    }

    private var lastClickTime: Long = 0

    abstract fun onSingleClick(v: View)

    override fun onClick(v: View) {
        val currentTime = SystemClock.uptimeMillis()
        val elapsedTime = currentTime - this.lastClickTime
        // The stamp updates even for dropped clicks, so tapping steadily every 500 ms never gets
        // through.
        this.lastClickTime = currentTime

        if (elapsedTime > SINGLE_CLICK_INTERVAL_TIME) {
            onSingleClick(v)
        }
    }
}
