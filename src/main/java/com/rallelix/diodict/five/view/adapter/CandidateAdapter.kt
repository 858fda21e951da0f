/*
 * Shows candidate strings, one text row each, and passes the tapped string and its view to the
 * listener. Items live in a private list that only setItems and clear change. clear refreshes the
 * whole list, while setItems swaps in a copy without notifying.
 */
package com.rallelix.diodict.five.view.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.rallelix.diodict.five.R
import kotlinx.android.synthetic.main.candidate_item.view.*

class CandidateAdapter(
    private val listener: OnItemClickListener<String>
) : RecyclerView.Adapter<CandidateAdapter.CandidateHolder>() {

    interface OnItemClickListener<T> {
        fun onItemClick(item: T, view: View)
    }

    private var items: MutableList<String> = arrayListOf()

    ///////////////////////////////////////////////////////////////////////////
    // RecyclerView 필수 구현 메서드
    ///////////////////////////////////////////////////////////////////////////
    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CandidateHolder =
        CandidateHolder(parent)

    override fun onBindViewHolder(holder: CandidateHolder, position: Int) {
        val item = items[position]
        holder.itemView.run {
            candidate_text.text = item
            // A new listener replaces the previous one on every bind; it reads the holder's
            // position at tap time, so a recycled or moved row reports its current string.
            setOnClickListener {
                // Position is -1 while a row is being removed and may exceed the list after items
                // were replaced, so out-of-range taps are dropped.
                if (holder.adapterPosition >= 0 && holder.adapterPosition < items.size) {
                    val item = items[holder.adapterPosition]
                    listener.onItemClick(item, it)
                }
            }
        }

    }

    ///////////////////////////////////////////////////////////////////////////
    // RecyclerView ViewHolder
    ///////////////////////////////////////////////////////////////////////////
    class CandidateHolder(parent: ViewGroup?) : RecyclerView.ViewHolder(
        LayoutInflater
            .from(parent?.context)
            .inflate(R.layout.candidate_item, parent, false)
    )

    ///////////////////////////////////////////////////////////////////////////
    // Helper Function
    ///////////////////////////////////////////////////////////////////////////
    fun setItems(items: List<String>) {
        this.items.clear()
        /**
         * toMutableList makes a copy, so later changes to the caller's list do not reach this
         * adapter.
         */
        this.items = items.toMutableList()
    }

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }
}
