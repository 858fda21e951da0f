/*
 * Robolectric tests drive the word game bottom sheet on Home through its views and check what the
 * game shows. setUp clears two cached helper instances, copies the asset databases under a
 * temporary root, loads the engine and dictionary info, and leaves nothing bought, which is sample
 * mode. favourites() writes a small English-Korean file, registers its purchase and saves the
 * words, and must run before startHome(), because the game loads its words as Home opens. Tests
 * then expand the sheet, tap tiles, hint, next word or meaning, and read letters back from the
 * slot, tile and result layouts. tearDown destroys the engine and restores the sample flag and
 * root path.
 */
package com.rallelix.diodict.five.view.fragment.wordgame

import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.flexbox.FlexboxLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.rallelix.diodict.billing.api.model.Purchase
import com.rallelix.diodict.common.define.powersearch.DBType
import com.rallelix.diodict.common.setting.Define
import com.rallelix.diodict.common.setting.DictSettings
import com.rallelix.diodict.common.util.FileManager
import com.rallelix.diodict.dbmanager.db.DBInfoBuilder
import com.rallelix.diodict.dbmanager.dictdb.DictDBManager
import com.rallelix.diodict.engine.EngineManager
import com.rallelix.diodict.five.InAppItem
import com.rallelix.diodict.five.R
import com.rallelix.diodict.five.database.favorite.FavoriteEntityHelper
import com.rallelix.diodict.five.database.favorite.FavoriteFolderEntity
import com.rallelix.diodict.five.database.favorite.FavoriteWordEntity
import com.rallelix.diodict.five.database.managedict.ManageDictDBHelper
import com.rallelix.diodict.five.inapp.DictManager
import com.rallelix.diodict.five.model.SearchResultItem
import com.rallelix.diodict.five.view.activity.HomeActivity
import com.rallelix.diodict.five.view.activity.MeaningActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WordGameBottomFragmentTest {
    /**
     * A fresh folder per test, so copied assets and written dictionary files do not carry over
     * between tests.
     */
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * The one dictionary type used for the written file, the saved favourites and the expected
     * meaning item.
     */
    private val engKor = DBType.DEDT_NEWACE_ENGTOKOR
    /**
     * Set only by startHome(); home and every view lookup throw
     * UninitializedPropertyAccessException if a test reads them first.
     */
    private lateinit var controller: ActivityController<HomeActivity>
    private val home get() = controller.get()

    @Before
    fun setUp() {
        // Nulls the static "instance" field of both helpers through reflection, so the next
        // getInstance() does not hand back an object from an earlier test.
        listOf(FavoriteEntityHelper::class.java, ManageDictDBHelper::class.java).forEach {
            it.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        // What start-up does: the sample dictionary from the assets, the engine, the dictionary info.
        DictSettings.Init().setRootPath(folder.root.path)
        // Copies the asset database folder to the database path, after the root path has been
        // moved to the temporary folder.
        FileManager.copyAssetAll(RuntimeEnvironment.getApplication().assets, Define.DB_ROOT_FOLDER_IN_ASSETS, DictSettings.getDBFullPath())
        // Destroyed first, so getInstance() below does not return an engine loaded by an earlier
        // test.
        EngineManager.destroy()
        EngineManager.getInstance().loadLibrary()
        // Only engKor is registered, under the same file name "EngKor.dat" that favourites()
        // writes.
        DictDBManager.initDBManager(DBInfoBuilder().makeDBInfo(DBInfoBuilder.SupportDictDBFiles().apply { add(engKor, "EngKor.dat") }))
        // Nothing bought: sample mode.
        DictManager.initDownloadDictList(emptyList(), emptyList())
        DictManager.initNotDownloadDictList()
    }

    @After
    fun tearDown() {
        // Teardown undoes start-up: engine, sample flag and root path, so later test classes do
        // not see this test's folder.
        EngineManager.destroy()
        DictSettings.Init().setIsSampleDictionary(false)
        DictSettings.Init().setRootPath(Define.EXTERNAL_STORAGE_PATH)
    }

    /** The English-Korean dictionary bought and downloaded with these entries, and the words saved to the favourites. */
    private fun favourites(vararg words: Pair<String, Int>) {
        // The dictionary directory may not exist yet under a fresh temporary root.
        File(DictSettings.getDictDBPath()).mkdirs()
        // Entries are sorted by word, one per line as word, tab, suid, two tabs, then the meaning;
        // "bread" to 180 gives "bread\t180\t\t<ps>n.</ps> a bread, the BREAD number 180", which
        // the game shows as the hint "n. a ◼◼◼◼◼, the ◼◼◼◼◼ number 180".
        File(DictSettings.getDictDBPath(), "EngKor.dat").writeText("1-0-1-0\n" +
            words.sortedBy { it.first }.joinToString("") { (word, suid) -> "$word\t$suid\t\t<ps>n.</ps> a $word, the ${word.uppercase()} number $suid\n" })
        // Same list calls as setUp, now with the English-Korean purchase; the bought item is then
        // added to the download list before the sample mode is checked again.
        DictManager.initDownloadDictList(listOf(Purchase(InAppItem.newaceEngToKor)), emptyList())
        DictManager.initNotDownloadDictList()
        DictManager.addDownloadDictListItem(DictManager.mSupportDictList.single { it.mInAppId == InAppItem.newaceEngToKor })
        DictManager.checkSampleDictMode()
        save(*words)
    }

    private fun save(vararg words: Pair<String, Int>) {
        val helper = FavoriteEntityHelper.getInstance()
        // Adds the "Words" folder on every call; single() below throws unless exactly one folder
        // by that name is found.
        helper.add(FavoriteFolderEntity(name = "Words", date = "1"))
        val folderId = helper.getFolderByName("Words").single().id
        // Each word is stored with its suid and engKor's value, in the folder just found.
        words.forEach { (word, suid) -> helper.add(FavoriteWordEntity(keyword = word, suid = suid, dbType = engKor.value, folderId = folderId)) }
    }

    /**
     * Advances the main looper clock by millis and runs what falls due; with 0, only tasks already
     * due run.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Home as it opens; the game loads from a worker thread that posts back to the main thread. */
    private fun startHome() {
        // setup() takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        waitForGame()
    }

    private fun waitForGame() {
        // Up to 200 rounds of idle and a 10 ms real sleep, so work posted back from the worker
        // gets run; on timeout it returns silently and the test's asserts fail instead.
        repeat(200) {
            idle()
            if (slots.childCount > 0 || view<View>(R.id.wordgame_empty_layout).visibility == View.VISIBLE) return
            Thread.sleep(10)
        }
    }

    private fun <T : View> view(id: Int): T = home.findViewById(id)
    /**
     * The sheet is header_layout's parent; BottomSheetBehavior.from throws if that view has no
     * BottomSheetBehavior.
     */
    private val sheet get() = view<View>(R.id.header_layout).parent as View
    private val behavior get() = BottomSheetBehavior.from(sheet)
    private val slots get() = view<FlexboxLayout>(R.id.border_layout)
    private val tiles get() = view<FlexboxLayout>(R.id.input_layout)
    /**
     * Every child is read as a TextView; an empty slot reads " ".
     */
    private fun letters(layout: FlexboxLayout) = (0 until layout.childCount).map { (layout.getChildAt(it) as TextView).text.toString() }
    /**
     * The word the game holds, read from result_layout's letters.
     */
    private val answer get() = letters(view(R.id.result_layout)).joinToString("")
    private val hintText get() = view<TextView>(R.id.hint_textview).text.toString()

    /** The game expanded over Home, on these favourites. */
    private fun play(vararg words: Pair<String, Int>) {
        favourites(*words)
        startHome()
        expand()
    }

    private fun expand() {
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        // A second of looper time lets the sheet settle and its state callbacks run.
        idle(1000)
    }

    /** A tap on the views the game debounces (hint, next word, meaning), which drop a tap within CLICK_INTERVAL of the last. */
    private fun tap(id: Int) {
        // Sleeps in real time past the interval, so the tap is not dropped as a repeat of the
        // previous one.
        Thread.sleep(OnSingleClickListener.CLICK_INTERVAL + 10L)
        view<View>(id).performClick()
        idle()
    }

    private fun tapTile(letter: Char) {
        (0 until tiles.childCount).map { tiles.getChildAt(it) }.first { it.isEnabled && (it as TextView).text == letter.toString() }.performClick()
        // 400 ms of looper time for the tile to reach its slot.
        idle(400)
    }

    /**
     * Letters are tapped in order, each filling the next free slot.
     */
    private fun spell(word: String) = word.forEach { tapTile(it) }

    @Test
    fun theGameExpandsOverADimmedHomeAndBackCollapsesIt() {
        favourites("bread" to 180)
        startHome()
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, behavior.state)
        assertEquals(View.INVISIBLE, view<View>(R.id.game_content).visibility)
        // The quote is being read aloud.
        view<View>(R.id.quoteEnglishSpeakerBtn).visibility = View.GONE
        view<View>(R.id.quoteEnglishPlayPauseBtn).visibility = View.VISIBLE

        expand()
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, behavior.state)
        // The foreground's 128 dims Home by about half; collapsing sets it back to 0.
        assertEquals(128, view<FrameLayout>(R.id.home_main_layout).foreground.alpha)
        assertEquals(home.getColor(R.color.dio_word_game_status_bar), home.window.statusBarColor)
        assertEquals(View.GONE, view<View>(R.id.header_layout).visibility)
        assertEquals(View.VISIBLE, view<View>(R.id.game_content).visibility)
        assertEquals(View.VISIBLE, view<View>(R.id.mean_hint_layout).visibility)
        assertEquals(View.VISIBLE, view<View>(R.id.quoteEnglishSpeakerBtn).visibility)
        assertEquals(View.GONE, view<View>(R.id.quoteEnglishPlayPauseBtn).visibility)

        // Expanded, back collapses the sheet and leaves Home open.
        home.onBackPressed()
        idle(1000)
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, behavior.state)
        assertFalse(home.isFinishing)
        assertEquals(0, view<FrameLayout>(R.id.home_main_layout).foreground.alpha)
        assertEquals(View.VISIBLE, view<View>(R.id.header_layout).visibility)
        assertEquals(View.INVISIBLE, view<View>(R.id.game_content).visibility)

        // Collapsed, back leaves Home.
        home.onBackPressed()
        assertTrue(home.isFinishing)
    }

    @Test
    fun aFavouriteIsUnscrambledTileByTileAndTheNextWordFollows() {
        play("bread" to 180, "water" to 420)
        val first = answer
        assertTrue(first in listOf("bread", "water"))
        // The tiles are exactly the word's letters in some order, compared once both are sorted.
        assertEquals(first.toList().sorted(), letters(tiles).map { it.single() }.sorted())
        assertEquals(List(5) { " " }, letters(slots))
        // The meaning is the hint, with the word masked.
        assertEquals(if (first == "bread") "n. a ◼◼◼◼◼, the ◼◼◼◼◼ number 180" else "n. a ◼◼◼◼◼, the ◼◼◼◼◼ number 420", hintText)

        // A tile flies into the first free slot; tapping the slot sends it back.
        tapTile(first[1])
        assertEquals(first[1].toString(), letters(slots)[0])
        assertTrue(slots.getChildAt(0).isActivated)
        // One tap uses up one tile.
        assertEquals(1, (0 until tiles.childCount).count { !tiles.getChildAt(it).isEnabled })
        slots.getChildAt(0).performClick()
        idle(400)
        assertEquals(List(5) { " " }, letters(slots))
        assertTrue((0 until tiles.childCount).all { tiles.getChildAt(it).isEnabled })

        spell(first)
        // Time for the full answer to be checked and the correct view shown.
        idle(500)
        assertEquals(View.VISIBLE, view<View>(R.id.correct_view).visibility)
        assertTrue(view<TextView>(R.id.correct_text).text.toString() in listOf("Good job!", "Great!", "Awesome!"))

        // When the animation ends the other word is dealt.
        waitFor { view<View>(R.id.correct_view).visibility == View.GONE }
        assertEquals(setOf("bread", "water"), setOf(first, answer))
        assertEquals(List(5) { " " }, letters(slots))
    }

    private fun waitFor(done: () -> Boolean) {
        // Up to 100 rounds of 100 ms looper time each, returning as soon as done() holds; a
        // timeout is not itself a failure.
        repeat(100) {
            idle(100)
            if (done()) return
            Thread.sleep(10)
        }
    }

    @Test
    fun aWrongAnswerShakesAndTheSameWordIsSetAgain() {
        play("bread" to 180)
        val tilesBefore = letters(tiles)

        // "dearb" uses all five letters of "bread", so the slots fill and the wrong answer is
        // checked.
        spell("dearb")
        idle(500)
        assertEquals(View.GONE, view<View>(R.id.correct_view).visibility)
        assertEquals("dearb".map { it.toString() }, letters(slots))
        // Another second later the same word is dealt again: empty slots, the same tile order,
        // every tile enabled.
        idle(1000)
        assertEquals("bread", answer)
        assertEquals(List(5) { " " }, letters(slots))
        assertEquals(tilesBefore, letters(tiles))
        assertTrue((0 until tiles.childCount).all { tiles.getChildAt(it).isEnabled })
    }

    @Test
    fun theHintPlacesTheNextRightLetterOrMarksTheWrongOnes() {
        play("bread" to 180)

        // With every slot empty, the hint places the word's first letter, 'b'.
        tap(R.id.viewing_hint)
        idle(400)
        assertEquals(listOf("b", " ", " ", " ", " "), letters(slots))

        // 'd' lands in the second slot, where "bread" needs 'r'.
        tapTile('d')
        tap(R.id.viewing_hint)
        idle(400)
        // A wrong letter sits in the second slot: it is marked and nothing is placed.
        assertEquals(listOf("b", "d", " ", " ", " "), letters(slots))
        assertTrue(slots.getChildAt(1).isSelected)
        assertFalse(slots.getChildAt(0).isSelected)
    }

    @Test
    fun nextWordDealsAnotherFavourite() {
        play("bread" to 180, "water" to 420)
        val first = answer
        val firstHint = hintText

        tap(R.id.next_word_layout)
        assertNotEquals(first, answer)
        assertNotEquals(firstHint, hintText)
        assertEquals(List(5) { " " }, letters(slots))

        // A second tap a tenth of a second later is a repeat, and deals nothing more.
        val second = answer
        // Counts as a repeat only while CLICK_INTERVAL is longer than these 100 ms.
        Thread.sleep(100)
        view<View>(R.id.next_word_layout).performClick()
        idle()
        assertEquals(second, answer)
    }

    @Test
    fun tappingTheMeaningHintOpensTheWordsMeaning() {
        play("bread" to 180)

        tap(R.id.mean_hint_layout)
        // The intent Robolectric recorded when the meaning was opened.
        val started = shadowOf(home).nextStartedActivity
        assertEquals(MeaningActivity::class.java.name, started.component!!.className)
        // Compared by equals with an item built from engKor, the word and its suid.
        assertEquals(SearchResultItem(engKor, "bread", 180), started.getSerializableExtra("EXTRA_ARRAY_LIST"))
    }

    @Test
    fun withoutFavouritesOrWithNoneOf2To12LettersTheGameSaysSo() {
        // The favourites folder exists but holds no words, so the first message is
        // wordgame_no_word_text.
        favourites()
        startHome()
        expand()
        assertEquals(View.VISIBLE, view<View>(R.id.wordgame_empty_layout).visibility)
        assertEquals(home.getString(R.string.wordgame_no_word_text), view<TextView>(R.id.wordgame_empty_message).text.toString())
        assertEquals(0, tiles.childCount)

        // Back on Home after saving words too short and too long for the game.
        controller.pause()
        save("a" to 1, "internationalism" to 2)
        controller.resume()
        waitFor { view<TextView>(R.id.wordgame_empty_message).text.toString() == home.getString(R.string.wordgame_no_word_length_match) }
        assertEquals(home.getString(R.string.wordgame_no_word_length_match), view<TextView>(R.id.wordgame_empty_message).text.toString())
        assertEquals(View.VISIBLE, view<View>(R.id.wordgame_empty_layout).visibility)
        // With no word dealt, the hint cannot be used.
        assertFalse(view<View>(R.id.viewing_hint).isEnabled)
    }

    @Test
    fun inSampleModeTheBuiltInWordsComeFiveARoundWithThePurchasePageOnEachRefill() {
        // No favourites() call: setUp left nothing bought, so the built-in words are played.
        startHome()
        expand()
        // Normalised the same way as the answer, so the two compare equal.
        val builtIn = toeicData.map { WordGameString.normalizeKeyword(it.keyword, false) }
        val round = mutableListOf(answer)
        // The sample dictionary holds every built-in word: its meaning is the hint.
        assertTrue(hintText.isNotBlank())
        // Four more taps make a round of five distinct words, with no purchase page between them.
        repeat(4) {
            tap(R.id.next_word_layout)
            round.add(answer)
            assertEquals(View.GONE, view<View>(R.id.purchase_introduce_page).visibility)
        }
        assertEquals(5, round.toSet().size)
        assertTrue(builtIn.containsAll(round))

        // The sixth word starts a refill: a built-in word with the purchase page, which hides
        // itself within three seconds.
        tap(R.id.next_word_layout)
        assertTrue(answer in builtIn)
        assertEquals(View.VISIBLE, view<View>(R.id.purchase_introduce_page).visibility)
        assertEquals(home.getString(R.string.wordgame_not_purchase_text), view<TextView>(R.id.purchase_text).text.toString())
        idle(3000)
        assertEquals(View.GONE, view<View>(R.id.purchase_introduce_page).visibility)
    }
}
