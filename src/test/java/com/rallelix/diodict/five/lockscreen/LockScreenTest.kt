/*
 * Tests the lock screen feature: the settings screen's switch and background choices, the
 * overlay-permission popup, the foreground service and its notification, the screen-off receiver
 * that opens the lock screen search, and the restart after boot or update. setUp prepares the app
 * state in a temporary folder and resets the three lock screen preferences, because CorePreference
 * keeps its values across tests. It also grants the overlay permission, which one test then takes
 * away. Assertions read what Robolectric's shadows record: services started or stopped, activities
 * started, dialogs shown and foreground notifications posted.
 */
package com.rallelix.diodict.five.lockscreen

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rallelix.diodict.common.setting.Define
import com.rallelix.diodict.common.setting.DictSettings
import com.rallelix.diodict.common.util.FileManager
import com.rallelix.diodict.engine.EngineManager
import com.rallelix.diodict.five.R
import com.rallelix.diodict.five.database.recently.RecentlyEntityHelper
import com.rallelix.diodict.five.preference.CorePreference
import com.rallelix.diodict.five.preference.CorePreference.PreferenceKey
import com.rallelix.diodict.five.view.activity.AppState
import com.rallelix.diodict.five.view.activity.HomeActivity
import com.rallelix.diodict.five.view.activity.MeaningActivity
import com.rallelix.diodict.five.view.helper.UIDefine
import com.rallelix.diodict.five.view.popup.OverlayPermissionPopup
import org.junit.After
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
import org.robolectric.shadows.ShadowSettings
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LockScreenTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * A getter, so each use reads the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Before
    fun setUp() {
        AppState.prepare(folder.root)
        // CorePreference keeps one store for the whole run: the lock screen's settings start at their defaults.
        CorePreference.set(PreferenceKey.SCREEN_LOCK_SERVICE_CHECK, false)
        CorePreference.set(PreferenceKey.SCREEN_LOCK_RADIO_BUTTON_DATA, true)
        CorePreference.set(PreferenceKey.SCREEN_LOCK_BACKGROUND_IMAGE, 0)
        // Granted by default so the switch starts the service without a popup; the popup test
        // turns this off itself.
        ShadowSettings.setCanDrawOverlays(true)
    }

    /**
     * One test loads the engine singleton, so it is destroyed after every test.
     */
    @After
    fun tearDown() = EngineManager.destroy()

    private fun openSettings() = Robolectric.buildActivity(LockScreenSettingActivity::class.java).setup().get()

    private fun LockScreenSettingActivity.switch() = findViewById<Switch>(R.id.lock_screen_switch)

    /**
     * Each child of candidateImageLayout is one background candidate, in display order, so
     * candidates()[2] is the third image.
     */
    private fun LockScreenSettingActivity.candidates() = findViewById<RelativeLayout>(R.id.candidateImageLayout)
        .let { layout -> (0 until layout.childCount).map { layout.getChildAt(it) } }

    /**
     * A candidate counts as chosen only when both its check image and its frame are visible.
     */
    private fun View.isMarked() = findViewById<View>(R.id.dictScreenImageCheckImageView).visibility == View.VISIBLE &&
            findViewById<FrameLayout>(R.id.frameLayout).visibility == View.VISIBLE

    /**
     * Each call takes the oldest recorded service start off the queue, and gives null when none is
     * left.
     */
    private fun startedService() = shadowOf(app).nextStartedService?.component?.className

    /**
     * create runs the service's onCreate, which is enough for it to post its foreground
     * notification.
     */
    private fun startService() = Robolectric.buildService(LockScreenService::class.java).create().get()

    @Test
    fun theSwitchStartsAndStopsTheService() {
        val settings = openSettings()
        // The switch starts off because setUp stored false for SCREEN_LOCK_SERVICE_CHECK.
        assertFalse(settings.switch().isChecked)

        settings.switch().performClick()
        assertTrue(CorePreference.get(PreferenceKey.SCREEN_LOCK_SERVICE_CHECK) as Boolean)
        assertEquals(LockScreenService::class.java.name, startedService())
        assertNull(ShadowDialog.getLatestDialog())

        settings.switch().performClick()
        assertFalse(CorePreference.get(PreferenceKey.SCREEN_LOCK_SERVICE_CHECK) as Boolean)
        assertEquals(LockScreenService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun withoutTheOverlayPermissionThePopupOpensItsSettings() {
        // Without the overlay permission the service is still started, but the popup appears. Its
        // button opens the system overlay settings for this package, with request code 3, and
        // closes the popup.
        ShadowSettings.setCanDrawOverlays(false)
        val settings = openSettings()
        settings.switch().performClick()
        assertEquals(LockScreenService::class.java.name, startedService())

        val popup = ShadowDialog.getLatestDialog() as OverlayPermissionPopup
        assertTrue(popup.isShowing)
        popup.findViewById<Button>(R.id.button_permission_settings).performClick()
        val asked = shadowOf(settings).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.intent.action)
        assertEquals(Uri.parse("package:com.rallelix.diodict.five"), asked.intent.data)
        assertEquals(3, asked.requestCode)
        assertFalse(popup.isShowing)
    }

    @Test
    fun aBackgroundIsChosenOrLeftToChance() {
        val settings = openSettings()
        settings.switch().performClick()
        // Random is the default: the candidates are dimmed and can't be chosen.
        assertTrue(settings.findViewById<RadioButton>(R.id.dict_screen_background_random_radio_button).isChecked)
        assertEquals(5, settings.candidates().size)
        assertTrue(settings.candidates().none { it.findViewById<View>(R.id.dictScreenBackgroundLayout).isEnabled })

        // Tapping candidate 2 stores index 2 and marks only that candidate.
        settings.findViewById<RadioButton>(R.id.dict_screen_background_select_radio_button).performClick()
        assertFalse(CorePreference.get(PreferenceKey.SCREEN_LOCK_RADIO_BUTTON_DATA) as Boolean)
        settings.candidates()[2].findViewById<View>(R.id.dictScreenBackgroundLayout).performClick()
        assertEquals(2, CorePreference.get(PreferenceKey.SCREEN_LOCK_BACKGROUND_IMAGE))
        assertEquals(listOf(false, false, true, false, false), settings.candidates().map { it.isMarked() })

        // Going back to random clears every mark; the stored index is not checked.
        settings.findViewById<RadioButton>(R.id.dict_screen_background_random_radio_button).performClick()
        assertTrue(CorePreference.get(PreferenceKey.SCREEN_LOCK_RADIO_BUTTON_DATA) as Boolean)
        assertTrue(settings.candidates().none { it.isMarked() })
    }

    @Test
    fun theRunningServiceShowsItsNotificationAndTheSwitchShowsItOn() {
        // The service posts one foreground notification on its own channel, and the notification
        // manager shows exactly that notification.
        val service = startService()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(LockScreenService.FOREGROUND_SERVICE_ID, shadowOf(service).lastForegroundNotificationId)
        assertEquals(LockScreenService.NOTIFICATION_CHANNEL_ID, notification.channelId)
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertEquals(listOf(notification), manager.activeNotifications.map { it.notification })

        // Reopened, the settings screen reads the switch from the running service.
        assertTrue(openSettings().switch().isChecked)
    }

    @Test
    fun theScreenTurningOffOpensTheLockScreenSearchWhereAWordOpensItsMeaning() {
        // Closes and drops the helper a previous test opened on its own database, so the lock
        // screen search opens a new one here.
        RecentlyEntityHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.run {
            (get(null) as? SQLiteOpenHelper)?.close()
            set(null, null)
        }
        // The shipped dictionary is copied into the asset DB path and the engine is loaded, so the
        // search below has something to find.
        File(DictSettings.getAssetDBPath()).mkdirs()
        FileManager.copyAssetAll(app.assets, Define.DB_ROOT_FOLDER_IN_ASSETS, DictSettings.getAssetDBPath())
        EngineManager.getInstance().loadLibrary()
        CorePreference.set(PreferenceKey.SCREEN_LOCK_RADIO_BUTTON_DATA, false)
        // Selection mode with index 3, which the test expects to show as bg_04 below.
        CorePreference.set(PreferenceKey.SCREEN_LOCK_BACKGROUND_IMAGE, 3)
        startService()

        // The running service's receiver handles screen-off. Idling the looper delivers the
        // broadcast, and the activity it starts needs FLAG_ACTIVITY_NEW_TASK because it is not
        // started from an activity.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        looper.idle()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(LockScreenMainActivity::class.java.name, opened.component!!.className)
        assertTrue(opened.getBooleanExtra(LockScreenStateReceiver.EXTRA_ON_SCREEN, false))
        assertTrue(opened.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        // Built from the recorded intent so the activity sees the same extras; it is set to show
        // over the lock screen.
        val lockScreen = Robolectric.buildActivity(LockScreenMainActivity::class.java, opened).setup().get()
        assertTrue(shadowOf(lockScreen).showWhenLocked)
        assertEquals(R.drawable.bg_04, shadowOf(lockScreen.window.decorView.background).createdFromResId)

        lockScreen.findViewById<EditText>(R.id.search_bar_editText).setText("apple")
        // The search answers asynchronously. The loop runs the looper 20 ms at a time, up to 300
        // rounds with a 10 ms real sleep each, until a row titled "apple" appears; if none
        // appears, row!! fails the test.
        var row: View? = null
        for (i in 0 until 300) {
            looper.idleFor(Duration.ofMillis(20))
            row = lockScreen.findViewById<RecyclerView?>(R.id.resultList)?.let { (0 until it.childCount).map { n -> it.getChildAt(n) } }
                ?.find { it.findViewById<TextView?>(R.id.listItemTitle)?.text?.toString() == "apple" }
            if (row != null) break
            Thread.sleep(10)
        }
        row!!.performClick()
        // Tapping a result row opens its meaning screen for a result.
        assertEquals(MeaningActivity::class.java.name, shadowOf(lockScreen).nextStartedActivityForResult.intent.component!!.className)
    }

    @Test
    fun tappingTheNotificationOpensHomeOnItsWayToTheLockScreenSettings() {
        val notification = shadowOf(startService()).lastForegroundNotification
        // The notification's RemoteViews are inflated into a throwaway FrameLayout so that its
        // layout can be clicked like a real view, which fires the notification's intent.
        val view = notification.contentView.apply(app, FrameLayout(app))
        view.findViewById<View>(R.id.lock_screen_noti_layout).performClick()
        looper.idle()

        val home = shadowOf(app).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, home.component!!.className)
        assertTrue(home.getBooleanExtra(UIDefine.EXTRA_KEY_IS_FROM_LOCK_SCREEN_NOTIFICATION_CLICK, false))
        // Checked with assertEquals, so NEW_TASK and CLEAR_TASK must be the only flags set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, home.flags)
    }

    @Test
    fun afterABootOrAnUpdateTheServiceRestartsOnlyWhenItWasOn() {
        CorePreference.set(PreferenceKey.SCREEN_LOCK_SERVICE_CHECK, true)
        // Boot completion and a package update both restart the service while the switch
        // preference is on; the action is used as the assertion message.
        for (action in listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED)) {
            app.sendBroadcast(Intent(action))
            looper.idle()
            assertEquals(action, LockScreenService::class.java.name, startedService())
        }

        CorePreference.set(PreferenceKey.SCREEN_LOCK_SERVICE_CHECK, false)
        // With the preference off, nothing is started. The null result also shows that the loop
        // above consumed every earlier start.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        looper.idle()
        assertNull(startedService())
    }
}
