package com.rallelix.diodict.five.view.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.rallelix.diodict.common.define.powersearch.DBType
import com.rallelix.diodict.engine.EngineManager
import com.rallelix.diodict.five.R
import com.rallelix.diodict.five.database.recently.RecentlyEntity
import com.rallelix.diodict.five.database.recently.RecentlyEntityHelper
import com.rallelix.diodict.five.model.NormalWordToResultList
import com.rallelix.diodict.five.model.NormalWordToResultListByDBType
import com.rallelix.diodict.five.model.SearchResultItem
import com.rallelix.diodict.five.model.SearchResultList
import com.rallelix.diodict.five.search.PreMatchSearchTask
import com.rallelix.diodict.five.view.activity.SearchListActivity
import com.rallelix.diodict.five.view.adapter.BaseListAdapter
import com.rallelix.diodict.five.view.adapter.SearchResultAdapter
import com.rallelix.diodict.five.view.control.SearchResultLinearLayoutManager
import com.rallelix.diodict.five.view.control.searchbar.MaterialSearchBar
import com.rallelix.diodict.five.view.helper.ActivityHelper
import kotlinx.android.synthetic.main.fragment_search_result.*
import java.util.Locale

/**
 * Shows search results grouped by DBType. Each group is a header row followed by one row per
 * keyword. Clicking a row opens the meaning or preview activity.
 */
class SearchResultFragment : Fragment(), BaseListAdapter.OnItemClickListener<Pair<DBType, String?>> {
    private lateinit var callback: SearchListActivity
    private val resultStore = NormalWordToResultListByDBType()
    /**
     * Cast on first access, so it requires the hosting activity to be a SearchListActivity.
     */
    private val searchBarLazy by lazy { (activity as SearchListActivity).searchBar }
    private var adapter = SearchResultAdapter(this)

