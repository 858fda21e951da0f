/*
 * Tests FavoriteEntityHelper, a singleton database helper that keeps folders of saved words. setUp
 * clears its private static instance by reflection, so getInstance opens the database of this
 * test's fresh application instead of a closed earlier one. The tests cover adding and duplicate
 * refusal (Result.EXIST), the folder and per-folder word limits (Result.MAX_COUNT), copying,
 * moving and deleting words, and deleting a folder together with its words.
 */
package com.rallelix.diodict.five.database

import com.rallelix.diodict.five.database.favorite.FavoriteEntityHelper
import com.rallelix.diodict.five.database.favorite.FavoriteFolderEntity
import com.rallelix.diodict.five.database.favorite.FavoriteWordEntity
import com.rallelix.diodict.five.database.favorite.Result
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FavoriteEntityHelperTest {
    private lateinit var helper: FavoriteEntityHelper

    @Before
    fun setUp() {
        // Each test has a fresh application and data folder, so the shared helper is opened anew.
        FavoriteEntityHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        helper = FavoriteEntityHelper.getInstance()
    }

    /**
     * Adds a folder and returns its id; single() fails the test if the name matched no folder or
     * more than one.
     */
    private fun folder(name: String): Int {
        assertEquals(Result.SUCCESS, helper.add(FavoriteFolderEntity(name = name, date = System.currentTimeMillis().toString())))
        return helper.getFolderByName(name).single().id
    }

    /**
     * Every word uses the same dbType, so isWordAdded checks below pass 0x0101 to find them.
     */
    private fun word(keyword: String, suid: Int, folderId: Int) =
        FavoriteWordEntity(keyword = keyword, suid = suid, dbType = 0x0101, folderId = folderId)

    @Test
    fun addsFoldersAndWordsAndTellsWhichWordsAreSaved() {
        val study = folder("Study")
        assertEquals(Result.SUCCESS, helper.add(word("apple", 1, study)))
        assertEquals(Result.SUCCESS, helper.add(word("book", 8, study)))

        assertEquals(listOf("Study"), helper.getAllFolder().map { it.name })
        assertEquals(setOf("apple", "book"), helper.getWordByFolderId(study).map { it.keyword }.toSet())
        assertEquals(2, helper.getWordCountInFolder(study))
        // isWordAdded matches on unique id and dbType together: a right id with another type, or
        // another id, is not found.
        assertTrue(helper.isWordAdded(1, 0x0101))
        assertFalse(helper.isWordAdded(1, 0x0102))
        assertFalse(helper.isWordAdded(2, 0x0101))
    }

    @Test
    fun aFolderNameOrAWordAlreadyThereIsRefused() {
        val study = folder("Study")
        // The name check ignores case: "STUDY" is refused because "Study" exists.
        assertEquals(Result.EXIST, helper.add(FavoriteFolderEntity(name = "STUDY", date = "1")))
        assertEquals(Result.SUCCESS, helper.add(word("apple", 1, study)))
        // Adding the same word to the same folder again is refused.
        assertEquals(Result.EXIST, helper.add(word("apple", 1, study)))
        // The same word may sit in another folder.
        assertEquals(Result.SUCCESS, helper.add(word("apple", 1, folder("Travel"))))
        // Two folders: Study and Travel.
        assertEquals(2, helper.getFolderCount())
    }

    @Test
    fun at50FoldersAnd200WordsInAFolderNoMoreAreAdded() {
        // F0 to F49 make 50 folders, so the 51st is refused and the count stays at 50.
        repeat(50) { assertEquals(Result.SUCCESS, helper.add(FavoriteFolderEntity(name = "F$it", date = "$it"))) }
        assertEquals(Result.MAX_COUNT, helper.add(FavoriteFolderEntity(name = "F50", date = "50")))
        assertEquals(50, helper.getFolderCount())

        val full = helper.getFolderByName("F0").single().id
        // w0 to w199 fill F0 with 200 words. The limit is per folder, so the 201st word still fits
        // in F1.
        repeat(200) { assertEquals(Result.SUCCESS, helper.add(word("w$it", it, full))) }
        assertEquals(Result.MAX_COUNT, helper.add(word("w200", 200, full)))
        assertEquals(Result.SUCCESS, helper.add(word("w200", 200, helper.getFolderByName("F1").single().id)))
    }

    @Test
    fun movesCopiesAndDeletesWords() {
        val from = folder("From")
        val to = folder("To")
        // From holds apple, book and bank, and To already holds book, so moving book creates a
        // duplicate case.
        listOf(word("apple", 1, from), word("book", 8, from), word("bank", 5, from)).forEach { helper.add(it) }
        helper.add(word("book", 8, to))

        val saved = helper.getWordByFolderId(from)
        // Copy leaves the source word in place; move takes it out of From.
        assertEquals(Result.SUCCESS, helper.copy(saved.filter { it.keyword == "apple" }, to))
        assertEquals(Result.SUCCESS, helper.move(helper.getWordByFolderId(from).filter { it.keyword == "book" }, to))

        assertEquals(setOf("apple", "bank"), helper.getWordByFolderId(from).map { it.keyword }.toSet())
        // The book already in "To" is kept once.
        assertEquals(listOf("apple", "book"), helper.getWordByFolderId(to).map { it.keyword }.sorted())
        // Compared as a set, so apple saved in both folders counts once here.
        assertEquals(setOf("apple", "book", "bank"), helper.getAllWord().map { it.keyword }.toSet())

        // bank was only ever in From, so after deletion no folder holds id 5.
        assertEquals(Result.SUCCESS, helper.deleteWords(helper.getWordByFolderId(from).filter { it.keyword == "bank" }))
        assertFalse(helper.isWordAdded(5, 0x0101))

        // Deleting a folder takes its words with it.
        assertEquals(Result.SUCCESS, helper.delete(helper.getFolderByName("To").single()))
        assertEquals(listOf("From"), helper.getAllFolder().map { it.name })
        assertTrue(helper.getWordByFolderId(to).isEmpty())
        // book was moved into To, so deleting To removes its last copy; apple survives through
        // From.
        assertFalse(helper.isWordAdded(8, 0x0101))
        assertTrue(helper.isWordAdded(1, 0x0101))
    }

    @Test
    fun aWordMovedIntoItsOwnFolderStays() {
        val study = folder("Study")
        helper.add(word("apple", 1, study))

        // Moving into the same folder succeeds and keeps the word.
        assertEquals(Result.SUCCESS, helper.move(helper.getWordByFolderId(study), study))
        assertEquals(listOf("apple"), helper.getWordByFolderId(study).map { it.keyword })
    }
}
