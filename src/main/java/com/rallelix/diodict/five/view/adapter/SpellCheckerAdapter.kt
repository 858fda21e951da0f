/*
 * Lists spell-check suggestions, each a word paired with its search results, as plain content rows
 * with no headers. Tapping a row first records the word in the recent-search store and then hands
 * the pair to the click listener. The apply button on every row is hidden.
 */
package com.rallelix.diodict.five.view.adapter

import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.rallelix.diodict.five.R
import com.rallelix.diodict.five.database.recently.RecentlyEntity
import com.rallelix.diodict.five.database.recently.RecentlyEntityHelper
import com.rallelix.diodict.five.model.SearchResultList

/**
 * 맞춤법 검사결과를 담은 Adapter
 *
 */
class SpellCheckerAdapter(
    override var itemList: ArrayList<Pair<String, SearchResultList>>,
    override var clickListener: OnItemClickListener<Pair<String, SearchResultList>>
) : BaseListAdapter<Pair<String, SearchResultList>>() {
    override val contentLayoutId: Int = R.layout.list_item

    override fun isHeader(item: Pair<String, SearchResultList>): Boolean = false

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, item: Pair<String, SearchResultList>, position: Int) {
        holder.itemView.findViewById<TextView>(R.id.listItemTitle).text = item.first
    }

    private fun saveRecentEntity(item: RecentlyEntity) {
        val recentlyEntityHelper = RecentlyEntityHelper.getInstance()

        // An entry with the same input text is updated rather than inserted again, so the word is
        // not stored twice.
        if (recentlyEntityHelper.isExistItem(item.inputText)) {
            recentlyEntityHelper.update(item)
        } else {
            val recentlyList = recentlyEntityHelper.getRecentlySearchWord()
            // When 20 or more words are stored, the last entry of the fetched list is deleted
            // before the new one is inserted.
            if (recentlyList.size >= 20) {
                recentlyList.sortedBy { it.date.toLong() }

                recentlyEntityHelper.delete(recentlyList.last())
            }

            recentlyEntityHelper.insert(item)
        }
    }

    override fun initViewHolder(holder: RecyclerView.ViewHolder, itemViewType: Type) {
        holder.itemView.setOnClickListener { it ->
            val data: Pair<String, SearchResultList> = itemList.getOrNull(holder.adapterPosition) ?: return@setOnClickListener
            saveRecentEntity(
                RecentlyEntity(data.first, System.currentTimeMillis().toString())
            )
            clickListener.onItemClick(data, it)
        }

        holder.itemView.findViewById<ImageButton>(R.id.listItemApplyTextButton).visibility = View.GONE
    }
}
