/*
 * Drives the meaning screen end to end under Robolectric. Each test prepares dictionaries and
 * voices with MeaningScreens.start, opens MeaningActivity with the intent the app itself builds,
 * and then acts as the page's scripts would by calling the JavaScript bridge through callPage.
 * Results are read back from the shadow WebView's last loaded HTML and last evaluated script, and
 * from toasts, dialogs, popup windows and started or result intents. start must run before any
 * screen opens. Work the screen posts only shows up after idle() or a timed idle of the main
 * looper.
 */
package com.rallelix.diodict.five.view.activity

import android.app.Activity
import android.os.Looper
import android.transition.Transition
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rallelix.diodict.five.database.favorite.FavoriteEntityHelper
import com.rallelix.diodict.five.database.favorite.FavoriteFolderEntity
import com.rallelix.diodict.five.database.favorite.FavoriteWordEntity
import com.rallelix.diodict.five.model.SearchResultList
import com.rallelix.diodict.five.view.activity.MeaningScreens.oald
import com.rallelix.diodict.five.view.activity.MeaningScreens.spaEng
import com.rallelix.diodict.tts.TTSManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.time.Duration
import java.util.Locale
import java.util.concurrent.TimeUnit
import android.widget.Button
import android.view.View
import com.rallelix.diodict.five.R
import com.rallelix.diodict.five.model.SearchResultItem
import com.rallelix.diodict.five.preference.CorePreference
import com.rallelix.diodict.five.view.activity.MeaningScreens.callPage
import com.rallelix.diodict.five.view.activity.MeaningScreens.engKor
import com.rallelix.diodict.five.view.activity.MeaningScreens.idle
import com.rallelix.diodict.five.view.activity.MeaningScreens.page
import com.rallelix.diodict.five.view.adapter.PreviewAdapter
import com.rallelix.diodict.five.view.helper.ActivityHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MeaningActivityTest {
    /**
     * Each test gets a fresh root for copied assets, dictionary files and the voice folder, so no
     * test sees another's downloaded dictionaries.
     */
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Destroys the engine and puts sample mode and the root path back to their defaults. These
     * settings live for the whole process and would otherwise carry into the next test.
     */
    @After
    fun tearDown() = MeaningScreens.stop()

    /**
     * Lets ActivityHelper build the intent from a host screen, then launches the screen with the
     * intent taken from the host's shadow, so the extras match what the app sends. launch idles
     * the looper before returning.
     */
    private fun openMeaning(item: SearchResultItem): MeaningActivity {
        val host = MeaningScreens.host()
        ActivityHelper.startMeaningActivity(host, item)
        return MeaningScreens.launch(MeaningActivity::class.java, shadowOf(host).nextStartedActivity)
    }

    @Test
    fun aMeaningShowsItsSectionsInTheChosenFontSizeAndFollowsACrossReference() {
        // bought = true writes the engKor, oald and spaEng data files and marks two dictionaries
        // as downloaded, so saving, speech and links are allowed.
        MeaningScreens.start(folder.root, bought = true)
        val meaning = openMeaning(SearchResultItem(engKor, "apple", 40))

        // With no font preference set, the first page's body is expected at 16px.
        val html = page(meaning).lastLoadDataWithBaseURL.data
        assertTrue(html, html.contains("<div class='keyword'>apple</div>"))
        assertTrue(html.contains("<body style=\"font-size:16px\">"))
        // Every asset the page names is in the app.
        Regex("file:///android_asset/([^\"']+)").findAll(html).forEach {
            // open throws if the file is missing, so a page that names an absent stylesheet or
            // script fails here; each stream is closed at once.
            RuntimeEnvironment.getApplication().assets.open(it.groupValues[1]).close()
        }

        // The list order gives the tab indexes, so tabs[2] is the idiom tab; exactly one tab is
        // expected to be selected at a time.
        val tabs = listOf(R.id.tabAll, R.id.tabMean, R.id.tabIdiom, R.id.tabExam).map { meaning.findViewById<Button>(it) }
        assertEquals(View.VISIBLE, meaning.findViewById<View>(R.id.meanTabLayout).visibility)
        assertEquals(listOf(true, false, false, false), tabs.map { it.isSelected })
        tabs[2].performClick()
        assertEquals("javascript:addStyleForIdiom()", page(meaning).lastEvaluatedJavascript)
        assertEquals(listOf(false, false, true, false), tabs.map { it.isSelected })

        // Changing the preference while the screen is open reaches the page as a setFontSize call
        // carrying the new value.
        CorePreference.set(CorePreference.PreferenceKey.WEB_VIEW_FONT_SIZE, 24)
        assertEquals("javascript:setFontSize(24)", page(meaning).lastEvaluatedJavascript)

        // searchWord takes the word and its suid as strings, as the page passes them. The new page
        // loads only after idle and is expected at 24px, so the new size also applies to later
        // loads.
        callPage(meaning, "searchWord", "book", "140")
        idle()
        val book = page(meaning).lastLoadDataWithBaseURL.data
        assertTrue(book.contains("<div class='keyword'>book</div>"))
        assertTrue(book.contains("<body style=\"font-size:24px\">"))
    }

    @Test
    fun withSeveralDictionariesTheTitleSwitchesToAnotherDictionarysEntry() {
        MeaningScreens.start(folder.root, bought = true)
        // Two engKor entries and one oald entry. The oald list holds exactly one item, which is
        // what lets the list screen open it directly later.
        val results = SearchResultList().apply {
            add(engKor, arrayListOf(SearchResultItem(engKor, "apple", 40), SearchResultItem(engKor, "application", 50)))
            add(oald, arrayListOf(SearchResultItem(oald, "apple", 1)))
        }
        val host = MeaningScreens.host()
        ActivityHelper.startPreviewActivity(host, results)
        val preview = MeaningScreens.launch(PreviewListActivity::class.java, shadowOf(host).nextStartedActivity)
        val rows = preview.findViewById<RecyclerView>(R.id.simpleMeaningList)
        rows.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // The intent is kept so the meaning screen's result can later be delivered against it.
        val meaningIntent = shadowOf(preview).nextStartedActivity
        val meaning = MeaningScreens.launch(MeaningActivity::class.java, meaningIntent)

        // Tapping the title opens the dictionary chooser. The radio button id checked here is
        // oald's DBType value, and checking it ends the screen with a result naming that
        // dictionary.
        meaning.findViewById<TextView>(R.id.txt_main_title).performClick()
        idle()
        meaning.findViewById<RadioGroup>(R.id.dictionaryRadioGroup).check(oald.value)

        assertTrue(meaning.isFinishing)
        val result = shadowOf(meaning).resultIntent
        assertEquals(oald, result.getSerializableExtra("EXTRA_KEY_MEAN_SELECT_DBTYPE"))
        // The list screen opens the other dictionary's only entry.
        shadowOf(preview).receiveResult(meaningIntent, Activity.RESULT_OK, result)
        val next = shadowOf(preview).nextStartedActivity
        assertEquals(SearchResultItem(oald, "apple", 1), next.getSerializableExtra("EXTRA_ARRAY_LIST"))
    }

    @Test
    fun selectedTextIsLookedUpInHyperActivityOrPlayed() {
        MeaningScreens.start(folder.root, bought = true)
        val meaning = openMeaning(SearchResultItem(engKor, "apple", 40))

        // The first argument joins six numbers and the selected text with "###"; "2.0" is the
        // page-to-screen scale used in the centring below.
        callPage(meaning, "onTextSelection", "10###20###30###15###35###40###bank", "english", "2.0")
        idle()
        val menu = menuItems()
        assertEquals(listOf("Lookup", "Play"), menu.map { it.text.toString() })
        // Centred over the selection: (10 + 40) / 2 page pixels at 2 screen pixels each, from the page's left.
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        val pageAt = IntArray(2).also { MeaningScreens.meanFragment(meaning).requireView().findViewById<View>(R.id.webView).getLocationInWindow(it) }
        val menuAt = popup.contentView.rootView.layoutParams as WindowManager.LayoutParams
        // The 1.0 tolerance allows for rounding when the popup width is halved.
        assertEquals((pageAt[0] + 50).toDouble(), (menuAt.x + popup.width / 2).toDouble(), 1.0)
        menu[0].performClick()
        assertEquals("javascript:getSelectionTextToStartHyper()", page(meaning).lastEvaluatedJavascript)
        callPage(meaning, "selectionTextToStartHyper", "bank")

        // The lookup starts the next screen from a background task. awaitStarted polls up to 100
        // times, 50 ms apart, idling the looper each time, and fails after that.
        val hyperIntent = MeaningScreens.awaitStarted(meaning)
        assertEquals("bank", hyperIntent.getStringExtra("EXTRA_KEY_HYPER_SEARCH_WORD"))
        val hyper = MeaningScreens.launch(HyperActivity::class.java, hyperIntent)
        // The slide the screen enters with has ended.
        val slide = hyper.window.enterTransition
        // The transition never runs here, so the test ends it by hand on every registered
        // listener, read from the transition's private list. toList copies the list first, so
        // listeners may change it safely during the calls.
        ReflectionHelpers.getField<ArrayList<Transition.TransitionListener>>(slide, "mListeners").toList()
            .forEach { it.onTransitionEnd(slide) }
        idle()
        val rows = hyper.findViewById<RecyclerView>(R.id.simpleMeaningList)
        // bank¹ and bank² of NewAce, bank of Oxford, under their dictionaries' headers.
        assertEquals(5, rows.adapter!!.itemCount)
        // suid 2 is the bank line written into Oald.dat by start.
        val oxfordBank = (rows.adapter as PreviewAdapter).itemList.indexOfFirst { it.dbType == oald && it.suid == 2 }
        rows.findViewHolderForAdapterPosition(oxfordBank)!!.itemView.performClick()
        idle()
        assertTrue(page(hyper).lastLoadDataWithBaseURL.data.contains("an organization that keeps money"))

        // Speech replaces the screen's status callback, and its latch opens when an utterance
        // finishes.
        val speech = MeaningScreens.Speech()
        TTSManager.setTTSStatusCallback(speech)
        callPage(meaning, "onTextSelection", "10###20###30###15###35###40###the apple", "english", "2.0")
        idle()
        menuItems()[1].performClick()
        assertTrue(speech.finished.await(5, TimeUnit.SECONDS))
    }

    private fun menuItems(): List<TextView> {
        val row = (shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ViewGroup).getChildAt(0) as ViewGroup
        return (0 until row.childCount).map { row.getChildAt(it) as TextView }
    }

    @Test
    fun theSpeakerSpeaksTheHeadwordWithTheDictionarysVoice() {
        MeaningScreens.start(folder.root, bought = true)
        val english = openMeaning(SearchResultItem(engKor, "apple", 40))
        val speech = MeaningScreens.Speech()
        TTSManager.setTTSStatusCallback(speech)
        // playTTS takes a language, the word and its pronunciation; the 500 ms timed idle lets
        // delayed posts run.
        callPage(english, "playTTS", "english", "apple", "ǽpl")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // Selvy's voice for English plays the word to its end.
        assertTrue(speech.finished.await(5, TimeUnit.SECONDS))

        // Once es-ES is registered as available with the shadow engine, the spaEng word goes
        // through the platform TextToSpeech, even though "english" is passed as the language.
        ShadowTextToSpeech.addLanguageAvailability(Locale("es", "ES"))
        val spanish = openMeaning(SearchResultItem(spaEng, "hola", 1))
        callPage(spanish, "playTTS", "english", "hola", "")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals("hola", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
    }

    @Test
    fun aVoiceWithoutItsDataIsReportedInAPopup() {
        // With no es-ES availability registered, the same call is expected to show a dialog, with
        // "Spanish" formatted into its text.
        MeaningScreens.start(folder.root, bought = true)
        val spanish = openMeaning(SearchResultItem(spaEng, "hola", 1))
        callPage(spanish, "playTTS", "english", "hola", "")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

        val popup = ShadowDialog.getLatestDialog()
        assertTrue(popup.isShowing)
        assertEquals(spanish.getString(R.string.tts_missing_data_popup_text, "Spanish"),
            popup.findViewById<TextView>(R.id.popupFirstTextView).text.toString())
    }

    @Test
    fun theWordIsSavedIntoANewFolderThenRefusedWhereItIsOrWhereThereIsNoRoom() {
        MeaningScreens.start(folder.root, bought = true)
        val meaning = openMeaning(SearchResultItem(engKor, "apple", 40))
        // callPage returns the bridge method's result as Any?, so it is compared with a boxed
        // false.
        assertEquals(false, callPage(meaning, "isWordAdded"))

        // No folder yet: the empty-folder popup leads to the new-folder popup.
        callPage(meaning, "saveWord")
        // The right button of the empty-folder popup opens the new-folder popup. Confirming a name
        // there creates the folder, saves the word, closes the popup, marks the page's add button
        // and sets the result extra.
        ShadowDialog.getLatestDialog().findViewById<ImageButton>(R.id.rightButton).performClick()
        val newFolder = ShadowDialog.getLatestDialog()
        newFolder.findViewById<EditText>(R.id.inputText).setText("Fruit")
        newFolder.findViewById<ImageButton>(R.id.rightButton).performClick()
        assertEquals("Saved to Fruit.", ShadowToast.getTextOfLatestToast())
        assertFalse(newFolder.isShowing)
        assertEquals("javascript:\$('#addButton').addClass('save')", page(meaning).lastEvaluatedJavascript)
        assertTrue(shadowOf(meaning).resultIntent.getBooleanExtra("EXTRA_KEY_WORD_ADDED_STATE", false))
        assertEquals(true, callPage(meaning, "isWordAdded"))

        // The folder list: the word is there already.
        callPage(meaning, "saveWord")
        // Fruit is the only folder, so it sits at row 0.
        folderRow(0).performClick()
        assertEquals(meaning.getString(R.string.favorite_word_exists_msg), ShadowToast.getTextOfLatestToast())

        // A full folder is refused and the list stays open; at 50 folders no new one is offered.
        val favorites = FavoriteEntityHelper.getInstance()
        // Apple plus 199 more words brings Fruit to 200, and F2..F50 bring the total to 50
        // folders. At these counts both refusals below are expected.
        val fruit = favorites.getFolderByName("Fruit").single().id
        (1 until 200).forEach { favorites.add(FavoriteWordEntity(keyword = "w$it", suid = 1000 + it, dbType = engKor.value, folderId = fruit)) }
        (2..50).forEach { favorites.add(FavoriteFolderEntity(name = "F$it", date = "$it")) }
        val book = openMeaning(SearchResultItem(engKor, "book", 140))
        callPage(book, "saveWord")
        val list = ShadowDialog.getLatestDialog()
        // The row index comes from getAllFolder, on the understanding that the dialog lists
        // folders in that order.
        folderRow(favorites.getAllFolder().indexOfFirst { it.id == fruit }).performClick()
        assertEquals(book.getString(R.string.favorite_save_word_max_msg), ShadowToast.getTextOfLatestToast())
        assertTrue(list.isShowing)
        list.findViewById<ImageButton>(R.id.rightButton).performClick()
        assertEquals(book.getString(R.string.favorite_add_folder_max_msg), ShadowToast.getTextOfLatestToast())
        assertEquals(false, callPage(book, "isWordAdded"))
    }

    /**
     * A RecyclerView binds only rows on screen, so the helper idles for layout, scrolls, then
     * idles again before asking for the holder; !! fails the test if the row is still unbound.
     */
    private fun folderRow(position: Int): View {
        val list = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.listVIew)
        idle()
        list.scrollToPosition(position)
        idle()
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun theSampleDictionaryShowsMeaningsButBlocksSavingSpeechAndLinks() {
        // With nothing bought, DictManager gets empty purchase lists and the screen runs on the
        // sample dictionary.
        MeaningScreens.start(folder.root, bought = false)
        val meaning = openMeaning(SearchResultItem(engKor, "apple", 40))
        val html = page(meaning).lastLoadDataWithBaseURL.data
        assertTrue(html.contains("<div class='keyword'>apple</div>"))
        val blocked = meaning.getString(R.string.sample_dict_mode_error)

        // Each array is a bridge method name followed by its arguments; copyOfRange drops the
        // name. Resetting the toasts first means a toast from an earlier call cannot satisfy the
        // check.
        for (call in listOf(arrayOf<Any>("saveWord"), arrayOf("playTTS", "english", "apple", ""), arrayOf("searchWord", "book", "140"))) {
            ShadowToast.reset()
            callPage(meaning, call[0] as String, *call.copyOfRange(1, call.size))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            assertEquals(blocked, ShadowToast.getTextOfLatestToast())
        }
        // No dialog opened and the page is unchanged, so neither saving nor the link went any
        // further.
        assertEquals(null, ShadowDialog.getLatestDialog())
        assertEquals(html, page(meaning).lastLoadDataWithBaseURL.data)

        callPage(meaning, "onTextSelection", "10###20###30###15###35###40###bank", "english", "2.0")
        idle()
        ShadowToast.reset()
        // The lookup item in the selection menu is blocked with the same toast.
        menuItems()[0].performClick()
        assertEquals(blocked, ShadowToast.getTextOfLatestToast())
        idle()
        // The selection is cleared, and nothing is looked up.
        assertEquals("javascript:startDeselectEvent()", page(meaning).lastEvaluatedJavascript)
        assertEquals(null, shadowOf(meaning).nextStartedActivity)
    }
}
