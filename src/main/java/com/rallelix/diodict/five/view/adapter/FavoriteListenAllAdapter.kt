/*
 * Lists favourite words for continuous playback, with a single selectedPosition marking the
 * current row. That row is drawn selected and its keyword is bold, items whose isEnabled is false
 * get a disabled row, and the right-side view is hidden. Both a row tap and the play button
 * forward the view and adapter position to the listener. selectedPosition is only read during
 * binding, so a change shows only after the affected rows are rebound.
 */
package com.rallelix.diodict.five.view.adapter

import android.graphics.Typeface
import android.view.View
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rallelix.diodict.five.R
import com.rallelix.diodict.five.model.FavoriteWordModel

class FavoriteListenAllAdapter(itemList: ArrayList<FavoriteWordModel>,
                               clickListener: OnItemClickListener?): BaseFavoriteWordAdapter(itemList, clickListener) {
    /**
     * Starts at 0, so the first row shows as selected until a caller changes it.
     */
    var selectedPosition: Int = 0

    private fun isSelected(position: Int): Boolean { return selectedPosition == position }

    override fun initViewHolder(viewHolder: FavoriteWordViewHolder) {
        viewHolder.itemView.setOnClickListener {
            if(clickListener != null) {
                // No position check here, so the listener may receive a negative position.
                clickListener!!.onItemClick(it, viewHolder.adapterPosition)
            }
        }

        viewHolder.itemView.findViewById<ImageButton>(R.id.playButton).setOnClickListener {
            if(clickListener != null) {
                clickListener!!.onItemClick(it, viewHolder.adapterPosition)
            }
        }

        // Sets the end padding equal to the start padding and keeps the top and bottom padding.
        viewHolder.itemView.findViewById<RelativeLayout>(R.id.leftView).setPadding(
            viewHolder.itemView.findViewById<RelativeLayout>(R.id.leftView).paddingStart,
            viewHolder.itemView.findViewById<RelativeLayout>(R.id.leftView).paddingTop,
            viewHolder.itemView.findViewById<RelativeLayout>(R.id.leftView).paddingStart,
            viewHolder.itemView.findViewById<RelativeLayout>(R.id.leftView).paddingBottom)
        viewHolder.itemView.findViewById<RelativeLayout>(R.id.leftView).invalidate()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)

        // Casts the item to FavoriteWordModel to read its isEnabled flag; a false value disables
        // the whole row view.
        holder.itemView.isEnabled = (itemList[position] as FavoriteWordModel).isEnabled
        holder.itemView.isSelected = isSelected(position)
        holder.itemView.findViewById<RelativeLayout>(R.id.rightView).visibility = View.GONE
        // Builds the typeface from the current one with only the style changed, so a recycled row
        // that was bold returns to normal when it is not selected.
        holder.itemView.findViewById<TextView>(R.id.keyword).typeface = Typeface.create(
            holder.itemView.findViewById<TextView>(R.id.keyword).typeface,
            if(isSelected(position)) Typeface.BOLD else Typeface.NORMAL)
    }
}
