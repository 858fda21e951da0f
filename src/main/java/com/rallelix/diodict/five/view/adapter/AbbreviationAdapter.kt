/*
 * Shows a list of dictionary types, one row each, titled with the dictionary's display name, and
 * reports a tap on a row to the listener given at construction. The click handler is attached
 * once, when each holder is created. It looks up the tapped item in itemList using the holder's
 * position at the moment of the tap. Callers fill or replace itemList directly and must notify the
 * adapter themselves.
 */
package com.rallelix.diodict.five.view.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.rallelix.diodict.common.define.powersearch.DBType
import com.rallelix.diodict.dbmanager.dictdb.DictDBManager
import com.rallelix.diodict.five.DioDictApplication
import com.rallelix.diodict.five.R
import kotlinx.android.synthetic.main.list_item_abbreviation.view.*

class AbbreviationAdapter(
    private val itemClickListener: OnItemClickListener
) : RecyclerView.Adapter<AbbreviationAdapter.AbbreviationViewHolder>() {

    // Backing list for binding, counting and clicks; it starts empty, so no rows show until
    // callers fill it.
    var itemList: ArrayList<DBType> = arrayListOf()

    inner class AbbreviationViewHolder(parent: ViewGroup): RecyclerView.ViewHolder(
        LayoutInflater
            .from(parent.context)
            .inflate(R.layout.list_item_abbreviation, parent, false)
    ) {
        init {
            attachClickListener(this)
        }
    }

    private fun attachClickListener(holder: RecyclerView.ViewHolder) {
        holder.itemView.setOnClickListener {
            val position = holder.adapterPosition
            // NO_POSITION is reported while a row is being removed or before layout has settled;
            // using it (-1) as an index into itemList would throw, so the tap is ignored.
            if (position == RecyclerView.NO_POSITION) return@setOnClickListener
            val item = itemList[position]
            itemClickListener.onItemClick(item, it)
        }
    }
    ///////////////////////////////////////////////////////////////////////////
    // RecyclerView 필수 구현 메서드
    ///////////////////////////////////////////////////////////////////////////
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AbbreviationViewHolder {
        return AbbreviationViewHolder(parent)
    }

    override fun onBindViewHolder(holder: AbbreviationViewHolder, position: Int) {
        val dbType = itemList[position]
        holder.itemView.run {
            val dictNameRes = DictDBManager.getDictNameRes(dbType)
            // If the application instance is not set, the safe call yields null and the title is
            // cleared instead of failing.
            title.text = DioDictApplication.instance?.getText(dictNameRes)
        }
    }

    override fun getItemCount(): Int = itemList.size


    ///////////////////////////////////////////////////////////////////////////
    // Adapter Interface
    ///////////////////////////////////////////////////////////////////////////
    interface OnItemClickListener {
        fun onItemClick(dbType: DBType, view: View)
    }
}
