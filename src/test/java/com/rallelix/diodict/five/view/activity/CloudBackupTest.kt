/*
 * Runs the Settings screen's cloud backup and restore end to end. setUp prepares the app in a
 * temporary folder, starts DriveServer and empties it, signs out, and rebuilds NetworkState so it
 * listens to Robolectric's connectivity callbacks. connect then fires those callbacks to go
 * online. Each test taps a button, answers the sign-in activity through tapAndSignIn, then polls
 * with waitUntil, because results reach the screen only later, as toasts or dialogs on the main
 * looper. The assertions compare the files DriveServer holds for the reader with the local
 * favorite.db bytes and the favourites read back through FavoriteEntityHelper.
 */
package com.rallelix.diodict.five.view.activity

import android.app.Activity
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.rallelix.diodict.common.util.NetworkState
import com.rallelix.diodict.five.R
import com.rallelix.diodict.five.database.backuprestore.googledrive.DriveManager
import com.rallelix.diodict.five.database.favorite.FavoriteEntityHelper
import com.rallelix.diodict.five.database.favorite.FavoriteFolderEntity
import com.rallelix.diodict.five.database.favorite.FavoriteWordEntity
import com.rallelix.diodict.five.view.popup.MessagePopup
import driveserver.DriveServer
import localsignin.LocalSignIn
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Cloud backup and restore in Settings, against the local sign-in (stubs/localsignin) and the Drive stand-in
 * (stubs/driveserver) that Drive's host name reaches on this machine.
 */
