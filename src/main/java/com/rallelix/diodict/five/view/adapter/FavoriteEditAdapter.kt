/*
 * Shows favourite words with checkboxes so the user can pick several at once. The pick state lives
 * in a sparse boolean array keyed by adapter position. Row taps, checkbox changes and
 * changeCheckAll write to it, and each bind reads it back so recycled rows show the right tick.
 * checkedItems walks the array and turns the ticked positions into entities sorted by date.
 * Because the keys are positions rather than items, an entry refers to whatever row sits at that
 * index when it is read.
 */
package com.rallelix.diodict.five.view.adapter

import android.view.View
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.rallelix.diodict.common.util.ParcelableSparseBooleanArray
import com.rallelix.diodict.five.R
import com.rallelix.diodict.five.database.favorite.FavoriteWordEntity
import com.rallelix.diodict.five.model.FavoriteWordModel
import com.rallelix.diodict.five.model.convertModelToEntity
import java.util.ConcurrentModificationException

class FavoriteEditAdapter(itemList: ArrayList<FavoriteWordModel>,
                          clickListener: OnItemClickListener?): BaseFavoriteWordAdapter(itemList, clickListener) {
    /**
     * Only positions that have been touched or set by changeCheckAll get an entry; any other
     * position reads as false on bind.
     */
    var checkedItemArray = ParcelableSparseBooleanArray()

    /**
     * Writes the same value for every index from 0 to size-1, then rebinds every row so the
     * visible checkboxes match. An empty list writes nothing.
     */
    fun changeCheckAll(isChecked: Boolean) {
        for (i in 0 until itemList.size) {
            checkedItemArray.put(i, isChecked)
        }
        notifyDataSetChanged()
    }

    val checkedItems: List<FavoriteWordEntity> get() {
        val checkedItems = mutableListOf<FavoriteWordEntity>()

        // The size is taken once up front, and the loop throws if entries are added or removed
        // while it runs.
        val size = checkedItemArray.size()
        for (i in 0 until size) {
            if(checkedItemArray.size() != size)
                throw ConcurrentModificationException()

            val key = checkedItemArray.keyAt(i)
            val value = checkedItemArray.valueAt(i)

            // Entries stored as false stay in the array but are skipped here.
            if(key >= 0 && value) {
                // The cast assumes every element of itemList is a FavoriteWordModel.
                val item = itemList[key] as FavoriteWordModel
                // items whose db type is 1 are left out
                if(item.id != -1 && item.keyword.isNotEmpty() && item.dbType != 1) {
                    checkedItems.add(convertModelToEntity(item) as FavoriteWordEntity)
                }
            }
        }

        // Sorts ascending by date, so entities with dates 5 and 2 come back in the order 2, 5.
        return checkedItems.sortedBy { it.date }
    }

    override fun initViewHolder(viewHolder: FavoriteWordViewHolder) {
        viewHolder.itemView.setOnClickListener {
            // Flips the checkbox by hand. Setting isChecked also fires the checkbox listener
            // below, which writes the same state again.
            val isChecked = !viewHolder.itemView.findViewById<CheckBox>(R.id.checkBox).isChecked
            viewHolder.itemView.findViewById<CheckBox>(R.id.checkBox).isChecked = isChecked

            // adapterPosition is negative when the holder has no current position, so such taps
            // record nothing.
            val position = viewHolder.adapterPosition
            if (position >= 0) {
                // append puts the value at that key, replacing any earlier value for the same
                // position.
                checkedItemArray.append(position, isChecked)
                if (clickListener != null) {
                    clickListener!!.onItemClick(it, position)
                }
            }
        }

        viewHolder.itemView.findViewById<CheckBox>(R.id.checkBox).setOnCheckedChangeListener { buttonView, isChecked ->
            val position = viewHolder.adapterPosition
            if (position >= 0) {
                checkedItemArray.append(position, isChecked)
                if (clickListener != null) {
                    clickListener!!.onItemClick(buttonView, position)
                }
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)

        // Overrides the base bind's visibility: the check column is shown and the play button is
        // hidden.
        holder.itemView.findViewById<RelativeLayout>(R.id.rightView).visibility = View.VISIBLE
        holder.itemView.findViewById<CheckBox>(R.id.checkBox).visibility = View.VISIBLE
        holder.itemView.findViewById<ImageButton>(R.id.playButton).visibility = View.GONE

        // Positions missing from the array default to unchecked.
        holder.itemView.findViewById<CheckBox>(R.id.checkBox).isChecked = checkedItemArray.get(position, false)
    }
}
