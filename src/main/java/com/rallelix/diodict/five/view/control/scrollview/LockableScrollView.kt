/*
 * A ScrollView whose scrolling can be switched off at runtime with setScrollingEnabled. When it is
 * off, the view neither intercepts child touches nor accepts a touch-down, so no drag can start.
 * Key presses are never handled here, whatever the flag.
 */
package com.rallelix.diodict.five.view.control.scrollview

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.ScrollView

class LockableScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = -1
) : ScrollView(context, attrs, defStyle) {
    private var scrollingEnabled = true

    fun setScrollingEnabled(enabled: Boolean) {
        scrollingEnabled = enabled
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // Only the down event is refused. A gesture that began while scrolling was enabled keeps
        // reaching super with its move events, so it can still scroll after the flag is cleared.
        return if (ev.action == MotionEvent.ACTION_DOWN && !scrollingEnabled) {
            // Prevent scrolling by not allowing theScrollView to recognize touch events
            false
        } else super.onTouchEvent(ev)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return if (!scrollingEnabled) {
            // Prevent scrolling by not intercepting touch events
            false
        } else super.onInterceptTouchEvent(ev)
    }

    /**
     * Super is never called, so keys never scroll this view.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return false
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        return false
    }
}
