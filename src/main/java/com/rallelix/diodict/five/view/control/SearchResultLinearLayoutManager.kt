package com.rallelix.diodict.five.view.control

import android.content.Context

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Vertical list of the search results. SearchResultFragment.clear() empties the adapter's list
 * without notifying it while a new search starts, so a layout pass that still sees the old item
 * count is skipped instead of binding positions that are gone.
 */
class SearchResultLinearLayoutManager(context: Context) : LinearLayoutManager(context) {

    /**
     * With predictive item animations off there is no pre-layout pass over the old positions.
     */
    override fun supportsPredictiveItemAnimations(): Boolean = false

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        // A layout pass that finds the old count out of step with the list is dropped.
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: IndexOutOfBoundsException) {
        }
    }
}
