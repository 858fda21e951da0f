/*
 * A linear layout manager whose vertical scrolling can be switched off through setScrollEnabled.
 * While disabled, canScrollVertically reports false whatever the base class says.
 */
package com.rallelix.diodict.five.view.control.managedict

import android.content.Context

import androidx.recyclerview.widget.LinearLayoutManager

class ManageDictListLayoutManager(context: Context?) : LinearLayoutManager(context) {

    private var scrollEnabled = true

    override fun canScrollVertically(): Boolean {
        return scrollEnabled && super.canScrollVertically()
    }

    fun setScrollEnabled(flag: Boolean) {
        scrollEnabled = flag
    }
}
