/*
 * Lists favourite folders, showing each folder's name and item count. Every row's delete button,
 * foreground area and menu button report to one listener with the clicked view and the row
 * position, so the listener tells the actions apart by the view it receives. doDelete removes a
 * row from the backing list and tells the RecyclerView about it.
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
import com.rallelix.diodict.five.model.FavoriteFolderModel

class FavoriteFolderAdapter(clickListener: OnItemClickListener): RecyclerView.Adapter<FavoriteFolderAdapter.FavoriteFolderViewHolder>() {
    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    /**
     * getItemCount and onBindViewHolder read this list directly, so its contents decide what is
     * shown.
     */
    var itemList = ArrayList<FavoriteFolderModel>()
    private val itemLayoutId = R.layout.list_item_favorite_folder

    private var clickListener: OnItemClickListener = clickListener

    /**
     * position must be within the list, or removeAt throws. With three folders, deleting index 1
     * moves the old index 2 down to 1, and the change notice rebinds that row.
     */
    fun doDelete(position: Int) {
        itemList.removeAt(position)
        notifyItemRemoved(position)
        notifyItemChanged(position)
    }

    /**
     * Inner, so the holder can reach itemLayoutId and clickListener. Listeners are attached once,
     * and adapterPosition is read at click time, so it follows later moves; it is passed on
     * without a range check.
     */
    inner class FavoriteFolderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(itemLayoutId, parent, false)
    ) {
        init {
            itemView.findViewById<Button>(R.id.deleteButton).setOnClickListener {
                clickListener.onItemClick(it, adapterPosition)
            }
            itemView.findViewById<RelativeLayout>(R.id.foregroundView).setOnClickListener {
                clickListener.onItemClick(it, adapterPosition)
            }
            itemView.findViewById<ImageButton>(R.id.menuButton).setOnClickListener {
                clickListener.onItemClick(it, adapterPosition)
            }
        }
    }

    override fun getItemCount() = itemList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FavoriteFolderViewHolder {
        return FavoriteFolderViewHolder(parent)
    }

    override fun onBindViewHolder(holder: FavoriteFolderViewHolder, position: Int) {
        val item = itemList[position]

        holder.itemView.findViewById<TextView>(R.id.folderName).text = item.name
        // The count is an Int, so it is turned into a String here.
        holder.itemView.findViewById<TextView>(R.id.itemCount).text = item.count.toString()
    }
}
