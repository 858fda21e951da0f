/*
 * Builds the home screen: the toolbar and entry buttons, then a column of cards added to
 * home_card_container in a fixed order, and on a first creation the word-game fragment. The
 * favourite card is an empty card or a shuffle card of random favourites. Whenever another screen
 * returns, it is rebuilt in the same slot, and the quote and recent-search cards are refreshed
 * along with it. Intents arriving at creation or through onNewIntent go through openFromIntent to
 * the pop-up result or to dictionary management. A fragment can take over the back key with
 * setOnKeyBackPressedCallBack. The quote and favourite cards coordinate their speaker buttons
 * through the callbacks implemented here.
 */
package com.rallelix.diodict.five.view.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import com.rallelix.diodict.common.datainfo.AvailableDBInfo
import com.rallelix.diodict.common.define.powersearch.DBType
import com.rallelix.diodict.common.setting.DictSettings
import com.rallelix.diodict.common.util.task.TaskExecutor
import com.rallelix.diodict.dbmanager.dictdb.DictDBManager
import com.rallelix.diodict.five.R
import com.rallelix.diodict.five.database.favorite.FavoriteEntityHelper
import com.rallelix.diodict.five.database.recently.RecentlyEntityHelper
import com.rallelix.diodict.five.model.QuoteViewModel
import com.rallelix.diodict.five.model.SearchResultItem
import com.rallelix.diodict.five.model.SearchResultList
import com.rallelix.diodict.five.search.RecentlySearchTask
import com.rallelix.diodict.five.search.SearchUtils
import com.rallelix.diodict.five.view.actionbar.BaseToolbar
import com.rallelix.diodict.five.view.cardview.BaseCardView
import com.rallelix.diodict.five.view.cardview.FavoriteEmptyCardView
import com.rallelix.diodict.five.view.cardview.FavoriteShuffleCardView
import com.rallelix.diodict.five.view.cardview.GuideCardView
import com.rallelix.diodict.five.view.cardview.QuoteCardView
import com.rallelix.diodict.five.view.cardview.RateYourCardView
import com.rallelix.diodict.five.view.cardview.RecentlySearchCardView
import com.rallelix.diodict.five.view.control.scrollview.LockableScrollView
import com.rallelix.diodict.five.view.control.shuffle.Shuffle
import com.rallelix.diodict.five.view.fragment.wordgame.WordGameBottomFragment
import com.rallelix.diodict.five.view.helper.ActivityHelper
import com.rallelix.diodict.five.view.helper.TransitionHelper
import com.rallelix.diodict.five.view.helper.UIDefine

/**
 * Main screen: the entries to search, favourites, dictionaries and settings, and the cards (quote
 * of the day, favourites, recent searches, guide, rating). The word-game sheet goes into the
 * CoordinatorLayout and dims home_main_layout.
 */
