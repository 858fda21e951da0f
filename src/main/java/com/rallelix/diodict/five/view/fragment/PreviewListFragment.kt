/*
 * Shows dictionary search results as a preview list (a header row per dictionary, then keyword,
 * pronunciation and short meaning rows) and handles taps on a row, its favorite button and its
 * speaker button. The host fills the list through one of the setData overloads. The overload
 * taking a SearchResultList also records currentDbType, which later paging depends on. When the
 * first result page is full, a scroll listener calls loadNextPage on reaching the bottom.
 * loadNextPage asks EngineManager for the next batch, keeps only entries that still start with
 * searchWord, and appends them to the adapter.
 */
package com.rallelix.diodict.five.view.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.rallelix.diodict.common.define.lang.TTSLang
import com.rallelix.diodict.common.define.powersearch.DBType
import com.rallelix.diodict.common.setting.DictSettings
import com.rallelix.diodict.common.util.DictString
import com.rallelix.diodict.common.util.NetworkState
import com.rallelix.diodict.common.util.lang.CharacterInfo
import com.rallelix.diodict.common.util.lang.CodeBlockConverter
import com.rallelix.diodict.dbmanager.dictdb.DictDBManager
import com.rallelix.diodict.engine.EngineManager
import com.rallelix.diodict.engine.WordListItem
import com.rallelix.diodict.five.R
import com.rallelix.diodict.five.database.favorite.FavoriteEntityHelper
import com.rallelix.diodict.five.dbinfo.SupportTTSInfo
import com.rallelix.diodict.five.model.SearchResult
import com.rallelix.diodict.five.model.SearchResultItem
import com.rallelix.diodict.five.model.SearchResultList
import com.rallelix.diodict.five.model.SearchResultWithPreviewItem
import com.rallelix.diodict.five.search.PreMatchSearchModule
import com.rallelix.diodict.five.search.PreMatchSearchTask
import com.rallelix.diodict.five.search.SearchUtils
import com.rallelix.diodict.five.view.activity.HyperActivity
import com.rallelix.diodict.five.view.activity.PopSearchActivity
import com.rallelix.diodict.five.view.activity.PreviewListActivity
import com.rallelix.diodict.five.view.adapter.BaseListAdapter
import com.rallelix.diodict.five.view.adapter.PreviewAdapter
import com.rallelix.diodict.tts.TTSManager

