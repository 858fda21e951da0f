/*
 * Runs a dictionary lookup for text selected in another app and shows the result in a framed
 * popup, either as a preview list or as a single meaning. On a fresh start, onCreate opens the
 * intro screen through ActivityHelper. When it returns RESULT_OK, onActivityResult calls
 * loadAndListenPrefs, which starts HyperSearchTask on TaskExecutor. When the activity is
 * recreated, initActivity reads the result, the selected item and popState back from the saved
 * Bundle, so no new search runs. popState records which fragment is showing; the back key and the
 * toolbar navigation button read it to return from a meaning to the list. A change to the theme
 * preference recreates the activity.
 */
package com.rallelix.diodict.five.view.activity

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Build.VERSION_CODES.M
import android.os.Bundle
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.annotation.AttrRes
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.rallelix.diodict.common.define.powersearch.DBType
import com.rallelix.diodict.common.util.task.TaskExecutor
import com.rallelix.diodict.engine.EngineManager
import com.rallelix.diodict.five.R
import com.rallelix.diodict.five.database.managedict.ManageDictDBHelper
import com.rallelix.diodict.five.model.SearchResultItem
import com.rallelix.diodict.five.model.SearchResultList
import com.rallelix.diodict.five.model.SearchResultWithMeaning
import com.rallelix.diodict.five.model.SearchResultWithPreviewItem
import com.rallelix.diodict.five.preference.CorePreference
import com.rallelix.diodict.five.search.HyperSearchTask
import com.rallelix.diodict.five.view.actionbar.BaseToolbar
import com.rallelix.diodict.five.view.fragment.MeanFragment
import com.rallelix.diodict.five.view.fragment.PreviewListFragment
import com.rallelix.diodict.five.view.helper.ActivityHelper
import com.rallelix.diodict.five.view.helper.DioTheme
import com.rallelix.diodict.five.view.helper.UIDefine

