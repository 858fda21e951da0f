/*
 * Sets up swipe-to-reveal for favorite rows on ItemTouchHelperExtension. Rows swipe only toward
 * the start and are never dragged, and a swipe does not remove the row. Instead, onChildDraw
 * slides the row's foregroundView to expose deleteButton and stops the slide at the button's
 * width. The swipe threshold and the drawing both expect these two views in the row layout.
 */
package com.rallelix.diodict.five.view.control.favorite

import android.graphics.Canvas
import android.widget.Button
import android.widget.RelativeLayout

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.rallelix.diodict.five.DioDictApplication
import com.rallelix.diodict.five.R

class FavoriteItemTouchHelperCallback : ItemTouchHelperExtension.Callback() {

    override fun getMovementFlags(recyclerView: RecyclerView?, viewHolder: RecyclerView.ViewHolder?): Int {
        return ItemTouchHelperExtension.Callback.makeMovementFlags(0, ItemTouchHelper.START)
    }

    override fun isLongPressDragEnabled(): Boolean {
        return false
    }

    override fun isItemViewSwipeEnabled(): Boolean {
        return true
    }

    override fun getSwipeThreshold(viewHolder: RecyclerView.ViewHolder?): Float {
        // Without a holder there is no row to measure, so the base class threshold is used.
        viewHolder ?: return super.getSwipeThreshold(viewHolder)

        val halfWidth = DioDictApplication.context.resources.getDimension(R.dimen.favorite_folder_delete_button_width) / 2
        val viewWidth = viewHolder.itemView.width

        // The threshold is a fraction of the row width. For example, a 160px button gives 80px, so
        // on an 800px row the swipe counts once it passes 0.1.
        return halfWidth / viewWidth
    }

    override fun onMove(recyclerView: RecyclerView?,
                        viewHolder: RecyclerView.ViewHolder?,
                        target: RecyclerView.ViewHolder?): Boolean {
        return false
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder?, direction: Int) {
        // do nothing
    }

    override fun onChildDraw(c: Canvas?,
                             recyclerView: RecyclerView?,
                             viewHolder: RecyclerView.ViewHolder?,
                             dX: Float,
                             dY: Float,
                             actionState: Int,
                             isCurrentlyActive: Boolean) {
        var convertedDX = dX
        // Purely vertical movement goes to the base drawing. Horizontal swipes are handled by
        // translating the foreground below.
        if (dY != 0f && dX == 0f) {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
        }

        viewHolder?.let { vh ->
            if (vh.itemView.findViewById<Button>(R.id.deleteButton) != null) {
                // This is a clamp. With a 200px button, a dX of -350 becomes -200, so the
                // foreground never slides past the button.
                if (dX < -vh.itemView.findViewById<Button>(R.id.deleteButton).width) {
                    convertedDX = -vh.itemView.findViewById<Button>(R.id.deleteButton).width.toFloat()
                }

                vh.itemView.findViewById<RelativeLayout>(R.id.foregroundView).translationX = convertedDX
            }
        }
    }
}
