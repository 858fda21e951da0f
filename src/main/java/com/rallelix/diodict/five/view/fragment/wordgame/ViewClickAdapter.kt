/*
 * Forwards each onViewClicked call to the given action, passing the clicked view.
 */
package com.rallelix.diodict.five.view.fragment.wordgame

import android.view.View

internal class ViewClickAdapter(private val action: (View) -> Unit) {

    fun onViewClicked(view: View) {
        action(view)
    }
}
