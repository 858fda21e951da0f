/*
 * Shows dictionary search results on a screen that slides in, switching hyper_fragment_container
 * between a preview list and one entry's meaning. The results and the search word come from intent
 * extras, and `state` tracks which reused fragment is in the container so removeCurrentFragment
 * can take it out. On first creation nothing is shown until the enter slide ends; after recreation
 * the content is shown at once, using the saved selectedResult. A single result goes straight to
 * its meaning, while a meaning picked from a longer list gets a toolbar back arrow, and that arrow
 * or the back key returns to the list.
 */
package com.rallelix.diodict.five.view.activity

import android.os.Bundle
import android.transition.Slide
import android.transition.Transition
import android.view.View
import com.rallelix.diodict.common.define.lang.TTSLang
import com.rallelix.diodict.dbmanager.dictdb.DictDBManager
import com.rallelix.diodict.engine.EngineManager
import com.rallelix.diodict.five.R
import com.rallelix.diodict.five.dbinfo.SupportTTSInfo
import com.rallelix.diodict.five.model.SearchResultItem
import com.rallelix.diodict.five.model.SearchResultList
import com.rallelix.diodict.five.model.SearchResultWithMeaning
import com.rallelix.diodict.five.model.SearchResultWithPreviewItem
import com.rallelix.diodict.five.search.SearchUtils
import com.rallelix.diodict.five.view.actionbar.BaseToolbar
import com.rallelix.diodict.five.view.fragment.MeanFragment
import com.rallelix.diodict.five.view.fragment.PreviewListFragment

class HyperActivity : BaseActivity(), BaseToolbar.ButtonClick {

    /**
     * Records which of the two fragments was last put in the container; removeCurrentFragment
     * relies on it.
     */
    enum class HyperState {
        PREVIEW_LIST,
        MEANING
    }

    private lateinit var searchResults : SearchResultList
    private lateinit var searchWord : String
    /**
     * Both fragments are created once and reused; each replace swaps one instance for the other.
     */
    private val previewFragment: PreviewListFragment = PreviewListFragment()
    private val meanFragment: MeanFragment = MeanFragment()
    private var state = HyperState.PREVIEW_LIST
    /**
     * Non-null only while a meaning picked from the preview list is open; it is saved in
     * onSaveInstanceState and read back in initActivity.
     */
    private var selectedResult: SearchResultItem? = null

    override val resourceId: Int = R.layout.activity_hyper

    override fun initActivity(savedInstanceState: Bundle?) {
        window.statusBarColor = getThemeColor(this, R.attr.dioHyperStatusBarColor)

        readIntentExtras()
        setupToolbar()

        // On first launch the fragments wait for the slide's end callback, while a recreated
        // activity skips the transition and shows the result at once.
        if (savedInstanceState == null) {
            setupTransition()
        } else {
            // The safe cast yields null when nothing was saved, which leads showSearchResult to
            // the preview list unless there is only one result.
            selectedResult = savedInstanceState.getSerializable("EXTRA_KEY_MEAN_SAVE_SEARCH_RESULT") as? SearchResultItem
            showSearchResult()
        }
    }

    private fun readIntentExtras() {
        // The non-null cast fails if this extra is absent or has another type, so callers must
        // always supply a SearchResultList.
        searchResults = intent.getSerializableExtra("EXTRA_KEY_MAP_SEARCH_RESULT") as SearchResultList
        // toString on a missing extra gives the text "null", so searchWord is never a null
        // reference.
        searchWord = intent.getStringExtra("EXTRA_KEY_HYPER_SEARCH_WORD").toString()
    }

    private fun setupToolbar() {
        findViewById<BaseToolbar>(R.id.toolbar)?.let { toolbar ->
            setSupportActionBar(toolbar)
            toolbar.setMainTitleViewText(searchWord)
            toolbar.addOptionMenuButton(R.drawable.ic_48_close, R.string.popup_button_description_close, this)
        }
    }

    private fun setupTransition() {
        val slide = Slide()
        // Keeps the status bar background out of the slide so it stays in place while the content
        // moves.
        slide.excludeTarget(android.R.id.statusBarBackground, true)

        window.enterTransition = slide
        // The content is filled in only from onTransitionEnd, so the list or meaning appears after
        // the slide has finished.
        slide.addListener(transitionListener)
    }

    private val transitionListener = object : Transition.TransitionListener {
        override fun onTransitionStart(transition: Transition?) {}

        override fun onTransitionEnd(transition: Transition?) {
            showSearchResult()
        }

        override fun onTransitionCancel(transition: Transition?) {}

        override fun onTransitionPause(transition: Transition?) {}

        override fun onTransitionResume(transition: Transition?) {}
    }

