/*
 * Exercises the favourite-folder screen end to end. Folders and words go into the database through
 * FavoritesTestSetup, then the activity is built and idled. The tests press its buttons, type into
 * its popups, and read back both the RecyclerView rows and the database. Popups are taken as the
 * latest Dialog and messages as the latest Toast, so each assertion reads what the most recent
 * action showed. idle follows each click because the screen's work is posted to the main looper; a
 * length is given where delayed steps must finish.
 */
package com.rallelix.diodict.five.view.activity

import android.app.Dialog
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rallelix.diodict.five.R
import com.rallelix.diodict.five.database.favorite.FavoriteEntityHelper
import com.rallelix.diodict.five.model.FavoriteFolderModel
import com.rallelix.diodict.five.view.activity.FavoritesTestSetup.folder
import com.rallelix.diodict.five.view.activity.FavoritesTestSetup.idle
import com.rallelix.diodict.five.view.activity.FavoritesTestSetup.word
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FavoriteActivityTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Read through a getter each time, since FavoritesTestSetup.start clears the static instance
     * before each test.
     */
    private val helper get() = FavoriteEntityHelper.getInstance()

    @Before
    fun setUp() = FavoritesTestSetup.start(tmp.root)

    @After
    fun tearDown() = FavoritesTestSetup.stop()

    /**
     * setup() creates, starts and resumes the activity, and idling fills the list before any row
     * is read.
     */
    private fun open(): FavoriteActivity = Robolectric.buildActivity(FavoriteActivity::class.java).setup().get().also { idle() }

    private fun FavoriteActivity.list() = findViewById<RecyclerView>(R.id.favoriteFolderList)

    private fun FavoriteActivity.row(name: String): View {
        val list = list()
        // Only rows the RecyclerView has laid out as children are searched; single() fails if no
        // row or more than one shows the name.
        return (0 until list.childCount).map { list.getChildAt(it) }
            .single { it.findViewById<TextView>(R.id.folderName).text == name }
    }

    /**
     * Each row becomes "name count", e.g. "Fruit 1" for a folder holding one word.
     */
    private fun FavoriteActivity.shownFolders() = (0 until list().childCount).map {
        val row = list().getChildAt(it)
        "${row.findViewById<TextView>(R.id.folderName).text} ${row.findViewById<TextView>(R.id.itemCount).text}"
    }

    /**
     * Asserts the dialog is showing, so a call made after the popup has closed fails here.
     */
    private fun popup(): Dialog = ShadowDialog.getLatestDialog().also { assertTrue(it.isShowing) }

    /** Types a name into the folder-name popup and confirms it. */
    private fun enterName(name: String) {
        val popup = popup()
        popup.findViewById<EditText>(R.id.inputText).setText(name)
        popup.findViewById<ImageButton>(R.id.rightButton).performClick()
        idle()
    }

    private fun FavoriteActivity.addFolder(name: String) {
        // The option button opens the folder-name popup, and idling lets it show before a name is
        // typed.
        findViewById<View>(R.id.option_icon_button).performClick()
        idle()
        enterName(name)
    }

    @Test
    fun listsTheFoldersAndCreatesANewOne() {
        word("apple", 40, folder("Fruit"))
        val activity = open()
        assertEquals(listOf("Fruit 1"), activity.shownFolders())

        activity.addFolder("Travel")

        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // The new folder comes first both in the database and on screen.
        assertEquals(listOf("Travel", "Fruit"), helper.getAllFolder().map { it.name })
        assertEquals(listOf("Travel 0", "Fruit 1"), activity.shownFolders())
    }

    @Test
    fun aNameInUseOrAFiftyFirstFolderIsRefused() {
        folder("Travel")
        val activity = open()
        // The name check ignores case, so TRAVEL clashes with Travel. The refusal shows as a toast
        // and the popup stays open for another try.
        activity.addFolder("TRAVEL")
        assertEquals(activity.getString(R.string.favorite_exists_folder_name), ShadowToast.getTextOfLatestToast())
        assertTrue(popup().isShowing)
        assertEquals(1, helper.getFolderCount())

        popup().dismiss()
        // With Travel counted, folders 2 to 50 bring the total to 50. The next press of the add
        // button then shows the maximum message and opens no popup.
        for (i in 2..50) folder("Folder $i")
        activity.findViewById<View>(R.id.option_icon_button).performClick()
        idle()
        assertEquals(activity.getString(R.string.favorite_add_folder_max_msg), ShadowToast.getTextOfLatestToast())
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(50, helper.getFolderCount())
    }

    @Test
    fun theRowMenuRenamesAFolder() {
        val id = folder("Travl")
        val activity = open()

        activity.row("Travl").findViewById<View>(R.id.menuButton).performClick()
        // The looper is advanced 400 ms so that anything the row menu posted with a delay has run
        // before the popup is read.
        idle(400)
        // The rename popup starts filled with the current name.
        assertEquals("Travl", popup().findViewById<EditText>(R.id.inputText).text.toString())
        enterName("Travel")

        assertEquals(listOf("Travel"), helper.getAllFolder().map { it.name })
        // Renaming keeps the folder's id rather than making a new folder.
        assertEquals(id, helper.getFolderByName("Travel").single().id)
        assertEquals(listOf("Travel 0"), activity.shownFolders())
    }

    @Test
    fun aSwipedFolderIsDeletedWithItsWordsAfterConfirming() {
        val fruit = folder("Fruit")
        word("apple", 40, fruit)
        folder("Travel")
        val activity = open()

        FavoritesTestSetup.swipeLeft(activity.list(), activity.row("Fruit"))
        val foreground = activity.row("Fruit").findViewById<View>(R.id.foregroundView)
        // After the swipe, the row's foreground rests shifted left by exactly the delete button's
        // width.
        assertEquals(-activity.row("Fruit").findViewById<View>(R.id.deleteButton).width.toFloat(), foreground.translationX)
        activity.row("Fruit").findViewById<View>(R.id.deleteButton).performClick()
        idle()
        // rightButton confirms the delete popup, and the 500 ms idle lets the removal and the list
        // refresh finish.
        popup().findViewById<View>(R.id.rightButton).performClick()
        idle(500)

        assertEquals(listOf("Travel"), helper.getAllFolder().map { it.name })
        // The folder's words are deleted along with it.
        assertTrue(helper.getWordByFolderId(fruit).isEmpty())
        assertEquals(listOf("Travel 0"), activity.shownFolders())
    }

    @Test
    fun tappingAFolderOpensItsWords() {
        val id = folder("Fruit")
        val activity = open()

        activity.row("Fruit").findViewById<View>(R.id.foregroundView).performClick()

        // Robolectric launches nothing; the shadow keeps the intent that would have been started,
        // with its request code.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(FavoriteWordListActivity::class.java.name, started.intent.component!!.className)
        assertEquals(5005, started.requestCode)
        // The folder reaches the word list as a parcelable extra carrying its id and name.
        val folder = started.intent.getParcelableExtra<FavoriteFolderModel>("EXTRA_KEY_FAVORITE_SELECT_FOLDER")!!
        assertEquals(id to "Fruit", folder.id to folder.name)
    }
}
