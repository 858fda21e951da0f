/*
 * Binds search results with previews into a list of dictionary header rows and word rows, built on
 * BaseListAdapter, which receives the header and content layout ids declared here. Taps on a word
 * row and on its favorite and speaker buttons all go to the one clickListener together with the
 * tapped view, so the listener tells the actions apart by that view. The two buttons also play a
 * bounce animation. Binding reads itemList directly, including the following item, to decide
 * whether a word row draws its bottom divider.
 */
package com.rallelix.diodict.five.view.adapter

import android.annotation.SuppressLint
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rallelix.diodict.dbmanager.dictdb.DictDBManager
import com.rallelix.diodict.five.DioDictApplication
import com.rallelix.diodict.five.R
import com.rallelix.diodict.five.database.favorite.FavoriteEntityHelper
import com.rallelix.diodict.five.model.SearchResultWithPreviewItem
import com.rallelix.diodict.five.view.control.favorite.BounceInterpolator

class PreviewAdapter(override val clickListener: BaseListAdapter.OnItemClickListener<SearchResultWithPreviewItem>) : BaseListAdapter<SearchResultWithPreviewItem>() {
    /**
     * Holds headers and words together in display order and starts empty.
     */
    override var itemList: ArrayList<SearchResultWithPreviewItem> = ArrayList()
    override var headerLayoutId: Int = R.layout.list_item_header
    override val contentLayoutId: Int = R.layout.list_item_preview

    /**
     * Listeners are attached only to content holders and set when the holder is set up, so each
     * one looks up its item through adapterPosition at tap time. getOrNull drops the tap when the
     * holder has no position (NO_POSITION is -1) or the list has shrunk below it.
     */
    override fun initViewHolder(holder: RecyclerView.ViewHolder, itemViewType: BaseListAdapter.Type) {
        if (itemViewType == BaseListAdapter.Type.CONTENT) {
            holder.itemView.setOnClickListener { view ->
                val item = itemList.getOrNull(holder.adapterPosition) ?: return@setOnClickListener
                clickListener.onItemClick(item, view)
            }

            // This forwards the tap the same way as a row tap, but the view passed is the button
            // itself. The bounce starts only after the listener has been called.
            holder.itemView.findViewById<ImageButton>(R.id.favoriteButton).setOnClickListener { view ->
                val item = itemList.getOrNull(holder.adapterPosition) ?: return@setOnClickListener
                clickListener.onItemClick(item, view)


                val favoriteButton = holder.itemView.findViewById<ImageButton>(R.id.favoriteButton)
                startAnimation(favoriteButton)

            }
            holder.itemView.findViewById<ImageButton>(R.id.speakerButton).setOnClickListener { view ->
                val item = itemList.getOrNull(holder.adapterPosition) ?: return@setOnClickListener
                clickListener.onItemClick(item, view)


                val speakerButton = holder.itemView.findViewById<ImageButton>(R.id.speakerButton)
                startAnimation(speakerButton)

            }
        }
    }

    /**
     * A row counts as a header only when both its keyword is empty and its suid is -1. A word with
     * an empty keyword but a real suid is still content.
     */
    override fun isHeader(item: SearchResultWithPreviewItem): Boolean {
        return item.keyword.isEmpty() && item.suid == -1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, item: SearchResultWithPreviewItem, position: Int) {
        // A header shows the dictionary name for item.dbType. Its top line is hidden at position 0
        // only, so the first header has no separator above it while later headers do.
        if (getItemViewType(position) == BaseListAdapter.Type.HEADER.value) {
            val underLine = holder.itemView.findViewById<LinearLayout>(R.id.searchListItemHeaderTopLine)
            underLine.visibility = if (position > 0) View.VISIBLE else View.GONE
            val title = holder.itemView.findViewById<TextView>(R.id.searchListItemHeaderText)
            title.setText(DictDBManager.getDictNameRes(item.dbType))
        } else {
            val keyword = holder.itemView.findViewById<TextView>(R.id.keyword);
            keyword.text = item.keyword;
            val pron = holder.itemView.findViewById<TextView>(R.id.pron);
            pron.text = item.pron;
            val preview = holder.itemView.findViewById<TextView>(R.id.meaning);
            preview.text = item.preview;


            // TTS Button
            val ttsBtn = holder.itemView.findViewById<ImageButton>(R.id.speakerButton)
            // INVISIBLE rather than GONE keeps the button's space in the layout when TTS or
            // favorites are not offered.
            ttsBtn.visibility = if (item.availTTSBtn) View.VISIBLE else View.INVISIBLE

            // Favorite Button
            val favoriteBtn = holder.itemView.findViewById<ImageButton>(R.id.favoriteButton)
            favoriteBtn.visibility = if (item.availFavoriteBtn) View.VISIBLE else View.INVISIBLE
            // The favorite lookup pairs suid with the mapped original DB type, not item.dbType
            // itself. The on/off icon is set even when the button is invisible.
            val dbType = DictDBManager.getOriginalDBType(item.dbType)
            val favoriteBtnImage = holder.itemView.findViewById<ImageButton>(R.id.favoriteButton)
            val resId = if (FavoriteEntityHelper.getInstance().isWordAdded(item.suid, dbType.value)) R.drawable.ic_48_favorite_on else R.drawable.ic_48_favorite_off
            favoriteBtnImage.setImageResource(resId)


            // The divider under a word is shown when the next item has a keyword and hidden when
            // the next item is a header. For example, with items [header, A, B, header, C], A
            // shows it and B hides it. When there is no next item, the divider's visibility is
            // left as it is.
            if (itemList.size > holder.adapterPosition + 1) {
                val nextItem = itemList[holder.adapterPosition + 1]
                val underLine = holder.itemView.findViewById<ImageView>(R.id.underLine);
                underLine.visibility = if (nextItem.keyword.isNotEmpty()) View.VISIBLE else View.GONE;
            }

        }
    }

    /**
     * ResourceType is suppressed because an R.animator id is passed where loadAnimation expects an
     * animation resource. Each call loads a fresh Animation with the application context, and its
     * interpolator is replaced by BounceInterpolator before it starts.
     */
    @SuppressLint("ResourceType")
    fun startAnimation(view: View) {
        val myAnim: Animation = AnimationUtils.loadAnimation(DioDictApplication.getContext(), R.animator.bounce)
        val interpolator = BounceInterpolator(0.3, 10.0)
        myAnim.interpolator = interpolator
        view.startAnimation(myAnim)
    }
}
