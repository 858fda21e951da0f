/*
 * Generic base for lists that mix header and content rows; subclasses supply the item list, the
 * layouts, an isHeader test and a bind method that receives the item itself. getItemViewType
 * classifies each position through isHeader, and onCreateViewHolder chooses the holder from that
 * type. Each holder tags its root view with its Type and hands itself to initViewHolder during
 * construction. The add, addAll and clear helpers only change itemList, so notifying the view is
 * up to the caller.
 */
package com.rallelix.diodict.five.view.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

abstract class BaseListAdapter<T> : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    abstract val contentLayoutId: Int
    /**
     * -1 means no header layout is set, in which case header items get content holders.
     */
    open var headerLayoutId: Int = -1
    abstract val clickListener: OnItemClickListener<T>

    /**
     * `true` 를 반환하면 Recycler의 `Type` 값이 HEADER 로 설정된다.
     */
    abstract fun isHeader(item: T): Boolean

    /**
     * Recycler View에 노출될 아이탬
     */
    abstract var itemList: ArrayList<T>

    enum class Type(val value: Int) {
        HEADER(0),
        CONTENT(1);
    }

    ///////////////////////////////////////////////////////////////////////////
    // RecyclerView 필수 구현 메서드
    ///////////////////////////////////////////////////////////////////////////
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Both checks are needed: with isHeader true but headerLayoutId still -1, the item falls
        // through and is inflated from contentLayoutId, tagged CONTENT.
        if (viewType == Type.HEADER.value && headerLayoutId != -1)
            return HeaderViewHolder(parent)
        return ContentViewHolder(parent)
    }

    /**
     * Overload that receives the item already taken from itemList at this position.
     */
    abstract fun onBindViewHolder(holder: RecyclerView.ViewHolder, item: T, position: Int)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        onBindViewHolder(holder, itemList[position], position)
    }

    override fun getItemCount(): Int = itemList.size

    override fun getItemViewType(position: Int): Int =
        if (isHeader(itemList[position])) Type.HEADER.value
        else Type.CONTENT.value


    ///////////////////////////////////////////////////////////////////////////
    // RecyclerView ViewHolder
    ///////////////////////////////////////////////////////////////////////////
    abstract fun initViewHolder(holder: RecyclerView.ViewHolder, itemViewType: Type)

    inner class ContentViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater
            .from(parent.context)
            .inflate(contentLayoutId, parent, false)
    ) {
        init {
            // The tag lets code holding only the row view tell header rows from content rows.
            itemView.tag = Type.CONTENT
            initViewHolder(this, Type.CONTENT)
        }
    }

    inner class HeaderViewHolder(parent: ViewGroup?) : RecyclerView.ViewHolder(
        LayoutInflater
            .from(parent?.context)
            .inflate(headerLayoutId, parent, false)
    ) {
        init {
            itemView.tag = Type.HEADER
            initViewHolder(this, Type.HEADER)
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    // Helper Function
    ///////////////////////////////////////////////////////////////////////////
    fun add(item: T) {
        itemList.add(item)
    }

    fun addAll(item: Collection<T>) {
        itemList.addAll(item)
    }

    fun clear() = itemList.clear()


    ///////////////////////////////////////////////////////////////////////////
    // OnItemClickListener Interface
    ///////////////////////////////////////////////////////////////////////////
    interface OnItemClickListener<T> {
        fun onItemClick(item: T, view: View)
    }
}
