/*
 * Shows a word's search results as a preview list, which can be narrowed to one dictionary through
 * a navigation fragment opened from the toolbar title. initActivity fixes the order of setup: the
 * intent is read first, because setupToolbar sizes the title from dictionaryList and
 * setupPreviewFragment hands allSearchResult to the fragments. allSearchResult remains the one
 * full result set. A dictionary choice from the navigation or from a returning meaning screen only
 * passes a slice of it to PreviewListFragment and rewrites the toolbar title. Item clicks and some
 * returned results open the meaning screen with the full dictionary list.
 */
package com.rallelix.diodict.five.view.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.rallelix.diodict.common.define.powersearch.DBType
import com.rallelix.diodict.dbmanager.dictdb.DictDBManager
import com.rallelix.diodict.five.R
import com.rallelix.diodict.five.model.SearchResultItem
import com.rallelix.diodict.five.model.SearchResultList
import com.rallelix.diodict.five.model.SearchResultWithPreviewItem
import com.rallelix.diodict.five.view.actionbar.BaseToolbar
import com.rallelix.diodict.five.view.fragment.DictionaryNavFragment
import com.rallelix.diodict.five.view.fragment.PreviewListFragment
import com.rallelix.diodict.five.view.helper.ActivityHelper
import com.rallelix.diodict.five.view.helper.UIDefine

