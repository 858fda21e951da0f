/*
 * Robolectric tests of PreviewListActivity. Each test builds a SearchResultList and starts the
 * preview from a host activity through ActivityHelper. It then launches the intent that the host
 * started with MeaningScreens.launch, and checks the RecyclerView rows, the title's dictionary
 * filter, paging at the list's end, opening a meaning from the pop-up, and the sample-mode block
 * on the star and speaker. Every test calls MeaningScreens.start with the root of its own
 * TemporaryFolder, and tearDown calls MeaningScreens.stop after each test.
 */
package com.rallelix.diodict.five.view.activity

import android.view.View
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rallelix.diodict.common.define.powersearch.DBType
import com.rallelix.diodict.common.util.task.BaseTask
import com.rallelix.diodict.dbmanager.dictdb.DictDBManager
import com.rallelix.diodict.engine.EngineManager
import com.rallelix.diodict.engine.WordListItem
import com.rallelix.diodict.five.R
import com.rallelix.diodict.five.model.NormalWordToResultList
import com.rallelix.diodict.five.model.SearchResultItem
import com.rallelix.diodict.five.model.SearchResultList
import com.rallelix.diodict.five.search.PreMatchSearchTask
import com.rallelix.diodict.five.view.activity.MeaningScreens.engKor
import com.rallelix.diodict.five.view.activity.MeaningScreens.idle
import com.rallelix.diodict.five.view.activity.MeaningScreens.oald
import com.rallelix.diodict.five.view.helper.ActivityHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PreviewListActivityTest {
    /**
     * TemporaryFolder gives each test a new directory and deletes it afterwards, so nothing
     * written under it reaches the next test.
     */
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Runs after every test, pass or fail, so whatever MeaningScreens.start set up is stopped
     * before the next test starts.
     */
    @After
    fun tearDown() = MeaningScreens.stop()

    /**
     * For each adapter position this takes the bound holder and reads its keyword TextView. A
     * header row has no keyword view, so it falls back to the header text, which makes a header
     * come out as its dictionary name. A position with no laid-out holder makes the fallback call
     * toString() on null, which gives the string "null".
     */
    private fun keywords(rows: RecyclerView) =
        (0 until rows.adapter!!.itemCount).map { rows.findViewHolderForAdapterPosition(it) }
            .map { it?.itemView?.findViewById<TextView>(R.id.keyword)?.text?.toString() ?: it?.itemView?.findViewById<TextView>(R.id.searchListItemHeaderText)?.text.toString() }

    @Test
    fun theTitleFiltersTheListToOneDictionary() {
        MeaningScreens.start(folder.root, bought = true)
        val results = SearchResultList().apply {
            // Two dictionaries, each with two items.
            add(engKor, arrayListOf(SearchResultItem(engKor, "apple", 40), SearchResultItem(engKor, "bank¹", 90)))
            add(oald, arrayListOf(SearchResultItem(oald, "apple", 1), SearchResultItem(oald, "bank", 2)))
        }
        val host = MeaningScreens.host()
        ActivityHelper.startPreviewActivity(host, results)
        val preview = MeaningScreens.launch(PreviewListActivity::class.java, shadowOf(host).nextStartedActivity)
        val title = preview.findViewById<TextView>(R.id.txt_main_title)
        val rows = preview.findViewById<RecyclerView>(R.id.simpleMeaningList)
        assertEquals("All", title.text.toString())
        // Six rows: one header plus two items for each of the two dictionaries.
        assertEquals(6, rows.adapter!!.itemCount)
        // A header here has no "more" button, which only the search screen's list shows.
        assertEquals(View.GONE, rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.searchListItemHeaderMoreButton).visibility)

        // Tapping the title opens the dictionary chooser. The idle() calls run the work that the
        // taps post to the main looper.
        title.performClick()
        idle()
        // The radio buttons are found by ids equal to each DBType's value, so checking oald.value
        // picks that dictionary.
        preview.findViewById<RadioGroup>(R.id.dictionaryRadioGroup).check(oald.value)
        idle()
        val oxford = preview.getString(DictDBManager.getDictNameRes(oald))
        assertEquals(oxford, title.text.toString())
        // After the filter, only the oald header and its two words remain, and the other
        // dictionary's "bank¹" is gone.
        assertEquals(listOf(oxford, "apple", "bank"), keywords(rows))
    }

    @Test
    fun aResultFromThePopUpOpensItsMeaningOverTheList() {
        MeaningScreens.start(folder.root, bought = true)
        val results = SearchResultList().apply { add(engKor, arrayListOf(SearchResultItem(engKor, "apple", 40))) }
        val host = MeaningScreens.host()
        // The true flag and the chosen item make the preview open that item straight away.
        ActivityHelper.startPreviewActivityFromPop(host, true, results, SearchResultItem(engKor, "apple", 40))
        val preview = MeaningScreens.launch(PreviewListActivity::class.java, shadowOf(host).nextStartedActivity)
        // The preview starts MeaningActivity on launch, without any tap, and passes the item under
        // EXTRA_ARRAY_LIST.
        val meaning = shadowOf(preview).nextStartedActivity
        assertEquals(MeaningActivity::class.java.name, meaning.component!!.className)
        assertEquals("apple", (meaning.getSerializableExtra("EXTRA_ARRAY_LIST") as SearchResultItem).keyword)
    }

    @Test
    fun aLongListLoadsItsNextPageAtItsEnd() {
        // Sixty extra rows for the sample data, zoo00 to zoo59, with suids 5000 to 5059, so that
        // "zoo" matches more words than one page holds.
        val extra = (0 until 60).joinToString("") { "\nzoo%02d\t%d\t\t동물원 %d".format(it, 5000 + it, it) }
        MeaningScreens.start(folder.root, bought = true, extraEngKor = extra)
        // The search screen's "more" on a dictionary's header, after the words typed so far.
        val task: BaseTask = PreMatchSearchTask("zoo", object : PreMatchSearchTask.CallBack {
            override fun onAddWordSearchResult(dbType: DBType, result: NormalWordToResultList) {}
            override fun onAddSpellCheckResult(spellCheckWord: String, result: SearchResultList) {}
            override fun onFinish() {}
            override fun onCancel() {}
        })
        // Runs the task's runnable directly on the test thread, so its results are in place before
        // the next line reads them.
        task.runnable.run()
        idle()
        val words: ArrayList<WordListItem> = PreMatchSearchTask.allResultList[engKor]!!
        // Only 50 of the 60 matches come back, which is one page.
        assertEquals(50, words.size)
        // Records the query, its dictionary and the page's last item before the preview is
        // launched.
        EngineManager.getInstance().setLastWordInfo("zoo", engKor, words.last())
        val host = MeaningScreens.host()
        ActivityHelper.startPreviewActivity(host, SearchResultList().apply {
            add(engKor, ArrayList(words.map { SearchResultItem(it.dbType, it.keyword, it.suid) }))
        }, "zoo")
        val preview = MeaningScreens.launch(PreviewListActivity::class.java, shadowOf(host).nextStartedActivity)
        val rows = preview.findViewById<RecyclerView>(R.id.simpleMeaningList)
        // 51 rows: one header and 50 words.
        assertEquals(51, rows.adapter!!.itemCount)

        // Scrolling to the last row loads the next page: 61 rows, the header and all 60 words.
        rows.scrollToPosition(50)
        idle()
        assertEquals(61, rows.adapter!!.itemCount)
        // Scrolling to the new end adds nothing, because no matches are left.
        rows.scrollToPosition(60)
        idle()
        assertEquals(61, rows.adapter!!.itemCount)
    }

    @Test
    fun inTheSampleDictionaryTheStarAndSpeakerAreBlocked() {
        // With bought = false the sample dictionary is in use.
        MeaningScreens.start(folder.root, bought = false)
        val host = MeaningScreens.host()
        ActivityHelper.startPreviewActivity(host, SearchResultList().apply {
            add(engKor, arrayListOf(SearchResultItem(engKor, "apple", 40), SearchResultItem(engKor, "book", 140)))
        })
        val preview = MeaningScreens.launch(PreviewListActivity::class.java, shadowOf(host).nextStartedActivity)
        // Position 0 is the header, so position 1 is "apple".
        val row = preview.findViewById<RecyclerView>(R.id.simpleMeaningList).findViewHolderForAdapterPosition(1)!!.itemView
        for (button in listOf(R.id.favoriteButton, R.id.speakerButton)) {
            // The toast is reset before each click, so the assert checks the toast that this
            // button raised.
            ShadowToast.reset()
            row.findViewById<View>(button).performClick()
            assertEquals(preview.getString(R.string.sample_dict_mode_error), ShadowToast.getTextOfLatestToast())
        }
        // A row still opens its meaning.
        row.performClick()
        assertEquals(SearchResultItem(engKor, "apple", 40), shadowOf(preview).nextStartedActivity.getSerializableExtra("EXTRA_ARRAY_LIST"))
    }
}
