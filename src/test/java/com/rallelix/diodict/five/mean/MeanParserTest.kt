/*
 * Checks that MeanParser.parseMeaning turns the engine's HTML for one sample entry into a finished
 * page. Each test sets the theme and font-size preferences, and render reads them back and hands
 * them to the parser. The result is then searched for the fragments it must and must not contain.
 * setUp has to run its steps in order (root path, asset copy, sample flag, engine reload, DB
 * registration) before the engine can produce the page. tearDown puts the shared preferences and
 * global settings back, so later tests see the defaults.
 */
package com.rallelix.diodict.five.mean

import com.rallelix.diodict.common.define.powersearch.DBType
import com.rallelix.diodict.common.setting.Define
import com.rallelix.diodict.common.setting.DictSettings
import com.rallelix.diodict.common.util.FileManager
import com.rallelix.diodict.dbmanager.db.DBInfoBuilder
import com.rallelix.diodict.dbmanager.dictdb.DictDBManager
import com.rallelix.diodict.engine.EngineManager
import com.rallelix.diodict.five.preference.CorePreference
import com.rallelix.diodict.five.preference.CorePreference.PreferenceKey
import com.rallelix.diodict.five.view.helper.DioTheme
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MeanParserTest {
    @get:Rule
    val folder = TemporaryFolder()

    private lateinit var page: String

    @Before
    fun setUp() {
        DictSettings.Init().setRootPath(folder.root.path)
        // Copies the bundled dictionary folder from the assets into the temporary root.
        // setRootPath must come first, because getDBFullPath gives the destination when this line
        // runs.
        FileManager.copyAssetAll(RuntimeEnvironment.getApplication().assets, Define.DB_ROOT_FOLDER_IN_ASSETS, DictSettings.getDBFullPath())
        DictSettings.Init().setIsSampleDictionary(true)
        // Destroyed before loading, so this test does not reuse the engine an earlier test left;
        // tearDown destroys it again.
        EngineManager.destroy()
        EngineManager.getInstance().loadLibrary()
        val files = DBInfoBuilder.SupportDictDBFiles().apply { add(DBType.DEDT_NEWACE_ENGTOKOR, "EngKor.dat") }
        DictDBManager.initDBManager(DBInfoBuilder().makeDBInfo(files))
        // Fetched once per test, before any theme or size is chosen, so every render call works on
        // the same engine output and only the parser's arguments vary.
        page = EngineManager.getInstance().getMeaningOutByHTML("apple", 40, DBType.DEDT_NEWACE_ENGTOKOR)
    }

    @After
    fun tearDown() {
        // The preferences outlive a test (CorePreference keeps its SharedPreferences): back to the defaults.
        CorePreference.set(PreferenceKey.THEME, DioTheme.WHITE.ordinal)
        CorePreference.set(PreferenceKey.WEB_VIEW_FONT_SIZE, 16)
        EngineManager.destroy()
        DictSettings.Init().setIsSampleDictionary(false)
        DictSettings.Init().setRootPath(Define.EXTERNAL_STORAGE_PATH)
    }

    /** As MeanFragment renders a meaning, with the theme and font size from the preferences. */
    private fun render(tts: Boolean, favorite: Boolean): String {
        // THEME is stored as an enum ordinal, which DioTheme.set maps back. The lowercase name
        // becomes the theme token: BLACK gives "black", which is why the first test expects the
        // layout_black.css link.
        val theme = DioTheme.set(CorePreference.get(PreferenceKey.THEME) as Int)
        return MeanParser.parseMeaning(page, theme.name.lowercase(), CorePreference.get(PreferenceKey.WEB_VIEW_FONT_SIZE) as Int,
            tts, favorite, "Play", "Save")
    }

    @Test
    fun thePageTokensAreFilledForTheThemeFontAndButtons() {
        CorePreference.set(PreferenceKey.THEME, DioTheme.BLACK.ordinal)
        CorePreference.set(PreferenceKey.WEB_VIEW_FONT_SIZE, 20)
        val html = render(tts = true, favorite = true)

        // A leftover ### token, zero-width space, UTF-16 charset or inline body font rule fails
        // the test, so the parser must have replaced or removed each one.
        listOf("###", "&#8203;", "UTF-16", "body { font-size:").forEach { assertFalse(it, html.contains(it)) }
        assertTrue(html.contains("href='file:///android_asset/mean/css/layout_black.css'"))
        // The font size 20 set above reaches the body tag as an inline style in pixels.
        assertTrue(html.contains("<body style=\"font-size:20px\">"))
        assertTrue(html.contains("src=\"file:///android_asset/mean/js/meaning.js\""))
        assertTrue(html.contains("font-family: DioDictNSTDFull"))
        assertTrue(html.contains("<meta name=\"viewport\""))
        assertTrue(html.contains("charset=UTF-8"))
        assertTrue(html.contains("id='ttsButton'") && html.contains("title=\"Play\""))
        assertTrue(html.contains("id='favoriteButton'") && html.contains("title=\"Save\""))
        assertTrue(html.contains("사과"))
    }

    @Test
    fun buttonsAreLeftOutWhenNotAvailable() {
        val html = render(tts = false, favorite = false)

        // Relies on the theme preference being WHITE, which tearDown restores after each test.
        assertTrue(html.contains("layout_white.css"))
        assertTrue(html.contains("<span id='float_box'>"))
        assertFalse(html.contains("<button"))
        // The float box is still written with both buttons left out, and a count of one also rules
        // out a duplicated container.
        assertEquals(1, Regex("float_box").findAll(html).count())
    }
}
