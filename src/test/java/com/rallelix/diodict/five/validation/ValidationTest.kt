/*
 * Tests how Validation decides which files a dictionary still needs and which a finished download
 * has already covered. A dictionary needs its own file plus the lemma, text-to-speech and
 * handwriting files of its language. FileListManager.makeRequireFile is checked separately for
 * merging two dictionaries' lists. downloaded acts out a finished download by writing the file and
 * recording it with savedEntityDownloadFiles. After each change a fresh Validation is built to
 * read the new list.
 */
package com.rallelix.diodict.five.validation

import com.rallelix.diodict.common.define.powersearch.DBType
import com.rallelix.diodict.common.setting.Define
import com.rallelix.diodict.common.setting.DictSettings
import com.rallelix.diodict.dbmanager.db.DBInfoBuilder
import com.rallelix.diodict.dbmanager.dictdb.DictDBManager
import com.rallelix.diodict.five.database.entry.SavedFileEntityHelper
import com.rallelix.diodict.five.verify.FileEntityType
import com.rallelix.diodict.five.verify.FileListManager
import org.junit.After
import org.junit.Assert.assertEquals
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
class ValidationTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Before
    fun setUp() {
        // SavedFileEntityHelper holds a static instance; nulling it keeps a test from reusing the
        // previous test's helper.
        SavedFileEntityHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        DictSettings.Init().setRootPath(folder.root.path)
        val files = DBInfoBuilder.SupportDictDBFiles().apply {
            add(DBType.DEDT_OXFORD_OALD, "OxfordEngToEngDictionaryUCS2LESUIDDBwH.dat")
            add(DBType.DEDT_NEWACE_KORTOENG, "NewACEKorToEngDictionaryUCS2LESUIDDBwH.dat")
        }
        DictDBManager.initDBManager(DBInfoBuilder().makeDBInfo(files))
    }

    @After
    fun tearDown() {
        DictSettings.Init().setRootPath(Define.EXTERNAL_STORAGE_PATH)
    }

    private val oaldFile = "OxfordEngToEngDictionaryUCS2LESUIDDBwH.dat"

    /**
     * Filters dbTypeDownload by entity type and keeps only the file names, so assertions compare
     * plain lists.
     */
    private fun Validation.toDownload(type: FileEntityType) = dbTypeDownload.filter { it.fileEntityType == type }.map { it.filename }

    /** What ManageDictActivity does once a dictionary file is downloaded and moved into place. */
    private fun downloaded(validation: Validation, text: String): File {
        // The file is written before it is recorded, so the size passed below is the length of
        // exactly this text.
        val file = File(DictSettings.getDictDBPath(), oaldFile).apply { parentFile!!.mkdirs(); writeText(text) }
        // Records the file under the download folder joined with the dictionary folder name. Its
        // byte length is the size a later Validation compares against the file on disk.
        validation.savedEntityDownloadFiles(DictSettings.getDownloadDBFullPath() + DictSettings.dictionaryDBFolder, oaldFile, file.length())
        return file
    }

    @Test
    fun aDictionaryToDownloadNeedsItsFileAndItsLanguagesFiles() {
        val validation = Validation(listOf(DBType.DEDT_OXFORD_OALD))

        assertEquals(listOf(oaldFile), validation.toDownload(FileEntityType.DICTIONARY))
        assertEquals(listOf("english/english_lemma.db", "english/english_OOV.db", "english/english_postSub.db",
            "english/english_preSub.db", "english/english_rule.db", "english/english_ruleSub.db", "icudt52l.dat"),
            validation.toDownload(FileEntityType.LEMMA))
        // English needs 23 text-to-speech files, all in the en_us folder.
        assertEquals(23, validation.toDownload(FileEntityType.TTS).size)
        assertTrue(validation.toDownload(FileEntityType.TTS).all { it.startsWith("en_us/") })
        // An English dictionary also brings in the handwriting key and the ja_JP, ko_KR and zh_CN
        // databases.
        assertEquals(listOf("dhwr.key", "ja_JP.hdb", "ko_KR.hdb", "zh_CN.hdb"), validation.toDownload(FileEntityType.DHWR))
    }

    @Test
    fun filesTwoDictionariesShareAreRequiredOnce() {
        val required = FileListManager.makeRequireFile(listOf(DBType.DEDT_OXFORD_OALD, DBType.DEDT_NEWACE_KORTOENG))

        assertEquals(setOf(oaldFile, "NewACEKorToEngDictionaryUCS2LESUIDDBwH.dat"), required[FileEntityType.DICTIONARY]!!.toSet())
        // icudt52l.dat appears once in the merged lemma list for the two dictionaries.
        assertEquals(1, required[FileEntityType.LEMMA]!!.count { it == "icudt52l.dat" })
        assertEquals(setOf("en_us", "ko_kr"), required[FileEntityType.TTS]!!.map { it.substringBefore('/') }.toSet())
        // No text-to-speech entry repeats, since the list equals its own distinct list.
        assertEquals(required[FileEntityType.TTS]!!.distinct(), required[FileEntityType.TTS])
    }

    @Test
    fun aFileInPlaceAndRecordedIsNotAskedForAgain() {
        downloaded(Validation(listOf(DBType.DEDT_OXFORD_OALD)), "1-2006-0-12020700\napple\t1\t\tapple\n")

        // The first line of the saved file is what is read back as the dictionary's version.
        assertEquals("1-2006-0-12020700", SavedFileEntityHelper.getInstance().getDictionaryDBVersion(oaldFile))
        assertTrue(Validation(listOf(DBType.DEDT_OXFORD_OALD)).toDownload(FileEntityType.DICTIONARY).isEmpty())
    }

    @Test
    fun aFileOfAnotherSizeOrMissingIsAskedForAgain() {
        val file = downloaded(Validation(listOf(DBType.DEDT_OXFORD_OALD)), "1-0-1-0\n")
        // The file is now longer than its recorded size, so the next Validation asks for it again
        // and its version is no longer found.
        file.appendText("cut short\n")

        assertEquals(listOf(oaldFile), Validation(listOf(DBType.DEDT_OXFORD_OALD)).toDownload(FileEntityType.DICTIONARY))
        assertNull(SavedFileEntityHelper.getInstance().getDictionaryDBVersion(oaldFile))

        // A file that is recorded and then deleted from disk is asked for again as well.
        downloaded(Validation(listOf(DBType.DEDT_OXFORD_OALD)), "1-0-1-0\n").delete()
        assertEquals(listOf(oaldFile), Validation(listOf(DBType.DEDT_OXFORD_OALD)).toDownload(FileEntityType.DICTIONARY))
    }
}
