/*
 * Feeds a RecyclerView with two sections: owned dictionaries and not-yet-downloaded ones. Each
 * section gets its own header row when it is non-empty. getPosition and getSectionIndex map a flat
 * adapter position either to a header (-1) or to an index into the matching list, and
 * getItemViewType, onCreateViewHolder and onBindViewHolder rely on them to choose layout and data.
 * Row events go to a ManageDictOnItemClickListener. Drag moves arrive through moveCallBack, which
 * swaps entries in mDownloadDictList and, when the drag ends, saves the order through DictManager
 * and reloads both lists from AvailableDBInfo.
 */
package com.rallelix.diodict.five.view.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.rallelix.diodict.billing.api.model.Purchase
import com.rallelix.diodict.common.datainfo.AvailableDBInfo
import com.rallelix.diodict.common.datainfo.DictCheckState
import com.rallelix.diodict.common.datainfo.DictUpdateState
import com.rallelix.diodict.common.datainfo.DictionaryEntry
import com.rallelix.diodict.common.setting.DictSettings
import com.rallelix.diodict.five.DioDictApplication
import com.rallelix.diodict.five.R
import com.rallelix.diodict.five.inapp.DictManager
import com.rallelix.diodict.five.view.control.managedict.ManageDictItemTouchCallBack
import com.rallelix.diodict.five.view.control.managedict.ManageDictListLayoutManager

import java.util.Collections

