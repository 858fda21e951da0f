/*
 * Checks the dictionary lists that DictManager builds from store purchases. loadLists starts a
 * BillingManager on a Robolectric activity, and its purchase callback passes the rows stored by
 * ManageDictDBHelper to initDownloadDictList and then calls initNotDownloadDictList. The tests
 * then read the results through AvailableDBInfo, DictSettings and DictManager's getters. Before
 * each test the helper singletons are reset and the settings root is moved to a fresh temporary
 * folder, so no stored download carries over; after each test the in-app key data is blanked.
 */
package com.rallelix.diodict.five.inapp

import android.app.Activity
import android.os.Looper
import com.rallelix.diodict.billing.BillingManager
import com.rallelix.diodict.billing.api.model.Purchase
import com.rallelix.diodict.billing.model.RequestType
import com.rallelix.diodict.billing.store.PlayStoreStandIn
import com.rallelix.diodict.common.datainfo.AvailableDBInfo
import com.rallelix.diodict.common.define.powersearch.DBType
import com.rallelix.diodict.common.setting.DictSettings
import com.rallelix.diodict.five.InAppItem
import com.rallelix.diodict.five.database.entry.SavedFileEntityHelper
import com.rallelix.diodict.five.database.managedict.ManageDictDBEntity
import com.rallelix.diodict.five.database.managedict.ManageDictDBHelper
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
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DictManagerTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val reports = ArrayList<String>()
    /**
     * Set inside the billing callback, so it stays null until the main looper has run that
     * callback.
     */
    private var purchases: List<Purchase>? = null

    @Before
    fun setUp() {
        // Clears each helper's static instance by reflection. Each helper is then rebuilt on the
        // new root path instead of reusing the previous test's database.
        listOf(ManageDictDBHelper::class.java, SavedFileEntityHelper::class.java).forEach {
            it.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        DictSettings.Init().setRootPath(folder.root.path)
    }

    @After
    fun tearDown() {
        // Blanks the in-app key data so that whatever this test wrote does not carry into the next
        // one.
        DictSettings.Init().setInAppKeyData("")
    }

    /** Starts billing as a screen does and loads the lists from the purchases it reports. */
    private fun loadLists(key: String = DictSettings.KEY) {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        BillingManager(activity, key, object : BillingManager.BillingUpdatesListener {
            override fun onBillingClientSetupFinished(billingResponseCode: Int, requestType: RequestType) {
                reports.add("$requestType $billingResponseCode")
            }

            override fun onPurchasesUpdated(purchases: List<Purchase>) {
                reports.add("purchases ${purchases.map { it.sku }}")
                this@DictManagerTest.purchases = purchases
                // The order is kept as called here: initNotDownloadDictList takes no arguments, so
                // it works from the state the first call left.
                DictManager.initDownloadDictList(purchases, ManageDictDBHelper.getInstance().getManageDictDB())
                DictManager.initNotDownloadDictList()
            }
        })
        // Billing setup and the purchase query are posted to the main looper; idling runs them and
        // the listener before loadLists returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * single throws when the id matches no entry or more than one.
     */
    private fun entry(inAppId: String) = DictManager.mSupportDictList.single { it.mInAppId == inAppId }

    @Test
    fun withNothingBoughtTheAppStaysInSampleMode() {
        loadLists()

        // "INIT 0" is the request type and response code from setup, and the empty purchase list
        // is reported after it.
        assertEquals(listOf("INIT 0", "purchases []"), reports)
        assertTrue(DictSettings.isSampleDictionary)
        // With nothing downloaded, the sample dictionary alone fills the download list and every
        // sku is offered as not downloaded. The only checked type is DEDT_NEWACE_ENGTOKOR.
        assertEquals(listOf(DictManager.sampleDict), AvailableDBInfo.mDownloadDictList)
        assertEquals(DictManager.getAllDictSkuList(), AvailableDBInfo.mNotDownloadDictList.map { it.mInAppId })
        assertTrue(DictManager.getPurchaseDictList().isEmpty())
        assertEquals(listOf(DBType.DEDT_NEWACE_ENGTOKOR), DictManager.getCheckedDictListDbType())
        assertTrue(DictManager.getDownloadDictListDbType().isEmpty())
    }

    @Test
    fun aBoughtDictionaryComesFirstAndOnceDownloadedEndsSampleMode() {
        PlayStoreStandIn.addPurchase(InAppItem.oxfordEngToEng)
        loadLists(PlayStoreStandIn.getPublicKey())

        assertEquals(listOf(InAppItem.oxfordEngToEng), purchases!!.map { it.sku })
        assertEquals(listOf(InAppItem.oxfordEngToEng), DictManager.getPurchaseDictList().map { it.mInAppId })
        // The bought dictionary comes first in the not-downloaded list. Sample mode stays on
        // because nothing but the sample is downloaded yet.
        assertEquals(InAppItem.oxfordEngToEng, AvailableDBInfo.mNotDownloadDictList.first().mInAppId)
        assertTrue(DictSettings.isSampleDictionary)

        // What a finished download does (ManageDictActivity.complete).
        DictManager.addDownloadDictListItem(entry(InAppItem.oxfordEngToEng))
        // Called after the add, so it sees the Oxford entry in the download list and turns sample
        // mode off.
        DictManager.checkSampleDictMode()

        assertFalse(DictSettings.isSampleDictionary)
        assertEquals(listOf(InAppItem.oxfordEngToEng), AvailableDBInfo.mDownloadDictList.map { it.mInAppId })
        assertEquals(11, AvailableDBInfo.mNotDownloadDictList.size)
        assertEquals(listOf(DBType.DEDT_OXFORD_OALD), DictManager.getCheckedDictListDbType())
        // The download is also stored as exactly one row in the manage-dict database.
        assertEquals(listOf(ManageDictDBEntity(InAppItem.oxfordEngToEng, 0, 1, 0)), ManageDictDBHelper.getInstance().getManageDictDB())

        // Downloaded again (an update), it is no longer in the not-downloaded list, which keeps the others.
        DictManager.addDownloadDictListItem(entry(InAppItem.oxfordEngToEng))
        // Still 11 after the second add, so the repeated add neither puts the entry back nor
        // removes another dictionary.
        assertEquals(11, AvailableDBInfo.mNotDownloadDictList.size)
    }
}
