/*
 * Drives a popup list in which every row uses the single ViewType given at construction.
 * getItemViewType reports that type's value, onCreateViewHolder inflates the folder layout for
 * ENTITY or the recognizer layout otherwise, and PopupViewHolderFactory turns the value into a
 * matching view holder. Binding casts the holder to Binder and, while isAvailableFocus is set,
 * passes focusIndex so the row at that adapter position is drawn as selected. Each holder reports
 * taps to the shared OnItemClickListener with its adapter position, and the caller maps that
 * position back into itemList.
 */
package com.rallelix.diodict.five.view.adapter

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView

import com.rallelix.diodict.five.R
import com.rallelix.diodict.five.model.FavoriteFolderModel

import java.util.Locale

class RecyclerViewPopupAdapter<T>(
    var listener: OnItemClickListener,
    private val type: ViewType
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Read directly by getItemCount and onBindViewHolder; the adapter sends no change
     * notifications itself, so code that replaces or edits this list must refresh the
     * RecyclerView.
     */
    var itemList: ArrayList<T> = arrayListOf()
    var isAvailableFocus = false
    /**
     * Compared with each holder's adapterPosition, and only while isAvailableFocus is true; for
     * example, focusIndex 0 selects the first row.
     */
    var focusIndex = 0

    @LayoutRes
    private fun getLayoutId(): Int {
        return when (type) {
            ViewType.ENTITY -> R.layout.list_item_popup_favorite_folder
            else -> R.layout.list_item_recognizer
        }
    }

    override fun getItemCount() = itemList.size

    override fun getItemViewType(position: Int) = type.value

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast is unchecked, so T must match the data type the created holder expects, such as
        // Pair<String, Boolean> for MENU or FavoriteFolderModel for ENTITY, or the holder's own
        // cast fails at bind time.
        if (isAvailableFocus) (holder as Binder<T>).bind(itemList[position], focusIndex)
        else (holder as Binder<T>).bind(itemList[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return PopupViewHolderFactory.create(
            LayoutInflater.from(parent.context)
                .inflate(getLayoutId(), parent, false),
            viewType,
            listener
        )
    }


    object PopupViewHolderFactory {
        fun create(view: View, viewType: Int, listener: OnItemClickListener): RecyclerView.ViewHolder {
            // Any value other than the LOCALE, ENTITY and MENU values falls through to
            // STTResultViewHolder, which shows plain strings.
            return when (viewType) {
                //인식기 언어
                ViewType.LOCALE.value -> {
                    STTLanguageViewHolder(view, listener)
                }
                //즐겨찾기 폴더
                ViewType.ENTITY.value -> {
                    FolderEntityViewHolder(view, listener)
                }
                //메뉴
                ViewType.MENU.value -> {
                    MenuViewHolder(view, listener)
                }
                //인식 결과
                else -> {
                    STTResultViewHolder(view, listener)
                }
            }
        }
    }


    interface OnItemClickListener {
        /**
         * position is the holder's adapterPosition at tap time and can be NO_POSITION (-1) if the
         * row is no longer bound.
         */
        fun onItemClick(view: View?, position: Int)
    }

    interface Binder<T> {
        fun bind(data: T)
        fun bind(data: T, index: Int)
    }


    //즐겨찾기 폴더
    class FolderEntityViewHolder(itemView: View, listener: OnItemClickListener) :
        RecyclerView.ViewHolder(itemView), Binder<FavoriteFolderModel> {
        private lateinit var folderName: TextView
        lateinit var count: TextView

        init {
            folderName = itemView.findViewById(R.id.folderName)
            count = itemView.findViewById(R.id.itemCount)

            itemView.setOnClickListener {
                listener.onItemClick(it, adapterPosition)
            }
        }

        override fun bind(data: FavoriteFolderModel) {
            folderName.apply { text = data.name }
            count.apply { text = data.count.toString() }

            // Only the two text views take the folder's enabled state; the row's own enabled state
            // is left as it is.
            folderName.isEnabled = data.isEnabled
            count.isEnabled = data.isEnabled
        }

        override fun bind(data: FavoriteFolderModel, index: Int) {
            // Typeface.create derives from the current typeface, so a recycled holder that was
            // bold goes back to normal when it loses focus. For example, with focusIndex 2, only
            // the row at position 2 is selected and bold.
            itemView.isSelected = (adapterPosition == index)
            folderName.typeface = when (adapterPosition == index) {
                true -> Typeface.create(folderName.typeface, Typeface.BOLD)
                false -> Typeface.create(folderName.typeface, Typeface.NORMAL)
            }
            bind(data)
        }

    }

    //메뉴
    class MenuViewHolder(itemView: View, listener: OnItemClickListener) :
        RecyclerView.ViewHolder(itemView), Binder<Any> {
        lateinit var title: TextView

        init {
            title = itemView.findViewById(androidx.loader.R.id.title)

            itemView.setOnClickListener {
                listener.onItemClick(it, adapterPosition)
            }
        }

        //default bind, enabled 사용
        fun bind(data: Pair<String, Boolean>) {
            title.text = data.first
            // The Boolean half of the pair enables or disables both the row and its title, so a
            // disabled menu entry does not deliver taps.
            itemView.isEnabled = data.second
            title.isEnabled = data.second
        }

        // 버튼 포커스 처리
        override fun bind(data: Any, index: Int) {
            itemView.isSelected = (adapterPosition == index)
            bind(data as Pair<String, Boolean>)
        }

        override fun bind(data: Any) {
            bind(data as Pair<String, Boolean>)
        }
    }

    //인식 결과
    class STTResultViewHolder(itemView: View, listener: OnItemClickListener) :
        RecyclerView.ViewHolder(itemView), Binder<String> {
        lateinit var title: TextView

        init {
            title = itemView.findViewById(androidx.loader.R.id.title)

            itemView.setOnClickListener {
                listener.onItemClick(it, adapterPosition)
            }
        }

        override fun bind(data: String) {
            title.text = data
        }

        override fun bind(data: String, index: Int) {
            itemView.isSelected = (adapterPosition == index)
            bind(data)
        }
    }

    //인식기 언어
    class STTLanguageViewHolder(itemView: View, listener: OnItemClickListener) :
        RecyclerView.ViewHolder(itemView), Binder<Any> {
        lateinit var title: TextView

        init {
            title = itemView.findViewById(androidx.loader.R.id.title)

            itemView.setOnClickListener {
                listener.onItemClick(it, adapterPosition)
            }
        }

        fun bind(data: Pair<Locale, Boolean>) {
            // displayName is rendered in the default display locale, not in the listed language
            // itself.
            title.text = data.first.displayName
            itemView.isEnabled = data.second
            title.isEnabled = data.second
        }

        // 포커스 처리
        override fun bind(data: Any, index: Int) {
            itemView.isSelected = (adapterPosition == index)
            bind(data as Pair<Locale, Boolean>)
        }

        override fun bind(data: Any) {
            bind(data as Pair<Locale, Boolean>)
        }
    }
}
