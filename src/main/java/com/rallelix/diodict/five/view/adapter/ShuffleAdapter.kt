/*
 * Supplies the favorite cards for a Shuffle view, giving each card a background chosen by its
 * position and the item's keyword as text. The view holders are inner classes so they can read the
 * adapter's image table, items and click listener. Tapping a card forwards its item to the
 * listener.
 */
package com.rallelix.diodict.five.view.adapter

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import com.rallelix.diodict.five.R
import com.rallelix.diodict.five.view.control.shuffle.Shuffle

/**
 * 찜목록
 *
 */
class ShuffleAdapter(private val clickListener: Shuffle.OnClickListener) : Shuffle.Adapter<ShuffleAdapter.ShuffleViewHolder>() {

    /**
     * There are ten card backgrounds, looked up directly by adapter position in bind.
     */
    private val backgroundImages = intArrayOf(
            R.drawable.ic_img_card_01,
            R.drawable.ic_img_card_02,
            R.drawable.ic_img_card_03,
            R.drawable.ic_img_card_04,
            R.drawable.ic_img_card_05,
            R.drawable.ic_img_card_06,
            R.drawable.ic_img_card_07,
            R.drawable.ic_img_card_08,
            R.drawable.ic_img_card_09,
            R.drawable.ic_img_card_10
    )

    override fun onBindViewHolder(holder: ShuffleViewHolder, position: Int) {
        holder.bind(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup): ShuffleViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.card_favorite_shuffle_item, parent, false)
        return ShuffleViewHolder(view)
    }

    inner class ShuffleViewHolder(itemView: View) : Shuffle.ViewHolder(itemView) {
        private val textView: TextView = itemView.findViewById(R.id.shuffle_item_text)
        private val backgroundView: ImageView = itemView.findViewById(R.id.shuffle_background)

        init {
            // The font is set once per holder at creation rather than on every bind.
            textView.typeface = ResourcesCompat.getFont(itemView.context, R.font.diodictnstdfull)
            itemView.setOnClickListener {
                // If there is no item at the holder's position, the tap is dropped without calling
                // the listener.
                clickListener.onItemClick(getItem(position) ?: return@setOnClickListener)
            }
        }

        fun bind(position: Int) {
            backgroundView.setImageResource(backgroundImages[position])
            // With no item at this position, the background still changes but the text keeps
            // whatever it last showed.
            getItem(position)?.let { item ->
                textView.text = item.keyword
                textView.gravity = Gravity.CENTER
            }
        }
    }
}
