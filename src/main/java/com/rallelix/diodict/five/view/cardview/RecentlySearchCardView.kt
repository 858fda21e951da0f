/*
 * Shows a card listing recent search texts and passes taps on them to an outside listener.
 * updateData clears the list layout, then either shows the empty view or fills the layout with one
 * row per entry, reusing rows kept in holders and inflating only extra ones. Each row stores its
 * text as the view tag, which the click handler reads back for onItemClick.
 */
package com.rallelix.diodict.five.view.cardview

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.rallelix.diodict.five.R
import com.rallelix.diodict.five.database.recently.RecentlyEntity

class RecentlySearchCardView : BaseCardView {
    class ViewHolder(itemView: View) {
        var itemView: View = itemView
        var textView: TextView = itemView.findViewById(R.id.list_item)
    }

    interface OnClickListener {
        fun onItemClick(item: String)
    }

    /**
     * Optional; taps are ignored while it is null. It is read at click time, so setting it after
     * rows exist still works.
     */
    var clickListener: OnClickListener? = null

    constructor(context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = -1) : super(
        context,
        attributeSet,
        defStyleAttr
    )

    /**
     * Only grows: after 5 rows and then 2 entries, all 5 holders stay and only the first 2 are
     * added back.
     */
    private val holders = ArrayList<ViewHolder>()

    override val layoutId: Int get() {
        return R.layout.card_recently_search
    }

    override fun initCardView() {
        setCardBackgroundColor(
            getThemeColor(
                context,
                R.attr.dioBackgroundColor
            )
        )
    }

    private fun createViewHolder(): ViewHolder {
        val item = inflate(context, R.layout.card_recently_search_list_item, null)
        val holder = ViewHolder(item)
        holder.textView.setOnClickListener { v: View ->
            val listener = this@RecentlySearchCardView.clickListener
            if (listener != null) listener.onItemClick(v.tag as String)
        }
        return holder
    }

    fun updateData(list: ArrayList<RecentlyEntity>) {
        findViewById<LinearLayout>(R.id.recently_card_list).removeAllViews()
        if (list.isEmpty()) {
            findViewById<TextView>(R.id.recently_card_empty_view).visibility = VISIBLE
            findViewById<LinearLayout>(R.id.recently_card_list).visibility = GONE
        } else {
            findViewById<TextView>(R.id.recently_card_empty_view).visibility = GONE
            findViewById<LinearLayout>(R.id.recently_card_list).visibility = VISIBLE
            // Reuse existing holders, creating new ones only when the list grows
            for (i in list.indices) {
                if (this.holders.size <= i) {
                    this.holders.add(
                        this.createViewHolder()
                    )
                }

                holders[i].textView.text = list[i].inputText
                holders[i].textView.tag = list[i].inputText
                // Reused holder views can be added again because removeAllViews above detached
                // them from this layout.
                findViewById<LinearLayout>(R.id.recently_card_list).addView(holders[i].itemView)
            }
        }
    }
}
