/*
 * Checks DioDictSDK's static facade against a small English-to-Korean data file written into a
 * temporary folder. setUp must run in a fixed order: set the paths, write the file, load the
 * engine, then register two dictionary types, of which only one has a file. Each test then drives
 * search, paging, meaning, lemma, spell-check and language lookups through calls that share one
 * engine's state. tearDown closes the engine and puts DictSettings back to its defaults, since
 * those settings are static and would otherwise leak into later test classes.
 */
package com.cylazo.diodict.sdk

import com.rallelix.diodict.common.define.lang.LemmaLang
import com.rallelix.diodict.common.define.powersearch.DBType
import com.rallelix.diodict.common.define.powersearch.DictLanguage
import com.rallelix.diodict.common.setting.Define
import com.rallelix.diodict.common.setting.DictSettings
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
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DioDictSDKTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * The only dictionary with a data file, so it is the one every successful lookup reaches.
     */
    private val engKor = DBType.DEDT_NEWACE_ENGTOKOR
    // Asked for but not installed: no file is written for it.
    private val korEng = DBType.DEDT_NEWACE_KORTOENG
    // Never registered with initDictDBList.
    private val unregistered = DBType.DEDT_OBUNSHA_ENGTOJPN

    /**
     * Compares results by keyword only; ids and types are asserted separately where they matter.
     */
    private fun keywords(items: List<SDKWordListItem>) = items.map { it.keyword }

    @Before
    fun setUp() {
        // Must come first: getDictDBPath on the next lines reads the paths this call sets.
        DioDictSDK.initDBPath(folder.root.path, "dicts")
        File(DictSettings.getDictDBPath()).mkdirs()
        // One header line, then one entry per line: keyword, unique id, pronunciation (empty for
        // some), and tagged meaning, separated by tabs. The "wordy" entry is appended outside the
        // raw string so its meaning can be built in code: "1" plus 150 copies of "word " is far
        // past the 500-character preview cut.
        File(DictSettings.getDictDBPath(), "NewACEEngToKorDictionaryUCS2LESUIDDBwH.dat").writeText(
            """
            1-0-1-0
            apple	1	ǽpl	<ps>명사</ps><n1>1</n1>사과<ex>an apple pie</ex> 사과 파이
            application	2		<n1>1</n1>신청
            apply	3	əplái	<n1>1</n1>적용하다
            appoint	4		<n1>1</n1>임명하다
            ok	5	ok	<n1>1</n1>좋아
            run	6	rʌn	<ps>동사</ps><n1>1</n1>달리다
            """.trimIndent() + "\nwordy\t7\t\t<n1>1</n1>" + "word ".repeat(150)
        )
        assertTrue(DioDictSDK.loadLibrary())
        // Registration succeeds even though korEng has no file; the language lookup test shows
        // that only installed types end up listed.
        assertTrue(DioDictSDK.initDictDBList(arrayListOf(engKor, korEng)))
    }

    @After
    fun tearDown() {
        // Drops the engine and its results so the next test's setUp starts from an unloaded
        // engine.
        DioDictSDK.closeEngine()
        DictSettings.Init().apply {
            setRootPath(Define.EXTERNAL_STORAGE_PATH)
            setDBFolderName("DioDict5")
            setDictionaryDBFolderName("DB")
            setIsB2C(true)
            setIcuPath("")
        }
        // initLemmaDBList registers lemma data here; without clearing it, a lemma registered by
        // one test would still be there in the next.
        DictSettings.lemmaPath.clear()
    }

    @Test
    fun registersOnlyTheInstalledDictionaries() {
        // The word's first letter picks the languages, and only registered dictionaries that have
        // a file are returned: Latin letters give engKor, Hangul gives nothing because korEng has
        // no file.
        assertEquals(listOf(engKor), DioDictSDK.getDictListByLanguage("apple"))
        assertEquals(emptyList<DBType>(), DioDictSDK.getDictListByLanguage("사과"))
        // An empty list registers nothing and reports false.
        assertFalse(DioDictSDK.initDictDBList(arrayListOf()))
    }

    @Test
    fun wordSearchGivesAPageThenTheNext() {
        // The last argument chooses between a fresh search (false) and the next page (true). With
        // a page size of 2, "app" first gives entries 1 and 2; the next page continues with 3 and
        // 4.
        assertTrue(DioDictSDK.searchWord(engKor, "app", 2, false))
        val first = DioDictSDK.getSearchResultList()
        assertEquals(listOf("apple", "application"), keywords(first))
        assertEquals(listOf(1, 2), first.map { it.uniqueId })
        assertEquals(engKor, first[0].dbType)
        assertTrue(DioDictSDK.searchWord(engKor, "app", 2, true))
        assertEquals(listOf("apply", "appoint"), keywords(DioDictSDK.getSearchResultList()))
    }

    @Test
    fun totalSearchFallsBackToTheLemma() {
        // A total search is an exact match, so "apple" gives the single apple entry.
        assertTrue(DioDictSDK.totalSearchWord(engKor, "apple", 5))
        assertEquals(listOf("apple"), keywords(DioDictSDK.getTotalSearchResultList()))
        // Without lemma data an inflected form finds nothing.
        assertFalse(DioDictSDK.totalSearchWord(engKor, "ran", 5))

        // No lemma data exists yet, so registering lemma languages fails.
        assertFalse(DioDictSDK.initLemmaDBList(arrayListOf()))
        // Lemma data sits in a per-language folder under the lemma path, with one "inflected base"
        // pair per line; initLemma must run before the language list is registered.
        File(DictSettings.getLemmaDBFullPath(), "english").apply { mkdirs() }
            .resolve("english_lemma.db").writeText("ran run\n")
        DioDictSDK.initLemma(true)
        assertTrue(DioDictSDK.initLemmaDBList(arrayListOf(LemmaLang.ENGLISH)))
        assertEquals(listOf("run"), DioDictSDK.getLemmaWord(engKor, "ran"))
        assertTrue(DioDictSDK.totalSearchWord(engKor, "ran", 5))
        assertEquals(listOf("run"), keywords(DioDictSDK.getTotalSearchResultList()))
        // A type that was never registered has no lemma answer at all, which is null rather than
        // an empty list.
        assertNull(DioDictSDK.getLemmaWord(unregistered, "ran"))
    }

    @Test
    fun meaningComesAsHtmlStyledTextPreviewAndPronunciation() {
        // The HTML form keeps the example translation from the entry's meaning.
        assertTrue(DioDictSDK.getMeaningCommon(engKor, "apple", 1)!!.contains("사과 파이"))
        val text = DioDictSDK.getMeaningTextView(engKor, "apple", 1)!!
        // In the text form the tags become line breaks: keyword and pronunciation, then part of
        // speech, then sense number with meaning, then the example line.
        assertEquals("apple ǽpl\n명사\n1 사과\nan apple pie 사과 파이", text.toString())
        // The preview flattens the meaning into one line of single spaces and leaves out the
        // keyword and the pronunciation.
        assertEquals("명사 1 사과 an apple pie 사과 파이", DioDictSDK.getPreview("apple", 1, engKor))
        // A long meaning is cut at the first white space from its 500th character on, whole words kept.
        assertEquals(listOf("1") + List(98) { "word" }, DioDictSDK.getPreview("wordy", 7, engKor).split(" "))
        assertEquals("ǽpl", DioDictSDK.getPronounce("apple", 1, engKor))
        // A pronunciation the keyword already shows is left out.
        assertEquals("", DioDictSDK.getPronounce("ok", 5, engKor))
        // An entry the dictionary does not hold.
        assertNull(DioDictSDK.getMeaningCommon(engKor, "apple", 99))
        // An unknown unique id gives null for the meaning forms but an empty string for the
        // preview.
        assertNull(DioDictSDK.getMeaningTextView(engKor, "apple", 99))
        assertEquals("", DioDictSDK.getPreview("apple", 99, engKor))
    }

    @Test
    fun spellCheckSuggestsWordsOfTheSourceLanguage() {
        // The spell-check word list lives under the base DB folder, not the dictionary folder, and
        // uses the same header line followed by one word per line.
        File(DictSettings.getDBFullPath(), "SpellCheck_EngDB.dat").writeText("1-0-1-0\napple\napply\nbook\n")
        assertTrue(DioDictSDK.getSpellCheckKeywords(engKor, "aple")!!.contains("apple"))
        assertNull(DioDictSDK.getSpellCheckKeywords(unregistered, "aple"))
    }

    @Test
    fun theFirstLetterDecidesTheLanguages() {
        // A Latin first letter can fit several languages, so this only checks that English is
        // among them; Hangul fits Korean alone.
        assertTrue(DioDictSDK.codePageToLanguageList("apple").contains(DictLanguage.DEL_ENGLISH))
        assertEquals(listOf(DictLanguage.DEL_KOREAN), DioDictSDK.codePageToLanguageList("사과"))
        // A word outside every script fits no language and no dictionary.
        assertFalse(DioDictSDK.isSupportCodeBlockLanguage("☺"))
        assertEquals(emptyList<DBType>(), DioDictSDK.getDictListByLanguage("☺"))
    }

    @Test
    fun closeEngineDropsTheResultsAndTheNextSearchReopens() {
        assertTrue(DioDictSDK.searchWord(engKor, "run", 1, false))
        DioDictSDK.closeEngine()
        assertEquals(emptyList<SDKWordListItem>(), DioDictSDK.getSearchResultList())
        assertTrue(DioDictSDK.searchWord(engKor, "run", 1, false))
        assertEquals(listOf("run"), keywords(DioDictSDK.getSearchResultList()))
    }
}
