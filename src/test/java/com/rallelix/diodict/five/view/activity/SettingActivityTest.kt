/*
 * Robolectric tests of SettingActivity. They cover the theme switch and the restart it causes, the
 * font-size slider and its WebView preview, the free-storage text, backing up and restoring
 * favorites through MessagePopup, the storage-permission flow, the jump to IntroActivity when
 * DictDBManager holds no dictionaries, and the entries that start other screens. setUp prepares
 * AppState with no purchases, marks external storage as mounted, and makes AsyncTasks run their
 * work inline, and tearDown undoes the executor override. Favorites are written straight through
 * FavoriteEntityHelper before the screen is opened.
 */
package com.rallelix.diodict.five.view.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.rallelix.diodict.common.setting.DictSettings
import com.rallelix.diodict.dbmanager.dictdb.DictDBManager
import com.rallelix.diodict.five.R
import com.rallelix.diodict.five.database.favorite.FavoriteEntityHelper
import com.rallelix.diodict.five.database.favorite.FavoriteFolderEntity
import com.rallelix.diodict.five.database.favorite.FavoriteWordEntity
import com.rallelix.diodict.five.lockscreen.LockScreenSettingActivity
import com.rallelix.diodict.five.preference.CorePreference
import com.rallelix.diodict.five.preference.CorePreference.PreferenceKey
import com.rallelix.diodict.five.view.control.RangeSliderView
import com.rallelix.diodict.five.view.helper.DioTheme
import com.rallelix.diodict.five.view.popup.MessagePopup
import com.rallelix.diodict.five.view.popup.PermissionAllowPopup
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SettingActivityTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Before
    fun setUp() {
        AppState.prepare(folder.root)
        // The backup and restore tests need external storage to report as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // The backup's AsyncTasks run their work at once; their results come through the main looper.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
    }

    @After
    fun tearDown() {
        // Puts back the normal AsyncTask executor so the inline one does not reach other test
        // classes.
        ShadowPausedAsyncTask.reset()
    }

    private fun openSettings() = Robolectric.buildActivity(SettingActivity::class.java).setup().get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * With resolveRefs true, resourceId is the colour resource that the theme attribute points to,
     * which is then compared with R.color values.
     */
    private fun backgroundOf(activity: SettingActivity) = TypedValue().also {
        activity.theme.resolveAttribute(R.attr.dioBackgroundColor, it, true)
    }.resourceId

    /**
     * Tests that skip this call see the permission request instead of a backup.
     */
    private fun grantStorage() =
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)

    private fun addFavorite(folderName: String, keyword: String) {
        val helper = FavoriteEntityHelper.getInstance()
        // The folder is added first so its id can be read back by name. single() throws if zero or
        // several folders have that name.
        helper.add(FavoriteFolderEntity(name = folderName, date = "1"))
        helper.add(FavoriteWordEntity(keyword = keyword, suid = 1, dbType = 0x0101, folderId = helper.getFolderByName(folderName).single().id))
    }

    private fun latestMessagePopup() = ShadowDialog.getLatestDialog() as MessagePopup

    @Test
    fun theBlackThemeRestartsSettingsAndEveryScreenOpensBlack() {
        val settings = openSettings()
        assertEquals(R.color.dio_background_white, backgroundOf(settings))

        settings.findViewById<View>(R.id.blackTheme).performClick()

        // The theme is stored as the enum's ordinal.
        assertEquals(DioTheme.BLACK.ordinal, CorePreference.get(PreferenceKey.THEME))
        // A new theme finishes Settings and starts it again, and the restarted screen is built
        // from that intent so it picks up the new theme.
        assertTrue(settings.isFinishing)
        val restart = shadowOf(settings).nextStartedActivity
        assertEquals(SettingActivity::class.java.name, restart.component!!.className)
        val restarted = Robolectric.buildActivity(SettingActivity::class.java, restart).setup().get()
        assertEquals(R.color.dio_background_black, backgroundOf(restarted))
        // Other screens, here GuideActivity, also resolve the black background.
        val guide = Robolectric.buildActivity(GuideActivity::class.java).setup().get()
        assertEquals(R.color.dio_background_black, TypedValue().also {
            guide.theme.resolveAttribute(R.attr.dioBackgroundColor, it, true)
        }.resourceId)

        // Choosing the theme already in use changes nothing.
        restarted.findViewById<View>(R.id.blackTheme).performClick()
        assertFalse(restarted.isFinishing)
    }

    @Test
    fun theFontSizeSliderResizesThePreviewAndKeepsTheSize() {
        val settings = openSettings()
        val preview = settings.findViewById<WebView>(R.id.setting_content_example_webview)
        // The preview page is loaded with loadDataWithBaseURL and defines setFontSize, which the
        // slider later calls.
        assertTrue(shadowOf(preview).lastLoadDataWithBaseURL.data.contains("function setFontSize"))
        assertEquals(16, preview.settings.defaultFontSize)

        val slider = settings.findViewById<RangeSliderView>(R.id.setting_content_example_seekbar)
        val now = SystemClock.uptimeMillis()
        // A touch on the last pixel column picks the slider's top step, which gives size 24 below.
        val right = slider.width - 1f
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, right, 10f, 0))
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, right, 10f, 0))

        assertEquals("javascript:setFontSize(24)", shadowOf(preview).lastEvaluatedJavascript)
        assertEquals(24, CorePreference.get(PreferenceKey.WEB_VIEW_FONT_SIZE))
        // A new Settings screen reads back the stored 24.
        assertEquals(24, openSettings().findViewById<WebView>(R.id.setting_content_example_webview).settings.defaultFontSize)
    }

    @Test
    fun theFreeStorageIsShownInMegabytes() {
        val shown = openSettings().findViewById<TextView>(R.id.setting_help_internal_total_storage).text.toString()
        // Digits, dots and commas before " MB", so locale number separators also match. The shown
        // text is the failure message.
        assertTrue(shown, Regex("[0-9.,]+ MB").matches(shown))
    }

    @Test
    fun favoritesAreBackedUpAfterTheWarningAndTheWarningCanBeTurnedOff() {
        grantStorage()
        addFavorite("Study", "apple")
        val settings = openSettings()

        settings.findViewById<View>(R.id.backup_sdcard).performClick()
        val warning = latestMessagePopup()
        assertTrue(warning.isShowing)
        assertEquals(settings.getString(R.string.popup_warning_do_not_show_again_title),
            warning.findViewById<TextView>(R.id.popupWarningFirstTextView)!!.text.toString())
        // Checking "don't show again" before confirming is what stores DO_NOT_SHOW_AGAIN_CHECK as
        // true.
        warning.findViewById<View>(R.id.leftWarningCheckOffButton)!!.performClick()
        warning.findViewById<View>(R.id.rightWarningButton)!!.performClick()
        // The AsyncTask already ran inline. Idling delivers the results it posted to the main
        // looper.
        idle()

        assertEquals(settings.getString(R.string.setting_data_success_backup), ShadowToast.getTextOfLatestToast())
        assertTrue(File(DictSettings.getDatabasePath(), "favorite.db").exists())
        // Restore is enabled once a backup file exists.
        assertTrue(settings.findViewById<View>(R.id.restore_sdcard).isEnabled)

        // "Don't show again": the next backup starts without the warning.
        assertEquals(true, CorePreference.get(PreferenceKey.DO_NOT_SHOW_AGAIN_CHECK))
        val shownBefore = ShadowDialog.getShownDialogs().size
        settings.findViewById<View>(R.id.backup_sdcard).performClick()
        idle()
        // Exactly one more dialog, and not a MessagePopup, so the warning was skipped.
        assertEquals(shownBefore + 1, ShadowDialog.getShownDialogs().size) // the backup's progress only
        assertFalse(ShadowDialog.getLatestDialog() is MessagePopup)
    }

    @Test
    fun aRestoreAsksWithTheBackupsTimeAndBringsTheFavoritesBack() {
        grantStorage()
        // Skips the warning so that the backup starts on the click.
        CorePreference.set(PreferenceKey.DO_NOT_SHOW_AGAIN_CHECK, true)
        addFavorite("Study", "apple")
        val settings = openSettings()
        settings.findViewById<View>(R.id.backup_sdcard).performClick()
        idle()
        val backup = File(DictSettings.getDatabasePath(), "favorite.db")
        // A fixed modification time makes the popup's date text predictable.
        backup.setLastModified(1_600_000_000_000L)
        addFavorite("Later", "book")
        // The "Later" folder exists only after the backup, so the count is 2 before the restore.
        assertEquals(2, FavoriteEntityHelper.getInstance().getFolderCount())

        settings.findViewById<View>(R.id.restore_sdcard).performClick()
        val confirm = latestMessagePopup()
        // The expected text is built with the same best pattern for the default locale, so the
        // check holds in any locale.
        val pattern = android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), "yyyyMMMMdd hh:mm:ss aa")
        assertEquals(SimpleDateFormat(pattern, Locale.getDefault()).format(Date(1_600_000_000_000L)),
            confirm.findViewById<TextView>(R.id.popupSecondTextView)!!.text.toString())
        confirm.findViewById<View>(R.id.rightButton)!!.performClick()
        idle()

        assertEquals(settings.getString(R.string.setting_data_success_restore), ShadowToast.getTextOfLatestToast())
        // The restore replaces the current favorites with the backup, so only "Study" is left.
        assertEquals(listOf("Study"), FavoriteEntityHelper.getInstance().getAllFolder().map { it.name })
    }

    @Test
    fun withoutABackupThereIsNothingToRestore() {
        grantStorage()
        CorePreference.set(PreferenceKey.DO_NOT_SHOW_AGAIN_CHECK, true)
        // Makes sure no backup file is left over.
        File(DictSettings.getDatabasePath(), "favorite.db").delete()

        openSettings().findViewById<View>(R.id.restore_sdcard).performClick()

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.setting_data_none_restore), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theStoragePermissionIsAskedAndARefusalForGoodLeadsToTheAppSettings() {
        // Storage is not granted here, so the backup click asks for the permission, with request
        // code 100.
        CorePreference.set(PreferenceKey.DO_NOT_SHOW_AGAIN_CHECK, true)
        addFavorite("Study", "apple")
        val settings = openSettings()
        val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)

        settings.findViewById<View>(R.id.backup_sdcard).performClick()
        val request = shadowOf(settings).lastRequestedPermission
        assertEquals(100, request.requestCode)
        assertEquals(permissions.toList(), request.requestedPermissions.toList())

        // Refused without "ask again": the popup offers the app's settings.
        settings.onRequestPermissionsResult(100, permissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        val popup = ShadowDialog.getLatestDialog() as PermissionAllowPopup
        assertTrue(popup.isShowing)
        popup.findViewById<View>(R.id.button_permission_settings)!!.performClick()
        val appSettings = shadowOf(settings).nextStartedActivity
        // The popup opens the app's details settings with a "package:" URI.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appSettings.action)
        assertEquals("package:" + settings.packageName, appSettings.dataString)

        // Granted there: the backup goes ahead.
        grantStorage()
        // grantStorage() runs first, so the screen's own permission check also sees the grant.
        settings.onRequestPermissionsResult(100, permissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()
        assertEquals(settings.getString(R.string.setting_data_success_backup), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun beforeTheAppIsPreparedSettingsSendsToTheIntroAndClosesCleanly() {
        // An empty dictionary map makes Settings treat the app as not yet prepared.
        DictDBManager.initDBManager(emptyMap())
        val controller = Robolectric.buildActivity(SettingActivity::class.java).setup()

        assertEquals(IntroActivity::class.java.name, shadowOf(controller.get()).nextStartedActivity.component!!.className)
        // Runs the rest of the lifecycle so the test fails if teardown throws after the redirect.
        controller.pause().stop().destroy()
    }

    @Test
    fun theEntriesOpenTheirScreens() {
        val settings = openSettings()
        // Each entry is clicked in turn, and the next started activity must be its screen.
        mapOf(
            R.id.setting_help_guide to GuideActivity::class.java,
            R.id.setting_help_feedback to FeedbackActivity::class.java,
            R.id.setting_help_app_info to AppInfoActivity::class.java,
            R.id.setting_help_abbreviation to AbbreviationActivity::class.java,
            R.id.setting_lock_screen to LockScreenSettingActivity::class.java
        ).forEach { (id, screen) ->
            settings.findViewById<View>(id).performClick()
            assertEquals(screen.name, shadowOf(settings).nextStartedActivity.component!!.className)
        }

        // Opened from the lock-screen notification, Settings goes on to the lock-screen settings.
        val fromLockScreen = Intent(RuntimeEnvironment.getApplication(), SettingActivity::class.java)
            .putExtra("EXTRA_KEY_IS_FROM_LOCK_SCREEN_NOTIFICATION_CLICK", true)
        // The extra makes Settings start the lock-screen settings as soon as it opens.
        val chained = Robolectric.buildActivity(SettingActivity::class.java, fromLockScreen).setup().get()
        assertEquals(LockScreenSettingActivity::class.java.name, shadowOf(chained).nextStartedActivity.component!!.className)
    }
}
