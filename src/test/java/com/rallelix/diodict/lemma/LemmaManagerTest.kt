package com.rallelix.diodict.lemma

import com.rallelix.diodict.common.define.lang.LemmaLang
import com.rallelix.diodict.common.setting.DictSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LemmaManagerTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun lemmasComeFromTheLanguageFolder() {
        val english = tmp.newFolder("LemmaDB", "english")
        File(english, "english_lemma.db").writeText("went go\nsaw see\nsaw saw\n")
        File(english, "english_rule.db").writeText("# suffix replacement\nies y\nes\ns\ning\n")
        DictSettings.Init().apply {
            setLemmaPath(LemmaLang.ENGLISH, english.path)
            setIcuPath(tmp.newFile("icudt52l.dat").path)
        }

        assertEquals(listOf("go"), LemmaManager.getLemmaWord("went", LemmaLang.ENGLISH))
        // The longest matching suffix wins: "ies" -> "y", not "s" -> "".
        assertEquals(listOf("study"), LemmaManager.getLemmaWord("studies", LemmaLang.ENGLISH))
        assertEquals(listOf("see", "saw"), LemmaManager.getLemmaWord("saw", LemmaLang.ENGLISH))
    }

    @Test
    fun languageWithoutPathGivesNullAndWithoutDataEmpty() {
        DictSettings.Init().apply {
            setLemmaPath(LemmaLang.SPANISH, File(tmp.root, "LemmaDB/spanish").path)
            setIcuPath(tmp.newFile("icudt52l.dat").path)
        }

        assertNull(LemmaManager.getLemmaWord("allez", LemmaLang.FRENCH))
        assertEquals(emptyList<String>(), LemmaManager.getLemmaWord("fueron", LemmaLang.SPANISH))
    }
}
