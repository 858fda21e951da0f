/*
 * Brings a Robolectric test to the state the screens expect, through a real BillingManager
 * answered by PlayStoreStandIn. prepare must be called before the activity under test is built.
 * Each bought SKU has to exist in DictManager.mSupportDictList, or single() throws.
 */
package com.rallelix.diodict.five.view.activity

import android.app.Activity
import android.database.sqlite.SQLiteOpenHelper
import android.os.Looper
import com.rallelix.diodict.billing.BillingManager
import com.rallelix.diodict.billing.api.model.Purchase
import com.rallelix.diodict.billing.model.RequestType
import com.rallelix.diodict.billing.store.PlayStoreStandIn
import com.rallelix.diodict.common.setting.DictSettings
import com.rallelix.diodict.dbmanager.db.DBInfoBuilder
import com.rallelix.diodict.dbmanager.dictdb.DictDBManager
import com.rallelix.diodict.five.database.entry.SavedFileEntityHelper
import com.rallelix.diodict.five.database.favorite.FavoriteEntityHelper
import com.rallelix.diodict.five.database.managedict.ManageDictDBHelper
import com.rallelix.diodict.five.dbinfo.SupportDictInfo
import com.rallelix.diodict.five.inapp.DictManager
import com.rallelix.diodict.five.preference.CorePreference
import com.rallelix.diodict.five.preference.CorePreference.PreferenceKey
import com.rallelix.diodict.five.verify.FileListManager
import com.rallelix.diodict.five.view.helper.DioTheme
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * What IntroActivity has done before any other screen opens: the paths, the dictionaries' info and
 * the purchase lists (from the store stand-in: the given products bought and downloaded, or the
 * sample dictionary when none); the preferences these screens read start at their defaults.
 */
object AppState {
    fun prepare(root: File, vararg bought: String) {
        // Each helper's static instance is closed if it is a SQLiteOpenHelper and then nulled, so
        // the old database connection is released before the next getInstance builds a new helper.
        listOf(FavoriteEntityHelper::class.java, ManageDictDBHelper::class.java, SavedFileEntityHelper::class.java).forEach {
            it.getDeclaredField("instance").apply { isAccessible = true }.run {
                (get(null) as? SQLiteOpenHelper)?.close()
                set(null, null)
            }
        }
        CorePreference.set(PreferenceKey.THEME, DioTheme.WHITE.ordinal)
        CorePreference.set(PreferenceKey.WEB_VIEW_FONT_SIZE, 16)
        CorePreference.set(PreferenceKey.DO_NOT_SHOW_AGAIN_CHECK, false)

        DictSettings.Init().setRootPath(root.path)
        val files = DBInfoBuilder.SupportDictDBFiles()
        // Each supported type is registered with the first file of its required list; a type whose
        // list is empty is skipped.
        SupportDictInfo.get().forEach { dbType ->
            FileListManager.getDBRequireFileList(dbType).firstOrNull()?.let { files.add(dbType, it) }
        }
        DictDBManager.initDBManager(DBInfoBuilder().makeDBInfo(files))

        bought.forEach { PlayStoreStandIn.addPurchase(it) }
        // BillingManager needs an Activity, and a bare one set up by Robolectric serves.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        BillingManager(activity, PlayStoreStandIn.getPublicKey(), object : BillingManager.BillingUpdatesListener {
            override fun onBillingClientSetupFinished(billingResponseCode: Int, requestType: RequestType) {}

            // The purchases and the managed-dictionary records fill the downloaded list, and the
            // not-downloaded list is built after it.
            override fun onPurchasesUpdated(purchases: List<Purchase>) {
                DictManager.initDownloadDictList(purchases, ManageDictDBHelper.getInstance().getManageDictDB())
                DictManager.initNotDownloadDictList()
            }
        })
        // Idling the main looper is what delivers the store's reply, so onPurchasesUpdated has run
        // before the lines below read the lists.
        shadowOf(Looper.getMainLooper()).idle()
        // Only once the lists exist is each bought SKU moved into the downloaded list, with
        // checkSampleDictMode run last on the complete lists.
        bought.forEach { sku -> DictManager.addDownloadDictListItem(DictManager.mSupportDictList.single { it.mInAppId == sku }) }
        DictManager.checkSampleDictMode()
    }
}
