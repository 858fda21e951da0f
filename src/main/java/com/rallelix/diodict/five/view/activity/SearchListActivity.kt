/*
 * Runs a search screen around one fragment container that shows recent searches, live results,
 * spelling suggestions or an error message. Text changes are debounced through searchHandler and
 * searchRunnable. Each search stores its word in searchingWord, and callbacks from
 * PreMatchSearchTask are dropped once that word has changed. When a task finishes with nothing
 * found, showNoResult picks the fallback from the collected spelling results and the query. The
 * handwriting sheet writes into the search bar through its callback, and the bar's menu button
 * toggles the sheet.
 */
package com.rallelix.diodict.five.view.activity

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import com.rallelix.diodict.common.define.powersearch.DBType
import com.rallelix.diodict.common.util.DictString
import com.rallelix.diodict.common.util.task.TaskExecutor
import com.rallelix.diodict.five.R
import com.rallelix.diodict.five.model.NormalWordToResultList
import com.rallelix.diodict.five.model.SearchResultItem
import com.rallelix.diodict.five.model.SearchResultList
import com.rallelix.diodict.five.search.PreMatchSearchTask
import com.rallelix.diodict.five.view.control.HandwritingBottomSheet
import com.rallelix.diodict.five.view.control.searchbar.MaterialSearchBar
import com.rallelix.diodict.five.view.fragment.ErrorMessageFragment
import com.rallelix.diodict.five.view.fragment.RecentlySearchFragment
import com.rallelix.diodict.five.view.fragment.SearchResultFragment
import com.rallelix.diodict.five.view.fragment.SpellCheckerFragment
import com.rallelix.diodict.five.view.helper.ActivityHelper
import com.rallelix.diodict.five.view.helper.UIDefine

/**
 * 검색 화면: the search bar, the recent searches while it is empty, the live results per
 * dictionary as the text changes, spelling suggestions or an error message when nothing matched,
 * and the handwriting sheet.
 */
