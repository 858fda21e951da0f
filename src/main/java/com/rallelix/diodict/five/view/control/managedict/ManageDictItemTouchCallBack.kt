/*
 * Drives drag-to-reorder for downloaded dictionary rows in the manage-dictionary list. Only
 * ManageDictDownloadItemViewHolder rows may move, up or down, and long press does not start a
 * drag. Moves are reported through moveCallBack, both from onMove and from onChildDraw whenever
 * the row is pulled past half its height. clearView then signals the end of the drag. onChildDraw
 * treats adapter position 1 as the first dictionary and the position equal to mDownloadDictList's
 * size as the last.
 */
package com.rallelix.diodict.five.view.control.managedict

import android.graphics.Canvas
import android.widget.RelativeLayout

import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.rallelix.diodict.common.datainfo.AvailableDBInfo
import com.rallelix.diodict.five.DioDictApplication
import com.rallelix.diodict.five.R
import com.rallelix.diodict.five.preference.CorePreference
import com.rallelix.diodict.five.view.adapter.ManageDictAdapter
import com.rallelix.diodict.five.view.helper.DioTheme

class ManageDictItemTouchCallBack : ItemTouchHelper.Callback() {

    interface ManageDictMoveItemCallBack {
        fun onItemMove(adapterPosition: Int, targetPosition: Int)
        fun onItemMoveFinish()
    }

    /**
     * Must be assigned before the ItemTouchHelper calls onMove, onChildDraw or clearView,
     * otherwise reading this lateinit property throws.
     */
    lateinit var moveCallBack: ManageDictMoveItemCallBack

    /**
     * Read from preferences on every access, so a theme change shows up on the next draw.
     */
    private val currentTheme: DioTheme
        get() {
            val themeValue = CorePreference.get(CorePreference.PreferenceKey.THEME) as Int
            return DioTheme.set(themeValue)
        }

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        return if (viewHolder is ManageDictAdapter.ManageDictDownloadItemViewHolder) {
            makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0)
        } else {
            makeMovementFlags(0, 0)
        }
    }

    override fun onMove(recyclerView: RecyclerView,
                        viewHolder: RecyclerView.ViewHolder,
                        target: RecyclerView.ViewHolder): Boolean {
        // Rows of different view types never swap; returning false leaves the target in place.
        if (viewHolder.itemViewType != target.itemViewType) {
            return false
        }

        if (viewHolder is ManageDictAdapter.ManageDictDownloadItemViewHolder && target is ManageDictAdapter.ManageDictDownloadItemViewHolder) {
            moveCallBack.onItemMove(viewHolder.adapterPosition, target.adapterPosition)
        }

        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
    }

    override fun isLongPressDragEnabled(): Boolean {
        return false
    }

    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                             dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        // The cast relies on the dragged row being a download row, the only type getMovementFlags
        // lets move.
        val holderItem = viewHolder as ManageDictAdapter.ManageDictDownloadItemViewHolder
        ViewCompat.setElevation(holderItem.dictLayout, DioDictApplication.context.resources.getDimension(R.dimen.manage_dict_move_layout_elevation))

        // half of the item height is the drag distance that triggers a move
        val dragHeight = holderItem.dictLayout?.height!! / 2

        // check the holder item position is moving position
        // bottom check || top check
        val itemCount = AvailableDBInfo.mDownloadDictList.size
        val currentPosition = holderItem.adapterPosition

        //move list background color set
        var backColor = ContextCompat.getColor(DioDictApplication.context, R.color.manage_dict_move_background_color)

        //black theme
        if (currentTheme == DioTheme.BLACK) {
            backColor = ContextCompat.getColor(DioDictApplication.context, R.color.black_manage_dict_move_list_item_color)
        }

        holderItem.dictRippleLayout.setBackgroundColor(backColor)

        // Past half the row height the row is reported as moved one step and drawn at the raw
        // offset. For example, on a 100px row dragHeight is 50, so a dY of 60 counts as a step
        // down.
        if (dY > dragHeight) {
            // With 5 dictionaries, positions 1 to 4 may step down, but position 5, the last, fails
            // 5 >= 6.
            if (itemCount >= currentPosition + 1) {
                moveCallBack.onItemMove(currentPosition, currentPosition + 1)
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                return
            }
        } else if (dY < -dragHeight) {
            // Position 1 cannot step up, since 0 is not greater than 0.
            if (currentPosition - 1 > 0) {
                moveCallBack.onItemMove(currentPosition, currentPosition - 1)
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                return
            }
        }

        // set minimum the move range
        val newDy = if (AvailableDBInfo.mDownloadDictList.size == 1) {
            // if the list has only one item, no need to have scroll space
            0f
        } else {
            // The first row cannot go above its slot, so a dY of -30 at position 1 becomes 0.
            if (holderItem.adapterPosition == 1) {
                if (dY <= 0) {
                    0f
                } else {
                    dY
                }
            } else if (holderItem.adapterPosition == AvailableDBInfo.mDownloadDictList.size) {
                if (dY >= 0) {
                    0f
                } else {
                    dY
                }
            } else {
                dY
            }
        }

        // return new dY to treat the scrolling space for the first item
        super.onChildDraw(c, recyclerView, viewHolder, dX, newDy, actionState, isCurrentlyActive)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        // Runs when the drag or its settle animation ends, letting the listener act on the
        // finished drag before the base class resets the view.
        moveCallBack.onItemMoveFinish()

        super.clearView(recyclerView, viewHolder)
    }

}