    private fun showSearchResult() {
        // With one result no back arrow is added, so back and close both leave the activity.
        if (searchResults.haveOnlyOneResult()) {
            showMeaning(searchResults.getFirstResult())
        } else {
            if (selectedResult == null) {
                showPreviewList()
            } else {
                //->toolbar 뒤로가기 버튼 표시
                findViewById<BaseToolbar>(R.id.toolbar).addNavigationButton(R.drawable.ic_48_back, R.string.toolbar_button_description_back, this)
                showMeaning(selectedResult!!)
            }
        }
    }

    private fun showPreviewList() {
        //-> 이전화면 (PREVIEW_LIST) 로 돌릴때의 RESET TO RUN SELECT ITEM
        selectedResult = null
        state = HyperState.PREVIEW_LIST
        // Commits the swap to the list before handing it the results; `multi` is passed as false.
        supportFragmentManager.beginTransaction()
                .replace(R.id.hyper_fragment_container, previewFragment)
                .commit()

        val multi = false
        previewFragment.setData(searchResults, multi)
    }

    private fun showMeaning(searchResultItem: SearchResultItem) {
        //->Fragment Transaction
        state = HyperState.MEANING
        supportFragmentManager.beginTransaction()
                .replace(R.id.hyper_fragment_container, meanFragment)
                .commit()

        val engineManager = EngineManager.getInstance()
        // The meaning is fetched as HTML from the engine, using the item's keyword, suid and
        // dbType.
        val htmlMean = engineManager.getMeaningOutByHTML(searchResultItem.keyword, searchResultItem.suid, searchResultItem.dbType)
        val keyword = SearchUtils.getKeyword(searchResultItem.keyword, searchResultItem.suid, searchResultItem.dbType)
        // TTS is marked as supported only when the source language of the entry's original DB
        // type, once converted, is in the SupportTTSInfo set.
        val lang = DictDBManager.getSourceLanguage(DictDBManager.getOriginalDBType(searchResultItem.dbType))
        val isSupportedTTS = SupportTTSInfo.get().contains(
                TTSLang.convert(lang)
        )

        meanFragment.searchResultWithMeaning =
                SearchResultWithMeaning(searchResultItem.dbType, keyword, searchResultItem.suid, htmlMean, isSupportedTTS,true)

    }

    fun onItemClick(item: SearchResultWithPreviewItem) {
        //->toolbar 뒤로가기 버튼 표시
        findViewById<BaseToolbar>(R.id.toolbar).addNavigationButton(R.drawable.ic_48_back, R.string.toolbar_button_description_back, this)
        // Rebuilds the preview item as a SearchResultItem and keeps it in selectedResult, so the
        // choice survives recreation and the back arrow applies.
        val searchResultItem = SearchResultItem(item.dbType, item.keyword, item.suid)
        selectedResult = searchResultItem
        showMeaning(searchResultItem)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Nothing is written when no item is selected, so a restored activity falls back to the
        // list or the single result.
        selectedResult?.let { outState.putSerializable("EXTRA_KEY_MEAN_SAVE_SEARCH_RESULT", it) }
        super.onSaveInstanceState(outState)
    }

    override fun onClick(buttonType: BaseToolbar.ButtonType, view: View) {
        when (buttonType) {
            BaseToolbar.ButtonType.OPTION_MENU -> {
                // Removes the shown fragment first, then finishAfterTransition runs the exit
                // transition before closing.
                removeCurrentFragment()
                finishAfterTransition()
            }

            BaseToolbar.ButtonType.NAVIGATION_MENU -> {
                //-> 뒤로가기 화살표 버튼
                //-> 그러나 뒤로가기 하려면 PREVIEW LIST 로 돌아가기 위함
                findViewById<BaseToolbar>(R.id.toolbar).removeNavigationMenu()
                // showPreviewList also clears selectedResult, so a later save stores no selection.
                showPreviewList()
            }

            else -> {}
        }
    }

    override fun onBackPressed() {
        //-> 백버튼과 백화살표 버튼을 따로 정의하기 위함
        if (findViewById<BaseToolbar>(R.id.toolbar).isVisibleNavigationMenu()) {
            findViewById<BaseToolbar>(R.id.toolbar).removeNavigationMenu()
            showPreviewList()
        } else {
            removeCurrentFragment()
            super.onBackPressed()
        }
    }

    private fun removeCurrentFragment() {
        // Picks the fragment by `state`, since that is the one currently in the container.
        when(state){
            HyperState.MEANING -> supportFragmentManager.beginTransaction().remove(meanFragment).commit()
            HyperState.PREVIEW_LIST -> supportFragmentManager.beginTransaction().remove(previewFragment).commit()
        }
    }

}