class HomeActivity : BaseActivity(), BaseToolbar.ButtonClick, QuoteCardView.SetHomeBtnCallback,
    FavoriteShuffleCardView.SetQuoteTTSBtnFromFavoriteShuffleCallback, Shuffle.OnClickListener,
    RecentlySearchCardView.OnClickListener {

    /**
     * Returning true consumes the back press; returning false lets the activity handle it as
     * usual.
     */
    interface OnKeyBackPressedCallback {
        fun onBack(): Boolean
    }

    override val resourceId: Int
        get() = R.layout.activity_home

    /**
     * Only one listener is held, so each call to setOnKeyBackPressedCallBack replaces the previous
     * one.
     */
    private var onKeyBackPressedCallback: OnKeyBackPressedCallback? = null
    private lateinit var quoteCardView: QuoteCardView
    private lateinit var favoriteCardView: BaseCardView
    private lateinit var recentlySearchCardView: RecentlySearchCardView

    override fun initActivity(savedInstanceState: Bundle?) {
        findViewById<BaseToolbar>(R.id.toolbar).addOptionMenuButton(R.drawable.ic_48_setting, R.string.toolbar_button_description_setting, this)
        findViewById<View>(R.id.home_search_button).setOnClickListener {
            ActivityHelper.startSearchListActivity(this, true, TransitionHelper.getTransitionBundle(this, null, true))
        }
        findViewById<View>(R.id.home_favorite_button).setOnClickListener { ActivityHelper.startFavoriteActivity(this) }
        findViewById<View>(R.id.home_manage_dict_button).setOnClickListener { ActivityHelper.startManageDictActivity(this) }

        val cards = findViewById<LinearLayout>(R.id.home_card_container)
        quoteCardView = QuoteCardView(this).apply {
            // The view model is kept in this activity's ViewModelStore, so the same instance comes
            // back for as long as that store lives, including across configuration changes.
            setQuoteViewModel(ViewModelProvider(this@HomeActivity, ViewModelProvider.NewInstanceFactory())[QuoteViewModel::class.java])
            setSetHomeBtnCallback(this@HomeActivity)
        }
        cards.addView(quoteCardView)
        // The card is kept in a field so refreshFavoriteCard can find its slot and swap it for a
        // newly built one.
        favoriteCardView = createFavoriteCard()
        cards.addView(favoriteCardView)
        recentlySearchCardView = RecentlySearchCardView(this).apply { clickListener = this@HomeActivity }
        cards.addView(recentlySearchCardView)
        cards.addView(GuideCardView(this).apply {
            setOnClickListener { ActivityHelper.startGuideActivity(this@HomeActivity, TransitionHelper.getTransitionBundle(this@HomeActivity, null, true)) }
        })
        cards.addView(RateYourCardView(this))
        // This must come after recentlySearchCardView is assigned, because the field is lateinit.
        updateRecentlySearchCard()
        // The word game is a bottom sheet of the CoordinatorLayout itself.
        if (savedInstanceState == null) supportFragmentManager.beginTransaction().add(R.id.home_coordinator_layout, WordGameBottomFragment()).commit()

        // The intent that started the activity is handled only after every card exists.
        openFromIntent(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A relaunch that reuses this instance brings its pop-up or notification request here
        // instead of to initActivity.
        intent?.let { openFromIntent(it) }
    }

    override fun onResume() {
        super.onResume()
        // Unset when BaseActivity sent the start to Intro instead.
        if (::quoteCardView.isInitialized) quoteCardView.changeDateQuoteOfToday()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Searches, favourites and dictionaries may have changed on the screen that returned.
        quoteCardView.setCardViewOnActivityResult()
        // Favourites may have been added or removed elsewhere, so the card is rebuilt, possibly
        // switching between its empty and shuffle forms.
        refreshFavoriteCard()
        updateRecentlySearchCard()
    }

    override fun onBackPressed() {
        // Any registered listener sees the back press first, and a true answer stops the activity
        // from closing.
        if (onKeyBackPressedCallback?.onBack() == true) return
        super.onBackPressed()
    }

    override fun onDestroy() {
        if (::quoteCardView.isInitialized) quoteCardView.quoteDestroy()
        // Only the shuffle form has a destroy method; the empty card needs no clean-up.
        if (::favoriteCardView.isInitialized) (favoriteCardView as? FavoriteShuffleCardView)?.destroy()
        super.onDestroy()
    }

    fun setOnKeyBackPressedCallBack(callback: OnKeyBackPressedCallback) {
        onKeyBackPressedCallback = callback
    }

    fun setQuoteSpeakerBtnStatus() {
        // Calls quoteCardView directly, so this must not be called before initActivity has
        // assigned it.
        quoteCardView.setQuoteCardTTSBtn()
    }

    /**
     * The pop-up search hands its result on to the preview list; the lock-screen notification
     * goes on to the dictionaries, which pass it on to the lock-screen settings.
     */
    private fun openFromIntent(intent: Intent) {
        // The pop-up flag is checked first, so an intent carrying both flags is treated as a
        // pop-up result.
        if (intent.getBooleanExtra(UIDefine.EXTRA_KEY_IS_FROM_POP, false)) {
            val searchResult = intent.getSerializableExtra(UIDefine.EXTRA_KEY_POP_SEARCH_RESULT) as? SearchResultList
            val resultItem = intent.getSerializableExtra(UIDefine.EXTRA_KEY_POP_RESULT_ITEM) as? SearchResultItem
            // Both extras must be present and of the expected type; if either is missing or
            // mistyped, nothing opens.
            if (searchResult != null && resultItem != null) {
                ActivityHelper.startPreviewActivityFromPop(this, true, searchResult, resultItem)
            }
        } else if (intent.getBooleanExtra(UIDefine.EXTRA_KEY_IS_FROM_LOCK_SCREEN_NOTIFICATION_CLICK, false)) {
            val manageDictIntent = Intent(this, ManageDictActivity::class.java)
            manageDictIntent.putExtra(UIDefine.EXTRA_KEY_IS_FROM_LOCK_SCREEN_NOTIFICATION_CLICK, true)
            // Started for a result, so when it returns onActivityResult refreshes the cards.
            startActivityForResult(manageDictIntent, UIDefine.EXTRA_REQUEST_ACTION_CODE_MANAGE_DICT)
        }
    }

    private fun createFavoriteCard(): BaseCardView {
        val items = loadFavoriteItems()
        // An empty list gives the empty card. This also happens when every favourite has a DB type
        // that does not resolve, since those are dropped.
        if (items.isEmpty()) return FavoriteEmptyCardView(this)
        return FavoriteShuffleCardView(this).apply {
            setListener(this@HomeActivity)
            initData(items)
            setParentScrollView(this@HomeActivity.findViewById<LockableScrollView>(R.id.home_scroll_view))
            setQuoteTTSFromFavoriteShuffleCallback = this@HomeActivity
        }
    }

    private fun refreshFavoriteCard() {
        val cards = findViewById<LinearLayout>(R.id.home_card_container)
        // The slot is read before the old card is removed, so the new card goes back in the same
        // place. For example, with the quote card at 0 and favourites at 1, the rebuilt card is
        // inserted at 1, above recent searches.
        val index = cards.indexOfChild(favoriteCardView)
        (favoriteCardView as? FavoriteShuffleCardView)?.destroy()
        cards.removeView(favoriteCardView)
        favoriteCardView = createFavoriteCard()
        cards.addView(favoriteCardView, index)
    }

    /**
     * Up to MAX_COUNT_SHUFFLE_FAVORITE_CARD random favourites; a word whose dictionary is not
     * installed shows which dictionary it needs instead of its meaning (outside sample mode, as the word game does).
     */
    private fun loadFavoriteItems(): ArrayList<Shuffle.ShuffleItems> {
        val notInstalled = AvailableDBInfo.mNotDownloadDictList
        // Shuffling before take picks a random subset. For example, 30 favourites with a maximum
        // of 5 give 5 random words, and 3 favourites give all 3 in random order. Words whose
        // dbType does not resolve are dropped after the cut, so the card can hold fewer than the
        // maximum.
        return FavoriteEntityHelper.getInstance().getAllWord().shuffled().take(UIDefine.MAX_COUNT_SHUFFLE_FAVORITE_CARD).mapNotNullTo(ArrayList()) { word ->
            val dbType = DBType.fromValue(word.dbType) ?: return@mapNotNullTo null
            val originalDBType = DictDBManager.getOriginalDBType(dbType)
            // The word's dictionary is matched by its original DB type against either the source
            // or target language type of each dictionary not downloaded.
            val missingDict = notInstalled.find { it.mSourceLanguageDBType == originalDBType || it.mTargetLanguageDBType == originalDBType }
            val preview: CharSequence = if (missingDict == null || DictSettings.isSampleDictionary) {
                SearchUtils.getPreviewMeaning(word.keyword, word.suid, dbType)
            } else {
                getString(R.string.shuffle_preview_msg_for_delete_dict, getString(missingDict.mDictName))
            }
            // The last argument records whether the dictionary is installed; onItemClick uses it
            // to decide whether a tap opens the meaning.
            Shuffle.ShuffleItems(dbType, word.keyword, word.suid, preview, missingDict == null)
        }
    }

    private fun updateRecentlySearchCard() {
        val recently = RecentlyEntityHelper.getInstance().getRecentlySearchWord()
        // The card gets at most RECENTLY_LIST_MAX_IN_HOME entries, taken from the start of the
        // list and copied into a new ArrayList.
        recentlySearchCardView.updateData(ArrayList(recently.take(UIDefine.RECENTLY_LIST_MAX_IN_HOME)))
    }

    override fun onClick(buttonType: BaseToolbar.ButtonType, view: View) {
        if (buttonType == BaseToolbar.ButtonType.OPTION_MENU) ActivityHelper.startSettingActivity(this)
    }

    override fun onSetHomeBtnCallback() {
        (favoriteCardView as? FavoriteShuffleCardView)?.removeTTSCallback()
    }

    override fun setQuoteTTSBtn() {
        quoteCardView.setQuoteCardTTSBtn()
    }

    /**
     * As the word game does: a word opens when its dictionary is installed, or in sample mode.
     */
    override fun onItemClick(item: Shuffle.ShuffleItems) {
        // A tap on a word whose dictionary is missing does nothing, unless sample mode is on.
        if (item.isInstalled || DictSettings.isSampleDictionary) ActivityHelper.startMeaningActivity(this, SearchResultItem(item.dbType, item.keyword, item.suid))
    }

    /**
     * Runs the word again as the search screen's recent list does: one result opens its meaning,
     * several the preview list.
     */
    override fun onItemClick(item: String) {
        // The search runs on TaskExecutor. An empty result shows a toast, a single result opens
        // its meaning directly, and any larger result opens the preview list.
        TaskExecutor.instance.execute(RecentlySearchTask(item) { resultList ->
            when {
                resultList.isEmpty() -> Toast.makeText(this, R.string.no_recently_result_msg, Toast.LENGTH_SHORT).show()
                resultList.haveOnlyOneResult() -> ActivityHelper.startMeaningActivity(this, resultList.getFirstResult())
                else -> ActivityHelper.startPreviewActivity(this, resultList)
            }
        })
    }
}
