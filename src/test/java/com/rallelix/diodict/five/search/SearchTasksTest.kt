/*
 * Drives three search tasks against the sample dictionary and a tiny English lemma table built in
 * setUp: PreMatchSearchTask for typing, and HyperSearchTask and RecentlySearchTask for lookups.
 * Each task runs synchronously on the test thread, then the main looper is idled so its callbacks
 * land. Pre-match callbacks are recorded as strings in events, which preMatch clears before every
 * run. The other two tasks hand back a SearchResultList, which is flattened to "type keyword"
 * lines. What gets searched depends on the checked state held by DictManager and AvailableDBInfo,
 * so a test changes it by buying, downloading or unchecking dictionaries.
 */
package com.rallelix.diodict.five.search

import android.os.Looper
import com.rallelix.diodict.billing.api.model.Purchase
import com.rallelix.diodict.common.datainfo.AvailableDBInfo
import com.rallelix.diodict.common.datainfo.DictCheckState
import com.rallelix.diodict.common.define.lang.LemmaLang
import com.rallelix.diodict.common.define.powersearch.DBType
import com.rallelix.diodict.common.setting.Define
import com.rallelix.diodict.common.setting.DictSettings
import com.rallelix.diodict.common.util.FileManager
import com.rallelix.diodict.common.util.task.BaseTask
import com.rallelix.diodict.dbmanager.db.DBInfoBuilder
import com.rallelix.diodict.dbmanager.dictdb.DictDBManager
import com.rallelix.diodict.engine.EngineManager
import com.rallelix.diodict.five.InAppItem
import com.rallelix.diodict.five.database.managedict.ManageDictDBHelper
import com.rallelix.diodict.five.inapp.DictManager
import com.rallelix.diodict.five.model.NormalWordToResultList
import com.rallelix.diodict.five.model.SearchResultList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SearchTasksTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val engKor = DBType.DEDT_NEWACE_ENGTOKOR
    private val korEng = DBType.DEDT_NEWACE_KORTOENG
    private val oald = DBType.DEDT_OXFORD_OALD
    /**
     * Shared by every callback; the entries keep the order the task reported them in, ending with
     * finish or cancel.
     */
    private val events = ArrayList<String>()

    private val preMatchCallback = object : PreMatchSearchTask.CallBack {
        override fun onAddWordSearchResult(dbType: DBType, result: NormalWordToResultList) {
            // Records the dictionary type and the keys of the result as one line.
            events.add("$dbType ${result.map { it.key }}")
        }

        override fun onAddSpellCheckResult(spellCheckWord: String, result: SearchResultList) {
            // A spell-check hit records the corrected word and, for each dictionary, the suids
            // found, as in "spell study [<type> [390]]".
            events.add("spell $spellCheckWord ${result.map { (type, items) -> "$type ${items.map { it.suid }}" }}")
        }

        override fun onFinish() {
            events.add("finish")
        }

        override fun onCancel() {
            events.add("cancel")
        }
    }

    @Before
    fun setUp() {
        // ManageDictDBHelper keeps a static instance; clearing it by reflection keeps the next
        // getInstance from reusing the one an earlier test made.
        ManageDictDBHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        DictSettings.Init().setRootPath(folder.root.path)
        // What start-up does: the sample dictionary and spell-check list from the assets, the engine, the lemmatiser.
        FileManager.copyAssetAll(RuntimeEnvironment.getApplication().assets, Define.DB_ROOT_FOLDER_IN_ASSETS, DictSettings.getDBFullPath())
        val lemmaFolder = folder.newFolder("english")
        // The lemma table maps went to go and the rule table turns an ies ending into y. These two
        // lines are what make "went" and "studies" resolve in the tests below.
        File(lemmaFolder, "english_lemma.db").writeText("went go\n")
        File(lemmaFolder, "english_rule.db").writeText("ies y\n")
        DictSettings.Init().setLemmaPath(LemmaLang.ENGLISH, lemmaFolder.path)
        DictSettings.Init().setIcuPath(folder.root.path)
        EngineManager.destroy()
        EngineManager.getInstance().loadLibrary()
        val files = DBInfoBuilder.SupportDictDBFiles().apply {
            add(engKor, "EngKor.dat")
            add(korEng, "KorEng.dat")
            add(oald, "Oald.dat")
        }
        DictDBManager.initDBManager(DBInfoBuilder().makeDBInfo(files))
        // Nothing bought: sample mode with the sample dictionary checked.
        DictManager.initDownloadDictList(emptyList(), emptyList())
    }

    @After
    fun tearDown() {
        EngineManager.destroy()
        DictSettings.Init().setIsSampleDictionary(false)
        DictSettings.Init().setRootPath(Define.EXTERNAL_STORAGE_PATH)
    }

    /** Runs a task as TaskExecutor's worker does, then lets its callbacks reach the main thread. */
    private fun run(task: BaseTask) {
        // runnable is invoked directly rather than through an executor, so the task's work is done
        // before idle(). Idling then delivers what it posted to the main looper, where the
        // callbacks and result lambdas run.
        task.runnable.run()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun preMatch(word: String): List<String> {
        events.clear()
        run(PreMatchSearchTask(word, preMatchCallback))
        return events.toList()
    }

    private fun hyper(word: String): List<String> {
        var result: SearchResultList? = null
        run(HyperSearchTask(word) { result = it })
        // result stays null if the task never posted its result, and then !! throws and fails the
        // test. Each item becomes its own line, so two entries of one keyword give two lines.
        return result!!.flatMap { (type, items) -> items.map { "$type ${it.keyword}" } }
    }

    private fun recently(word: String): List<String> {
        var result: SearchResultList? = null
        run(RecentlySearchTask(word) { result = it })
        return result!!.flatMap { (type, items) -> items.map { "$type ${it.keyword}" } }
    }

    @Test
    fun typingAWordListsPrefixHitsOfTheSampleDictionary() {
        // Prefix "stud" in the sample dictionary yields student and study, reported for
        // English-Korean only and followed by finish.
        assertEquals(listOf("$engKor [student, study]", "finish"), preMatch("stud"))
        // The task also keeps its results in the static allResultList keyed by dictionary type,
        // which can be read after the run.
        assertEquals(listOf("student", "study"), PreMatchSearchTask.allResultList[engKor]!!.map { it.keyword })
        // At most five keywords a dictionary.
        assertEquals(listOf("$engKor [back, bank, banker, big, black]", "finish"), preMatch("b"))
    }

    @Test
    fun eachCheckedDictionaryOfTheWordsLanguageIsSearched() {
        val dictPath = File(DictSettings.getDictDBPath()).apply { mkdirs() }
        // Small dictionary files are written under the dictionary path, each with a header line
        // and tab-separated entries, so prefix "ban" has a known answer in each dictionary.
        File(dictPath, "EngKor.dat").writeText("1-0-1-0\nbank\t1\t\t은행\nbanker\t2\t\t은행가\n")
        File(dictPath, "KorEng.dat").writeText("1-0-1-0\n은행\t1\t\tbank\n")
        File(dictPath, "Oald.dat").writeText("1-0-1-0\nbank\t1\t\ta financial institution\nbanner\t2\t\ta flag\n")
        // Both bought, then downloaded.
        DictManager.initDownloadDictList(listOf(Purchase(InAppItem.newaceEngToKor), Purchase(InAppItem.oxfordEngToEng)), emptyList())
        DictManager.initNotDownloadDictList()
        DictManager.addDownloadDictListItem(DictManager.mSupportDictList.single { it.mInAppId == InAppItem.newaceEngToKor })
        DictManager.addDownloadDictListItem(DictManager.mSupportDictList.single { it.mInAppId == InAppItem.oxfordEngToEng })
        // Re-evaluates sample mode now that both bought dictionaries sit in the downloaded list.
        DictManager.checkSampleDictMode()

        // English-English is reported before English-Korean. "은" reaches only Korean-English, as
        // only dictionaries of the word's language are searched.
        assertEquals(listOf("$oald [bank, banner]", "$engKor [bank, banker]", "finish"), preMatch("ban"))
        assertEquals(listOf("$korEng [은행]", "finish"), preMatch("은"))

        // Unchecking the English-English entry in the downloaded list drops it from the next
        // search; the purchase is left as it was.
        AvailableDBInfo.mDownloadDictList.single { it.mInAppId == InAppItem.oxfordEngToEng }.mIsChecked =
            DictCheckState.UNCHECKED.ordinal
        assertEquals(listOf("$engKor [bank, banker]", "finish"), preMatch("ban"))
    }

    @Test
    fun withNoPrefixHitTheLemmaThenTheSpellingIsTried() {
        // "went" -> "go", whose prefix hits are listed.
        assertEquals(listOf("$engKor [go, good]", "finish"), preMatch("went"))
        // "studdy" has neither: the spell-checker's "study" is looked up exactly.
        assertEquals(listOf("spell study [$engKor [390]]", "finish"), preMatch("studdy"))
        // A word with no prefix hit, no lemma and no spelling suggestion, and likewise a blank
        // word, produces only finish.
        assertEquals(listOf("finish"), preMatch("qqqq"))
        assertEquals(listOf("finish"), preMatch(" "))
    }

    @Test
    fun aCancelledSearchEndsWithOnCancel() {
        events.clear()
        val task = PreMatchSearchTask("stud", preMatchCallback)
        // Cancelled before it runs, the task reports cancel alone, with no result callback and no
        // finish.
        task.cancel()
        run(task)
        assertEquals(listOf("cancel"), events)
    }

    @Test
    fun hyperSearchFindsExactEntriesThenLemmaThenSpelling() {
        // The two entries of bank come back as separate items, each keyword carrying its own
        // superscript number.
        assertEquals(listOf("$engKor bank¹", "$engKor bank²"), hyper("bank"))
        // went resolves through the lemma table to go, and aple through the spell-checker to
        // apple.
        assertEquals(listOf("$engKor go"), hyper("went"))
        assertEquals(listOf("$engKor apple"), hyper("aple"))
        assertEquals(emptyList<String>(), hyper("qqqq"))
        assertEquals(emptyList<String>(), hyper(""))
    }

    @Test
    fun aRecentSearchIsFoundExactlyOrByItsLemma() {
        assertEquals(listOf("$engKor apple"), recently("apple"))
        assertEquals(listOf("$engKor study"), recently("studies"))
        // Unlike hyper search, this lookup does not fall back to spelling, so aple finds nothing,
        // while studies reaches study through the ies rule.
        assertEquals(emptyList<String>(), recently("aple"))
    }
}
