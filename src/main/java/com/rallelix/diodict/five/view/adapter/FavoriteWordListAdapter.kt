/*
 * Adapts a list of favorite words to a RecyclerView, showing a placeholder row for blank entries
 * and a swipeable word row for the rest. Taps on the row, its play button and its delete button
 * all go to the one listener with the holder's position, read at click time; the listener tells
 * them apart by the view it receives.
 */
package com.rallelix.diodict.five.view.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.rallelix.diodict.five.R
import com.rallelix.diodict.five.model.FavoriteWordModel
import com.rallelix.diodict.five.preference.CorePreference

class FavoriteWordListAdapter(itemList: ArrayList<FavoriteWordModel>, clickListener: BaseFavoriteWordAdapter.OnItemClickListener?) : BaseFavoriteWordAdapter(itemList, clickListener) {
    override fun getItemViewType(position: Int): Int {
        val item = itemList[position] as FavoriteWordModel

        // Both conditions must hold, so an item with an empty keyword but suid 5 still gets a word
        // row.
        return if (item.keyword.isEmpty() && item.suid == -1)
            ViewHolderType.EMPTY.value
        else
            ViewHolderType.NOT_EMPTY.value
    }

    override fun initViewHolder(viewHolder: FavoriteWordViewHolder) {
        viewHolder.itemView.setOnClickListener { view -> this.clickListener?.onItemClick(view, viewHolder.adapterPosition) }

        val playBtn = viewHolder.itemView.findViewById<ImageButton>(R.id.playButton)
        playBtn.setOnClickListener { view -> this.clickListener?.onItemClick(view, viewHolder.adapterPosition) }

        val deleteBtn = viewHolder.itemView.findViewById<Button>(R.id.deleteButton)
        deleteBtn.setOnClickListener {  view ->
            // Only react while the foreground is swiped aside and the delete button is revealed
            val frontView = viewHolder.itemView.findViewById<RelativeLayout>(R.id.foregroundView)
            if (0f != frontView.translationX) this.clickListener?.onItemClick(view, viewHolder.adapterPosition) }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Placeholder holders fail this check, so nothing is bound to them.
        if (holder is FavoriteWordViewHolder) {
            // Base binding runs first, and the visibility changes below are applied after it.
            super.onBindViewHolder(holder, position)

            val item = itemList[position] as FavoriteWordModel

            val playBtn = holder.itemView.findViewById<ImageButton>(R.id.playButton)
            // GONE rather than INVISIBLE, so the row's layout closes the gap left by the play
            // button.
            playBtn.visibility = if (item.isEnabled) View.VISIBLE else View.GONE

            // The preference is read on each bind, so rows bound after it changes follow the new
            // value; the cast throws if the stored value is not a Boolean.
            val show = CorePreference.get(CorePreference.PreferenceKey.FAVORITE_SHOW_PREVIEW) as Boolean
            val previewTxt = holder.itemView.findViewById<TextView>(R.id.preview)
            previewTxt.visibility = if (!show) View.GONE else View.VISIBLE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == ViewHolderType.EMPTY.value) {
            return EmptyBlockViewHolder(parent)

        } else
            return super.onCreateViewHolder(parent, viewType)
    }

    /**
     * Holds no views of its own and only inflates the placeholder layout.
     */
    inner class EmptyBlockViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.list_item_empty_block, parent, false)) {
    }
}
