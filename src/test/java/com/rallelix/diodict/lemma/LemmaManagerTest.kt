/*
 * Checks LemmaManager's two empty answers. French has no lemma path set and gives null. Spanish
 * has a path, but it names a folder that is never created, so it gives an empty list.
 */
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
    fun languageWithoutPathGivesNullAndWithoutDataEmpty() {
        DictSettings.Init().apply {
            setLemmaPath(LemmaLang.SPANISH, File(tmp.root, "LemmaDB/spanish").path)
            // The ICU data file is created but left empty.
            setIcuPath(tmp.newFile("icudt52l.dat").path)
        }

        assertNull(LemmaManager.getLemmaWord("allez", LemmaLang.FRENCH))
        assertEquals(emptyList<String>(), LemmaManager.getLemmaWord("fueron", LemmaLang.SPANISH))
    }
}