    /**
     * Any scroll state change hides both the soft keyboard and the handwriting sheet, so neither
     * covers the results being browsed.
     */
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            searchBar.hideSoftKeyboard()
            callback.hideHandwritingSheet()
            super.onScrollStateChanged(recyclerView, newState)
        }
    }

    /**
     * 검색어를 최근 검색어 목록에 저장한다. db를 사용한다.
     *
     * @param keyword : 검색 키워드
     */
    private fun saveRecentKeyword(keyword: String) {
        // The date is stored as a millisecond string so entries can later be ordered by parsing it
        // with toLong().
        saveRecentlyEntity(RecentlyEntity(keyword, System.currentTimeMillis().toString()))
    }

    /**
     * Stops scrolling and clears the recycled views of the result list.
     */
    private fun clearResultViews() {
        // resultList is null when there is no view, which makes this a no-op.
        resultList?.run {
            stopScroll()
            recycledViewPool.clear()
        }
    }

    private val searchBar: MaterialSearchBar
        get() {
            return searchBarLazy
        }

    /**
     * Saves a searched word in the recent search list. (Use DB) When 20 or more words are saved,
     * one of them is deleted before the new word is inserted.
     *
     * @param item: Recent search history word data
     */
    private fun saveRecentlyEntity(item: RecentlyEntity) {
        // The recent list is capped near 20 entries. A repeated keyword only refreshes its date
        // and never adds a row.
        val singleton = RecentlyEntityHelper.getInstance()

        //A word already saved only gets its date updated
        if (singleton.isExistItem(item.inputText)) singleton.update(item)
        else {
            //Otherwise save the word. If 20 or more words are saved, the last one is deleted first
            val saveItems = singleton.getRecentlySearchWord()

            if (saveItems.size >= 20) {
                saveItems.sortedBy { it.date.toLong() }
                singleton.delete(saveItems.last())
            }

            singleton.insert(item)
        }
    }

    /**
     * A header row is Pair(dbType, null). Keyword rows are Pair(dbType, keyword), which is also
     * the key into resultStore.
     */
    fun addResult(dbType: DBType, result: NormalWordToResultList) {
        // put a header ahead of each category of result items.
        adapter.itemList.add(Pair(dbType, null))
        result.forEach { (keyword, resultItems) ->
            resultStore.add(Pair(dbType, keyword), resultItems)
            adapter.itemList.add(Pair(dbType, keyword))
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Clears the stored results and the result list.
     */
    fun clear() {
        // Scrolling stops and recycled views are dropped before the data is cleared, so no pending
        // bind reads the emptied list.
        clearResultViews()
        resultStore.clear()
        adapter.itemList.clear()
        adapter.notifyDataSetChanged()
    }

    /**
     * Returns whether there are no results.
     * @return if there are no results.
     */
    val isEmpty: Boolean
        get() = resultStore.isEmpty()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (activity as? SearchListActivity)?.let { activity ->
            callback = activity
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_search_result, container, false)

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDetach() {
        // Stored results are dropped on detach, so a reattached fragment starts empty until
        // addResult is called again.
        resultStore.clear()
        adapter.notifyDataSetChanged()
        super.onDetach()
    }

    override fun onItemClick(item: Pair<DBType, String?>, view: View) {
        // Only rows with stored results navigate. Stored keys always carry a String keyword, so
        // second is non-null past this lookup.
        resultStore.data[item]?.let { list ->
            if (list.isEmpty()) return
            saveRecentKeyword(item.second!!)
            // A single result opens its meaning directly. Several results open the preview for
            // that DBType.
            if (list.size == 1) ActivityHelper.startMeaningActivity(activity!!, list[0])
            else SearchResultList().apply {
                add(list[0].dbType, list)
            }.let { searchResultList ->
                ActivityHelper.startPreviewActivity(activity!!, searchResultList)
            }
        }
        // This is checked independently of the lookup above. The header "more" button shows every
        // pre-matched word of the clicked DBType.
        view.id.let { clickedViewId ->
            if (clickedViewId == R.id.searchListItemHeaderMoreButton) {
                val resultList = ArrayList<SearchResultItem>()
                val resultData = SearchResultList()

                PreMatchSearchTask.allResultList[item.first]?.let { wordList ->
                    wordList.forEach { listItem ->
                        resultList.add(SearchResultItem(listItem.dbType, listItem.keyword, listItem.suid))
                    }
                }

                resultData.add(item.first, resultList)

                val completionList = PreMatchSearchTask.allResultList[item.first]

                if (completionList != null) {
                    // The lowercased search text and the last completion item are recorded as the
                    // last word information before opening the preview.
                    EngineManager.getInstance().setLastWordInfo(searchBar.text.lowercase(Locale.getDefault()), completionList[completionList.size - 1].dbType, completionList[completionList.size - 1])
                }

                ActivityHelper.startPreviewActivity(activity!!, resultData, searchBar.text.lowercase(Locale.getDefault()))
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.run {
            // activity!! requires the fragment to be attached when its view is created.
            resultList.layoutManager = SearchResultLinearLayoutManager(activity!!)
            resultList.addOnScrollListener(scrollListener)
            resultList.adapter = adapter
        }
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Saves the search bar text as a recent keyword and moves to another activity. If there was
     * only one exact result, it moves to the meaning activity; otherwise it moves to the preview
     * activity. If there was none, it remains.
     */
    fun startMoveActivity() {
        // With no results the keyword is not saved and the screen stays.
        if (resultStore.isEmpty()) return
        saveRecentKeyword(searchBar.text)
        with(resultStore.getExactList()) {
            // Meaning is opened only when there is exactly one exact group holding exactly one
            // item. For example, 1 group with 2 items opens the preview.
            if (size == 1 && first().value.size == 1) {
                ActivityHelper.startMeaningActivity(activity!!, resultStore.getFirstResult())
            } else {
                ActivityHelper.startPreviewActivity(activity!!, resultStore.getExactList())
            }
        }
    }

    companion object {
        fun newInstance(): SearchResultFragment = SearchResultFragment()
    }
}
