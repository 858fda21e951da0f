/*
 * Checks that DictDBManager answers each dictionary type's display name, languages and file name
 * once it has been initialised from a DBInfoBuilder table, and that StringConvert turns search
 * words into bytes and back. The first test only works if initDBManager runs before any lookup,
 * because every answer comes from the table it was given; the second test needs no setup.
 */
package com.rallelix.diodict.dbmanager

import com.rallelix.diodict.common.define.powersearch.DBType
import com.rallelix.diodict.common.define.powersearch.DictLanguage
import com.rallelix.diodict.dbmanager.db.DBInfoBuilder
import com.rallelix.diodict.dbmanager.dictdb.DictDBManager
import com.rallelix.diodict.engine.utils.StringConvert
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DictDBManagerTest {

    @Test
    fun dictionaryTableAnswersNamesLanguagesAndFiles() {
        // Only four types get files here. The later checks rely on DEDT_NEWACE_KORTOJPN being left
        // out and on DEDT_NEWACE_KANJITOKOR being reached through DEDT_NEWACE_JPNTOKOR's entry.
        val files = DBInfoBuilder.SupportDictDBFiles().apply {
            add(DBType.DEDT_NEWACE_ENGTOKOR, "NewAceEngToKor.dat")
            add(DBType.DEDT_NEWACE_JPNTOKOR, "NewAceJpnToKor.dat")
            add(DBType.DEDT_DRWIT_ENGTOKHM, "DrWitEngToKhm.dat")
            add(DBType.DEDT_GYLDENDAL_DEN_ENG, "GyldendalDenToEng.dat")
        }
        DictDBManager.initDBManager(DBInfoBuilder().makeDBInfo(files))
        // Name lookups return resource ids, so the application context is needed to turn them into
        // text.
        val context = RuntimeEnvironment.getApplication()

        assertEquals("English-Korean Dictionary", context.getString(DictDBManager.getDictNameRes(DBType.DEDT_NEWACE_ENGTOKOR)))
        assertEquals(DictLanguage.DEL_ENGLISH, DictDBManager.getSourceLanguage(DBType.DEDT_NEWACE_ENGTOKOR))
        assertEquals(DictLanguage.DEL_KOREAN, DictDBManager.getTargetLanguage(DBType.DEDT_NEWACE_ENGTOKOR))
        assertEquals("NewAceEngToKor.dat", DictDBManager.getDictFilename(DBType.DEDT_NEWACE_ENGTOKOR))
        // Each direction has its own name and languages.
        assertEquals("English-Khmer Dictionary", context.getString(DictDBManager.getDictNameRes(DBType.DEDT_DRWIT_ENGTOKHM)))
        assertEquals(DictLanguage.DEL_KHMER, DictDBManager.getTargetLanguage(DBType.DEDT_DRWIT_ENGTOKHM))
        assertEquals("Danish-English Dictionary", context.getString(DictDBManager.getDictNameRes(DBType.DEDT_GYLDENDAL_DEN_ENG)))
        // The kanji extra comes with its main dictionary and reads its parent's file.
        assertTrue(DictDBManager.isExtraDBType(DBType.DEDT_NEWACE_KANJITOKOR))
        assertEquals("NewAceJpnToKor.dat", DictDBManager.getDictFilename(DBType.DEDT_NEWACE_KANJITOKOR))
        assertEquals(DictLanguage.DEL_JAPANESE_KANJI, DictDBManager.getSourceLanguage(DBType.DEDT_NEWACE_KANJITOKOR))
        // A type with no registered file is not in the table.
        assertEquals("", DictDBManager.getDictFilename(DBType.DEDT_NEWACE_KORTOJPN))
        assertFalse(DictDBManager.isExtraDBType(DBType.DEDT_NEWACE_KORTOJPN))
    }

    @Test
    fun keywordBytesRoundTripUpToTheTerminator() {
        // The zero bytes after the keyword act as its terminator, so the 'x' and the last zero
        // after them never reach the decoded string.
        val bytes = StringConvert.convertSearchWordToByte("apple") + byteArrayOf(0, 0, 'x'.code.toByte(), 0)
        assertEquals("apple", StringConvert.convertByteToString(bytes, false))
        // Symbol escapes (KS X 1001 codes) become the engine's characters; the raw form stays without decoding.
        val symbols = StringConvert.convertSearchWordToByte("%U41414?C, 5%U42936?")
        // Both calls read the same byte array, so the boolean alone decides whether the escapes
        // are decoded or returned as written.
        assertEquals("\u00B0C, 5\u338F", StringConvert.convertByteToString(symbols, true))
        assertEquals("%U41414?C, 5%U42936?", StringConvert.convertByteToString(symbols, false))
    }
}
