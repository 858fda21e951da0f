package com.rallelix.diodict.five.inapp

import android.app.Activity
import android.os.Looper
import com.rallelix.diodict.billing.BillingManager
import com.rallelix.diodict.billing.api.define.SkuType
import com.rallelix.diodict.billing.api.model.Purchase
import com.rallelix.diodict.billing.api.model.SkuDetails
import com.rallelix.diodict.billing.model.RequestType
import com.rallelix.diodict.billing.store.PlayStoreStandIn
import com.rallelix.diodict.common.datainfo.AvailableDBInfo
import com.rallelix.diodict.common.define.powersearch.DBType
import com.rallelix.diodict.common.setting.DictSettings
import com.rallelix.diodict.five.InAppItem
import com.rallelix.diodict.five.database.entry.DictFileEntity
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
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DictManagerTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val reports = ArrayList<String>()
    private var purchases: List<Purchase>? = null

    @Before
    fun setUp() {
        listOf(ManageDictDBHelper::class.java, SavedFileEntityHelper::class.java).forEach {
            it.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        DictSettings.Init().setRootPath(folder.root.path)
    }

    @After
    fun tearDown() {
        DictSettings.Init().setInAppKeyData("")
    }

    /** Starts billing as a screen does and loads the lists from the purchases it reports. */
    private fun loadLists(key: String = DictSettings.KEY): BillingManager {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val billingManager = BillingManager(activity, key, object : BillingManager.BillingUpdatesListener {
            override fun onBillingClientSetupFinished(billingResponseCode: Int, requestType: RequestType) {
                reports.add("$requestType $billingResponseCode")
            }

            override fun onPurchasesUpdated(purchases: List<Purchase>) {
                reports.add("purchases ${purchases.map { it.sku }}")
                this@DictManagerTest.purchases = purchases
                DictManager.initDownloadDictList(purchases, ManageDictDBHelper.getInstance().getManageDictDB())
                DictManager.initNotDownloadDictList()
            }
        })
        shadowOf(Looper.getMainLooper()).idle()
        return billingManager
    }

    private fun entry(inAppId: String) = DictManager.mSupportDictList.single { it.mInAppId == inAppId }

    @Test
    fun withNothingBoughtTheAppStaysInSampleMode() {
        loadLists()

        assertEquals(listOf("INIT 0", "purchases []"), reports)
        assertTrue(DictSettings.isSampleDictionary)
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
        assertEquals(InAppItem.oxfordEngToEng, AvailableDBInfo.mNotDownloadDictList.first().mInAppId)
        assertTrue(DictSettings.isSampleDictionary)

        // What a finished download does (ManageDictActivity.complete).
        DictManager.addDownloadDictListItem(entry(InAppItem.oxfordEngToEng))
        DictManager.checkSampleDictMode()

        assertFalse(DictSettings.isSampleDictionary)
        assertEquals(listOf(InAppItem.oxfordEngToEng), AvailableDBInfo.mDownloadDictList.map { it.mInAppId })
        assertEquals(11, AvailableDBInfo.mNotDownloadDictList.size)
        assertEquals(listOf(DBType.DEDT_OXFORD_OALD), DictManager.getCheckedDictListDbType())
        assertEquals(listOf(ManageDictDBEntity(InAppItem.oxfordEngToEng, 0, 1, 0)), ManageDictDBHelper.getInstance().getManageDictDB())
    }

    @Test
    fun aPurchaseWithoutTheAppsKeyDoesNotCount() {
        PlayStoreStandIn.addPurchase(InAppItem.oxfordEngToEng)
        loadLists()

        assertEquals(emptyList<Purchase>(), purchases)
        assertTrue(DictManager.getPurchaseDictList().isEmpty())
    }

    @Test
    fun aDownloadedDictionaryNotPaidForIsRemoved() {
        val dictPath = DictSettings.getDictDBPath()
        File(dictPath).mkdirs()
        val oald = File(dictPath, "OxfordEngToEngDictionaryUCS2LESUIDDBwH.dat").apply { writeText("1-0-1-0\n") }
        SavedFileEntityHelper.getInstance().insertItem(DictFileEntity(oald.name, dictPath, 8, "1-0-1-0", "DEDT_OXFORD_OALD"))
        ManageDictDBHelper.getInstance().insertItem(ManageDictDBEntity(InAppItem.oxfordEngToEng, 0, 1, 0))
        DictManager.checkSampleDictMode()
        assertFalse(DictSettings.isSampleDictionary)

        loadLists()

        assertFalse(oald.exists())
        assertTrue(SavedFileEntityHelper.getInstance().getDictionaryFileNames().isEmpty())
        assertTrue(ManageDictDBHelper.getInstance().getManageDictDB().isEmpty())
        assertTrue(DictSettings.isSampleDictionary)
        assertEquals(listOf(DictManager.sampleDict), AvailableDBInfo.mDownloadDictList)
    }

    @Test
    fun theStoreSellsNothingButAPurchaseItReportsReachesTheLists() {
        val billingManager = loadLists(PlayStoreStandIn.getPublicKey())
        var prices: List<String>? = null
        billingManager.querySkuDetailsAsync(SkuType.INAPP, DictManager.getAllDictSkuList(), object : BillingManager.SkuDetailsResponseListener {
            override fun onSkuDetailsResponse(responseCode: Int, skuDetailsList: List<SkuDetails>) {
                prices = skuDetailsList.map { it.price }
            }
        })
        billingManager.initiatePurchaseFlow(InAppItem.voxEngToSpn, SkuType.INAPP)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<String>(), prices)
        assertEquals(listOf("INIT 0", "purchases []"), reports)

        // A purchase completed in the store: the whole purchase list is asked for again.
        PlayStoreStandIn.addPurchase(InAppItem.voxEngToSpn)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(InAppItem.voxEngToSpn), purchases!!.map { it.sku })
        assertEquals(listOf(InAppItem.voxEngToSpn), DictManager.getNotDownloadPurChaseDictList().map { it.mInAppId })
    }
}