class ManageDictAdapter(
    dictList: ArrayList<DictionaryEntry>, notDownloadDictList: ArrayList<DictionaryEntry>,
    manageDictOnItemClickListener: ManageDictOnItemClickListener,
    layoutManager: ManageDictListLayoutManager
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The constructor's list; refreshListView never replaces it, so after a refresh it can be a
     * different object from mDownloadDictList.
     */
    private val mDictList: ArrayList<DictionaryEntry>
    /**
     * Not-downloaded rows are bound from this list, while row counting uses
     * mNotDownloadDictListCopy instead.
     */
    private val mNotDownloadDictList: ArrayList<DictionaryEntry>
    private val mItemClickListener: ManageDictOnItemClickListener
    /**
     * Starts as the very same list object as mDictList, so drag swaps also reorder the caller's
     * list until refreshListView reassigns this field.
     */
    var mDownloadDictList: ArrayList<DictionaryEntry>
    private var mNotDownloadDictListCopy: ArrayList<DictionaryEntry>
    /**
     * Handed to the item-touch helper, which reports each drag step and the end of a drag.
     */
    var moveCallBack: ManageDictItemTouchCallBack.ManageDictMoveItemCallBack

    init {
        mDictList = dictList
        mNotDownloadDictList = notDownloadDictList
        mItemClickListener = manageDictOnItemClickListener
        mDownloadDictList = dictList
        mNotDownloadDictListCopy = notDownloadDictList
        moveCallBack = object : ManageDictItemTouchCallBack.ManageDictMoveItemCallBack {
            // Both arguments are adapter positions. getPosition turns them into list indices for
            // the swap, while notifyItemMoved keeps the adapter positions: with three owned
            // entries, adapter positions 1 and 2 swap indices 0 and 1.
            override fun onItemMove(adapterPosition: Int, target_position: Int) {
                val from_position = getPosition(adapterPosition)
                val to_position = getPosition(target_position)
                Collections.swap(mDownloadDictList, from_position, to_position)
                notifyItemMoved(adapterPosition, target_position)
            }

            // Runs once per finished drag: the sort order is saved first, list scrolling is
            // re-enabled, then every row is rebound from AvailableDBInfo.
            override fun onItemMoveFinish() {
                DictManager.setDownloadDictSortOrder()
                layoutManager.setScrollEnabled(true)
                refreshListView()
            }
        }
    }

    /**
     * One header row. Its tooltip button always forwards to onToolTipClick, and bindHeader decides
     * whether the button is visible.
     */
    class ManageDictHeaderViewHolder(
        view: View,
        listenerManageDict: ManageDictOnItemClickListener
    ) : RecyclerView.ViewHolder(
        view
    ) {
        var dictHeaderView: TextView
        var dictToolTipImageButton: ImageButton
        var dictDivider: View

        init {
            dictHeaderView = view.findViewById(R.id.headerTextView)
            dictToolTipImageButton = view.findViewById(R.id.headerToolTipImageButton)
            dictDivider = view.findViewById(R.id.manageDictListDivider)
            dictToolTipImageButton.setContentDescription(
                view.context.getString(
                    R.string.managedict_button_description_information
                )
            )
            dictToolTipImageButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    listenerManageDict.onToolTipClick(view)
                }
            })
        }
    }

    class ManageDictDownloadItemViewHolder(
        view: View,
        listenerManageDict: ManageDictOnItemClickListener
    ) : RecyclerView.ViewHolder(
        view
    ) {
        /**
         * Assigned in bindDownloadItem before the row is shown; both click handlers read it.
         */
        lateinit var dictionaryData: DictionaryEntry
        var dictTitleTextView: TextView
        var dictCheckBox: CheckBox
        var dictMoveButton: ImageButton
        var dictUpdatableImageView: ImageView
        var dictLayout: RelativeLayout
        var dictRippleLayout: RelativeLayout

        init {
            dictTitleTextView = view.findViewById(R.id.dictTitleText)
            dictCheckBox = view.findViewById(R.id.checkBox)
            dictMoveButton = view.findViewById(R.id.dictMoveButton)
            dictUpdatableImageView = view.findViewById(R.id.updatableCheckImageView)
            dictLayout = view.findViewById(R.id.listItemLayout)
            dictRippleLayout = view.findViewById(R.id.listItemRippleLayout)
            // By the time this runs the CheckBox has already toggled, so isChecked() is the new
            // state. If the tapped entry is the only checked one in
            // AvailableDBInfo.mDownloadDictList, the tick is restored and a toast shown, so at
            // least one dictionary stays checked. For example, with A checked and B unchecked,
            // tapping A reverts, while tapping B reports true to the listener.
            dictCheckBox.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    val availableDictCount = AvailableDBInfo.mDownloadDictList
                    val checkedList = ArrayList<DictionaryEntry?>()
                    for (data in availableDictCount) {
                        if (data.mIsChecked == DictCheckState.CHECKED.ordinal) {
                            checkedList.add(data)
                        }
                    }
                    if (checkedList.size == 1 && dictionaryData.mIsChecked == DictCheckState.CHECKED.ordinal) {
                        dictCheckBox.setChecked(true)
                        Toast.makeText(
                            DioDictApplication.getContext(), R.string.check_error, Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        listenerManageDict.onCheckButtonCLick(
                            view, dictionaryData, dictCheckBox.isChecked()
                        )
                    }
                }
            })
            // Taps on the row layout go to onPurchaseItemClick with the bound entry.
            dictLayout.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    listenerManageDict.onPurchaseItemClick(view, dictionaryData)
                }
            })
        }
    }

    /**
     * The download button and the whole row both report the same onNotDownloadDictClick with the
     * bound entry.
     */
    class ManageDictNotDownloadItemViewHolder(
        view: View,
        listenerManageDict: ManageDictOnItemClickListener
    ) : RecyclerView.ViewHolder(
        view
    ) {
        lateinit var dictionaryData: DictionaryEntry
        private var notDownloadDictItemLayout: RelativeLayout
        var notDownloadDictTitleTextView: TextView
        var dictPriceTextView: TextView
        var dictDownloadButton: ImageButton

        init {
            notDownloadDictItemLayout = view.findViewById(R.id.notDownloadDictItemLayout)
            notDownloadDictTitleTextView = view.findViewById(R.id.notDownloadDictTitleTextView)
            dictPriceTextView = view.findViewById(R.id.dictPriceTextView)
            dictDownloadButton = view.findViewById(R.id.downloadButton)
            dictDownloadButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    listenerManageDict.onNotDownloadDictClick(view, dictionaryData)
                }
            })
            notDownloadDictItemLayout.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    listenerManageDict.onNotDownloadDictClick(view, dictionaryData)
                }
            })
        }
    }

    /**
     * No branch in onBindViewHolder matches this holder, so its row shows the inflated layout as
     * is.
     */
    class ManageDictSampleDictViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        init {
            val checkBox = view.findViewById<CheckBox>(R.id.checkBox)
            checkBox.setOnClickListener(object : View.OnClickListener {
                override fun onClick(clickedView: View?) {
                    // The sample dictionary must always stay checked
                    val mCheckBox = view.findViewById<CheckBox>(R.id.checkBox)
                    mCheckBox.setChecked(true)
                    Toast.makeText(
                        DioDictApplication.getContext(), R.string.check_error, Toast.LENGTH_SHORT
                    ).show()
                }
            })
        }
    }

    /**
     * The not-downloaded header shows the divider and hides the tooltip button; any other header
     * does the reverse.
     */
    private fun bindHeader(headerViewHolder: ManageDictHeaderViewHolder, sectionTextResId: Int) {
        headerViewHolder.dictHeaderView.setVisibility(View.VISIBLE)
        // Calling findViewById on the TextView returns that same view, because it carries the
        // headerTextView id.
        headerViewHolder.dictHeaderView.findViewById<TextView>(R.id.headerTextView)
            .setText(sectionTextResId)

        if (sectionTextResId == R.string.not_download_dict_title_text) {
            headerViewHolder.dictDivider.setVisibility(View.VISIBLE)
            headerViewHolder.dictToolTipImageButton.setVisibility(View.GONE)
        } else {
            headerViewHolder.dictDivider.setVisibility(View.GONE)
            headerViewHolder.dictToolTipImageButton.setVisibility(View.VISIBLE)
        }
    }

    /**
     * Returns 0 for the owned section (its header plus entries) and 1 for everything after it.
     * With 3 owned entries, positions 0 to 3 give 0 and position 4 onward gives 1. With none,
     * sectionOneSize - 1 is 0, so every position gives 1.
     */
    private fun getSectionIndex(position: Int): Int {
        val sectionOneSize = 1 + mDownloadDictList.size
        //구매
        return if (mDownloadDictList.size != 0) {
            if (sectionOneSize > position) {
                0 //구매 목록.
            } else {
                1 //미구매 목록
            }
        } else {
            if (sectionOneSize - 1 > position) {
                0 //구매 목록.
            } else {
                1 //미구매 목록
            }
        }
    }

    private fun bindDownloadItem(
        holder: ManageDictDownloadItemViewHolder, position: Int
    ) {
        // Index into the owned list; bindDownloadItem is only reached for rows getItemViewType
        // marked as owned entries, never for headers.
        val adapterPosition = getPosition(position)
        holder.dictionaryData = mDownloadDictList.get(adapterPosition)
        // The entry and its check state come from mDownloadDictList, while the title and update
        // badge read mDictList at the same index.
        holder.dictCheckBox.setChecked(mDownloadDictList.get(adapterPosition).mIsChecked == DictCheckState.CHECKED.ordinal)
        holder.dictTitleTextView.setText(mDictList.get(adapterPosition).mDictName)
        // Reset on every bind so a reused holder does not keep an earlier elevation or background.
        holder.dictLayout.setElevation(0f)
        holder.dictRippleLayout.setBackgroundResource(R.drawable.ripple_effect)
        if (mDictList.get(adapterPosition).mIsUpdatable == DictUpdateState.NEED_UPDATE.updatable) {
            holder.dictUpdatableImageView.setVisibility(View.VISIBLE)
        } else {
            holder.dictUpdatableImageView.setVisibility(View.GONE)
        }
        // A long press, not a tap, hands this holder to onMoveButtonCallBack to begin a move.
        holder.dictMoveButton.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(view: View?): Boolean {
                mItemClickListener.onMoveButtonCallBack(holder)
                return true
            }
        })
    }

    /**
     * Counts the entries of both lists plus one header per non-empty list: 3 owned and 2 missing
     * give 7, and 0 owned with 2 missing give 3.
     */
    private fun computeItemCount(): Int {
        var numberOfItems = mDownloadDictList.size + mNotDownloadDictListCopy.size
        if (mDownloadDictList.size != 0) {
            numberOfItems++ //mDownLoadDictList 헤더 포함
        }
        if (mNotDownloadDictListCopy.size != 0) {
            numberOfItems++ //mNotDownLoadDictList 헤더 포함
        }
        return numberOfItems
    }

    private fun bindNotDownloadItem(
        holder: ManageDictNotDownloadItemViewHolder, position: Int
    ) {
        val adapterPosition = getPosition(position)
        holder.dictionaryData = mNotDownloadDictList.get(adapterPosition)
        holder.notDownloadDictTitleTextView.setText(mNotDownloadDictList.get(adapterPosition).mDictName)
        val mainPurchaseList = DictManager.mPurchaseList
        val purchaseLists: MutableList<Purchase?> = ArrayList<Purchase?>()
        // An entry counts as purchased when any purchase in DictManager has a sku equal to its
        // mInAppId. In that case the download button shows and the price text reads as purchased;
        // otherwise the price shows and the button hides.
        for (purchase in mainPurchaseList) {
            if (purchase.sku == mNotDownloadDictList.get(adapterPosition).mInAppId) {
                purchaseLists.add(purchase)
            }
        }
        if (purchaseLists.isNotEmpty()) {
            holder.dictDownloadButton.setVisibility(View.VISIBLE)
            holder.dictPriceTextView.setText(DioDictApplication.getContext().getString(R.string.purchased))
        } else {
            holder.dictPriceTextView.setText(mNotDownloadDictList.get(adapterPosition).mDictPrice)
            holder.dictDownloadButton.setVisibility(View.GONE)
        }
    }

    override fun getItemCount(): Int {
        return computeItemCount()
    }

    /**
     * A header is decided first (getPosition returns -1). Owned rows then become SAMPLE_DICT
     * whenever DictSettings.isSampleDictionary is set, and DOWNLOAD_DICT_ITEM otherwise; the rest
     * become NOT_DOWNLOAD_DICT_ITEM. Values are enum ordinals, which onCreateViewHolder compares
     * back.
     */
    override fun getItemViewType(position: Int): Int {
        var itemViewType = ManageDictListItemViewType.DOWNLOAD_DICT_ITEM.ordinal
        if (getPosition(position) == -1) {
            itemViewType = ManageDictListItemViewType.HEADER.ordinal
        } else if (getSectionIndex(position) == 0) {
            itemViewType = if (DictSettings.isSampleDictionary) {
                ManageDictListItemViewType.SAMPLE_DICT.ordinal
            } else {
                ManageDictListItemViewType.DOWNLOAD_DICT_ITEM.ordinal
            }
        } else {
            itemViewType = ManageDictListItemViewType.NOT_DOWNLOAD_DICT_ITEM.ordinal
        }
        return itemViewType
    }

    /**
     * Maps an adapter position to an index in its section's list, or -1 for a header. itemCount is
     * the owned section's row count, and positions at or past it are shifted by it. With 3 owned
     * entries itemCount is 4: position 0 gives -1, 1 to 3 give 0 to 2, 4 gives -1 for the second
     * header, and 5 gives 0. With none, position 0 gives -1 and 1 gives 0.
     */
    fun getPosition(position: Int): Int {
        //mDownloadDictList 헤더 + 구매한 사전
        //mNotDownloadDictListCopy 헤더 + 미구매 사전
        //0~mDownloadDictList헤더 위치 + mDownloadDictList 사전 개수 | 다운로드 사전 개수가 0 일때 번호 밀림 현상이 일어남
        var itemCount = mDownloadDictList.size
        var itemCountAdjustment = 0
        if (mDownloadDictList.size != 0) {
            itemCount++ //mDownLoadDictList 헤더 포함
        }
        if (itemCount <= position) {
            itemCountAdjustment = itemCount
        }
        return position - (itemCountAdjustment + 1)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ManageDictHeaderViewHolder) {
            // The header's section decides its title, and through bindHeader its divider and
            // tooltip.
            val sectionIndex = getSectionIndex(position)
            var sectionTextResId: Int
            sectionTextResId = if (sectionIndex == 0) {
                R.string.download_dict_title_text
            } else {
                R.string.not_download_dict_title_text
            }
            bindHeader(holder, sectionTextResId)
        } else if (holder is ManageDictDownloadItemViewHolder) {
            bindDownloadItem(holder, position)
        } else if (holder is ManageDictNotDownloadItemViewHolder) {
            bindNotDownloadItem(holder, position)
        }
    }

    /**
     * Any view type not matched by the earlier branches falls through to the not-downloaded
     * layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val holder: RecyclerView.ViewHolder
        if (viewType == ManageDictListItemViewType.SAMPLE_DICT.ordinal) {
            val itemView = layoutInflater.inflate(
                R.layout.list_item_manage_dict_sample_dict_layout, parent, false
            )
            holder = ManageDictSampleDictViewHolder(itemView)
        } else if (viewType == ManageDictListItemViewType.HEADER.ordinal) {
            val itemView = layoutInflater.inflate(R.layout.list_item_manage_dict_header, parent, false)
            holder = ManageDictHeaderViewHolder(itemView, mItemClickListener)
        } else if (viewType == ManageDictListItemViewType.DOWNLOAD_DICT_ITEM.ordinal) {
            val itemView = layoutInflater.inflate(
                R.layout.list_item_manage_dict_download_item, parent, false
            )
            holder = ManageDictDownloadItemViewHolder(itemView, mItemClickListener)
        } else {
            val itemView = layoutInflater.inflate(
                R.layout.list_item_manage_dict_not_download_item, parent, false
            )
            holder = ManageDictNotDownloadItemViewHolder(itemView, mItemClickListener)
        }
        return holder
    }

    /**
     * Implemented by the host; every row event raised in this adapter ends up here.
     * onCheckButtonCLick receives the checkbox state after the toggle.
     */
    interface ManageDictOnItemClickListener {
        fun onCheckButtonCLick(view: View?, dictionaryEntry: DictionaryEntry, isChecked: Boolean)
        fun onMoveButtonCallBack(viewHolder: ManageDictDownloadItemViewHolder)
        fun onPurchaseItemClick(view: View?, dictionaryEntry: DictionaryEntry)
        fun onToolTipClick(view: View)
        fun onNotDownloadDictClick(view: View?, dictionaryEntry: DictionaryEntry)
    }

    /**
     * Only the ordinals are used, as RecyclerView view types.
     */
    enum class ManageDictListItemViewType {
        SAMPLE_DICT,
        HEADER,
        DOWNLOAD_DICT_ITEM,
        NOT_DOWNLOAD_DICT_ITEM
    }

    /**
     * Points both counted lists at the lists held by AvailableDBInfo and redraws every row.
     * mDictList and mNotDownloadDictList keep the constructor's lists.
     */
    fun refreshListView() {
        mDownloadDictList = AvailableDBInfo.mDownloadDictList
        mNotDownloadDictListCopy = AvailableDBInfo.mNotDownloadDictList
        notifyDataSetChanged()
    }
}