open class SearchListActivity : BaseActivity(), MaterialSearchBar.OnSearchActionListener,
    MaterialSearchBar.OnSearchTextWatcher, HandwritingBottomSheet.Callback {
    lateinit var searchBar: MaterialSearchBar
    private lateinit var handwritingSheet: HandwritingBottomSheet

    /**
     * The fragments are created once and reused, so showFragment can recognise the one already
     * shown by identity.
     */
    private val recentlySearchFragment = RecentlySearchFragment.newInstance() as RecentlySearchFragment
    private val searchResultFragment = SearchResultFragment.newInstance()
    private val spellCheckerFragment = SpellCheckerFragment.newInstance()
    /**
     * Pairs of suggested spelling and its results, gathered during one search and cleared when the
     * next one starts.
     */
    private val spellCheckResults = ArrayList<Pair<String, SearchResultList>>()

    private val searchHandler = Handler(Looper.getMainLooper())
    /**
     * Reads the bar's text when it runs, not when it was posted, so it always searches the latest
     * text.
     */
    private val searchRunnable = Runnable { search(searchBar.text) }
    /**
     * An empty string means no search is current, so any late callback, which carries a non-empty
     * word, is dropped.
     */
    private var searchingWord = ""

    override val resourceId: Int
        get() = R.layout.activity_search_list

    override fun initActivity(savedInstanceState: Bundle?) {
        searchBar = findViewById(R.id.searchBar)
        searchBar.setOnSearchActionListener(this)
        searchBar.addTextChangeListener(this)

        handwritingSheet = findViewById(R.id.handwritingSheet)
        handwritingSheet.callback = this
        // The menu button opens the handwriting sheet, offered only when a dictionary it can write
        // for is installed.
        searchBar.setVisibleMenuIcon(
            intent.getBooleanExtra(UIDefine.EXTRA_KEY_SHOW_MENU, false) &&
                    handwritingSheet.isSupportedDictionaryInstalled()
        )

        // The screen opens on recent searches until text is entered.
        showFragment(recentlySearchFragment, UIDefine.FRAGMENT_TAG_RECENTLY_SEARCH)

        if (intent.getBooleanExtra(UIDefine.EXTRA_KEY_IS_FROM_POP, false)) {
            openPopResult()
        }
    }

    override fun onDestroy() {
        // Removes a pending debounced search so it cannot run after the activity is destroyed.
        searchHandler.removeCallbacks(searchRunnable)
        if (::handwritingSheet.isInitialized) {
            handwritingSheet.destroy()
        }
        super.onDestroy()
    }

    /**
     * The pop-up's result opens as it does from the preview list: its chosen item's meaning, or
     * the whole list when no item was chosen (DEDT_MAX).
     */
    private fun openPopResult() {
        // The extras are read with nullable casts, and the flag on this activity's intent is then
        // cleared.
        val searchResult = intent.getSerializableExtra(UIDefine.EXTRA_KEY_POP_SEARCH_RESULT) as SearchResultList?
        val popItem = intent.getSerializableExtra(UIDefine.EXTRA_KEY_POP_RESULT_ITEM) as SearchResultItem?
        intent.putExtra(UIDefine.EXTRA_KEY_IS_FROM_POP, false)
        // A missing or empty result opens nothing.
        if (searchResult == null || searchResult.isEmpty()) return
        if (popItem != null && popItem.dbType != DBType.DEDT_MAX) {
            ActivityHelper.startMeaningActivity(this, popItem, searchResult.dbTypeList)
        } else {
            ActivityHelper.startPreviewActivity(this, searchResult)
        }
    }

    private fun showFragment(fragment: Fragment, tag: String) {
        // Showing the fragment already in the container does nothing, which avoids a needless
        // replace.
        if (supportFragmentManager.findFragmentById(R.id.searchFragmentContainer) === fragment) return
        // The commit runs immediately, so the fragment is in place before the next line uses it,
        // and it is not refused after the state has been saved.
        supportFragmentManager.beginTransaction()
            .replace(R.id.searchFragmentContainer, fragment, tag)
            .commitNowAllowingStateLoss()
    }

    /**
     * Results are shown per dictionary as they come; a search the text has moved on from drops
     * whatever it still posts.
     */
    private fun search(word: String) {
        // Marks this word as current; the callbacks below compare their own captured word against
        // it.
        searchingWord = word
        // The previous results and suggestions are cleared before the results fragment is shown
        // for the new word.
        searchResultFragment.clear()
        spellCheckResults.clear()
        showFragment(searchResultFragment, UIDefine.FRAGMENT_TAG_SEARCH_RESULT)
        TaskExecutor.instance.execute(PreMatchSearchTask(word, object : PreMatchSearchTask.CallBack {
            override fun onAddWordSearchResult(dbType: DBType, result: NormalWordToResultList) {
                // For example, typing "app" and then "apple" makes "apple" current, and results
                // still arriving for "app" are ignored.
                if (word == searchingWord) searchResultFragment.addResult(dbType, result)
            }

            override fun onAddSpellCheckResult(spellCheckWord: String, result: SearchResultList) {
                if (word == searchingWord) spellCheckResults.add(Pair(spellCheckWord, result))
            }

            override fun onFinish() {
                if (word == searchingWord) showNoResult()
            }

            override fun onCancel() {}
        }))
    }

    /**
     * With no result, the spelling suggestions if there are any, otherwise the wildcard help for a
     * wildcard query or the no-result message.
     */
    private fun showNoResult() {
        // If any dictionary returned a result, the results stay on screen and no fallback is
        // shown.
        if (!searchResultFragment.isEmpty) return
        when {
            spellCheckResults.isNotEmpty() -> {
                showFragment(spellCheckerFragment, UIDefine.FRAGMENT_TAG_SPELLCHECKER)
                spellCheckerFragment.setData(spellCheckResults)
            }
            // Any wildcard character at index 0 or later selects the wildcard help instead of the
            // plain no-result message.
            DictString.getIndexOfWildcardCharacter(searchingWord) >= 0 -> showFragment(
                ErrorMessageFragment.newInstance(ErrorMessageFragment.ViewType.WILDCARD_ERROR),
                UIDefine.FRAGMENT_TAG_WILDCARD_ERROR
            )
            else -> showFragment(
                ErrorMessageFragment.newInstance(ErrorMessageFragment.ViewType.NO_RESULT),
                UIDefine.FRAGMENT_TAG_NO_RESULT
            )
        }
    }

    fun hideHandwritingSheet() {
        // Hiding clears the sheet first, so it opens empty the next time.
        if (handwritingSheet.visibility == View.VISIBLE) {
            handwritingSheet.clearAll()
            handwritingSheet.visibility = View.GONE
        }
    }

    private fun showHandwritingSheet() {
        searchBar.hideSoftKeyboard()
        searchBar.clearTextSelection()
        handwritingSheet.visibility = View.VISIBLE
    }

    //---------------------------------------------------
    // MaterialSearchBar
    //---------------------------------------------------
    override fun onButtonClicked(buttonCode: MaterialSearchBar.ButtonCode) {
        when (buttonCode) {
            MaterialSearchBar.ButtonCode.BUTTON_BACK -> finish()
            // The menu button toggles the sheet, which opens only when isAvailable allows it.
            MaterialSearchBar.ButtonCode.BUTTON_MENU ->
                if (handwritingSheet.visibility == View.VISIBLE) hideHandwritingSheet()
                else if (handwritingSheet.isAvailable()) showHandwritingSheet()
            MaterialSearchBar.ButtonCode.BUTTON_FOCUS -> hideHandwritingSheet()
            else -> {
            }
        }
    }

    override fun onSearchConfirmed(text: CharSequence) {
        searchBar.hideSoftKeyboard()
        // Confirming does not search again; the results fragment handles opening the next screen.
        searchResultFragment.startMoveActivity()
    }

    /**
     * Searching waits until typing pauses for SEARCH_DELAY_TIME; clearing the text goes back to
     * the recent searches at once.
     */
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // Every change cancels the pending search. For example, typing "c", "a", "t" faster than
        // SEARCH_DELAY_TIME leads to one search, for "cat".
        searchHandler.removeCallbacks(searchRunnable)
        if (s.isBlank()) {
            searchingWord = ""
            // Clearing the word and cancelling every task makes sure late results cannot replace
            // the recent searches.
            TaskExecutor.instance.cancelAllTask()
            searchResultFragment.clear()
            showFragment(recentlySearchFragment, UIDefine.FRAGMENT_TAG_RECENTLY_SEARCH)
        } else {
            searchHandler.postDelayed(searchRunnable, UIDefine.SEARCH_DELAY_TIME)
        }
    }

    //---------------------------------------------------
    // HandwritingBottomSheet.Callback
    //---------------------------------------------------
    override fun result(text: String) {
        searchBar.appendAtCursorPosition(text)
    }

    override fun backspaceEventListener() {
        searchBar.deleteAtCursorPosition()
    }

    override fun closeClickListener() {
        hideHandwritingSheet()
    }

    override fun searchEventListener() {
        // Search on the sheet acts like confirming from the keyboard.
        onSearchConfirmed(searchBar.text)
    }
}
