/*
 * Tests start-up from the launcher intent. IntroActivity asks for runtime permissions unless they
 * are already granted, sets up the sample dictionary, and hands on to HomeActivity. In other cases
 * it returns a result to the pop-up search instead, or first offers a bought dictionary whose file
 * is missing. Every test starts on data reset by AppDriver.freshData, and each test grants
 * permissions itself unless the permission screen is what it tests.
 */
package com.rallelix.diodict.five.view.activity

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.view.View
import com.rallelix.diodict.billing.store.PlayStoreStandIn
import com.rallelix.diodict.common.datainfo.DictCheckState
import com.rallelix.diodict.common.define.powersearch.DBType
import com.rallelix.diodict.common.setting.Define
import com.rallelix.diodict.common.setting.DictSettings
import com.rallelix.diodict.dbmanager.dictdb.DictDBManager
import com.rallelix.diodict.engine.EngineManager
import com.rallelix.diodict.five.AppDriver
import com.rallelix.diodict.five.InAppItem
import com.rallelix.diodict.five.R
import com.rallelix.diodict.five.database.managedict.ManageDictDBEntity
import com.rallelix.diodict.five.database.managedict.ManageDictDBHelper
import com.rallelix.diodict.five.permission.RuntimePermissionUtils
import com.rallelix.diodict.five.view.helper.UIDefine
import com.rallelix.diodict.five.view.popup.UpdatePopup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class IntroActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use builds a new launcher intent.
     */
    private val launchIntent get() = AppDriver.launcherIntent()

    @Before
    fun freshData() = AppDriver.freshData()

    private fun grantPermissions() = shadowOf(app).grantPermissions(*RuntimePermissionUtils.CHECK_NEED_RUNTIME_PERMISSION_LIST)

    @Test
    fun startReachesHomeOnTheSampleDictionary() {
        grantPermissions()
        val intro = AppDriver.launch(launchIntent)

        assertTrue(intro is IntroActivity)
        assertTrue(AppDriver.follow(intro) is HomeActivity)
        assertTrue(intro.isFinishing)
        // After start-up the sample dictionary is in use. Its flag is set, the DB info table has
        // rows, its file is under the DB path, and the engine accepts DEDT_NEWACE_ENGTOKOR as the
        // current type.
        assertTrue(DictSettings.isSampleDictionary)
        assertFalse(DictDBManager.isDBInfoTableEmpty)
        assertTrue(File(DictSettings.getDBFullPath(), Define.DB_SAMPLE_FILE_NAME).exists())
        assertTrue(EngineManager.getInstance().setCurrentDBType(DBType.DEDT_NEWACE_ENGTOKOR))
    }

    @Test
    fun permissionScreenComesFirstAndAllowingGoesOn() {
        val intro = AppDriver.launch(launchIntent)
        // peek leaves the permission request queued, so AppDriver.follow can still take it and go
        // on to Home.
        val request = shadowOf(intro).peekNextStartedActivityForResult()

        assertEquals(PermissionInfoActivity::class.java.name, request.intent.component!!.className)
        assertEquals(UIDefine.EXTRA_REQUEST_ACTION_CODE_PERMISSION, request.requestCode)
        assertTrue(AppDriver.follow(intro) is HomeActivity)
    }

    @Test
    fun permissionScreenLeftWithoutGrantingEndsTheStart() {
        val intro = AppDriver.launch(launchIntent)
        // Here the request is taken off the queue and answered with RESULT_CANCELED, as when the
        // permission screen is left without granting.
        val request = shadowOf(intro).nextStartedActivityForResult
        shadowOf(intro).receiveResult(request.intent, Activity.RESULT_CANCELED, null)

        assertTrue(intro.isFinishing)
        assertFalse(startedHome(intro))
    }

    @Test
    fun popSearchGetsResultOkInsteadOfHome() {
        grantPermissions()
        val intent = Intent(app, IntroActivity::class.java).putExtra(UIDefine.EXTRA_KEY_IS_INTRO_FROM_POP, true)
        val controller = Robolectric.buildActivity(IntroActivity::class.java, intent)
        // The caller is set on the shadow before setup(), so it is already in place while the
        // activity is created. With the pop-up flag and a PopSearchActivity caller, start-up
        // returns RESULT_OK and finishes without starting Home.
        shadowOf(controller.get()).setCallingActivity(ComponentName(app.packageName, "com.rallelix.diodict.five.view.activity.PopSearchActivity"))
        val intro = controller.setup().get()
        AppDriver.settle()

        assertEquals(Activity.RESULT_OK, shadowOf(intro).resultCode)
        assertTrue(intro.isFinishing)
        assertFalse(startedHome(intro))
    }

    @Test
    fun aBoughtDictionaryWhoseFileIsMissingIsOfferedBeforeHome() {
        grantPermissions()
        // The key makes the added purchase count as bought. The checked ManageDict row points at a
        // dictionary whose file was never installed.
        DictSettings.Init().setInAppKeyData(PlayStoreStandIn.getPublicKey())
        PlayStoreStandIn.addPurchase(InAppItem.newaceEngToKor)
        ManageDictDBHelper.getInstance().insertItem(ManageDictDBEntity(InAppItem.newaceEngToKor, 0, DictCheckState.CHECKED.ordinal, 0))
        try {
            val intro = AppDriver.launch(launchIntent)
            // Start-up stops on an UpdatePopup instead of moving on: the popup is showing, sample
            // mode is off, and the intro is still open.
            val popup = ShadowDialog.getLatestDialog() as UpdatePopup

            assertTrue(popup.isShowing)
            assertFalse(DictSettings.isSampleDictionary)
            assertFalse(intro.isFinishing)
            // Cancelling the offer lets start-up go on to Home.
            popup.findViewById<View>(R.id.popupCancel).performClick()
            assertTrue(startedHome(intro))
        } finally {
            // Runs even when an assertion fails, so the key set above does not carry over into
            // later tests.
            DictSettings.Init().setInAppKeyData("")
        }
    }

    /**
     * Takes started activities off the queue until it is empty. any stops at the first Home match
     * and leaves later starts queued.
     */
    private fun startedHome(activity: Activity) =
        generateSequence { shadowOf(activity).nextStartedActivity }.any { it.component?.className == HomeActivity::class.java.name }
}
