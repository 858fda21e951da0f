/*
 * Tests the dictionary manager end to end. setUp starts DictFileServer, clears three singletons,
 * sets the reported free space, sets the store key, grants permissions, runs IntroActivity once
 * and connects Wi-Fi. Each test then opens ManageDictActivity, buys through PlayStoreStandIn, and
 * drives the rows and DictionaryInfoPopup by clicks. Downloads run on another thread, so waitUntil
 * alternates main-looper idling with real sleeps until its condition holds. Results are read from
 * the list rows, the ManageDict and saved-file records, the files under the DB path, sample mode,
 * toasts, and the order in which PreMatchSearchTask reports dictionaries.
 */
package com.rallelix.diodict.five.view.activity

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rallelix.diodict.billing.store.PlayStoreStandIn
import com.rallelix.diodict.common.datainfo.AvailableDBInfo
import com.rallelix.diodict.common.define.powersearch.DBType
import com.rallelix.diodict.common.setting.DictSettings
import com.rallelix.diodict.common.util.FileManager
import com.rallelix.diodict.common.util.NetworkState
import com.rallelix.diodict.five.InAppItem
import com.rallelix.diodict.five.R
import com.rallelix.diodict.five.database.entry.DictFileEntity
import com.rallelix.diodict.five.database.entry.SavedFileEntityHelper
import com.rallelix.diodict.five.database.managedict.ManageDictDBHelper
import com.rallelix.diodict.five.inapp.DictManager
import com.rallelix.diodict.five.model.NormalWordToResultList
import com.rallelix.diodict.five.model.SearchResultList
import com.rallelix.diodict.five.permission.RuntimePermissionUtils
import com.rallelix.diodict.five.search.PreMatchSearchTask
import com.rallelix.diodict.five.search.SearchUtils
import com.rallelix.diodict.five.verify.FileEntityType
import com.rallelix.diodict.five.view.adapter.ManageDictAdapter
import com.rallelix.diodict.five.view.control.ButtonProgressBar
import com.rallelix.diodict.five.view.control.managedict.ManageDictItemTouchCallBack
import com.rallelix.diodict.five.view.popup.DictionaryInfoPopup
import com.rallelix.diodict.five.view.popup.MessagePopup
import dictserver.DictFileServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/**
 * The jobs of Manage dictionaries, from start-up (IntroActivity) on, with the store stand-in and the dictionary
 * file server stand-in (stubs/dictserver) behind Define.DB_SERVER_PATH.
 */
