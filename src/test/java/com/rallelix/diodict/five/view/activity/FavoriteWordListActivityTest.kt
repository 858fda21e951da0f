/*
 * Exercises FavoriteWordListActivity on a folder "Fruit" holding apple, book and study;
 * FavoritesTestSetup sets this up before each test and tears it down after. Tests open the screen
 * with the folder passed as a FavoriteFolderModel extra. They find rows among the RecyclerView's
 * children by keyword text, then check both what is shown and what FavoriteEntityHelper has
 * stored. Edit mode swaps in favoriteEditList; move, copy and delete go through popups reached
 * with ShadowDialog. The listen-to-all test drives TTSManager with real sleeps and timed idles, so
 * its checks depend on those timings.
 */
package com.rallelix.diodict.five.view.activity

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.ToggleButton
import androidx.recyclerview.widget.RecyclerView
import com.rallelix.diodict.common.define.powersearch.DBType
import com.rallelix.diodict.five.R
import com.rallelix.diodict.five.database.favorite.FavoriteEntityHelper
import com.rallelix.diodict.five.database.favorite.FavoriteWordEntity
import com.rallelix.diodict.five.inapp.DictManager
import com.rallelix.diodict.five.model.FavoriteFolderModel
import com.rallelix.diodict.five.model.SearchResultItem
import com.rallelix.diodict.five.preference.CorePreference
import com.rallelix.diodict.five.view.activity.FavoritesTestSetup.engKor
import com.rallelix.diodict.five.view.activity.FavoritesTestSetup.folder
import com.rallelix.diodict.five.view.activity.FavoritesTestSetup.idle
import com.rallelix.diodict.five.view.activity.FavoritesTestSetup.word
import com.rallelix.diodict.five.view.popup.DictionaryInfoPopup
import com.rallelix.diodict.tts.TTSManager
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FavoriteWordListActivityTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * A getter, so each use reaches the current singleton instead of keeping one from before
     * setUp.
     */
    private val helper get() = FavoriteEntityHelper.getInstance()
    private var fruit = 0

    @Before
    fun setUp() {
        FavoritesTestSetup.start(tmp.root)
        fruit = folder("Fruit")
        // The screen lists these as study, book, apple, the reverse of the order they are added
        // here.
        word("apple", 40, fruit)
        word("book", 140, fruit)
        word("study", 500, fruit)
    }

    @After
    fun tearDown() = FavoritesTestSetup.stop()

    private fun open(folderId: Int = fruit): FavoriteWordListActivity = launch(folderId).get()

    private fun launch(folderId: Int = fruit): ActivityController<FavoriteWordListActivity> {
        // single fails if no folder has this id.
        val folder = helper.getAllFolder().single { it.id == folderId }
        val intent = Intent(RuntimeEnvironment.getApplication(), FavoriteWordListActivity::class.java)
            .putExtra("EXTRA_KEY_FAVORITE_SELECT_FOLDER", FavoriteFolderModel(folder.id, folder.name, folder.date))
        // The rows are bound again once the meanings' toggle has settled.
        return Robolectric.buildActivity(FavoriteWordListActivity::class.java, intent).setup().also { idle(500) }
    }

    private fun Activity.title() = findViewById<TextView>(R.id.txt_main_title).text.toString()

    private fun Activity.list(id: Int = R.id.favoriteWordList): RecyclerView = findViewById(id)

    /**
     * Keeps only children with a keyword view, so other items in the list are never taken for
     * words.
     */
    private fun RecyclerView.rows() = (0 until childCount).map { getChildAt(it) }.filter { it.findViewById<View>(R.id.keyword) != null }

    private fun Activity.row(keyword: String, id: Int = R.id.favoriteWordList) =
        list(id).rows().single { it.findViewById<TextView>(R.id.keyword).text == keyword }

    private fun Activity.shownWords(id: Int = R.id.favoriteWordList) =
        list(id).rows().map { it.findViewById<TextView>(R.id.keyword).text.toString() }

    /**
     * A set, so the check compares stored keywords and ignores their order.
     */
    private fun words(folderId: Int = fruit) = helper.getWordByFolderId(folderId).map { it.keyword }.toSet()

    /**
     * Fails unless the latest dialog is still showing.
     */
    private fun popup(): Dialog = ShadowDialog.getLatestDialog().also { assertTrue(it.isShowing) }

    private fun Activity.edit() {
        findViewById<View>(R.id.option_icon_button).performClick()
        idle()
    }

    @Test
    fun aWordOpensItsMeaningAndTheListFollowsWhatChangedThere() {
        val activity = open()
        assertEquals("Fruit", activity.title())
        assertEquals(listOf("study", "book", "apple"), activity.shownWords())
        assertEquals("1 사과", activity.row("apple").findViewById<TextView>(R.id.preview).text.toString())

        activity.row("book").performClick()

        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MeaningActivity::class.java.name, started.intent.component!!.className)
        // The meaning screen is given the dictionary type, the keyword and the suid of the tapped
        // row.
        assertEquals(SearchResultItem(engKor, "book", 140), started.intent.getSerializableExtra("EXTRA_ARRAY_LIST"))
        // The meaning screen took the word out of favourites; back on the list it is gone.
        helper.delete(helper.getWordByFolderId(fruit).single { it.keyword == "book" })
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent())
        idle()
        assertEquals(listOf("study", "apple"), activity.shownWords())
    }

    @Test
    fun theMeaningsAreHiddenAndShownAgain() {
        val activity = open()
        val preview = { activity.row("apple").findViewById<View>(R.id.preview).visibility }
        assertEquals(View.VISIBLE, preview())

        // The 500 ms idle lets the toggle settle; the choice is saved in CorePreference and hides
        // every preview.
        activity.findViewById<View>(R.id.meaningShowHideButton).performClick()
        idle(500)
        assertEquals(false, CorePreference.get(CorePreference.PreferenceKey.FAVORITE_SHOW_PREVIEW))
        assertEquals(View.GONE, preview())
        assertEquals(activity.getString(R.string.show_meaning), activity.findViewById<TextView>(R.id.meaningShowHideText).text)

        activity.findViewById<View>(R.id.meaningShowHideButton).performClick()
        idle(500)
        assertEquals(View.VISIBLE, preview())
    }

    @Test
    fun aSwipedWordIsDeleted() {
        val activity = open()
        // Without a swipe the hidden delete button does nothing.
        activity.row("book").findViewById<View>(R.id.deleteButton).performClick()
        assertEquals(setOf("apple", "book", "study"), words())

        // The swipe exposes the delete button, and only then does a click remove the word from the
        // database and the list.
        FavoritesTestSetup.swipeLeft(activity.list(), activity.row("book"))
        activity.row("book").findViewById<View>(R.id.deleteButton).performClick()
        idle(500)

        assertEquals(setOf("apple", "study"), words())
        assertEquals(listOf("study", "apple"), activity.shownWords())
        // The count line is the count_number format filled with the two words left.
        assertEquals(activity.getString(R.string.count_number).format(2), activity.findViewById<TextView>(R.id.itemCount).text)
    }

    @Test
    fun editModeSelectsWordsOneByOneOrAllAndDeletesThem() {
        val activity = open()
        activity.edit()
        assertEquals(activity.getString(R.string.edit), activity.title())
        val delete = { activity.findViewById<View>(R.id.editButtons).findViewById<View>(R.id.deleteButton) }
        // Delete stays disabled until at least one word is selected.
        assertFalse(delete().isEnabled)

        // Tapping the row and tapping its checkbox both select a word, so the title counts 2.
        activity.row("study", R.id.favoriteEditList).performClick()
        activity.row("apple", R.id.favoriteEditList).findViewById<CheckBox>(R.id.checkBox).performClick()
        assertEquals(activity.getString(R.string.selected_number).format(2), activity.title())
        assertTrue(delete().isEnabled)

        // Select-all adds the third word, so the title counts 3.
        activity.findViewById<CheckBox>(R.id.checkBoxAll).performClick()
        assertEquals(activity.getString(R.string.selected_number).format(3), activity.title())
        delete().performClick()
        idle()
        // The confirmation popup's right button deletes the selection.
        popup().findViewById<View>(R.id.rightButton).performClick()
        idle(500)

        assertTrue(words().isEmpty())
        // With the folder empty, edit mode ends, the title returns to the folder name and the
        // empty message shows.
        assertEquals("Fruit", activity.title())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.emptyMessageView).visibility)
    }

    /** In edit mode, selects a word and presses the move or copy button. */
    private fun Activity.selectAndPress(keyword: String, button: Int) {
        edit()
        row(keyword, R.id.favoriteEditList).performClick()
        findViewById<View>(button).performClick()
        idle()
    }

    /** Picks a folder in the move/copy popup. */
    private fun chooseFolder(name: String) {
        // The id listVIew is used as it is declared.
        val list = popup().findViewById<RecyclerView>(R.id.listVIew)
        (0 until list.childCount).map { list.getChildAt(it) }
            .single { it.findViewById<TextView>(R.id.folderName).text == name }.performClick()
        idle()
    }

    @Test
    fun editModeMovesAndCopiesWordsToAnotherFolder() {
        val travel = folder("Travel")
        val activity = open()
        activity.selectAndPress("apple", R.id.moveButton)
        chooseFolder("Travel")
        assertEquals(setOf("book", "study"), words())
        assertEquals(setOf("apple"), words(travel))
        // The moved word leaves this folder's list at once.
        assertEquals(listOf("study", "book"), activity.shownWords())

        activity.selectAndPress("book", R.id.copyButton)
        // The words' own folder is no target.
        chooseFolder("Fruit")
        // Choosing the current folder only shows this toast; no word is copied.
        assertEquals(activity.getString(R.string.favorite_currently_stored_folder), ShadowToast.getTextOfLatestToast())
        chooseFolder("Travel")
        // A copy keeps book in Fruit and adds it to Travel beside apple.
        assertEquals(setOf("book", "study"), words())
        assertEquals(setOf("apple", "book"), words(travel))
    }

    @Test
    fun aFolderHoldsAtMost200Words() {
        val full = folder("Full")
        // Fills Full to exactly 200 words, with distinct suids 1001 to 1200.
        for (i in 1..200) helper.add(FavoriteWordEntity(keyword = "w$i", suid = 1000 + i, dbType = engKor.value, folderId = full))
        val activity = open()
        activity.selectAndPress("apple", R.id.copyButton)
        chooseFolder("Full")

        // The copy is refused with the limit message, and the count stays at 200, so nothing was
        // added.
        assertEquals(activity.getString(R.string.favorite_save_word_max_msg), ShadowToast.getTextOfLatestToast())
        assertEquals(200, helper.getWordCountInFolder(full))
    }

    @Test
    fun editModeMovesWordsIntoAFolderMadeFromThePopup() {
        val activity = open()
        activity.selectAndPress("study", R.id.moveButton)
        // The first right button opens the new-folder input; the second creates "Verbs" and moves
        // the selected word into it.
        popup().findViewById<View>(R.id.rightButton).performClick()
        idle()
        popup().findViewById<EditText>(R.id.inputText).setText("Verbs")
        popup().findViewById<View>(R.id.rightButton).performClick()
        idle()

        assertEquals(setOf("study"), words(helper.getFolderByName("Verbs").single().id))
        assertEquals(setOf("apple", "book"), words())
    }

    /** The row of the word being read. */
    private fun Activity.reading() = list().rows().filter { it.isSelected }.map { it.findViewById<TextView>(R.id.keyword).text.toString() }

    /** Lets the Selvy stand-in read a word to its end, then the next word's 800 ms pause pass. */
    private fun readToTheEnd(word: String) {
        // For "study" this sleeps 150 + 80 × 5 + 400 = 950 ms, then idles 800 ms.
        Thread.sleep(150 + 80L * word.length + 400)
        idle(800)
    }

    @Test
    fun listenToAllReadsTheWordsInTurnWithPlayStopPreviousNextAndTap() {
        val voices = tmp.newFolder("TTS")
        // An empty en_us folder is created under the voices path given to initTTS.
        File(voices, "en_us").mkdir()
        TTSManager.initTTS(RuntimeEnvironment.getApplication(), voices.path, true)
        // Robolectric's TextToSpeech does not report init by itself, so onInit is called with
        // SUCCESS here.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        val screen = launch()
        val activity = screen.get()

        activity.findViewById<ToggleButton>(R.id.listenToAllButton).performClick()
        idle(1000)
        assertEquals(activity.getString(R.string.listen_all), activity.title())
        // Reading starts at the first shown row, study.
        assertEquals(listOf("study"), activity.reading())
        readToTheEnd("study")
        assertEquals(listOf("book"), activity.reading())

        activity.findViewById<View>(R.id.nextButton).performClick()
        idle(1000)
        assertEquals(listOf("apple"), activity.reading())
        // Next is disabled on the last row.
        assertFalse(activity.findViewById<View>(R.id.nextButton).isEnabled)
        activity.findViewById<View>(R.id.prevButton).performClick()
        idle(1000)
        assertEquals(listOf("book"), activity.reading())
        // Tapping a row moves the reading to that word.
        activity.row("study").performClick()
        idle(1000)
        assertEquals(listOf("study"), activity.reading())

        // Stopped, nothing moves on; played again, it goes on from there.
        activity.findViewById<View>(R.id.playButton).performClick()
        readToTheEnd("study")
        assertEquals(listOf("study"), activity.reading())
        activity.findViewById<View>(R.id.playButton).performClick()
        idle(1000)
        readToTheEnd("study")
        assertEquals(listOf("book"), activity.reading())
        readToTheEnd("book")
        readToTheEnd("apple")
        // Left just after the last word, it ends in the background.
        screen.pause().stop().saveInstanceState(Bundle())
        idle(1000)
        screen.start().resume()
        idle()

        // After the last word the screen is back on the word list.
        assertEquals("Fruit", activity.title())
        assertFalse(activity.findViewById<ToggleButton>(R.id.listenToAllButton).isChecked)
    }

    @Test
    fun aWordOfADictionaryNotInstalledOffersItsPurchase() {
        // A word whose dictionary is not installed is listed last, with its keyword disabled.
        word("bank", 1, fruit, DBType.DEDT_OXFORD_OALD)
        val activity = open()
        // Words of installed dictionaries first.
        assertEquals(listOf("study", "book", "apple", "bank"), activity.shownWords())
        assertFalse(activity.row("bank").findViewById<View>(R.id.keyword).isEnabled)

        activity.row("bank").performClick()
        idle()

        val popup = ShadowDialog.getLatestDialog() as DictionaryInfoPopup
        assertTrue(popup.isShowing)
        assertEquals(DictionaryInfoPopup.DictionaryInfoPopupStatus.NEED_PURCHASE, popup.buttonStatus)
        // The entry is found by DEDT_OXFORD_OALD on either language side.
        val oald = DictManager.mSupportDictList.first { it.mSourceLanguageDBType == DBType.DEDT_OXFORD_OALD || it.mTargetLanguageDBType == DBType.DEDT_OXFORD_OALD }
        assertEquals(activity.getString(oald.mDictName), popup.findViewById<TextView>(R.id.popupDownloadName).text)
        // The store answers unpaid: the purchase does not complete and the word stays locked.
        popup.findViewById<View>(R.id.popupDownload).performClick()
        idle()
        // No purchase of the Oxford sku is recorded.
        assertTrue(DictManager.mPurchaseList.none { it.sku == oald.mInAppId })
        assertFalse(activity.row("bank").findViewById<View>(R.id.keyword).isEnabled)
    }
}
