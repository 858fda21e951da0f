/*
 * Shows recent search entries as list rows titled with each entry's inputText. A tap on the row
 * and a tap on its apply button both go to the same click listener. The tapped view is passed
 * along so the listener can tell the two apart.
 */
package com.rallelix.diodict.five.view.adapter

import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.rallelix.diodict.five.R
import com.rallelix.diodict.five.database.recently.RecentlyEntity

class RecentlySearchAdapter(
    override var itemList: ArrayList<RecentlyEntity>,
    override var clickListener: BaseListAdapter.OnItemClickListener<RecentlyEntity>
) :
    BaseListAdapter<RecentlyEntity>() {
    override val contentLayoutId: Int = R.layout.list_item

    override fun initViewHolder(holder: RecyclerView.ViewHolder, itemViewType: Type) {
        holder.itemView.setOnClickListener {
            // adapterPosition is NO_POSITION (-1) when the holder is not bound to an item, so
            // getOrNull yields null and the tap is dropped rather than throwing.
            clickListener.onItemClick(itemList.getOrNull(holder.adapterPosition) ?: return@setOnClickListener, it)
        }
        // 검색어 적용 버튼 클릭 이벤트 -> 검색어 다시 입력
        holder.itemView.findViewById<ImageButton>(R.id.listItemApplyTextButton).setOnClickListener {
            clickListener.onItemClick(itemList.getOrNull(holder.adapterPosition) ?: return@setOnClickListener, it)
        }
    }

    override fun isHeader(item: RecentlyEntity): Boolean = false

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, item: RecentlyEntity, position: Int) {
        holder.itemView.apply {
            findViewById<TextView>(R.id.listItemTitle).text = item.inputText
        }
    }
}
