/*
 * Tests the EngineManager singleton directly, beneath the SDK layer. setUp destroys any earlier
 * instance, points the root path at a temporary folder, writes a nine-entry dictionary and a
 * spell-check word list, and builds DictDBManager's table from two file names, one of which is
 * never written. The tests cover prefix listing, paging with a cursor tied to the last query,
 * exact search across homographs, rejection of bad input, and a sample mode that serves the
 * shipped trial dictionary. tearDown destroys the singleton and resets the static settings that a
 * test may have changed.
 */
package com.rallelix.diodict.engine

import com.rallelix.diodict.common.define.powersearch.DBType
import com.rallelix.diodict.common.define.powersearch.DictLanguage
import com.rallelix.diodict.common.setting.Define
import com.rallelix.diodict.common.setting.DictSettings
import com.rallelix.diodict.common.util.FileManager
import com.rallelix.diodict.dbmanager.db.DBInfoBuilder
import com.rallelix.diodict.dbmanager.dictdb.DictDBManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EngineManagerTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * A getter rather than a stored value: the test object is built before setUp destroys the old
     * instance, so a stored reference would point at the destroyed one.
     */
    private val engine get() = EngineManager.getInstance()
    private val engKor = DBType.DEDT_NEWACE_ENGTOKOR
    /**
     * Registered in the table below but never given a file, so every lookup through it must fail.
     */
    private val missing = DBType.DEDT_NEWACE_JPNTOKOR

    private fun keywords(items: List<WordListItem>) = items.map { it.keyword }

    @Before
    fun setUp() {
        EngineManager.destroy()
        DictSettings.Init().setRootPath(folder.root.path)
        File(DictSettings.getDictDBPath()).mkdirs()
        // Entries are in keyword order; bank¹ and bank² are homographs of "bank" with their own
        // unique ids, 5 and 6.
        File(DictSettings.getDictDBPath(), "EngKor.dat").writeText(
            """
            1-0-1-0
            apple	1	ǽpl	<ps>명사</ps><n1>1</n1>사과<ex>an apple pie</ex> 사과 파이<id>the apple of one's eye</id> 매우 소중한 것
            application	2		<n1>1</n1>신청
            apply	3		<n1>1</n1>적용하다
            appoint	4		<n1>1</n1>임명하다
            bank¹	5		<n1>1</n1>은행
            bank²	6		<n1>1</n1>둑
            banker	7		<n1>1</n1>은행가
            book	8		<n1>1</n1>책
            %U41417?	9		<n1>1</n1>섭씨 온도
            """.trimIndent()
        )
        // The spell-check list goes under the asset DB path.
        File(DictSettings.getAssetDBPath(), "SpellCheck_EngDB.dat").writeText("1-0-1-0\napple\napply\nbook\n")
        // Maps each type to its file name; the manager has to be initialised with this table
        // before any search can find a file.
        val files = DBInfoBuilder.SupportDictDBFiles().apply {
            add(engKor, "EngKor.dat")
            add(missing, "Missing.dat")
        }
        DictDBManager.initDBManager(DBInfoBuilder().makeDBInfo(files))
    }

    @After
    fun tearDown() {
        EngineManager.destroy()
        DictSettings.Init().setIsSampleDictionary(false)
        DictSettings.Init().setRootPath(Define.EXTERNAL_STORAGE_PATH)
    }

    @Test
    fun wordSearchListsFromTheNearestKeyword() {
        // The list starts at the nearest keyword and simply runs on in keyword order, so a page is
        // not limited to keywords matching the prefix.
        assertTrue(engine.searchWord("app", engKor, 3))
        val items = engine.wordResultList
        assertEquals(listOf("apple", "application", "apply"), keywords(items))
        assertEquals(listOf(1, 2, 3), items.map { it.suid })
        assertEquals(engKor, items[0].dbType)
        // Symbol escapes in keywords come back as characters.
        assertTrue(engine.searchWord("\u2103", engKor, 3))
        assertEquals("\u2103", engine.wordResultList[0].keyword)
    }

    @Test
    fun nextPageContinuesAfterTheLastItemOfTheSameQuery() {
        assertTrue(engine.searchWord("app", engKor, 3))
        // Paging needs the same query and type as the last search. It resumes after "apply" and
        // runs past the "app" keywords into "bank¹" and "bank²".
        assertTrue(engine.searchWordNext("app", engKor, 3))
        assertEquals(listOf("appoint", "bank¹", "bank²"), keywords(engine.wordResultList))
        // Another query drops the cursor, so the first query can't page on either.
        assertFalse(engine.searchWordNext("ban", engKor, 3))
        assertFalse(engine.searchWordNext("app", engKor, 3))
    }

    @Test
    fun exactSearchFindsEveryHomographAndNothingForAPrefix() {
        // "bank" matches both superscripted homographs exactly, so ids 5 and 6 both come back.
        assertTrue(engine.searchTotal("bank", engKor, 10))
        assertEquals(listOf(5, 6), engine.totalResultList.map { it.suid })
        // A bare prefix finds nothing, and the earlier total results are cleared rather than kept.
        assertFalse(engine.searchTotal("ban", engKor, 10))
        assertTrue(engine.totalResultList.isEmpty())
    }

    @Test
    fun badInputAndMissingFilesAnswerNothing() {
        // Null or empty queries, DEDT_MAX and DEDT_TOTAL_SEARCH (which are not single
        // dictionaries), paging with no earlier search, and a registered type with no file all
        // give false or null.
        assertFalse(engine.searchWord(null, engKor, 3))
        assertFalse(engine.searchWord("", engKor, 3))
        assertFalse(engine.searchWord("apple", DBType.DEDT_MAX, 3))
        assertFalse(engine.searchTotal("apple", DBType.DEDT_TOTAL_SEARCH, 3))
        assertFalse(engine.searchWordNext("apple", engKor, 3))
        assertNull(engine.getMeaningOutByHTML(null, 1, engKor))
        assertFalse(engine.searchWord("apple", missing, 3))
        assertFalse(engine.searchTotal("apple", missing, 3))
        assertNull(engine.getMeaningOutByHTML("apple", 1, missing))
    }

    @Test
    fun sampleModeOpensTheShippedTrialDictionaryForAnyType() {
        // The shipped assets are copied in and the sample flag is set before loadLibrary, so the
        // engine opens the trial dictionary. It then answers even for the type whose own file is
        // missing.
        FileManager.copyAssetAll(RuntimeEnvironment.getApplication().assets, Define.DB_ROOT_FOLDER_IN_ASSETS, DictSettings.getDBFullPath())
        DictSettings.Init().setIsSampleDictionary(true)
        engine.loadLibrary()
        assertEquals("1-0-1-0", engine.getDatabaseVersion(missing))
        assertTrue(engine.searchWord("stud", missing, 2))
        assertEquals(listOf("student", "study"), keywords(engine.wordResultList))
        // Spell check is asked by language rather than by dictionary type.
        assertTrue(engine.searchSpellCheck("studdy", DictLanguage.DEL_ENGLISH))
        assertTrue(engine.spellCheckResultList.contains("study"))
    }
}
