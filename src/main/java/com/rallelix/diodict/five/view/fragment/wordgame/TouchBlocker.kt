/*
 * Returning true consumes every touch event, so the view's own touch handling never runs.
 */
package com.rallelix.diodict.five.view.fragment.wordgame

import android.view.MotionEvent
import android.view.View

internal object TouchBlocker : View.OnTouchListener {

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        return true
    }
}
