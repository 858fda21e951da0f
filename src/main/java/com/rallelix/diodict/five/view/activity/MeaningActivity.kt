/*
 * Shows the meaning of one search result passed in by intent, and lets the user switch to another
 * dictionary through a filter navigator or go back to search. initActivity first reads the intent
 * extras, then builds the toolbar, fills the navigator's dictionary list and loads the HTML
 * meaning into MeanFragment. Fragments already held by supportFragmentManager are reused instead
 * of being created again. Every user choice goes back to the caller as extras on this activity's
 * own intent through setResult(RESULT_OK), followed by finish.
 */
package com.rallelix.diodict.five.view.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.rallelix.diodict.common.define.lang.TTSLang
import com.rallelix.diodict.common.define.powersearch.DBType
import com.rallelix.diodict.dbmanager.dictdb.DictDBManager
import com.rallelix.diodict.engine.EngineManager
import com.rallelix.diodict.five.R
import com.rallelix.diodict.five.dbinfo.SupportTTSInfo
import com.rallelix.diodict.five.model.SearchResultItem
import com.rallelix.diodict.five.model.SearchResultWithMeaning
import com.rallelix.diodict.five.search.SearchUtils
import com.rallelix.diodict.five.view.actionbar.BaseToolbar
import com.rallelix.diodict.five.view.fragment.DictionaryNavFragment
import com.rallelix.diodict.five.view.fragment.MeanFragment
import com.rallelix.diodict.five.view.helper.ActivityHelper
import com.rallelix.diodict.five.view.helper.UIDefine

/**
 * 뜻풀이 화면
 */
class MeaningActivity : BaseActivity(), BaseToolbar.ButtonClick, DictionaryNavFragment.CallBack {
    /**
     * The word whose meaning is shown. It is set in parseIntentExtras and read by the toolbar,
     * meaning and navigator code, so those must run after it.
     */
    private lateinit var currentWordItem: SearchResultItem
    /**
     * Dictionaries offered in the navigator, each DBType paired with a Boolean. Its size decides
     * which toolbar title form is used.
     */
    private lateinit var dictionaryList: ArrayList<Pair<DBType, Boolean>>

    private var dictionaryNavFragment: DictionaryNavFragment? = null
    private var meanFragment: MeanFragment? = null
    /**
     * Tells selectedDictionary whether a callback counts as a real selection. Both
     * toggleDictionaryNav(true) and the first selectedDictionary callback set it to true.
     */
    private var navigationShown = false

    /**
     * 생성된 Activity가 갖는 Layout Resource Id 값 Override
     * @return 0 이상의 값으로 Layout Resource Id를 반환
     */
    override val resourceId: Int
        get() = R.layout.activity_meaning

    /**
     * The order matters: parseIntentExtras must come first because the three later steps read its
     * lateinit fields.
     */
    override fun initActivity(savedInstanceState: Bundle?) {
        parseIntentExtras()
        setupToolbar()
        populateDictionaryList()
        showMeaningFragment()
    }

    /**
     * 전달받은 Extra 파싱하여 저장
     */
    private fun parseIntentExtras() {
        val intent = intent
        currentWordItem = intent.getSerializableExtra("EXTRA_ARRAY_LIST") as SearchResultItem
        // ArrayList.clone gives a shallow copy, so clearing or refilling lists later never touches
        // the list stored in the intent.
        dictionaryList = (intent.getSerializableExtra("EXTRA_KEY_ARRAY_LIST_DBTYPE") as ArrayList<*>?)?.clone() as ArrayList<Pair<DBType, Boolean>>
    }

    /**
     * Toolbar 초기화
     */
    private fun setupToolbar() {
        val toolbar = findViewById<BaseToolbar>(R.id.toolbar)
        if (toolbar != null) {
            setSupportActionBar(toolbar)

            // set toolbar main title
            // 1. If dictionaries number is 1, can not display dictionary navigation.
            // 2. If dictionaries number is more than 1, display dictionary navigation.
            if (dictionaryList.size == 1) {
                toolbar.setMainTitleViewText(
                    getString(DictDBManager.getDictNameRes(dictionaryList[0].first))
                )
            } else {
                toolbar.setMainTitleViewText(
                    getString(DictDBManager.getDictNameRes(currentWordItem.dbType)),
                    R.drawable.ic_12_filter
                )
                toolbar.setTitleButtonClickable(this)
            }

            // add navigation back button
            toolbar.addNavigationBack(this)

            // add search button
            toolbar.addOptionMenuButton(R.drawable.ic_48_search, R.string.meaning_button_description_search, this)
        }
    }