@RunWith(RobolectricTestRunner::class)
class CloudBackupTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * LocalSignIn signs in as this account, and DriveServer files are listed under it.
     */
    private val reader = "reader@localhost"

    @Before
    fun setUp() {
        AppState.prepare(folder.root)
        DriveServer.start()
        // clear empties any files an earlier test stored, so every listing starts from nothing.
        DriveServer.clear()
        LocalSignIn.signOut()
        // As IntroActivity does at start: the network state follows the connectivity callbacks.
        NetworkState::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        NetworkState.getInstance().init(app)
    }

    /**
     * Every registered callback is told that network 1 is available. Tests that skip this call
     * stay offline, and the offline test relies on that.
     */
    private fun connect() = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks
        .forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }

    private fun openSettings() = Robolectric.buildActivity(SettingActivity::class.java).setup().get()

    /** Lets the main looper run until the Drive calls (on DriveManager's thread) have got that far. */
    private fun waitUntil(what: String, condition: () -> Boolean) {
        // Gives up after 30 seconds. Each pass runs the pending main-looper tasks and sleeps 10
        // ms; the failure message names the latest toast, so a timeout shows what the app last
        // reported.
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what (last toast: ${ShadowToast.getTextOfLatestToast()})" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun addFavorite(folderName: String, keyword: String) {
        val helper = FavoriteEntityHelper.getInstance()
        helper.add(FavoriteFolderEntity(name = folderName, date = "1"))
        // The folder's id is read back by name, and single fails if the name exists twice.
        helper.add(FavoriteWordEntity(keyword = keyword, suid = 1, dbType = 0x0101, folderId = helper.getFolderByName(folderName).single().id))
    }

    /** Taps the button and answers the sign-in screen it opens as the reader, or leaves it (cancel). */
    private fun tapAndSignIn(settings: SettingActivity, button: Int, cancel: Boolean = false) {
        settings.findViewById<View>(button).performClick()
        // The click must have started an activity for result. receiveResult hands the intent built
        // by LocalSignIn back to SettingActivity as that activity's answer.
        val signIn = shadowOf(settings).nextStartedActivityForResult
        if (cancel) {
            shadowOf(settings).receiveResult(signIn.intent, Activity.RESULT_CANCELED, LocalSignIn.cancel(signIn.intent))
        } else {
            shadowOf(settings).receiveResult(signIn.intent, Activity.RESULT_OK, LocalSignIn.signIn(signIn.intent, reader))
        }
    }

    private fun toast(id: Int) = app.getString(id)

    private fun favoriteDb() = app.getDatabasePath("favorite.db")

    @Test
    fun theFavoritesAreBackedUpToDrive() {
        addFavorite("Study", "apple")
        connect()

        tapAndSignIn(openSettings(), R.id.backup_cloud)
        // Success can only be seen as the success toast's text.
        waitUntil("the backup") { ShadowToast.getTextOfLatestToast() == toast(R.string.setting_data_success_backup) }

        val backup = DriveServer.files(reader).single()
        assertEquals("favorite.db", backup.name)
        // The upload must be byte-identical to the local favorite.db file.
        assertEquals(favoriteDb().readBytes().toList(), backup.content.toList())
    }

    @Test
    fun aBackupOverMoreThanFiveKeepsTheNewestEarlierOneAndTheNewOne() {
        addFavorite("Study", "apple")
        connect()
        // Five earlier backups under the same name, whose one-byte contents are 0 to 4.
        repeat(5) { DriveServer.add(reader, "favorite.db", "application/x-sqlite3", byteArrayOf(it.toByte())) }

        // Five earlier backups: all stay beside the new one.
        val settings = openSettings()
        tapAndSignIn(settings, R.id.backup_cloud)
        waitUntil("the sixth backup") { ShadowToast.getTextOfLatestToast() == toast(R.string.setting_data_success_backup) }
        assertEquals(6, DriveServer.files(reader).size)
        // The listing puts the newest first, so this is the backup just made. After the next
        // backup it becomes the kept earlier one, second in the listing.
        val newestEarlier = DriveServer.files(reader).first()

        // Six: the listing before the upload finds more than five, and all but its first (the newest) go.
        tapAndSignIn(settings, R.id.backup_cloud)
        // Waits on the file count, because the latest toast is already the first backup's success
        // message and waiting on it would pass at once.
        waitUntil("the old backups deleted") { DriveServer.files(reader).size == 2 }
        assertEquals(newestEarlier.id, DriveServer.files(reader)[1].id)
    }

    @Test
    fun theNewestBackupIsRestoredAfterConfirmingItsTime() {
        addFavorite("Study", "apple")
        // Closing the helper before reading the file means the bytes uploaded below are the
        // complete database.
        FavoriteEntityHelper.getInstance().close()
        DriveServer.add(reader, "favorite.db", "application/x-sqlite3", byteArrayOf(1, 2, 3))
        // Added last, so this is the newest backup; the three-byte one before it must not be the
        // one restored.
        val newest = DriveServer.add(reader, "favorite.db", "application/x-sqlite3", favoriteDb().readBytes())
        // The local favourites are then replaced with "Later" and "book", so a restore of the
        // newest backup shows up as "Study" and "apple" coming back.
        FavoriteEntityHelper.getInstance().run {
            getAllFolder().forEach { delete(it) }
        }
        addFavorite("Later", "book")
        connect()

        val settings = openSettings()
        tapAndSignIn(settings, R.id.restore_cloud)
        waitUntil("the restore's confirmation") { ShadowDialog.getLatestDialog() is MessagePopup }

        val confirm = ShadowDialog.getLatestDialog() as MessagePopup
        // The expected text is formatted from the newest file's modified time, so the dialog must
        // show that file's time.
        val pattern = android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), "yyyyMMMMdd hh:mm:ss aa")
        assertEquals(SimpleDateFormat(pattern, Locale.getDefault()).format(Date(newest.modifiedTime.toEpochMilli())),
            confirm.findViewById<TextView>(R.id.popupSecondTextView)!!.text.toString())
        // The right button confirms the restore; nothing is downloaded before it.
        confirm.findViewById<View>(R.id.rightButton)!!.performClick()
        waitUntil("the restore") { ShadowToast.getTextOfLatestToast() == toast(R.string.setting_data_success_restore) }

        assertEquals(listOf("apple"), FavoriteEntityHelper.getInstance().getAllWord().map { it.keyword })
        assertEquals(listOf("Study"), FavoriteEntityHelper.getInstance().getAllFolder().map { it.name })
    }

    @Test
    fun withNoBackupOnDriveThereIsNothingToRestore() {
        connect()

        tapAndSignIn(openSettings(), R.id.restore_cloud)
        waitUntil("the listing") { ShadowToast.getTextOfLatestToast() == toast(R.string.setting_data_none_restore) }
    }

    @Test
    fun aDownloadThatFailsLeavesTheFavoritesAsTheyWere() {
        addFavorite("Study", "apple")
        connect()
        val settings = openSettings()
        tapAndSignIn(settings, R.id.restore_cloud)
        // This pass through sign-in and listing comes before the activity's driveManager is used
        // directly; the empty-drive toast marks it done.
        waitUntil("the listing") { ShadowToast.getTextOfLatestToast() == toast(R.string.setting_data_none_restore) }
        FavoriteEntityHelper.getInstance().close()
        // Read while the helper is closed, as the baseline that the failed download must leave
        // unchanged.
        val before = favoriteDb().readBytes()

        // driveManager is private, so it is reached by reflection.
        val drive = SettingActivity::class.java.getDeclaredField("driveManager").apply { isAccessible = true }.get(settings) as DriveManager
        var result: Boolean? = null
        drive.downloadFile("no-such-backup") { result = it }
        // The callback may arrive off the main thread; the loop waits until it has set result.
        waitUntil("the download") { result != null }

        assertEquals(false, result)
        // Both the raw file and the rows read through the helper must be unchanged.
        assertArrayEquals(before, favoriteDb().readBytes())
        assertEquals(listOf("apple"), FavoriteEntityHelper.getInstance().getAllWord().map { it.keyword })
    }

    @Test
    fun offlineTheCloudButtonsTellThatThereIsNoConnection() {
        addFavorite("Study", "apple")
        val settings = openSettings()

        // connect() is never called, so NetworkState reports offline and each button shows the
        // notice instead of starting sign-in.
        listOf(R.id.backup_cloud, R.id.restore_cloud).forEach { button ->
            settings.findViewById<View>(button).performClick()

            val notice = ShadowDialog.getLatestDialog() as MessagePopup
            assertTrue(notice.isShowing)
            assertEquals(settings.getString(R.string.popup_data_not_connected_title),
                notice.findViewById<TextView>(R.id.popupFirstTextView)!!.text.toString())
            // No sign-in activity was started.
            assertNull(shadowOf(settings).nextStartedActivityForResult)
            notice.findViewById<View>(R.id.singleButton)!!.performClick()
            assertFalse(notice.isShowing)
        }
    }

    @Test
    fun aCancelledSignInBacksNothingUp() {
        addFavorite("Study", "apple")
        connect()
        val settings = openSettings()

        tapAndSignIn(settings, R.id.backup_cloud, cancel = true)
        // Runs whatever the cancelled result posted before checking that nothing happened.
        shadowOf(Looper.getMainLooper()).idle()

        // No progress fragment, no toast and no file on Drive.
        assertTrue(settings.supportFragmentManager.fragments.isEmpty()) // no progress shown
        assertNull(ShadowToast.getTextOfLatestToast())
        assertTrue(DriveServer.files(reader).isEmpty())
    }
}
