/*
 * Base adapter for saved-word rows. It inflates one fixed row layout, binds keyword and preview,
 * and leaves click handling to subclasses through initViewHolder, which runs inside each holder's
 * constructor before anything is bound. Rows whose item is not enabled are drawn disabled. In
 * place of a preview, they show a message naming the matching dictionary found among those not
 * downloaded. doDelete removes an entry from itemList and tells the view about the removal.
 */
package com.rallelix.diodict.five.view.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.rallelix.diodict.common.datainfo.AvailableDBInfo
import com.rallelix.diodict.common.define.powersearch.DBType
import com.rallelix.diodict.dbmanager.dictdb.DictDBManager
import com.rallelix.diodict.five.DioDictApplication
import com.rallelix.diodict.five.R
import com.rallelix.diodict.five.model.FavoriteWordModel
import kotlinx.android.synthetic.main.list_item_favorite_word.view.*

abstract class BaseFavoriteWordAdapter(
    var itemList: ArrayList<FavoriteWordModel>,
    var clickListener: OnItemClickListener?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val layoutId = R.layout.list_item_favorite_word

    // Called once per holder creation, so listeners set here must resolve the item from the
    // holder's position when the event happens, not capture an item.
    abstract fun initViewHolder(viewHolder: FavoriteWordViewHolder)

    /**
     * 주어진 Source Language 또는 Target Language에 대응하는 사전 리소스 ID 값을 조회
     */
    private fun findNotDownloadedDictName(dbType: DBType): Int? {
        // 1. 요청받은 dbType과 정확히 일치하는 데이터 검색
        var data = AvailableDBInfo.mNotDownloadDictList.find { it.mSourceLanguageDBType == dbType }
        // Fallback: when no entry has dbType itself as its source language, the paired type from
        // DictDBManager is tried, so either direction of a language pair finds the same entry.
        if (data == null) {
            // 2. 일치 데이터가 없다면 반대되는 dbType으로 변환한 dbType으로 검색
            val pairDbType = DictDBManager.getPairDBType(dbType)
            data = AvailableDBInfo.mNotDownloadDictList.find { it.mSourceLanguageDBType == pairDbType }
        }
        // Null when neither lookup matches; otherwise a string resource ID, not text.
        return data?.mDictName
    }

    /**
     * 사전 단어장 삭제 시 List Item 갱신
     */
    fun doDelete(position: Int) {
        itemList.removeAt(position)

        // 아이템 삭제 및 변경내용 반영
        notifyItemRemoved(position)
        // After the removal, the row now sitting at the same index is refreshed too; position must
        // be inside itemList or removeAt throws.
        notifyItemChanged(position)
    }

    ///////////////////////////////////////////////////////////////////////////
    // RecyclerView 필수 구현 메서드
    ///////////////////////////////////////////////////////////////////////////
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return FavoriteWordViewHolder(parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = itemList[position]
        holder.itemView.run {
            keyword.text = item.keyword
            foregroundView.isEnabled = item.isEnabled
            keyword.isEnabled = item.isEnabled
            preview.isEnabled = item.isEnabled
            preview.text = if (item.isEnabled) {
                // 사전이 있는 경우에만 preview 반환
                item.preview
            } else {
                // TODO: 현재 비활성화된 사전의 이름이 표시되는 형식이므로
                // 추후 "사전 다운로드 필요" 와 같은 문구가 표시될 수 있도록 수정 필요
                val context = DioDictApplication.context
                val fmt = context.getString(R.string.deleted_dictionary_msg)
                // The !! throws if the stored dbType value maps to no DBType; the original type is
                // resolved first, and that type is what the not-downloaded list is searched with.
                val originDbType = DictDBManager.getOriginalDBType(DBType.fromValue(item.dbType)!!)

                val resId = findNotDownloadedDictName(originDbType)

                // When no dictionary name was found, this yields null and the preview text is left
                // empty.
                resId?.let { String.format(fmt, context.getString(it)) }
            }
        }
    }

    override fun getItemCount(): Int = itemList.size


    ///////////////////////////////////////////////////////////////////////////
    // RecyclerView ViewHolder
    ///////////////////////////////////////////////////////////////////////////
    inner class FavoriteWordViewHolder(parent: ViewGroup): RecyclerView.ViewHolder(
        LayoutInflater
            .from(parent.context)
            .inflate(layoutId, parent, false)
    ) {
        init {
            initViewHolder(this)
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Interface
    ///////////////////////////////////////////////////////////////////////////
    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
    }
}