@RunWith(RobolectricTestRunner::class)
class ManageDictActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Replaced on every open(), so activity always refers to the most recently opened screen.
     */
    private lateinit var controller: ActivityController<ManageDictActivity>
    private val activity get() = controller.get()
    /**
     * File name of the English-Korean dictionary. It is used as the server path under DB/, as the
     * local file name, and as the key of its saved-file record.
     */
    private val engKor = "NewACEEngToKorDictionaryUCS2LESUIDDBwH.dat"

    @Before
    fun setUp() {
        DictFileServer.start()
        // Uses reflection to set the static field named instance to null on each class, so these
        // singletons carry no state from an earlier test. getDeclaredField throws if a class has
        // no such field.
        listOf(ManageDictDBHelper::class.java, SavedFileEntityHelper::class.java, NetworkState::class.java).forEach {
            it.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        // Makes free-space queries on the app's external files directory report 1 shl 20 =
        // 1,048,576 blocks in total, free and available.
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 1 shl 20, 1 shl 20, 1 shl 20)
        DictSettings.Init().setInAppKeyData(PlayStoreStandIn.getPublicKey())
        shadowOf(app).grantPermissions(*RuntimePermissionUtils.CHECK_NEED_RUNTIME_PERMISSION_LIST)
        // Runs start-up once before any test opens the manager, so the sample dictionary is in
        // place. Several tests assert sample mode before they install anything.
        Robolectric.buildActivity(IntroActivity::class.java).setup()
        idle()
        connect(NetworkCapabilities.TRANSPORT_WIFI)
    }

    @After
    fun tearDown() {
        // The key and the sample flag are reset here because setUp and the tests change them.
        DictFileServer.release()
        DictSettings.Init().setInAppKeyData("")
        DictSettings.Init().setIsSampleDictionary(false)
    }

    /**
     * Each call moves the looper clock 20 ms ahead and runs whatever becomes due, so delayed posts
     * also fire.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    /** Lets the main looper run (and the clock move) until the downloader's thread has got that far. */
    private fun waitUntil(what: String, condition: () -> Boolean) {
        // The 30-second limit is measured in real time. Each pass idles the looper and then sleeps
        // 10 ms so the download thread can advance. check throws IllegalStateException naming what
        // was awaited.
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            idle()
            Thread.sleep(10)
        }
    }

    private fun connect(transport: Int) {
        // The network gets the given transport plus the internet, not-restricted, trusted, not-VPN
        // and not-VCN-managed capabilities, so it looks like a usable connection of that
        // transport.
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(transport)
        listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED,
            NetworkCapabilities.NET_CAPABILITY_TRUSTED, NetworkCapabilities.NET_CAPABILITY_NOT_VPN,
            NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED)
            .forEach { shadowOf(capabilities).addCapability(it) }
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // The network id is transport + 1. Wi-Fi (TRANSPORT_WIFI, 1) gets id 2 and mobile data
        // (TRANSPORT_CELLULAR, 0) gets id 1. idle then delivers the resulting callbacks.
        shadowOf(connectivity).setNetworkCapabilities(ShadowNetwork.newInstance(transport + 1), capabilities)
        idle()
    }

    private fun disconnect() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // Calls onLost directly on every network callback registered with ConnectivityManager.
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(ShadowNetwork.newInstance(0)) }
    }

    private fun open() {
        // Builds a new screen on each call, so a reopen after destroy starts from a new activity.
        controller = Robolectric.buildActivity(ManageDictActivity::class.java).setup()
        idle()
    }

    private val list get() = activity.findViewById<RecyclerView>(R.id.manageDictListView)

    /** The row of a dictionary (or the header of a section), scrolled into view. */
    private fun row(match: (RecyclerView.ViewHolder) -> Boolean): RecyclerView.ViewHolder {
        // Walks adapter positions in order. A position with no bound holder is scrolled to and
        // laid out once, and is skipped if it is still unbound. The first matching holder is
        // returned; AssertionError means none matched.
        for (position in 0 until list.adapter!!.itemCount) {
            val holder = list.findViewHolderForAdapterPosition(position) ?: run {
                list.scrollToPosition(position)
                idle()
                list.findViewHolderForAdapterPosition(position)
            } ?: continue
            if (match(holder)) return holder
        }
        throw AssertionError("no such row")
    }

    /**
     * The cast cannot fail, because the match checks the holder's type first.
     */
    private fun downloadedRow(inAppId: String) = row {
        it is ManageDictAdapter.ManageDictDownloadItemViewHolder && it.dictionaryData.mInAppId == inAppId
    } as ManageDictAdapter.ManageDictDownloadItemViewHolder

    private fun notDownloadedRow(inAppId: String) = row {
        it is ManageDictAdapter.ManageDictNotDownloadItemViewHolder && it.dictionaryData.mInAppId == inAppId
    } as ManageDictAdapter.ManageDictNotDownloadItemViewHolder

    private fun popup() = ShadowDialog.getLatestDialog() as DictionaryInfoPopup

    /**
     * idle lets whatever the purchase triggers on the main looper run before the test reads the
     * list or the popup.
     */
    private fun buy(inAppId: String) {
        PlayStoreStandIn.addPurchase(inAppId)
        idle()
    }

    /**
     * Opens the row's DictionaryInfoPopup and presses its download button. The popup is returned
     * so tests can follow its progress or close it.
     */
    private fun startDownload(inAppId: String): DictionaryInfoPopup {
        notDownloadedRow(inAppId).itemView.performClick()
        idle()
        return popup().apply {
            findViewById<View>(R.id.popupDownload).performClick()
            idle()
        }
    }

    private fun install(inAppId: String) {
        buy(inAppId)
        startDownload(inAppId)
        // Waits first for the dictionary's record in the ManageDict DB and then for the popup to
        // close, so the next step starts after the install has finished.
        waitUntil("$inAppId installed") { ManageDictDBHelper.getInstance().getManageDictDB().any { it.inAppId == inAppId } }
        waitUntil("the popup closed") { !popup().isShowing }
    }

    private fun entry(inAppId: String) = DictManager.mSupportDictList.single { it.mInAppId == inAppId }

    /** The checked dictionaries PreMatchSearchTask reports hits from for this word. */
    private fun searchedDictionaries(word: String): List<DBType> {
        val hits = ArrayList<DBType>()
        // Hits are collected in callback order, and the tests compare that order with the order of
        // the checked dictionaries. Spell-check results, finish and cancel are ignored.
        val task = PreMatchSearchTask(word, object : PreMatchSearchTask.CallBack {
            override fun onAddWordSearchResult(dbType: DBType, list: NormalWordToResultList) {
                hits.add(dbType)
            }

            override fun onAddSpellCheckResult(word: String, list: SearchResultList) {}
            override fun onFinish() {}
            override fun onCancel() {}
        })
        // The task's runnable runs right here on the test thread. idle then runs anything it
        // posted to the main looper.
        task.runnable.run()
        idle()
        return hits
    }

    /** The installed English-Korean file and its record as the release before the server's left them. */
    private fun installOlderRelease() {
        // Rewrites the first "1-0-2-0" in the installed file to "1-0-1-0". It then replaces the
        // file's saved-file record with one giving that older version and the new length, so the
        // file and its record agree.
        val file = dbFile("DB", engKor)
        file.writeText(file.readText().replaceFirst("1-0-2-0", "1-0-1-0"))
        SavedFileEntityHelper.getInstance().deleteItem(engKor, FileEntityType.DICTIONARY)
        SavedFileEntityHelper.getInstance().insertItem(
            DictFileEntity(engKor, DictSettings.getDictDBPath(), file.length(), "1-0-1-0", DBType.DEDT_NEWACE_ENGTOKOR.name))
    }

    /**
     * Appends folder directly to the string that getDBFullPath returns, with no separator added.
     */
    private fun dbFile(folder: String, name: String) = File(DictSettings.getDBFullPath() + folder, name)

    @Test
    fun theListShowsInstalledAndNotInstalledDictionariesWithTheirState() {
        // Buying before open means the purchase is already known when the list is built.
        buy(InAppItem.oxfordEngToEng)
        open()

        // Nothing installed: the sample dictionary, then every product, bought ones first.
        assertTrue(row { it is ManageDictAdapter.ManageDictSampleDictViewHolder }.itemView.findViewById<CheckBox>(R.id.checkBox).isChecked)
        // Every product is listed as not downloaded, and the bought one sorts first.
        assertEquals(DictManager.getAllDictSkuList().size, AvailableDBInfo.mNotDownloadDictList.size)
        assertEquals(InAppItem.oxfordEngToEng, AvailableDBInfo.mNotDownloadDictList[0].mInAppId)
        val bought = notDownloadedRow(InAppItem.oxfordEngToEng)
        assertEquals(app.getString(R.string.purchased), bought.dictPriceTextView.text.toString())
        // Only a bought product shows the download button. An unbought one shows the purchase
        // label and no button.
        assertEquals(View.VISIBLE, bought.dictDownloadButton.visibility)
        val notBought = notDownloadedRow(InAppItem.newaceEngToKor)
        assertEquals(app.getString(R.string.purchase), notBought.dictPriceTextView.text.toString())
        assertEquals(View.GONE, notBought.dictDownloadButton.visibility)

        install(InAppItem.oxfordEngToEng)

        // Once installed, the dictionary appears as a downloaded row that is checked and has no
        // updatable mark.
        val installed = downloadedRow(InAppItem.oxfordEngToEng)
        assertEquals(app.getString(R.string.oxford_eng_to_eng), installed.dictTitleTextView.text.toString())
        assertTrue(installed.dictCheckBox.isChecked)
        assertEquals(View.GONE, installed.dictUpdatableImageView.visibility)
    }

    @Test
    fun buyingGoesThroughTheStoreAndOnlyABoughtDictionaryTurnsDownloadable() {
        open()
        notDownloadedRow(InAppItem.newaceEngToKor).itemView.performClick()
        idle()
        val popup = popup()
        // An unbought product's popup starts in NEED_PURCHASE.
        assertEquals(DictionaryInfoPopup.DictionaryInfoPopupStatus.NEED_PURCHASE, popup.buttonStatus)

        // The store stand-in sells nothing: the purchase flow ends without a purchase.
        popup.findViewById<View>(R.id.popupDownload).performClick()
        idle()
        assertTrue(DictManager.mPurchaseList.isEmpty())
        assertEquals(DictionaryInfoPopup.DictionaryInfoPopupStatus.NEED_PURCHASE, popup.buttonStatus)

        // The purchase arrives while the popup is still open. Both the popup and the row update
        // without reopening the screen.
        buy(InAppItem.newaceEngToKor)

        assertEquals(listOf(InAppItem.newaceEngToKor), DictManager.mPurchaseList.map { it.sku })
        assertEquals(DictionaryInfoPopup.DictionaryInfoPopupStatus.NEED_DOWNLOAD, popup.buttonStatus)
        assertEquals(app.getString(R.string.download), popup.findViewById<ButtonProgressBar>(R.id.popupDownload).text.toString())
        assertEquals(app.getString(R.string.purchased), notDownloadedRow(InAppItem.newaceEngToKor).dictPriceTextView.text.toString())
    }

    @Test
    fun downloadingABoughtDictionaryInstallsItsFilesLeavesSampleModeAndSearchesIt() {
        open()
        assertTrue(DictSettings.isSampleDictionary)
        buy(InAppItem.newaceEngToKor)
        val popup = startDownload(InAppItem.newaceEngToKor)
        // Three waits, in order: the total size is known, the ManageDict record is written, and
        // the popup has closed.
        waitUntil("the download size") { popup.total > 0 }
        waitUntil("the download") { ManageDictDBHelper.getInstance().getManageDictDB().isNotEmpty() }
        waitUntil("the popup closed") { !popup.isShowing }

        // The sheet counted the bytes of every file up to the whole.
        assertEquals(popup.total, popup.capacity)
        // The capacity counted equals the total, and the progress bar stands at 100.
        assertEquals(100, popup.findViewById<ButtonProgressBar>(R.id.popupDownload).progress)
        assertFalse(DictSettings.isSampleDictionary)
        assertEquals(app.getString(R.string.download_complete, app.getString(R.string.newace_eng_to_kor)), ShadowToast.getTextOfLatestToast())
        // The dictionaries and the voices, lemmatiser and handwriting data of both languages, in their folders.
        assertTrue(dbFile("DB", engKor).isFile)
        assertTrue(dbFile("DB", "NewACEKorToEngDictionaryUCS2LESUIDDBwH.dat").isFile)
        assertTrue(dbFile("TTS_30", "en_us/config/config.4").isFile)
        assertTrue(dbFile("TTS_30", "ko_kr/config/config.0").isFile)
        assertTrue(dbFile("LemmaDB", "english/english_lemma.db").isFile)
        assertTrue(dbFile("LemmaDB", "icudt52l.dat").isFile)
        assertTrue(dbFile("DHWR", "dhwr.key").isFile)
        // The download directory no longer exists after the install. The saved-file record holds
        // the version "1-0-2-0".
        assertFalse(File(DictSettings.getDownloadDBFullPath()).exists())
        assertEquals("1-0-2-0", SavedFileEntityHelper.getInstance().getDictionaryDBVersion(engKor))
        assertEquals(listOf(InAppItem.newaceEngToKor), AvailableDBInfo.mDownloadDictList.map { it.mInAppId })

        // "dictionary" is in the full dictionary only, not in the sample.
        assertEquals(listOf(DBType.DEDT_NEWACE_ENGTOKOR), searchedDictionaries("dictionar"))
    }

    @Test
    fun checkingAndUncheckingChoosesTheDictionariesSearched() {
        open()
        install(InAppItem.newaceEngToKor)
        install(InAppItem.oxfordEngToEng)
        // With both dictionaries installed and checked, hits come in list order, with the
        // dictionary installed last first.
        assertEquals(listOf(DBType.DEDT_OXFORD_OALD, DBType.DEDT_NEWACE_ENGTOKOR), searchedDictionaries("dictionar"))

        // Unchecking removes the dictionary from the checked list used by search and stores
        // isChecked as 0 in its ManageDict record.
        downloadedRow(InAppItem.oxfordEngToEng).dictCheckBox.performClick()

        assertFalse(SearchUtils.getCheckedDictList().contains(DBType.DEDT_OXFORD_OALD))
        assertEquals(0, ManageDictDBHelper.getInstance().getManageDictDB().single { it.inAppId == InAppItem.oxfordEngToEng }.isChecked)
        assertEquals(listOf(DBType.DEDT_NEWACE_ENGTOKOR), searchedDictionaries("dictionar"))

        // The last checked dictionary stays checked.
        val last = downloadedRow(InAppItem.newaceEngToKor).dictCheckBox
        last.performClick()
        assertTrue(last.isChecked)
        // The refusal appears as the check_error toast, and search still covers the remaining
        // dictionary.
        assertEquals(app.getString(R.string.check_error), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(DBType.DEDT_NEWACE_ENGTOKOR), searchedDictionaries("dictionar"))
    }

    @Test
    fun draggingReordersTheInstalledDictionaries() {
        open()
        install(InAppItem.newaceEngToKor)
        install(InAppItem.oxfordEngToEng)
        assertEquals(listOf(InAppItem.oxfordEngToEng, InAppItem.newaceEngToKor), AvailableDBInfo.mDownloadDictList.map { it.mInAppId })

        // A long press on the handle starts the drag; the touch helper then moves the row onto the next one.
        val first = downloadedRow(InAppItem.oxfordEngToEng)
        val second = downloadedRow(InAppItem.newaceEngToKor)
        first.dictMoveButton.performLongClick()
        // A new ManageDictItemTouchCallBack is wired to the adapter's moveCallBack, so its onMove
        // and clearView act on the list on screen. clearView ends the drag.
        val callBack = ManageDictItemTouchCallBack().apply { moveCallBack = list.adapter!!.let { (it as ManageDictAdapter).moveCallBack } }
        assertTrue(callBack.onMove(list, first, second))
        callBack.clearView(list, first)
        idle()

        // The new order shows in memory, in the records' sortOrder, and in the order that searches
        // report.
        assertEquals(listOf(InAppItem.newaceEngToKor, InAppItem.oxfordEngToEng), AvailableDBInfo.mDownloadDictList.map { it.mInAppId })
        assertEquals(listOf(InAppItem.newaceEngToKor, InAppItem.oxfordEngToEng),
            ManageDictDBHelper.getInstance().getManageDictDB().sortedBy { it.sortOrder }.map { it.inAppId })
        assertEquals(listOf(DBType.DEDT_NEWACE_ENGTOKOR, DBType.DEDT_OXFORD_OALD), searchedDictionaries("dictionar"))
    }

    @Test
    fun theHeadersButtonExplainsTheList() {
        open()
        row { it is ManageDictAdapter.ManageDictHeaderViewHolder && it.dictToolTipImageButton.visibility == View.VISIBLE }
            .itemView.findViewById<View>(R.id.headerToolTipImageButton).performClick()
        idle()

        val tooltip = shadowOf(app).latestPopupWindow
        assertTrue(tooltip.isShowing)
        assertEquals(app.getString(R.string.manage_dict_tool_tip_text),
            tooltip.contentView.findViewById<TextView>(R.id.tooltip_textView).text.toString())
        tooltip.contentView.findViewById<View>(R.id.tooltip_xbutton).performClick()
        assertFalse(tooltip.isShowing)
    }

    @Test
    fun onWiFiANewerServerVersionIsFoundAndUpdated() {
        open()
        install(InAppItem.newaceEngToKor)
        installOlderRelease()
        // Destroying and reopening the screen runs the update check again, this time against the
        // older release on disk.
        controller.pause().stop().destroy()

        open()
        // Over Wi-Fi the check runs without any click. It sets mIsUpdatable to 1, shows the
        // updatable mark, and stores isUpdatable as 1.
        waitUntil("the update check") { AvailableDBInfo.mDownloadDictList.single().mIsUpdatable == 1 }
        val row = downloadedRow(InAppItem.newaceEngToKor)
        assertEquals(View.VISIBLE, row.dictUpdatableImageView.visibility)
        assertEquals(1, ManageDictDBHelper.getInstance().getManageDictDB().single().isUpdatable)

        row.dictLayout.performClick()
        idle()
        val popup = popup()
        // An updatable dictionary's popup starts in NEED_UPDATE, and its download button runs the
        // update.
        assertEquals(DictionaryInfoPopup.DictionaryInfoPopupStatus.NEED_UPDATE, popup.buttonStatus)
        popup.findViewById<View>(R.id.popupDownload).performClick()
        waitUntil("the update") { SavedFileEntityHelper.getInstance().getDictionaryDBVersion(engKor) == "1-0-2-0" }
        waitUntil("the popup closed") { !popup.isShowing }

        assertEquals(app.getString(R.string.update_complete, app.getString(R.string.newace_eng_to_kor)), ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, downloadedRow(InAppItem.newaceEngToKor).dictUpdatableImageView.visibility)
        // The updates directory is removed afterwards, and the file's first line again holds the
        // newer version.
        assertFalse(File(DictSettings.getUpdatesDBFullPath()).exists())
        assertEquals("1-0-2-0", dbFile("DB", engKor).readLines()[0])
    }

    @Test
    fun deletingShowsTheSizeFreedAndFallsBackToTheSampleWhenNoneIsLeft() {
        open()
        install(InAppItem.newaceEngToKor)
        downloadedRow(InAppItem.newaceEngToKor).dictLayout.performClick()
        idle()
        popup().findViewById<View>(R.id.popupDownloadDelete).performClick()
        idle()

        // The size is summed over the dictionary, voice, lemma and handwriting records while those
        // records still exist, so it can be compared with the size the confirmation shows.
        val size = SavedFileEntityHelper.getInstance().run {
            getDictionaryItems().sumOf { it.size } + getTTSItems().sumOf { it.size } +
                getLemmaDictionaryItems().sumOf { it.size } + getDHWRDictionaryItems().sumOf { it.size }
        }
        assertTrue(size > 0)
        val confirm = ShadowDialog.getLatestDialog() as MessagePopup
        val message = confirm.findViewById<TextView>(R.id.popupFirstTextView).text.toString()
        // The message gives the dictionary name followed by its size in MB in brackets, formatted
        // by FileManager.bytesToMegaText.
        assertEquals(app.getString(R.string.manage_dict_delete_title,
            app.getString(R.string.newace_eng_to_kor) + "(" + FileManager.bytesToMegaText(size) + "MB)"), message)

        // The right button confirms the deletion.
        confirm.findViewById<View>(R.id.rightButton).performClick()
        idle()

        assertTrue(DictSettings.isSampleDictionary)
        assertTrue(ManageDictDBHelper.getInstance().getManageDictDB().isEmpty())
        // With nothing left, the sample dictionary becomes the only downloaded entry and its row
        // shows again. row throws if that row is missing.
        assertEquals(listOf(DictManager.sampleDict), AvailableDBInfo.mDownloadDictList)
        assertFalse(dbFile("DB", engKor).exists())
        assertFalse(dbFile("TTS_30", "en_us/config/config.4").exists())
        assertTrue(SavedFileEntityHelper.getInstance().getDictionaryItems().isEmpty())
        assertEquals(app.getString(R.string.manage_dict_delete_msg, app.getString(R.string.newace_eng_to_kor)), ShadowToast.getTextOfLatestToast())
        row { it is ManageDictAdapter.ManageDictSampleDictViewHolder }
    }

    @Test
    fun closingTheSheetCancelsTheDownloadAndKeepsNothing() {
        open()
        buy(InAppItem.newaceEngToKor)
        // holdBody stalls the server on the English-Korean file, so the download is still running
        // when the popup is closed.
        DictFileServer.holdBody("DB/$engKor")
        val popup = startDownload(InAppItem.newaceEngToKor)
        waitUntil("the download size") { popup.total > 0 }

        popup.findViewById<View>(R.id.popupClose).performClick()
        // The hold is released after the close, so the blocked download can go on and stop. The
        // download_cancel toast shows that it has stopped.
        DictFileServer.release()
        waitUntil("the downloader to stop") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.download_cancel) }

        assertFalse(popup.isShowing)
        // Nothing from the cancelled download is kept: there are no records and no files, the
        // download directory does not exist, and sample mode stays on.
        assertTrue(ManageDictDBHelper.getInstance().getManageDictDB().isEmpty())
        assertTrue(DictSettings.isSampleDictionary)
        assertFalse(File(DictSettings.getDownloadDBFullPath()).exists())
        assertFalse(dbFile("DB", engKor).exists())
        assertTrue(SavedFileEntityHelper.getInstance().getDictionaryItems().isEmpty())
    }

    @Test
    fun offlineAndOverMobileDataTheSheetAsksFirst() {
        open()
        buy(InAppItem.newaceEngToKor)
        // The network is lost before the download is asked for, so the popup shows the
        // not-connected message and fetches no size.
        disconnect()
        val popup = startDownload(InAppItem.newaceEngToKor)
        val offline = ShadowDialog.getLatestDialog() as MessagePopup
        assertEquals(app.getString(R.string.popup_data_not_connected_title), offline.findViewById<TextView>(R.id.popupFirstTextView).text.toString())
        assertEquals(0L, popup.total)

        offline.findViewById<View>(R.id.singleButton).performClick()
        // Over mobile data the download waits for confirmation, and the total stays 0 until the
        // confirmation is given.
        connect(NetworkCapabilities.TRANSPORT_CELLULAR)
        popup.findViewById<View>(R.id.popupDownload).performClick()
        idle()
        val mobile = ShadowDialog.getLatestDialog() as MessagePopup
        assertEquals(app.getString(R.string.popup_mobile_data_connected_title), mobile.findViewById<TextView>(R.id.popupFirstTextView).text.toString())
        assertEquals(0L, popup.total)

        // Going on over mobile data downloads it.
        mobile.findViewById<View>(R.id.rightButton).performClick()
        waitUntil("the download") { ManageDictDBHelper.getInstance().getManageDictDB().isNotEmpty() }
    }

    @Test
    fun aDownloadNoLongerPaidForIsNotKept() {
        open()
        install(InAppItem.newaceEngToKor)
        // The screen is destroyed before the key is cleared, so the reopen runs without it.
        controller.pause().stop().destroy()
        // Without the store's key no purchase verifies: the store no longer vouches for the dictionary.
        DictSettings.Init().setInAppKeyData("")
        open()

        // The purchase list is empty. The installed dictionary's record, files and version record
        // are gone, and sample mode is back on.
        assertTrue(DictManager.mPurchaseList.isEmpty())
        assertTrue(ManageDictDBHelper.getInstance().getManageDictDB().isEmpty())
        assertTrue(DictSettings.isSampleDictionary)
        assertFalse(dbFile("DB", engKor).exists())
        assertNull(SavedFileEntityHelper.getInstance().getDictionaryDBVersion(engKor))
    }
}