class PreviewListActivity : BaseActivity(), BaseToolbar.ButtonClick,
    DictionaryNavFragment.CallBack {

    override val resourceId = R.layout.activity_preview_list

    /**
     * Assigned only in loadSearchResultFromIntent, and every other method that reads it relies on
     * that load having run first in initActivity.
     */
    private lateinit var allSearchResult: SearchResultList

    /**
     * Holds the dictionaries offered by the navigation, which syncDictionaryNavFragment copies
     * into the fragment; its size also picks the toolbar title style.
     */
    private val dictionaryList: ArrayList<Pair<DBType, Boolean>> = ArrayList()

    private var dictionaryNavFragment: DictionaryNavFragment? = null
    private var previewListFragment: PreviewListFragment? = null

    private var searchWord = ""
    private var isFromPop = false
    /**
     * Becomes true when the navigation is first shown or on the first selectedDictionary call,
     * whichever comes first; until then a selection commits no hide transaction.
     */
    private var navShown = false

    //---------------------------------------------------
    // init
    //---------------------------------------------------
    override fun initActivity(savedInstanceState: Bundle?) {
        loadSearchResultFromIntent()
        setupToolbar()
        setupPreviewFragment()
    }

    //---------------------------------------------------
    // loadSearchResultFromIntent
    //---------------------------------------------------
    private fun loadSearchResultFromIntent() {
        // A pop launch carries its data under other keys and is handled by loadPopSearchResult
        // instead.
        isFromPop = intent.getBooleanExtra("EXTRA_KEY_IS_FROM_POP", false)
        if (isFromPop) {
            loadPopSearchResult()
        } else {
            allSearchResult =
                intent.getSerializableExtra("EXTRA_KEY_MAP_SEARCH_RESULT") as SearchResultList
            searchWord = intent.getStringExtra("EXTRA_KEY_SEARCH_WORD") ?: ""

            populateDictionaryList(allSearchResult)
        }
    }

    private fun loadPopSearchResult() {
        val serializableSearchResult = intent.getSerializableExtra("EXTRA_KEY_POP_SEARCH_RESULT")
        val serializablePopItem = intent.getSerializableExtra("EXTRA_KEY_POP_RESULT_ITEM")

        if (serializableSearchResult != null && serializablePopItem != null) {
            // Rewrites the extras into the normal form, so any later read of this intent takes the
            // non-pop path and does not open the meaning screen again.
            intent.putExtra("EXTRA_KEY_IS_FROM_POP", false)
            intent.putExtra("EXTRA_KEY_MAP_SEARCH_RESULT", serializableSearchResult)

            allSearchResult = serializableSearchResult as SearchResultList
            populateDictionaryList(allSearchResult)

            val popItem = serializablePopItem as SearchResultItem
            // An item whose dbType is DEDT_MAX opens no meaning screen, so only the list is shown.
            if (popItem.dbType != DBType.DEDT_MAX) {
                ActivityHelper.startMeaningActivity(this, popItem, allSearchResult.dbTypeList)
            }
        }
    }

    //---------------------------------------------------
    // setupPreviewFragment
    //---------------------------------------------------
    private fun setupPreviewFragment() {
        // 미리듣기 네비게이트 화면
        syncDictionaryNavFragment()

        val fragmentManager = supportFragmentManager

        // Reuses a list fragment the manager already holds, as after recreation, so a second one
        // is not added to the container.
        for (fragment in fragmentManager.fragments) {
            if (fragment is PreviewListFragment) {
                previewListFragment = fragment
            }
        }

        if (previewListFragment == null) {
            previewListFragment = PreviewListFragment()
            fragmentManager
                .beginTransaction()
                .add(R.id.preview_list_fragment_container, previewListFragment!!)
                .commit()
        }

        // The flag is cleared before setData, so the fragment receives false here and in every
        // later selectedDictionary call, since nothing sets it true again.
        if (isFromPop) {
            isFromPop = false
        }

        previewListFragment?.setSearchWord(searchWord)
        previewListFragment?.setData(allSearchResult, isFromPop)
    }

    //---------------------------------------------------
    // setupToolbar
    //---------------------------------------------------
    private fun setupToolbar() {
        val toolbar = findViewById<BaseToolbar?>(R.id.toolbar)
        if (toolbar != null) {
            setSupportActionBar(toolbar)

            // dictionaryList has one entry only when the result has exactly one dictionary. Two
            // dictionaries give three entries (total search plus both), so the title reads all
            // with a filter icon, and a click on it opens the navigation through onClick.
            if (dictionaryList.size == 1) {
                val getString = getString(DictDBManager.getDictNameRes(dictionaryList[0].first))
                toolbar.setMainTitleViewText(getString)
            } else {
                val getString = getString(R.string.dictionary_all)
                toolbar.setMainTitleViewText(getString, iconDrawableId = R.drawable.ic_12_filter)
                toolbar.setTitleButtonClickable(this)
            }

            toolbar.addNavigationBack(this)
        }
    }

    //---------------------------------------------------
    // populateDictionaryList
    //---------------------------------------------------
    private fun populateDictionaryList(data: SearchResultList) {
        dictionaryList.clear()

        // For example, dbTypeList [A, B] yields [(DEDT_TOTAL_SEARCH, false), A, B], while a single
        // A yields just [A] with no total entry.
        if (data.dbTypeList.size > 1) {
            dictionaryList.add(Pair(DBType.DEDT_TOTAL_SEARCH, false))
        }

        dictionaryList.addAll(data.dbTypeList)
    }
    //---------------------------------------------------
    // [DictionaryNav] syncDictionaryNavFragment
    //---------------------------------------------------
    private fun syncDictionaryNavFragment() {
        val fragmentManager = supportFragmentManager

        for (fragment in fragmentManager.fragments) {
            if (fragment is DictionaryNavFragment) {
                dictionaryNavFragment = fragment
            }
        }

        // A new navigation fragment is only created here; it is attached to nav_container later,
        // in showDictionaryNav.
        if (dictionaryNavFragment == null) {
            dictionaryNavFragment = DictionaryNavFragment.newInstance()
        }

        // 검색 dictionary 리스트를 전달한다.
        dictionaryNavFragment?.dictionaryList!!.clear()
        dictionaryNavFragment?.dictionaryList!!.addAll(dictionaryList)
    }

    //---------------------------------------------------
    // [DictionaryNav] showDictionaryNav
    //---------------------------------------------------
    /**
     * Shows or hides the dictionary selection navigation.
     */
    private fun showDictionaryNav(isShow: Boolean) {
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        if (isShow) {
            navShown = true

            // The first show attaches the fragment by replace under its tag; later shows and hides
            // only toggle its visibility, so the fragment keeps its state between openings.
            if (dictionaryNavFragment?.isAdded!!) {
                fragmentTransaction.show(dictionaryNavFragment!!)
            } else {
                fragmentTransaction.replace(
                    R.id.nav_container,
                    dictionaryNavFragment!!,
                    "FRAGMENT_TAG_NAVIGATION"
                )
            }
        } else {
            if (dictionaryNavFragment?.isAdded!!) {
                fragmentTransaction.hide(dictionaryNavFragment!!)
            }
        }

        fragmentTransaction.commit()
    }

    /**
     * [CLICK] Toolbar button interface
     * @param buttonType BaseToolbar.ButtonType
     * @param view View
     */
    override fun onClick(buttonType: BaseToolbar.ButtonType, view: View) {
        when (buttonType) {
            BaseToolbar.ButtonType.TITLE_DRAWABLE -> showDictionaryNav(true)
            else -> {}
        }
    }

    override fun onBackPressed() {
        // Back first closes a visible navigation; the activity finishes only when the navigation
        // is not added or is already hidden.
        if (dictionaryNavFragment?.isAdded == true
            && !dictionaryNavFragment?.isHidden!!
        ) {
            showDictionaryNav(false)
        } else {
            finish()
        }
    }

    override fun selectedDictionary(dbType: DBType) {
        val toolbar = findViewById<BaseToolbar?>(R.id.toolbar)
        if (toolbar != null) {
            var getString = getString(R.string.dictionary_all)

            // Total search restores the full result. Any other type passes only that dictionary's
            // items, looked up by allSearchResult[dbType], and puts the dictionary's name in the
            // title.
            if (dbType == DBType.DEDT_TOTAL_SEARCH) {
                previewListFragment?.setData(allSearchResult, isFromPop)
            } else {
                previewListFragment?.setData(dbType, allSearchResult[dbType])
                getString = getString(DictDBManager.getDictNameRes(dbType))
            }

            toolbar.setMainTitleViewText(getString)
            toolbar.setTitleButtonClickable(this)
            // On the very first call this only records navShown and commits no hide transaction.
            if (navShown) {
                showDictionaryNav(false)
            } else {
                navShown = true
            }
        }
    }

    override fun closeButtonClick() {
        showDictionaryNav(false)
    }

    //---------------------------------------------------
    // onItemClick
    //---------------------------------------------------
    fun onItemClick(searchResultWithPreviewItem: SearchResultWithPreviewItem) {
        ActivityHelper.startMeaningActivity(
            activity = this,
            SearchResultItem(
                dbType = searchResultWithPreviewItem.dbType,
                keyword = searchResultWithPreviewItem.keyword,
                suid = searchResultWithPreviewItem.suid
            ),
            dbTypeList = allSearchResult.dbTypeList,
        )
    }

    //---------------------------------------------------
    // onActivityResult
    //---------------------------------------------------
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A meaning result can switch the list or open another meaning screen, and a successful
        // shortcut search closes this screen.
        when (requestCode) {
            UIDefine.EXTRA_REQUEST_ACTION_CODE_MEAN -> {
                if (resultCode == RESULT_OK) {
                    handleResultIntent(data)
                }
            }

            UIDefine.EXTRA_REQUEST_ACTION_CODE_SHORTCUT_SEARCH -> {
                if (resultCode == RESULT_OK) {
                    finish()
                }
            }
        }

        // Checked for every request code and result code: any extras that carry the word-added
        // state are passed on to the list fragment, even after finish was called above.
        val bundle = data?.extras
        val isWordListResult = (bundle != null) && bundle.containsKey("EXTRA_KEY_WORD_ADDED_STATE")

        if (isWordListResult) {
            previewListFragment?.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun handleResultIntent(data: Intent?) {
        // Returns early when the result carries no extras.
        val bundle = data!!.extras ?: return
        if (bundle.containsKey("EXTRA_KEY_MEAN_SELECT_DBTYPE")) {
            val dbType = bundle.get("EXTRA_KEY_MEAN_SELECT_DBTYPE") as DBType

            // The chosen type must be in dbTypeList, or the !! throws. Its Boolean decides between
            // showing that dictionary's list here and reopening a single entry.
            val isMultiDBType = allSearchResult.dbTypeList.find { it.first == dbType }!!.second
            if (isMultiDBType) {
                findViewById<BaseToolbar?>(R.id.toolbar)?.let {
                    val getString = getString(DictDBManager.getDictNameRes(dbType))
                    // The filter icon is kept only when the result spans more than one dictionary,
                    // and the navigation is given the selection so the two stay in step.
                    it.setMainTitleViewText(
                        text = getString,
                        iconDrawableId = if (allSearchResult.dbTypeList.size > 1) R.drawable.ic_12_filter else null
                    )
                    dictionaryNavFragment?.selectedDBType = dbType
                    previewListFragment?.setData(dbType, allSearchResult[dbType])
                }
            } else {
                val searchItemList = allSearchResult[dbType]!!
                // With exactly one item the meaning screen reopens for it directly; with zero or
                // several items nothing happens.
                if (searchItemList.size == 1) {
                    val searchResultItem = SearchResultItem(
                        dbType = searchItemList[0].dbType,
                        keyword = searchItemList[0].keyword,
                        suid = searchItemList[0].suid
                    )
                    ActivityHelper.startMeaningActivity(
                        activity = this,
                        wordItem = searchResultItem,
                        dbTypeList = allSearchResult.dbTypeList
                    )
                }
            }
        } else if (bundle.containsKey("EXTRA_KEY_SHORTCUT_SEARCH_ACTION_CODE")) {
            // A returned shortcut-search key also closes this screen, like the shortcut request
            // code in onActivityResult.
            finish()
        }
    }

    override fun onDestroy() {
        dictionaryList.clear()
        super.onDestroy()
    }
}
