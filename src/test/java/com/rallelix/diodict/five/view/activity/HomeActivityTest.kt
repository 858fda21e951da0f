/*
 * Tests the home screen under Robolectric. Each test resets app data, grants every runtime
 * permission, and starts the app from the launcher intent through to HomeActivity. It then clicks
 * a button, card or row and checks which activity was started, with which request code and extras,
 * or which toast appeared. Recent searches and favourites are seeded through their entity helpers
 * before Home starts. The favourites test starts a second Home after adding data so that the new
 * data shows.
 */
package com.rallelix.diodict.five.view.activity

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.rallelix.diodict.common.define.powersearch.DBType
import com.rallelix.diodict.five.AppDriver
import com.rallelix.diodict.five.R
import com.rallelix.diodict.five.database.favorite.FavoriteEntityHelper
import com.rallelix.diodict.five.database.favorite.FavoriteFolderEntity
import com.rallelix.diodict.five.database.favorite.FavoriteWordEntity
import com.rallelix.diodict.five.database.recently.RecentlyEntity
import com.rallelix.diodict.five.database.recently.RecentlyEntityHelper
import com.rallelix.diodict.five.model.SearchResultItem
import com.rallelix.diodict.five.model.SearchResultList
import com.rallelix.diodict.five.permission.RuntimePermissionUtils
import com.rallelix.diodict.five.view.actionbar.BaseToolbar
import com.rallelix.diodict.five.view.cardview.FavoriteEmptyCardView
import com.rallelix.diodict.five.view.cardview.FavoriteShuffleCardView
import com.rallelix.diodict.five.view.cardview.GuideCardView
import com.rallelix.diodict.five.view.cardview.RecentlySearchCardView
import com.rallelix.diodict.five.view.helper.UIDefine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Resets app data through AppDriver, then grants every permission in
     * CHECK_NEED_RUNTIME_PERMISSION_LIST. Without the grant, start-up opens PermissionInfoActivity
     * first, as IntroActivityTest shows, and startHome would not land on Home.
     */
    @Before
    fun allowPermissionsOnFreshData() {
        AppDriver.freshData()
        shadowOf(app).grantPermissions(*RuntimePermissionUtils.CHECK_NEED_RUNTIME_PERMISSION_LIST)
    }

    /** The app started as from the launcher, up to Home. */
    private fun startHome(): HomeActivity =
        AppDriver.follow(AppDriver.launch(AppDriver.launcherIntent())) as HomeActivity

    /**
     * Finds the first direct child of the card container that is an instance of type. Nested views
     * are not searched. first throws NoSuchElementException when no such card is present, which
     * fails the test.
     */
    private fun HomeActivity.card(type: Class<out View>): View {
        val cards = findViewById<LinearLayout>(R.id.home_card_container)
        return (0 until cards.childCount).map { cards.getChildAt(it) }.first { type.isInstance(it) }
    }

    /**
     * Collects every TextView in this view's tree depth-first, a parent before its children and
     * children in index order. A view that is neither a TextView nor a ViewGroup adds nothing.
     */
    private fun View.textViews(): List<TextView> = when (this) {
        is TextView -> listOf(this)
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).textViews() }
        else -> emptyList()
    }

    /**
     * Takes, and removes, the oldest start this Home recorded through startActivityForResult, so
     * successive calls walk the starts in order.
     */
    private fun HomeActivity.nextStarted() = shadowOf(this).nextStartedActivityForResult

    @Test
    fun entriesOpenSearchFavouritesDictionariesAndSettings() {
        val home = startHome()

        // Each click is followed by exactly one nextStarted, so every assertion reads the start
        // caused by the click just above it.
        home.findViewById<View>(R.id.home_search_button).performClick()
        home.nextStarted().let {
            assertEquals(SearchListActivity::class.java.name, it.intent.component!!.className)
            assertEquals(UIDefine.EXTRA_REQUEST_ACTION_CODE_SEARCH, it.requestCode)
            assertTrue(it.intent.getBooleanExtra(UIDefine.EXTRA_KEY_SHOW_MENU, false))
        }
        home.findViewById<View>(R.id.home_favorite_button).performClick()
        assertEquals(FavoriteActivity::class.java.name, home.nextStarted().intent.component!!.className)
        home.findViewById<View>(R.id.home_manage_dict_button).performClick()
        assertEquals(ManageDictActivity::class.java.name, home.nextStarted().intent.component!!.className)
        // The settings entry is the toolbar's option icon, not part of the home layout, so it is
        // looked up inside BaseToolbar.
        home.findViewById<BaseToolbar>(R.id.toolbar).findViewById<View>(R.id.option_icon_button).performClick()
        home.nextStarted().let {
            assertEquals(SettingActivity::class.java.name, it.intent.component!!.className)
            assertEquals(UIDefine.EXTRA_REQUEST_ACTION_CODE_SETTINGS, it.requestCode)
        }
    }

    @Test
    fun recentSearchCardRerunsAWord() {
        // The second argument sets the row order: the entry given "2000" is listed above the one
        // given "1000", as the expected list shows.
        RecentlyEntityHelper.getInstance().insert(RecentlyEntity("nothingsuchword", "1000"))
        RecentlyEntityHelper.getInstance().insert(RecentlyEntity("apple", "2000"))
        val home = startHome()
        // Only TextViews with the id list_item count as rows, so any other text in the card is
        // filtered out.
        val rows = home.card(RecentlySearchCardView::class.java).textViews().filter { it.id == R.id.list_item }
        assertEquals(listOf("apple", "nothingsuchword"), rows.map { it.text.toString() })

        rows[0].performClick()
        // The click's result arrives later, so the test waits until a start is recorded. peek
        // leaves that start queued for nextStarted to take.
        AppDriver.waitFor { shadowOf(home).peekNextStartedActivityForResult() != null }
        val meaning = home.nextStarted()
        assertEquals(MeaningActivity::class.java.name, meaning.intent.component!!.className)
        // MeaningActivity receives the clicked word as a SearchResultItem under EXTRA_ARRAY_LIST.
        assertEquals("apple", (meaning.intent.getSerializableExtra("EXTRA_ARRAY_LIST") as SearchResultItem).keyword)

        // A word with no hit opens nothing and ends in the no_recently_result_msg toast, which is
        // also waited for.
        rows[1].performClick()
        AppDriver.waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.no_recently_result_msg), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun favouritesCardShowsSavedFavouritesOrTheEmptyCard() {
        // With no favourites saved, the empty card is the one shown.
        assertTrue(startHome().card(FavoriteEmptyCardView::class.java).isShown)

        val favorites = FavoriteEntityHelper.getInstance()
        // The folder is added with 0 as its id and then read back. The word is filed under the id
        // that getAllFolder returns.
        favorites.add(FavoriteFolderEntity(0, "Words", System.currentTimeMillis().toString()))
        val folder = favorites.getAllFolder().first()
        favorites.add(FavoriteWordEntity(0, "apple", 40, DBType.DEDT_NEWACE_ENGTOKOR.value, folder.id, System.currentTimeMillis().toString()))
        // A new Home is started because the first one was built before any favourite existed.
        val shuffle = startHome().card(FavoriteShuffleCardView::class.java)

        // The shuffle card shows the saved word. The is-check keeps a view that is not a TextView
        // from throwing.
        assertTrue(shuffle.findViewById<View>(R.id.shuffle_item_text).let { it is TextView && it.text == "apple" })
    }

    @Test
    fun guideCardOpensTheGuide() {
        val home = startHome()
        // A click on the guide card itself, not on a child view, opens GuideActivity with the
        // guide request code.
        home.card(GuideCardView::class.java).performClick()

        home.nextStarted().let {
            assertEquals(GuideActivity::class.java.name, it.intent.component!!.className)
            assertEquals(UIDefine.EXTRA_REQUEST_ACTION_CODE_SHOW_GUIDE, it.requestCode)
        }
    }

    @Test
    fun extrasFromThePopUpAndTheLockScreenAreHandedOn() {
        // Home is started once before HomeActivity is launched again with the extras.
        startHome()
        // The pop-up extras are a one-item result list and a DEDT_MAX result item. The test checks
        // only that the pop-up flag is handed on.
        val list = SearchResultList().apply { add(DBType.DEDT_NEWACE_ENGTOKOR, arrayListOf(SearchResultItem(DBType.DEDT_NEWACE_ENGTOKOR, "apple", 40))) }
        val fromPop = Intent(app, HomeActivity::class.java).putExtra(UIDefine.EXTRA_KEY_IS_FROM_POP, true)
            .putExtra(UIDefine.EXTRA_KEY_POP_SEARCH_RESULT, list).putExtra(UIDefine.EXTRA_KEY_POP_RESULT_ITEM, SearchResultItem(DBType.DEDT_MAX, "", 0))
        // The preview comes from a plain startActivity, so it is read with nextStartedActivity.
        // The lock-screen route below is read from the for-result queue through nextStarted.
        val preview = shadowOf(AppDriver.launch(fromPop)).nextStartedActivity
        assertEquals(PreviewListActivity::class.java.name, preview.component!!.className)
        assertTrue(preview.getBooleanExtra(UIDefine.EXTRA_KEY_IS_FROM_POP, false))

        val fromLockScreen = Intent(app, HomeActivity::class.java).putExtra(UIDefine.EXTRA_KEY_IS_FROM_LOCK_SCREEN_NOTIFICATION_CLICK, true)
        // Launching with the lock-screen flag makes Home start ManageDictActivity and pass the
        // same flag on.
        val manageDict = (AppDriver.launch(fromLockScreen) as HomeActivity).nextStarted()
        assertEquals(ManageDictActivity::class.java.name, manageDict.intent.component!!.className)
        assertTrue(manageDict.intent.getBooleanExtra(UIDefine.EXTRA_KEY_IS_FROM_LOCK_SCREEN_NOTIFICATION_CLICK, false))
    }
}
