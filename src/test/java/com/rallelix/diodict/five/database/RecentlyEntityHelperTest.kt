/*
 * Tests RecentlyEntityHelper, the singleton store of recent searches, on a database that is
 * reopened for each test. save reproduces the app's insert-or-update step, so that a repeated
 * search refreshes its row instead of adding a second one.
 */
package com.rallelix.diodict.five.database

import com.rallelix.diodict.five.database.recently.RecentlyEntity
import com.rallelix.diodict.five.database.recently.RecentlyEntityHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecentlyEntityHelperTest {
    private lateinit var helper: RecentlyEntityHelper

    @Before
    fun setUp() {
        RecentlyEntityHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        helper = RecentlyEntityHelper.getInstance()
    }

    /** Saves a search as SearchResultFragment does: a repeat only refreshes its date. */
    private fun save(text: String, time: Long) {
        // The date is stored as a string of the given number.
        val item = RecentlyEntity(text, time.toString())
        if (helper.isExistItem(item.inputText)) helper.update(item) else helper.insert(item)
    }

    @Test
    fun listsSearchesNewestFirstAndARepeatMovesToTheTop() {
        save("apple", 1000)
        save("book", 2000)
        save("bank", 3000)
        save("apple", 4000)

        // Newest first by date: apple at 4000, bank at 3000, book at 2000; apple's row was
        // updated, not duplicated.
        assertEquals(listOf("apple", "bank", "book"), helper.getRecentlySearchWord().map { it.inputText })
        assertEquals("4000", helper.getRecentlySearchWord().first().date)
    }

    @Test
    fun insertRefusesARepeatAndUpdateNeedsARow() {
        assertTrue(helper.insert(RecentlyEntity("apple", "1000")))
        // insert reports false for text already saved and leaves the first date in place.
        assertFalse(helper.insert(RecentlyEntity("apple", "2000")))
        assertEquals("1000", helper.getRecentlySearchWord().single().date)
        assertFalse(helper.update(RecentlyEntity("book", "3000")))
        assertFalse(helper.isExistItem("book"))
    }

    @Test
    fun deleteAllEmptiesTheList() {
        // deleteAll reports false when there was nothing to delete and true once rows are removed.
        assertFalse(helper.deleteAll())
        save("apple", 1000)
        save("book", 2000)
        assertTrue(helper.deleteAll())
        assertTrue(helper.getRecentlySearchWord().isEmpty())
    }
}
