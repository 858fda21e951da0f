package com.rallelix.diodict.five.view.fragment.wordgame

import android.view.View

/**
 * Runs the callback only when more than CLICK_INTERVAL ms have passed since the previous click, to
 * drop repeated taps.
 */
class OnSingleClickListener(private val onSingleClick: (View) -> Unit) : View.OnClickListener {

    companion object {
        const val CLICK_INTERVAL = 600 //ms
    }

    private var lastClickTime = 0L

    override fun onClick(v: View?) {
        if (isClickIntervalPassed()) {
            v?.let { onSingleClick(v) }
        }
        // Updated even when a click is dropped, so a steady run of taps less than 600 ms apart
        // keeps being ignored.
        lastClickTime = System.currentTimeMillis()
    }

    private fun isClickIntervalPassed(): Boolean {
        return (System.currentTimeMillis() - lastClickTime) > CLICK_INTERVAL
    }
}
