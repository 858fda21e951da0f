/*
 * Robolectric tests of SearchListActivity, opened from HomeActivity's search button. The tests
 * type into the search bar, wait for the background search, then check which fragment fills
 * searchFragmentContainer, what its list holds, and which screen a tap starts. start() clears
 * RecentlyEntityHelper's cached instance, prepares AppState with the given purchases, copies the
 * asset dictionaries and reloads the engine. setUp calls it with no purchases, so the sample
 * dictionary is used, and the handwriting test calls it again with one purchase. Results arrive
 * from another thread and are posted to the main looper, so the helpers advance the looper's clock
 * and poll rather than idle once.
 */
package com.rallelix.diodict.five.view.activity

import android.app.Activity
import android.content.Intent
import android.database.sqlite.SQLiteOpenHelper
import android.gesture.GestureOverlayView
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.rallelix.diodict.common.define.powersearch.DBType
import com.rallelix.diodict.common.setting.Define
import com.rallelix.diodict.common.setting.DictSettings
import com.rallelix.diodict.common.util.FileManager
import com.rallelix.diodict.dbmanager.dictdb.DictDBManager
import com.rallelix.diodict.engine.EngineManager
import com.rallelix.diodict.five.InAppItem
import com.rallelix.diodict.five.R
import com.rallelix.diodict.five.database.recently.RecentlyEntity
import com.rallelix.diodict.five.database.recently.RecentlyEntityHelper
import com.rallelix.diodict.five.model.SearchResultItem
import com.rallelix.diodict.five.model.SearchResultList
import com.rallelix.diodict.five.view.fragment.ErrorMessageFragment
import com.rallelix.diodict.five.view.fragment.RecentlySearchFragment
import com.rallelix.diodict.five.view.fragment.SearchResultFragment
import com.rallelix.diodict.five.view.fragment.SpellCheckerFragment
import com.rallelix.diodict.five.view.helper.ActivityHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SearchListActivityTest {
    /**
     * A getter, so each use fetches the shadow of the current main looper.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    @get:Rule
    val folder = TemporaryFolder()

    /** Start-up as Intro leaves it: the sample dictionary copied from the assets, the engine, the dictionaries' info. */
    private fun start(vararg bought: String) {
        // Closes the helper held in the static "instance" field and sets the field to null, so the
        // next getInstance() builds a new helper instead of reusing one left by an earlier test or
        // an earlier start().
        RecentlyEntityHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.run {
            (get(null) as? SQLiteOpenHelper)?.close()
            set(null, null)
        }
        // The vararg is forwarded as is; setUp passes nothing.
        AppState.prepare(folder.root, *bought)
        File(DictSettings.getAssetDBPath()).mkdirs()
        // The target directory is created first so that the copy has somewhere to write.
        FileManager.copyAssetAll(RuntimeEnvironment.getApplication().assets, Define.DB_ROOT_FOLDER_IN_ASSETS, DictSettings.getAssetDBPath())
        // The engine is destroyed before getInstance(), so loadLibrary() runs on a new engine and
        // not on one kept from a previous start().
        EngineManager.destroy()
        EngineManager.getInstance().loadLibrary()
    }

    @Before
    fun setUp() = start()

    @After
    fun tearDown() {
        EngineManager.destroy()
        // Clears the sample-dictionary flag so it does not carry over to other test classes.
        DictSettings.Init().setIsSampleDictionary(false)
    }

    /** Home's search entry, and the screen it opens. */
    private fun openSearch(): SearchListActivity {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<View>(R.id.home_search_button).performClick()
        val intent = shadowOf(home).nextStartedActivityForResult
        // Home starts the search screen for a result with request code 5000.
        assertEquals(5000, intent.requestCode)
        // The search screen is built from Home's own intent, so any extras Home puts in reach it.
        return Robolectric.buildActivity(SearchListActivity::class.java, intent.intent).setup().get()
    }

    /** Waits for the search task, which runs on TaskExecutor's thread and posts back to the main looper. */
    private fun waitUntil(condition: () -> Boolean) {
        // At most 300 rounds. Each round moves the looper clock 20 ms, which is 6000 ms in all,
        // and sleeps 10 ms of real time so the worker thread can finish and post. It fails with an
        // AssertionError once the rounds run out.
        repeat(300) {
            looper.idleFor(Duration.ofMillis(20))
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("condition not reached")
    }

    private fun SearchListActivity.shownFragment() = supportFragmentManager.findFragmentById(R.id.searchFragmentContainer)

    private fun SearchListActivity.editText() = findViewById<EditText>(R.id.search_bar_editText)

    /** Types the text, then waits as long as the screen waits before it searches. */
    private fun SearchListActivity.type(text: String) {
        editText().setText(text)
        // setText fires the bar's text watcher, and moving the clock 500 ms runs the search that
        // it schedules.
        looper.idleFor(Duration.ofMillis(500))
    }

    private fun RecyclerView.rows(): List<View> {
        // Moving the clock 50 ms lets pending layout run first. Only attached children are
        // returned, which are the laid-out rows and not every adapter item.
        looper.idleFor(Duration.ofMillis(50))
        return (0 until childCount).map { getChildAt(it) }
    }

    private fun View.title() = findViewById<TextView?>(R.id.listItemTitle)?.text?.toString()

    /**
     * single() throws if no row, or more than one row, has that title.
     */
    private fun RecyclerView.row(title: String) = rows().single { it.title() == title }

    private fun SearchListActivity.resultList(): RecyclerView {
        // The safe cast gives null while another fragment is shown, so the wait goes on until a
        // SearchResultFragment is shown and holds results.
        waitUntil { (shownFragment() as? SearchResultFragment)?.isEmpty == false }
        return findViewById(R.id.resultList)
    }

    private fun recentWords() = RecentlyEntityHelper.getInstance().getRecentlySearchWord().map { it.inputText }

    /**
     * Pops the next activity started for a result and pairs its short class name, such as
     * "MeaningActivity", with its intent. Each call consumes one started activity.
     */
    private fun Activity.startedScreen(): Pair<String, Intent> =
        shadowOf(this).nextStartedActivityForResult.let { it.intent.component!!.shortClassName.substringAfterLast('.') to it.intent }

    @Test
    fun typingAWordShowsItsResultsPerDictionary() {
        val search = openSearch()
        assertTrue(search.shownFragment() is RecentlySearchFragment)

        search.type("app")
        val rows = search.resultList().rows()

        // Row 0 is the header of the DEDT_NEWACE_ENGTOKOR dictionary, and the words follow it.
        assertEquals(RuntimeEnvironment.getApplication().getString(DictDBManager.getDictNameRes(DBType.DEDT_NEWACE_ENGTOKOR)),
            rows[0].findViewById<TextView>(R.id.searchListItemHeaderText).text.toString())
        assertEquals(listOf("appalling", "apparel", "apparent", "appeal", "appease"), rows.drop(1).map { it.title() })
    }

    @Test
    fun tappingAResultOpensItsMeaningAndAWordWithSeveralEntriesItsPreview() {
        val search = openSearch()
        search.type("ban")
        // "banker" has one entry, so the tap opens its meaning directly.
        search.resultList().row("banker").performClick()

        val (screen, intent) = search.startedScreen()
        assertEquals("MeaningActivity", screen)
        assertEquals(SearchResultItem(DBType.DEDT_NEWACE_ENGTOKOR, "banker", 110), intent.getSerializableExtra("EXTRA_ARRAY_LIST"))
        // Opening a meaning also saves the typed word as a recent search.
        assertEquals(listOf("banker"), recentWords())

        // bank¹ and bank² share the headword "bank".
        search.resultList().row("bank").performClick()
        val (preview, previewIntent) = search.startedScreen()
        assertEquals("PreviewListActivity", preview)
        val list = previewIntent.getSerializableExtra("EXTRA_KEY_MAP_SEARCH_RESULT") as SearchResultList
        // The two entries of "bank" reach the preview with suids 90 and 100.
        assertEquals(listOf(90, 100), list[DBType.DEDT_NEWACE_ENGTOKOR]!!.map { it.suid })
    }

    @Test
    fun theKeyboardsSearchKeyOpensTheExactWordAndMoreOpensTheDictionarysWholeList() {
        val search = openSearch()
        search.type("apple")
        // Called only to wait until results are shown before the search key is pressed.
        search.resultList()
        search.editText().onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertEquals("MeaningActivity", search.startedScreen().first)
        assertEquals(listOf("apple"), recentWords())

        search.type("b")
        val header = search.resultList().rows()[0]
        // On this screen the header's "more" button is visible.
        header.findViewById<Button>(R.id.searchListItemHeaderMoreButton).apply { assertEquals(View.VISIBLE, visibility) }.performClick()
        val (screen, intent) = search.startedScreen()
        assertEquals("PreviewListActivity", screen)
        assertEquals("b", intent.getStringExtra("EXTRA_KEY_SEARCH_WORD"))
        val list = intent.getSerializableExtra("EXTRA_KEY_MAP_SEARCH_RESULT") as SearchResultList
        // The whole list holds more than the five rows that the search screen shows.
        assertTrue(list[DBType.DEDT_NEWACE_ENGTOKOR]!!.size > 5)
    }

    @Test
    fun aWildcardQueryFindsTheWordsItMatchesAndShowsHelpWhenNoneMatch() {
        val search = openSearch()
        // "?" stands for exactly one character, so "ap?ly" matches "apply" alone.
        search.type("ap?ly")
        assertEquals(listOf("apply"), search.resultList().rows().drop(1).map { it.title() })
        // A wildcard first leaves no prefix to hold the matches to.
        search.type("?ook")
        assertEquals(listOf("book", "cook", "look"), search.resultList().rows().drop(1).map { it.title() })

        // A pattern that matches nothing shows the error fragment, and that fragment includes the
        // wildcard image. Compare the plain no-result case below, where the image is absent.
        search.type("zq*")
        waitUntil { search.shownFragment() is ErrorMessageFragment }
        assertTrue(search.findViewById<View?>(R.id.replaceSingleCharImg) != null)
    }

    @Test
    fun aMisspeltWordGivesSuggestionsThatOpenTheirMeaning() {
        val search = openSearch()
        search.type("aplle")
        waitUntil { search.shownFragment() is SpellCheckerFragment }
        val list = search.findViewById<RecyclerView>(R.id.spellcheckerList)
        assertTrue(list.rows().map { it.title() }.contains("apple"))

        list.row("apple").performClick()
        assertEquals("MeaningActivity", search.startedScreen().first)
        assertEquals(listOf("apple"), recentWords())
    }

    @Test
    fun noResultSaysSoAndNamesTheSampleDictionary() {
        val search = openSearch()
        search.type("xqzj")
        waitUntil { search.shownFragment() is ErrorMessageFragment }
        // The sample-dictionary note is shown because setUp starts with no purchases.
        assertEquals(View.VISIBLE, search.findViewById<View>(R.id.noResultSampleDictMessage).visibility)
        assertTrue(search.findViewById<View?>(R.id.replaceSingleCharImg) == null)

        // Clearing the text goes back to the recent searches.
        search.findViewById<View>(R.id.search_bar_clear).performClick()
        assertTrue(search.shownFragment() is RecentlySearchFragment)
    }

    @Test
    fun emptyTextShowsTheRecentSearchesOrTheSampleTipWhenThereAreNone() {
        val search = openSearch()
        // With no recent searches the list is hidden, delete-all is disabled, and the sample tip
        // text is shown.
        assertEquals(View.GONE, search.findViewById<View>(R.id.recentlyList).visibility)
        assertFalse(search.findViewById<View>(R.id.deleteAllButton).isEnabled)
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.sample_dict_tool_tip_text),
            search.findViewById<TextView>(R.id.recentlyMessageView).text.toString())
    }

    @Test
    fun recentSearchesRerunPutBackAndClearAll() {
        RecentlyEntityHelper.getInstance().insert(RecentlyEntity("book", "1000"))
        RecentlyEntityHelper.getInstance().insert(RecentlyEntity("bank", "2000"))
        val search = openSearch()
        val list = search.findViewById<RecyclerView>(R.id.recentlyList)
        // "bank", inserted last and with the larger second argument, is listed first.
        assertEquals(listOf("bank", "book"), list.rows().map { it.title() })

        // Re-run one: "book" has one entry.
        list.row("book").performClick()
        // Re-running a recent search goes through the background search.
        // peekNextStartedActivityForResult() does not consume the activity, so startedScreen() can
        // still pop it afterwards.
        waitUntil { shadowOf(search).peekNextStartedActivityForResult() != null }
        assertEquals("MeaningActivity", search.startedScreen().first)

        // Put one back into the bar.
        list.row("bank").findViewById<View>(R.id.listItemApplyTextButton).performClick()
        assertEquals("bank", search.searchBar.text)
        search.findViewById<View>(R.id.search_bar_clear).performClick()

        // Clear all, after the confirm popup.
        search.findViewById<View>(R.id.deleteAllButton).performClick()
        val popup = ShadowDialog.getLatestDialog()
        assertTrue(popup.isShowing)
        // The confirm button on the popup carries the id rightButton.
        popup.findViewById<Button>(R.id.rightButton).performClick()
        assertEquals(listOf<String>(), recentWords())
        assertEquals(View.GONE, list.visibility)
        assertFalse(search.findViewById<View>(R.id.deleteAllButton).isEnabled)
    }

    @Test
    fun fromThePopUpTheChosenItemOpensItsMeaningAndNoItemTheList() {
        // A bare FragmentActivity stands in as the launcher of the pop-up path.
        val launcher = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val apple = SearchResultItem(DBType.DEDT_NEWACE_ENGTOKOR, "apple", 40)
        val list = SearchResultList().apply { add(apple.dbType, apple) }
        fun openFromPop(item: SearchResultItem): SearchListActivity {
            ActivityHelper.startSearchListActivityFromPop(launcher, true, list, item)
            return Robolectric.buildActivity(SearchListActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().get()
        }

        val withItem = openFromPop(apple)
        val (screen, intent) = withItem.startedScreen()
        assertEquals("MeaningActivity", screen)
        assertEquals(apple, intent.getSerializableExtra("EXTRA_ARRAY_LIST"))
        // When the screen is opened from the pop-up, the handwriting menu is hidden.
        assertEquals(View.GONE, withItem.findViewById<View>(R.id.search_bar_menu).visibility)

        // An item of DEDT_MAX counts as no chosen item, so the screen opens the preview list
        // instead of a meaning.
        assertEquals("PreviewListActivity", openFromPop(SearchResultItem(DBType.DEDT_MAX, "", 0)).startedScreen().first)
    }

    @Test
    fun handwritingACharacterPutsItIntoTheBarWithTheCheckedDictionariesLanguages() {
        val search0 = openSearch()
        // In sample mode (English only) there is no language to write.
        assertEquals(View.GONE, search0.findViewById<View>(R.id.search_bar_menu).visibility)

        // start() runs again with one purchased item, which resets the helper and the engine under
        // the same folder.
        start(InAppItem.newaceJpnToKor)
        // Creates the file at getDHWRKeyPath(), and its parent directories, before the screen is
        // opened.
        File(DictSettings.getDHWRKeyPath()).apply { parentFile!!.mkdirs() }.writeText("key")
        val search = openSearch()
        search.findViewById<View>(R.id.search_bar_menu).performClick()
        val sheet = search.findViewById<View>(R.id.handwritingSheet)
        assertEquals(View.VISIBLE, sheet.visibility)
        // Only the languages of the checked dictionaries can be picked: Korean and Japanese here,
        // not Chinese.
        assertTrue(search.findViewById<RadioButton>(R.id.korean).isEnabled)
        assertTrue(search.findViewById<RadioButton>(R.id.japanese).isEnabled)
        assertFalse(search.findViewById<RadioButton>(R.id.chinese).isEnabled)

        search.findViewById<RadioButton>(R.id.japanese).performClick()
        looper.idleFor(Duration.ofMillis(50))
        // Three strokes, one under another: the three-stroke kana come first.
        val writing = search.findViewById<GestureOverlayView>(R.id.writingView)
        // Three horizontal strokes from x 20 to x 120, at y 20, 60 and 100.
        listOf(20f, 60f, 100f).forEach { y -> writing.stroke(20f to y, 120f to y) }
        // 1500 ms of looper time lets the recognizer post its candidates.
        looper.idleFor(Duration.ofMillis(1500))
        val candidates = search.findViewById<RecyclerView>(R.id.candidateView).rows()
        val first = candidates[0].findViewById<TextView>(R.id.candidate_text).text.toString()
        assertEquals(listOf("け", "た", "に"), candidates.take(3).map { it.findViewById<TextView>(R.id.candidate_text).text.toString() })
        candidates[0].performClick()
        assertEquals(first, search.searchBar.text)

        // Backspace removes the one character that was put in, leaving the bar empty.
        search.findViewById<View>(R.id.backspace).performClick()
        assertEquals("", search.searchBar.text)
        search.findViewById<View>(R.id.close).performClick()
        assertEquals(View.GONE, sheet.visibility)
    }

    /**
     * Sends DOWN at the start point, then ten MOVE events at even tenths of the way, 10 ms apart,
     * then UP at t + 120. For example, from (20, 60) to (120, 60) the moves fall at x 30, 40, …
     * 120, at times t + 10 to t + 100.
     */
    private fun GestureOverlayView.stroke(from: Pair<Float, Float>, to: Pair<Float, Float>) {
        val t = SystemClock.uptimeMillis()
        dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from.first, from.second, 0))
        for (i in 1..10) {
            val x = from.first + (to.first - from.first) * i / 10
            val y = from.second + (to.second - from.second) * i / 10
            dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y, 0))
        }
        dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, to.first, to.second, 0))
    }
}