class PopSearchActivity : AppCompatActivity(),
    BaseToolbar.ButtonClick, SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Set only in performSearch, and only when a dictionary is installed.
     */
    private lateinit var searchWord: String
    private var searchResult: SearchResultList? = null
    private var selectedItem: SearchResultItem? = null

    /**
     * True only when the saved Bundle held a search result; performSearch then skips the search
     * and keeps the restored result.
     */
    private var isStateRestored = false
    /**
     * Set when the search finishes after the fragment state was saved; onPostResume clears it and
     * shows the results then.
     */
    private var showPending = false

    /**
     * The same two fragment instances are used by every replace transaction, so switching views
     * does not build new fragments.
     */
    private val previewFragment = PreviewListFragment()
    private val meanFragment = MeanFragment()

    /**
     * Written to the Bundle in onSaveInstanceState and read back in initActivity.
     */
    private var popState: PopState = PopState.PREVIEW_LIST
    private var theme: DioTheme = DioTheme.WHITE

    val resourceId = R.layout.activity_pop_search_list

    enum class PopState {
        PREVIEW_LIST, MEANING
    }

    /**
     * resolveAttribute with resolveRefs set to true leaves the referenced resource id in value, so
     * the attribute must point to a color resource for getColor to succeed.
     */
    private fun getThemeColor(context: Context, @AttrRes attributeColor: Int): Int {
        val value = TypedValue()
        context.theme.resolveAttribute(attributeColor, value, true)

        return ContextCompat.getColor(context, value.resourceId)
    }

    private fun getThemePreference(): DioTheme {
        // The stored THEME value is cast to Int, so the preference must hold an Int.
        val theme = CorePreference.get(CorePreference.PreferenceKey.THEME) as Int

        return DioTheme.set(theme)
    }

    /**
     * EXTRA_PROCESS_TEXT exists only from API 23. Older devices, a null intent or a missing extra
     * all give "", and performSearch then searches for the empty string.
     */
    private fun getProcessText(intent: Intent?): String {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return intent?.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT)?.toString() ?: ""
        }
        return ""
    }

    private fun initActivity(savedInstanceState: Bundle?) {
        savedInstanceState?.let {
            // Only a Bundle saved after the search had finished holds this key; a Bundle saved
            // earlier takes the else branch, and loadAndListenPrefs below searches again.
            if (savedInstanceState.containsKey(
                    "EXTRA_KEY_POP_SAVED_SEARCH_RESULT"
                )
            ) {
                findViewById<ProgressBar>(R.id.popProgressBar).visibility = View.GONE

                searchResult =
                    savedInstanceState.getSerializable("EXTRA_KEY_POP_SAVED_SEARCH_RESULT") as SearchResultList
                savedInstanceState.getSerializable("EXTRA_KEY_POP_SAVED_RESULT_ITEM")?.let { item ->
                    selectedItem = item as SearchResultItem
                }
                popState =
                    savedInstanceState.getSerializable("EXTRA_KEY_POP_SAVED_STATE") as PopState
                isStateRestored = true

                // A single result has no list to go back to, so no back button then.
                if(popState == PopState.MEANING && !searchResult!!.haveOnlyOneResult()){
                    findViewById<BaseToolbar>(R.id.toolbar).addNavigationButton(
                        R.drawable.ic_48_back,
                        R.string.toolbar_button_description_back, this
                    )
                }else{
                    // The meaning branch above does not call showSearchResults.
                    showSearchResults()
                }
            } else {
                isStateRestored = false
            }
        }

        // Runs in both branches, so the restored case still checks for an empty dictionary and
        // registers the preference listener.
        loadAndListenPrefs()
    }

    private fun getThemeDrawable(context: Context, @AttrRes attributeDrawable: Int): Drawable {
        val value = TypedValue()
        context.theme.resolveAttribute(attributeDrawable, value, true)

        return ContextCompat.getDrawable(context, value.resourceId)!!
    }

    private fun setupViews() {
        findViewById<BaseToolbar>(R.id.toolbar)?.let {
            setSupportActionBar(it)
            it.setTitleLogoClickable(this)
            it.addOptionMenuButton(
                R.drawable.ic_48_close,
                R.string.popup_button_description_close, this
            )
        }

        findViewById<ConstraintLayout>(R.id.popConstraintLayout).setOnClickListener {
            // intercept click to avoid from window closing.
            // do nothing
        }

        findViewById<ProgressBar>(R.id.popProgressBar).setOnClickListener {
            // intercept click to avoid from window closing.
            // do nothing
        }

        // A tap on the dimmed area outside the card closes the popup; the two listeners above keep
        // taps inside the card from reaching it.
        findViewById<FrameLayout>(R.id.popBackgroundLayout).setOnClickListener {
            finish()
        }

        findViewById<ConstraintLayout>(R.id.popConstraintLayout).setOnSystemUiVisibilityChangeListener {
            // Background taps close the popup only while the system bars are visible.
            if (it == View.SYSTEM_UI_FLAG_VISIBLE) {
                findViewById<FrameLayout>(R.id.popBackgroundLayout).setOnClickListener {
                    finish()
                }
            } else {
                findViewById<FrameLayout>(R.id.popBackgroundLayout).setOnClickListener(null)
            }
        }
    }

    private fun performSearch() {
        if (isDictionaryEmpty()) {
            showEmptyState()
        } else {
            searchWord = getProcessText(intent)

            if (!isStateRestored) {
                // The callback checks isDestroyed because the task can finish after the popup has
                // closed.
                TaskExecutor.instance.execute(HyperSearchTask(searchWord) {
                    if (!isDestroyed) {
                        searchResult = it

                        // Committing a fragment transaction after the state is saved throws
                        // IllegalStateException, so the display waits for onPostResume.
                        if (supportFragmentManager.isStateSaved) {
                            showPending = true
                        } else {
                            showSearchResults()
                        }
                    }
                })
            }
        }
    }

    /**
     * Requires searchResult to be non-null; performSearch and initActivity set it before calling.
     */
    private fun showSearchResults() {
        if (searchResult!!.isEmpty()) {
            showEmptyState()
        } else {
            findViewById<FrameLayout>(R.id.popFragmentContainer).visibility = View.VISIBLE
            findViewById<TextView>(R.id.popDescription).visibility = View.INVISIBLE

            // 검색결과가 단일 항목일때는 바로 표시
            if (searchResult!!.haveOnlyOneResult()) {
                selectedItem = searchResult!!.getFirstResult()
                showMeaning(selectedItem!!, true)
            } else {
                showPreviewList(true)
            }
        }
    }

    private fun applyTheme() {
        // Called before super.onCreate, so the setTheme call inside setStatusBar takes effect
        // before any view is inflated.
        theme = getThemePreference()

        setStatusBar()

        window.decorView.background = getThemeDrawable(this, R.attr.dioBackgroundColor)
    }

    private fun isDictionaryEmpty(): Boolean {
        return ManageDictDBHelper.getInstance().getManageDictDB().isEmpty()
    }

    /**
     * Checks the dictionary again to pick the message. The progress bar is hidden only in the
     * no-dictionary case; with a dictionary, the text says there is no result.
     */
    private fun showEmptyState() {
        if (isDictionaryEmpty()) {
            findViewById<TextView>(R.id.popDescription).setText(R.string.pop_purchase_dictionary)
            findViewById<ProgressBar>(R.id.popProgressBar).visibility = View.INVISIBLE
        } else {
            findViewById<TextView>(R.id.popDescription).setText(R.string.no_result_msg)
        }

        findViewById<FrameLayout>(R.id.popFragmentContainer).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.popDescription).visibility = View.VISIBLE
    }

    /**
     * With executeTransaction false, only the fragment's data is replaced; every call shown here
     * passes true.
     */
    private fun showMeaning(selectedItem: SearchResultItem, executeTransaction: Boolean) {
        // The local engine may have no meaning for the item; the popup is closed then.
        val result = EngineManager.getInstance().getMeaningOutByHTML(
            selectedItem.keyword, selectedItem.suid, selectedItem.dbType
        )

        if (result != null) {
            popState = PopState.MEANING

            if (executeTransaction) {
                supportFragmentManager.beginTransaction().replace(
                    R.id.popFragmentContainer, meanFragment
                ).commit()
            }

            // Both trailing flags are passed as false for every popup meaning.
            meanFragment.searchResultWithMeaning =
                SearchResultWithMeaning(
                    selectedItem.dbType,
                    selectedItem.keyword,
                    selectedItem.suid,
                    result,
                    false,
                    false
                )
        } else {
            finish()
        }
    }

    private fun showPreviewList(executeTransaction: Boolean) {
        // popState is set and the list fragment committed before the database check below, so they
        // are already in place if finish is called.
        popState = PopState.PREVIEW_LIST

        if (executeTransaction) {
            supportFragmentManager.beginTransaction().replace(
                R.id.popFragmentContainer,
                previewFragment
            ).commit()
        }

        // Every item of every group is checked. The first item whose dbType has no database
        // version ends the popup before setData runs.
        searchResult!!.forEach {
            it.value.forEach { item ->
                val dbVersion = EngineManager.getInstance().getDatabaseVersion(item.dbType)

                if (dbVersion.isNullOrEmpty()) {
                    // A dictionary of the results is missing locally; the popup is closed then.
                    finish()
                    return
                }
            }
        }

        previewFragment.setData(searchResult!!, true)
    }

    /**
     * BLACK clears every system UI flag so the status bar icons are light. WHITE sets the light
     * status bar flag from API 23 on. Earlier versions cannot switch to dark icons and use
     * colorPrimaryDark instead.
     */
    private fun setStatusBar() {
        when (theme) {
            DioTheme.BLACK -> {
                setTheme(R.style.Theme_DioDictBlack)

                if (Build.VERSION.SDK_INT >= M) {
                    window.decorView.systemUiVisibility = 0
                }

                window.statusBarColor = getThemeColor(this, R.attr.dioStatusBarColor)
            }

            else -> {
                setTheme(R.style.Theme_DioDictWhite)

                window.statusBarColor = if (Build.VERSION.SDK_INT < M) {
                    getThemeColor(this, R.attr.colorPrimaryDark)
                } else {
                    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

                    getThemeColor(this, R.attr.dioStatusBarColor)
                }
            }
        }
    }

    private fun loadAndListenPrefs() {
        // Searches first and only then listens for theme changes.
        performSearch()

        CorePreference.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            // The intro was started from onCreate with the popup hidden. RESULT_OK reveals the
            // popup and starts the search; any other result closes the whole task with
            // finishAffinity.
            UIDefine.EXTRA_REQUEST_ACTION_CODE_INTRO_INIT -> if (resultCode == RESULT_OK) {
                findViewById<ConstraintLayout>(R.id.popConstraintLayout).visibility = View.VISIBLE
                findViewById<ProgressBar>(R.id.popProgressBar).visibility = View.GONE
                loadAndListenPrefs()
            } else {
                finishAffinity()
            }
        }
    }

    override fun onClick(buttonType: BaseToolbar.ButtonType, view: View) {
        when (buttonType) {
            // With no dictionary installed, the logo opens the intro. Otherwise it opens the home
            // screen with the current results. Outside the meaning view, a placeholder item
            // (DEDT_MAX, empty keyword, id 0) is sent, because the last selected item is not on
            // screen.
            BaseToolbar.ButtonType.TITLE_DRAWABLE -> {
                if (isDictionaryEmpty()) {
                    ActivityHelper.startIntroFromPopActivity(this, false)
                } else {
                    if (popState != PopState.MEANING) {
                        selectedItem = SearchResultItem(DBType.DEDT_MAX, "", 0)
                    }

                    ActivityHelper.startHomeActivityFromPop(
                        this, true, searchResult!!,
                        selectedItem!!
                    )
                }
            }

            // The close button does nothing here and falls through to finish below.
            BaseToolbar.ButtonType.OPTION_MENU -> {

            }

            // Returns early so the popup stays open while it goes back to the list.
            BaseToolbar.ButtonType.NAVIGATION_MENU -> {
                findViewById<BaseToolbar>(R.id.toolbar).removeNavigationMenu()

                showPreviewList(true)

                return
            }

            else -> return
        }
        // Reached only from the title logo and close button cases.
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        applyTheme()

        super.onCreate(savedInstanceState)

        // Replaces the status bar color set by setStatusBar with the theme's themePoint color.
        window.statusBarColor = getThemeColor(this, R.attr.themePoint)

        // A transparent window shows the calling app behind the popup frame.
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        setContentView(resourceId)

        setupViews()

        if (savedInstanceState != null) {
            initActivity(savedInstanceState)
        } else {
            // With no dictionary installed, the empty message shows at once and no intro is
            // started.
            if (isDictionaryEmpty()) {
                showEmptyState()
            } else {
                // The card stays hidden and the progress bar spins until onActivityResult reports
                // the intro's outcome.
                findViewById<ConstraintLayout>(R.id.popConstraintLayout).visibility = View.INVISIBLE
                findViewById<ProgressBar>(R.id.popProgressBar).visibility = View.VISIBLE

                ActivityHelper.startIntroFromPopActivity(
                    this,
                    true
                )
            }
        }
    }

    fun onItemClick(item: SearchResultWithPreviewItem) {
        // 뒤로가기 버튼을 붙이게 될 경우 <뒤로가기>를 클릭 시 1depth로 이동할 수 있도록 한다.
        findViewById<BaseToolbar>(R.id.toolbar).addNavigationButton(
            R.drawable.ic_48_back,
            R.string.toolbar_button_description_back, this
        )

        // The preview item is turned into a SearchResultItem, so it can be saved and passed to the
        // home screen.
        selectedItem = SearchResultItem(item.dbType, item.keyword, item.suid)

        showMeaning(selectedItem!!, true)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                // Back from a meaning returns to the list only when a list exists; with a single
                // result, or from the list, the default handling runs.
                if (popState == PopState.MEANING && !searchResult!!.haveOnlyOneResult()) {
                    findViewById<BaseToolbar>(R.id.toolbar).removeNavigationMenu()
                    showPreviewList(true)
                } else {
                    return super.onKeyUp(keyCode, event)
                }
            }
            else -> return super.onKeyUp(keyCode, event)
        }
        // Reached only after the key went back to the list, so super.onKeyUp is not called.
        return false
    }

    override fun onPostResume() {
        super.onPostResume()

        // Runs once the fragment manager can accept transactions again, which also gives the
        // deferred case its showSearchResults call.
        if (showPending) {
            showPending = false
            showSearchResults()
        }
    }

    override fun onDestroy() {
        // Pairs with the registration in loadAndListenPrefs.
        CorePreference.unregisterOnSharedPreferenceChangeListener(this)
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putSerializable("EXTRA_KEY_POP_SAVED_STATE", popState)

        // The result is stored only once the search has finished; initActivity uses its presence
        // to tell a finished search from one still running.
        if (searchResult != null) {
            outState.putSerializable("EXTRA_KEY_POP_SAVED_SEARCH_RESULT", searchResult)
        }

        if(selectedItem != null) {
            outState.putSerializable("EXTRA_KEY_POP_SAVED_RESULT_ITEM", selectedItem)
        }

        super.onSaveInstanceState(outState)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // Other keys are ignored. recreate rebuilds the activity with its saved state, and
        // onCreate then applies the new theme through applyTheme.
        if (key == CorePreference.PreferenceKey.THEME.toString()) {
            recreate()
        }
    }
}
