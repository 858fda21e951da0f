/*
 * Shared fixture for the favourites screen tests. start resets the database helpers, writes and
 * registers a three-word English-Korean dictionary, and sets up the purchase state; stop undoes
 * the global settings. folder and word insert rows straight into FavoriteEntityHelper. idle
 * advances the main looper, and swipeLeft replays a drag across a RecyclerView row. start must run
 * before folder or word are used.
 */
package com.rallelix.diodict.five.view.activity

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.rallelix.diodict.billing.api.model.Purchase
import com.rallelix.diodict.billing.store.PlayStoreStandIn
import com.rallelix.diodict.common.define.powersearch.DBType
import com.rallelix.diodict.common.setting.Define
import com.rallelix.diodict.common.setting.DictSettings
import com.rallelix.diodict.dbmanager.db.DBInfoBuilder
import com.rallelix.diodict.dbmanager.dictdb.DictDBManager
import com.rallelix.diodict.engine.EngineManager
import com.rallelix.diodict.five.InAppItem
import com.rallelix.diodict.five.database.entry.SavedFileEntityHelper
import com.rallelix.diodict.five.database.favorite.FavoriteEntityHelper
import com.rallelix.diodict.five.database.favorite.FavoriteFolderEntity
import com.rallelix.diodict.five.database.favorite.FavoriteWordEntity
import com.rallelix.diodict.five.database.managedict.ManageDictDBHelper
import com.rallelix.diodict.five.inapp.DictManager
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * What start-up leaves for the favourites screens: the engine over an English-Korean dictionary
 * that was bought in the store and downloaded (an English-English one is known but not bought),
 * and fresh databases.
 */
object FavoritesTestSetup {
    val engKor = DBType.DEDT_NEWACE_ENGTOKOR

    fun start(root: File) {
        listOf(FavoriteEntityHelper::class.java, ManageDictDBHelper::class.java, SavedFileEntityHelper::class.java).forEach {
            // Nulling the static instances makes each helper's first getInstance in a test build a
            // new one.
            it.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        DictSettings.Init().setRootPath(root.path)
        val dictPath = File(DictSettings.getDictDBPath()).apply { mkdirs() }
        // Three tab-separated entries with the suids the tests pass for them: apple 40, book 140,
        // study 500.
        File(dictPath, "EngKor.dat").writeText("1-0-1-0\napple\t40\t\t<n1>1</n1>사과\nbook\t140\t\t<n1>1</n1>책\nstudy\t500\t\t<n1>1</n1>공부하다\n")
        EngineManager.destroy()
        EngineManager.getInstance().loadLibrary()
        DictDBManager.initDBManager(DBInfoBuilder().makeDBInfo(DBInfoBuilder.SupportDictDBFiles().apply {
            add(engKor, "EngKor.dat")
            // Oald.dat is registered here but neither written nor bought.
            add(DBType.DEDT_OXFORD_OALD, "Oald.dat")
        }))
        // The screens ask the store again with the app's key: the store stand-in's key is made the app's.
        PlayStoreStandIn.addPurchase(InAppItem.newaceEngToKor)
        DictSettings.Init().setInAppKeyData(PlayStoreStandIn.getPublicKey())
        // The downloaded list is built from the one purchase, then the not-downloaded list, then
        // the bought item is moved across, and the sample-mode check runs last.
        DictManager.initDownloadDictList(listOf(Purchase(InAppItem.newaceEngToKor)), emptyList())
        DictManager.initNotDownloadDictList()
        DictManager.addDownloadDictListItem(DictManager.mSupportDictList.single { it.mInAppId == InAppItem.newaceEngToKor })
        DictManager.checkSampleDictMode()
    }

    fun stop() {
        // Clears the key set in start, so a later test does not query the store with it.
        DictSettings.Init().setInAppKeyData("")
        EngineManager.destroy()
        DictSettings.Init().setIsSampleDictionary(false)
        DictSettings.Init().setRootPath(Define.EXTERNAL_STORAGE_PATH)
    }

    fun folder(name: String): Int {
        FavoriteEntityHelper.getInstance().add(FavoriteFolderEntity(name = name, date = System.currentTimeMillis().toString()))
        // The id is found by looking the folder up by name, so names must be unique within a test
        // or single() throws.
        return FavoriteEntityHelper.getInstance().getFolderByName(name).single().id
    }

    fun word(keyword: String, suid: Int, folderId: Int, dbType: DBType = engKor) {
        // The dictionary type is stored through its value field.
        FavoriteEntityHelper.getInstance().add(FavoriteWordEntity(keyword = keyword, suid = suid, dbType = dbType.value, folderId = folderId))
        Thread.sleep(2) // the list is newest first, by the time a word was saved
    }

    /**
     * With no argument it runs what is already due; a positive millis also runs tasks posted up to
     * that far ahead.
     */
    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** A finger drawn leftwards across a row, then the list drawn as the screen would. */
    fun swipeLeft(list: RecyclerView, row: View) {
        val y = row.top + row.height / 2f
        // The drag starts 10 px from the row's right edge, at its vertical middle.
        val x = row.width - 10f
        val time = SystemClock.uptimeMillis()
        fun event(action: Int, x: Float) = MotionEvent.obtain(time, SystemClock.uptimeMillis(), action, x, y, 0)
        list.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x))
        // Ten moves, each a twentieth of the row's width further, carry the finger half the row
        // leftwards: 100 px on a 200 px row. The up event ends at that same point.
        for (step in 1..10) list.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, x - step * row.width / 20f))
        list.dispatchTouchEvent(event(MotionEvent.ACTION_UP, x - row.width / 2f))
        idle(500)
        // Drawing the list onto an offscreen bitmap makes anything that positions rows during
        // drawing run before the test reads them.
        list.draw(Canvas(Bitmap.createBitmap(list.width, list.height, Bitmap.Config.ARGB_8888)))
    }
}
