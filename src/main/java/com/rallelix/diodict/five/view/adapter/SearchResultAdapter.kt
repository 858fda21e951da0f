/*
 * Shows search results grouped by dictionary, where each DBType has a header row, marked by a null
 * word, followed by its word rows. Binding fills a header with the dictionary name. It also
 * decides whether the header's more button appears by comparing the rows shown here with the full
 * results in PreMatchSearchTask. Word-row clicks and more-button clicks both go to the one
 * listener with the row's pair.
 */
package com.rallelix.diodict.five.view.adapter

import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.rallelix.diodict.common.define.powersearch.DBType
import com.rallelix.diodict.dbmanager.dictdb.DictDBManager
import com.rallelix.diodict.engine.WordListItem
import com.rallelix.diodict.five.R
import com.rallelix.diodict.five.search.PreMatchSearchTask

/**
 * 검색결과를 담은 리스트 Adapter
 *
 */
class SearchResultAdapter(override var clickListener: OnItemClickListener<Pair<DBType, String?>>) : BaseListAdapter<Pair<DBType, String?>>() {
    override var itemList: ArrayList<Pair<DBType, String?>> = arrayListOf()

    override var headerLayoutId: Int = R.layout.list_item_header
    override val contentLayoutId: Int = R.layout.list_item


    override fun isHeader(item: Pair<DBType, String?>): Boolean = item.second == null

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, item: Pair<DBType, String?>, position: Int) {
        if (isHeader(item)) {
            // The divider above a header is hidden only for the first row, so the list never
            // starts with a line.
            holder.itemView.findViewById<LinearLayout>(R.id.searchListItemHeaderTopLine).visibility = if (position > 0) View.VISIBLE else View.GONE
            holder.itemView.findViewById<TextView>(R.id.searchListItemHeaderText).setText(DictDBManager.getDictNameRes(item.first))

            val currentItems: ArrayList<WordListItem>? = PreMatchSearchTask.allResultList[item.first]

            holder.itemView.findViewById<Button>(R.id.searchListItemHeaderMoreButton).run {
                // Both tests must pass: this type needs at least six rows here (its header plus
                // five words) and more than five entries in the full results. For example, six
                // rows here with eight full results shows the button. The !! is reached only when
                // the first test holds.
                visibility = if (itemList.filter { it.first == item.first }.size >= 6
                    && currentItems!!.filter { it.dbType == item.first }.size > 5)
                    View.VISIBLE
                else
                    View.GONE
            }
        } else {
            holder.itemView.findViewById<TextView>(R.id.listItemTitle).text = item.second
            holder.itemView.findViewById<ImageButton>(R.id.listItemApplyTextButton).visibility = View.GONE
        }
    }

    override fun initViewHolder(holder: RecyclerView.ViewHolder, itemViewType: Type) {
        if (itemViewType == Type.CONTENT) {
            holder.itemView.setOnClickListener {
                // adapterPosition can be -1 while the list changes, so the range check ignores
                // clicks that map to no row.
                holder.adapterPosition.let { position ->
                    if (position >= 0 && position <= itemList.size - 1)
                        clickListener.onItemClick(itemList[position], it)
                }
            }
        } else if (itemViewType == Type.HEADER) {
            holder.itemView.findViewById<Button>(R.id.searchListItemHeaderMoreButton)
                .setOnClickListener {
                    // Header clicks pass the header pair, whose word is null, so the listener can
                    // tell a more request from a word pick.
                    holder.adapterPosition.let { position ->
                        if (position >= 0 && position <= itemList.size - 1)
                            clickListener.onItemClick(itemList[position], it)
                    }
                }
        }
    }
}