class PreviewListFragment : MeanAssistFragment(),
    BaseListAdapter.OnItemClickListener<SearchResultWithPreviewItem> {

    companion object {
        private const val MISS_LIMIT_COUNT = 6
    }

    /**
     * Row divider, the width of the list minus the side padding. getItemOffsets reserves the space
     * for it and onDraw paints it into that space.
     */
    inner class DividerItemDecoration(val context: Context) : RecyclerView.ItemDecoration() {

        private val divider: Drawable =
            ContextCompat.getDrawable(context, R.drawable.list_item_divider)!!

        override fun getItemOffsets(
            outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State
        ) {
            super.getItemOffsets(outRect, view, parent, state)

            val position = parent.getChildAdapterPosition(view)
            // Reserves divider height above every row except the last row and header rows, so a
            // header never gets a gap above it.
            if (position != state.itemCount - 1
                && parent.adapter?.getItemViewType(position) != BaseListAdapter.Type.HEADER.value
            ) {
                outRect.top = divider.intrinsicHeight
            }
        }

        override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {

            val itemCount = parent.childCount
            val padding = context.resources.getDimensionPixelSize(R.dimen.list_item_side_padding)
            if (itemCount == 0) {
                return
            }
            // Draws one divider under each child that has a following visible child. No line is
            // drawn when either neighbour is tagged as a header.
            for (i in 0 until itemCount) {
                if (i >= itemCount - 1) {
                    continue
                }
                val child = parent.getChildAt(i)
                val nextChild = parent.getChildAt(i + 1)
                val layoutParams = child.layoutParams as RecyclerView.LayoutParams
                val top = child.bottom + layoutParams.bottomMargin
                val bottom = top + divider.intrinsicHeight
                if (child.tag !== BaseListAdapter.Type.HEADER && nextChild.tag !== BaseListAdapter.Type.HEADER) {
                    divider.setBounds(padding, top, child.width - padding, bottom)
                    divider.draw(canvas)
                }
            }
        }
    }

    /**
     * Passes this fragment as the click listener, so every row tap comes back through onItemClick.
     */
    private val adapter: PreviewAdapter = PreviewAdapter(this)

    lateinit var layoutManager: LinearLayoutManager

    private var searchWord: String = ""

    private lateinit var currentDbType: DBType
    /**
     * Counts consecutive non-matching entries across pages in filterByPrefix; a match resets it to
     * 0.
     */
    private var missCount = 0
    /**
     * Becomes false once the engine reports a batch that is not full; after that, loadNextPage
     * does nothing.
     */
    private var hasMoreResults = true
    /**
     * Row whose favorite button was last tapped, exposed to the base class through saveItem.
     */
    private var selectedItem: SearchResultWithPreviewItem? = null

    /**
     * Must be called before onViewCreated for the paging listener to be attached; with the default
     * empty word, no paging happens.
     */
    fun setSearchWord(word: String) {
        searchWord = word
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // The child activity reports through this boolean extra whether a keyword was added. Only
        // then are the rows redrawn so they reflect the change.
        if (resultCode == Activity.RESULT_OK && data != null) {
            val isKeywordAdded =
                data.getBooleanExtra("EXTRA_KEY_WORD_ADDED_STATE", false)

            if (isKeywordAdded) {
                adapter.notifyDataSetChanged()
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_preview_list, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onItemClick(item: SearchResultWithPreviewItem, view: View) {
        when (view.id) {
            // A tap on the row body is forwarded to whichever of the three host activity types
            // contains the fragment; any other host ignores it.
            R.id.previewRoot -> {
                val activity = activity
                when (activity) {
                    is PreviewListActivity -> {
                        (activity as PreviewListActivity).onItemClick(item)
                    }

                    is HyperActivity -> {
                        (activity as HyperActivity).onItemClick(item)
                    }

                    is PopSearchActivity -> {
                        (activity as PopSearchActivity).onItemClick(item)
                    }
                }
            }

            R.id.favoriteButton -> {
                if (DictSettings.isSampleDictionary) {
                    Toast.makeText(
                        activity, R.string.sample_dict_mode_error, Toast.LENGTH_SHORT
                    ).show()
                } else {
                    // Zero folders shows the empty-folder popup, otherwise the folder list. In
                    // both cases the item is remembered first so saveItem can return it.
                    val folderTreeList = FavoriteEntityHelper.getInstance().getFolderCount()

                    selectedItem = item
                    if (folderTreeList == 0) {
                        showFolderEmptyPopup()
                    } else {
                        showFolderListPopup()
                    }
                }

            }

            R.id.speakerButton -> {
                if (DictSettings.isSampleDictionary) {
                    Toast.makeText(
                        activity, R.string.sample_dict_mode_error, Toast.LENGTH_SHORT
                    ).show()
                } else {
                    playTTS(item.keyword, item.dbType)
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<RecyclerView>(R.id.simpleMeaningList)
            .addItemDecoration(DividerItemDecoration(context!!))
        layoutManager =
            requireView().findViewById<RecyclerView>(R.id.simpleMeaningList).layoutManager as LinearLayoutManager
        requireView().findViewById<RecyclerView>(R.id.simpleMeaningList).adapter = adapter
        initPopups()
        // currentDbType is lateinit, so when searchWord is set, setData(SearchResultList, Boolean)
        // must already have run or this line throws.
        if (searchWord.isNotEmpty()) {
            val allResultList = PreMatchSearchTask.allResultList
            // 첫 결과가 50개로 가득 차 있으면 다음 페이지가 있을 수 있다고 보고 스크롤 로드를 붙임
            allResultList[currentDbType]?.let {
                if (it.size == 50) {
                    requireView().findViewById<RecyclerView>(R.id.simpleMeaningList)
                        .addOnScrollListener(scrollListener)
                }
            }

        }
        super.onViewCreated(view, savedInstanceState)
    }

    override val saveItem: SearchResult? get() {
        return selectedItem
    }

    override fun onSaved() {
        adapter.notifyDataSetChanged()
    }

    /**
     * A null list returns early and leaves the current rows untouched. Otherwise the rows are
     * replaced by one header for dbType followed by one row per item. TTS support is judged from
     * the dbType argument, not from each item's own type.
     */
    fun setData(dbType: DBType, data: ArrayList<SearchResultItem>?) {
        if (data == null) return

        adapter.itemList.clear()

        val list = ArrayList<SearchResultWithPreviewItem>()

        list.add(SearchResultWithPreviewItem(dbType))

        data.forEach { item ->
            val keyword = SearchUtils.getKeyword(item.keyword, item.suid, item.dbType)
            val pronword: String? = SearchUtils.getPronounce(item.keyword, item.suid, item.dbType)

            val previewMeaning: SpannableString? =
                SearchUtils.getPreviewMeaning(item.keyword, item.suid, item.dbType)

            val dbManager = DictDBManager
            val originDBType = dbManager.getOriginalDBType(dbType)
            val sourceLanguage = dbManager.getSourceLanguage(originDBType)
            val supportTTS = SupportTTSInfo.get()
                .contains(TTSLang.convert(sourceLanguage))
            val favoriteBtn = true

            list.add(
                SearchResultWithPreviewItem(
                    item.dbType, keyword, item.suid, previewMeaning, pronword,
                    supportTTS, favoriteBtn
                )
            )
        }

        adapter.itemList.addAll(list)
        adapter.notifyDataSetChanged()
    }

    fun setData(data: SearchResultList, isFromPop: Boolean) {

        adapter.itemList.clear()

        // The first result's DB type becomes the one that loadNextPage keeps querying.
        data.getFirstResult().dbType.run {
            currentDbType = this
        }

        val list = ArrayList<SearchResultWithPreviewItem>()

        // Each DB group contributes a header row followed by its items, in the iteration order of
        // the SearchResultList.
        for ((dbType: DBType, resultItems: ArrayList<SearchResultItem>) in data) {

            list.add(SearchResultWithPreviewItem(dbType))
            resultItems.forEach { item ->
                val keyword = SearchUtils.getKeyword(item.keyword, item.suid, item.dbType)
                val pronword: String? =
                    SearchUtils.getPronounce(item.keyword, item.suid, item.dbType)

                val previewMeaning: SpannableString? =
                    SearchUtils.getPreviewMeaning(item.keyword, item.suid, item.dbType)

                val dbManager = DictDBManager
                val originDBType = dbManager.getOriginalDBType(dbType)
                val sourceLanguage = dbManager.getSourceLanguage(originDBType)
                // Rows built for the pop-up search hide both the speaker and favorite buttons;
                // otherwise TTS depends on the source language of the group's original DB.
                val supportTTS = if (isFromPop) {
                    false
                } else {
                    SupportTTSInfo.get()
                        .contains(TTSLang.convert(sourceLanguage))
                }
                val favoriteBtn = !isFromPop

                list.add(
                    SearchResultWithPreviewItem(
                        item.dbType,
                        keyword, item.suid, previewMeaning,
                        pronword, supportTTS, favoriteBtn
                    )
                )
            }
        }

        adapter.itemList.addAll(list)
        adapter.notifyDataSetChanged()
    }

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        // Makes sure reaching the bottom triggers only one load: it is cleared after a load and
        // set again once the last row scrolls out of view.
        var endCheck: Boolean = true

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

            if (layoutManager.findLastVisibleItemPosition() == layoutManager.itemCount - 1) {
                if (endCheck) {
                    loadNextPage()
                    // addPreviewItems only appends to the adapter's list, so the refresh here is
                    // what makes new rows appear.
                    adapter.notifyDataSetChanged()
                    endCheck = false
                }
            } else {
                endCheck = true
            }

            super.onScrolled(recyclerView, dx, dy)
        }
    }

    /**
     * Appends rows without a header and without notifying the adapter; the caller refreshes the
     * view.
     */
    private fun addPreviewItems(resultList: ArrayList<WordListItem>) {

        for (item in resultList) {

            val keyword = SearchUtils.getKeyword(item.keyword, item.suid, item.dbType)

            val pronword: String? = SearchUtils.getPronounce(item.keyword, item.suid, item.dbType)

            val previewMeaning: SpannableString? =
                SearchUtils.getPreviewMeaning(item.keyword, item.suid, item.dbType)

            val dbManager = DictDBManager
            val originDBType = dbManager.getOriginalDBType(item.dbType)
            val sourceLanguage = dbManager.getSourceLanguage(originDBType)
            val supportTTS = SupportTTSInfo.get()
                .contains(TTSLang.convert(sourceLanguage))
            val favoriteBtn = true

            adapter.itemList.add(
                SearchResultWithPreviewItem(
                    item.dbType, keyword, item.suid, previewMeaning, pronword,
                    supportTTS, favoriteBtn
                )
            )
        }
    }

    private fun isMissLimitReached(): Boolean {
        return missCount >= MISS_LIMIT_COUNT
    }

    /**
     * Keeps entries whose keyword, once its brackets are stripped, starts with the search term.
     * When the word has a wildcard past index 0, only the part before it is used, so a wildcard at
     * index 3 compares the first three characters. A wildcard at index 0, or none, compares the
     * whole word.
     */
    private fun filterByPrefix(
        isExtraDB: Boolean, wordResultList: ArrayList<WordListItem>
    ): ArrayList<WordListItem> {

        val indexWildcard = DictString.getIndexOfWildcardCharacter(searchWord)
        val hasWildcard = indexWildcard >= 0
        val searchTerm = if (indexWildcard > 0) {
            searchWord.substring(0, indexWildcard)
        } else {
            searchWord
        }
        val items = ArrayList<WordListItem>()

        for (entry in wordResultList) {
            // For extra DBs without a wildcard, the comparison uses the word returned by
            // getPronWord instead of the keyword with its pronunciation bracket removed.
            var checkWord: String = if (!hasWildcard && isExtraDB) {
                DictString.getPronWord(entry.keyword)
            } else {
                DictString.removePronBracket(entry.keyword)
            }

            checkWord = DictString.removeOtherBracket(checkWord)

            if (PreMatchSearchModule.startsWith(checkWord, searchTerm)) {
                items.add(entry)
                missCount = 0
            } else {
                // Six misses in a row (MISS_LIMIT_COUNT) stop the scan, so later entries in this
                // batch are dropped even if some would match.
                missCount++

                if (isMissLimitReached()) {
                    break
                }
            }
        }

        return items
    }

    private fun loadNextPage() {

        if (!hasMoreResults) {
            return
        }

        // Requests the next 50 entries for currentDbType. The returned flag decides whether
        // wordResultList is read at all; a false result ends paging for good.
        val resultIsFull = EngineManager.getInstance().searchWordNext(
            searchWord, currentDbType, 50
        )

        val items: ArrayList<WordListItem>
        if (resultIsFull) {
            val isExtraDB = DictDBManager.isExtraDBType(currentDbType)
            items = filterByPrefix(isExtraDB, EngineManager.getInstance().wordResultList)
        } else {
            hasMoreResults = false
            items = ArrayList()
        }
        addPreviewItems(items)
    }

    private fun playTTS(keyword: String, dbType: DBType) {
        val resTTSWord =
            CharacterInfo.getFirstCharTextCodeBlockForTTS(keyword)

        var originDBType = DictDBManager.getOriginalDBType(dbType)
        val sourceLanguage =
            DictDBManager.getSourceLanguage(originDBType)

        val codeBlockConverter =
            CodeBlockConverter.convertCodeBlockToDictLang(resTTSWord)

        // The keyword is normalized for display, then for TTS. Spaces are stripped only for the
        // Japanese–Korean DB.
        var text =
            DictString.normalizeTTSText(DictString.normalizeKeyword(keyword, false))
        if (dbType == DBType.DEDT_NEWACE_JPNTOKOR) {
            text = text.replace(" ", "")
        }
        val isPlayable =
            codeBlockConverter.contains(sourceLanguage)

        // The voice language comes from the source language of the original DB behind dbType, not
        // from the keyword's characters.
        TTSManager.play(
            text, "", TTSLang.convert(sourceLanguage).value, 0, NetworkState.getInstance()
                .getNetworkState()
        )
    }
}