    /**
     * 검색 결과
     */
    private fun showMeaningFragment() {
        // Reuses a MeanFragment that the manager already holds; if several match, the last one
        // wins.
        for (fragment in supportFragmentManager.fragments) {
            if (fragment is MeanFragment) {
                meanFragment = fragment
            }
        }
        if (meanFragment == null) {
            meanFragment = MeanFragment() // new Instance
        }

        val item = currentWordItem
        val meaning = EngineManager.getInstance().getMeaningOutByHTML(item.keyword, item.suid, item.dbType)
        val keyword = SearchUtils.getKeyword(item.keyword, item.suid, item.dbType)
        // The TTS flag is true only when the source language of the word's original DB is in the
        // supported TTS list.
        val lang = DictDBManager.getSourceLanguage(DictDBManager.getOriginalDBType(item.dbType))
        val speaking = SupportTTSInfo.get().contains(TTSLang.convert(lang))

        // The data is assigned before the attach check, so a new fragment and a reused one both
        // show this word.
        meanFragment?.searchResultWithMeaning =
            SearchResultWithMeaning(item.dbType, keyword, item.suid, meaning, speaking, true)

        // Only a fragment that is not yet added gets a replace transaction; one that is already
        // attached keeps its place.
        if (!meanFragment!!.isAdded) {
            val ft = supportFragmentManager.beginTransaction()
            ft.replace(R.id.mean_fragment_container, meanFragment!!)
            ft.commit()
        }
    }

    /**
     * 선택된 사전 리스트 갱신
     */
    private fun populateDictionaryList() {
        // Uses the same reuse rule as MeanFragment, with newInstance as the fallback.
        for (fragment in supportFragmentManager.fragments) {
            if (fragment is DictionaryNavFragment) {
                dictionaryNavFragment = fragment
            }
        }
        if (dictionaryNavFragment == null) {
            dictionaryNavFragment = DictionaryNavFragment.newInstance()
        }

        // Clearing before addAll makes a reused navigator hold exactly this intent's list, with no
        // leftover or duplicate entries.
        dictionaryNavFragment?.dictionaryList!!.clear()
        dictionaryNavFragment?.dictionaryList!!.addAll(dictionaryList)
    }

    /**
     * 사전 필터 Navigator 표시/숨김
     * @param isShow - Navigator 를 보여줄지 숨길지의 값
     */
    private fun toggleDictionaryNav(isShow: Boolean) {
        // When showing, an added fragment is simply shown; otherwise it gets the current DBType
        // and is placed in nav_container. When hiding a fragment that was never added, an empty
        // transaction is committed.
        val ft = supportFragmentManager.beginTransaction()
        if (isShow) {
            navigationShown = true
            if (dictionaryNavFragment!!.isAdded) ft.show(dictionaryNavFragment!!)
            else {
                dictionaryNavFragment?.selectedDBType = currentWordItem.dbType // 현재 선택된 사전 표시
                ft.replace(R.id.nav_container, dictionaryNavFragment!!, "FRAGMENT_TAG_NAVIGATION")
            }
        } else {
            if (dictionaryNavFragment!!.isAdded) ft.hide(dictionaryNavFragment!!)
        }
        ft.commit()
    }

    override fun onBackPressed() {
        // Back does nothing while the field is null. populateDictionaryList always sets it during
        // init.
        val fragment = dictionaryNavFragment ?: return

        // close navigation
        if (fragment.isAdded && !fragment.isHidden) {
            toggleDictionaryNav(false)
            return
        }
        finish()
    }

    /**
     * Button Click Event
     * @param buttonType - Click된 버튼의 종류
     * @param view - Click된 View
     */
    override fun onClick(buttonType: BaseToolbar.ButtonType, view: View) {
        when (buttonType) {
            BaseToolbar.ButtonType.TITLE_DRAWABLE -> toggleDictionaryNav(true)
            BaseToolbar.ButtonType.OPTION_MENU -> {
                // Marks the intent with the shortcut-search action code, returns it as RESULT_OK,
                // finishes and then starts the search list activity.
                val intent = intent
                if (intent != null) {
                    intent.putExtra("EXTRA_KEY_SHORTCUT_SEARCH_ACTION_CODE", UIDefine.EXTRA_REQUEST_ACTION_CODE_SHORTCUT_SEARCH)
                    setResult(RESULT_OK, intent)
                    finish()
                    ActivityHelper.startSearchListActivityFromMeanShortcut(this)
                }
            }
            else -> {
            }
        }
    }

    /**
     * 사전 필터 리스트 콜백
     * @param dbType - 선택된 DBType
     */
    override fun selectedDictionary(dbType: DBType) {
        // Once the navigator has been opened, any selection closes it, puts the chosen DBType in
        // the result intent and finishes.
        if (navigationShown) {
            closeButtonClick()
            val intent = intent
            if (intent != null) {
                intent.putExtra("EXTRA_KEY_MEAN_SELECT_DBTYPE", dbType)
                setResult(RESULT_OK, intent)
                finish()
            }
        } else {
            // Navigator 가 표시되기 전의 첫 콜백은 선택으로 처리하지 않음
            navigationShown = true
        }
    }

    /**
     * Close Button Click Event
     */
    override fun closeButtonClick() {
        // Only hides the fragment; navigationShown stays true.
        toggleDictionaryNav(false)
    }
}
