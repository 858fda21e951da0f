/*
 * Runs the dictionary management screen: a drag-reorderable list of installed and not-installed
 * dictionaries backed by the shared lists in AvailableDBInfo, with popups to buy, download, update
 * and delete each one. onStart creates the BillingManager; its INIT setup leads to checkUpdates,
 * then an update check when Wi-Fi is connected, then a SKU price query that fills in prices and
 * refreshes the adapter. Tapping an entry opens a DictionaryInfoPopup wired to either the download
 * or the update callback set. Its startDownload either starts a purchase or asks the downloader
 * for the total size, after which progress and per-file completion flow into the matching
 * callbacks, which move files, record them and update DictManager and ManageDictDBHelper. Those
 * callbacks share purchaseDownloadPopup, validation and downloadStatusInfo, and each progress or
 * size step returns early while any of the three is null.
 */
package com.rallelix.diodict.five.view.activity

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Typeface
import android.os.Bundle
import android.provider.Settings
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.rallelix.diodict.billing.BillingManager
import com.rallelix.diodict.billing.api.define.SkuType
import com.rallelix.diodict.billing.api.model.Purchase
import com.rallelix.diodict.billing.api.model.SkuDetails
import com.rallelix.diodict.billing.model.RequestType
import com.rallelix.diodict.common.datainfo.AvailableDBInfo
import com.rallelix.diodict.common.datainfo.DictCheckState
import com.rallelix.diodict.common.datainfo.DictUpdateState
import com.rallelix.diodict.common.datainfo.DictViewState
import com.rallelix.diodict.common.datainfo.DictionaryEntry
import com.rallelix.diodict.common.define.powersearch.DBType
import com.rallelix.diodict.common.setting.DictSettings
import com.rallelix.diodict.common.util.FileManager
import com.rallelix.diodict.five.DioDictApplication
import com.rallelix.diodict.five.R
import com.rallelix.diodict.five.database.entry.SavedFileEntityHelper
import com.rallelix.diodict.five.database.managedict.ManageDictDBHelper
import com.rallelix.diodict.five.inapp.DictManager
import com.rallelix.diodict.five.validation.Validation
import com.rallelix.diodict.five.verify.FileEntityType
import com.rallelix.diodict.five.verify.FileListManager
import com.rallelix.diodict.five.verify.UpdateChecker
import com.rallelix.diodict.five.view.actionbar.BaseToolbar
import com.rallelix.diodict.five.view.adapter.ManageDictAdapter
import com.rallelix.diodict.five.view.control.ButtonProgressBar
import com.rallelix.diodict.five.view.control.managedict.ManageDictItemTouchCallBack
import com.rallelix.diodict.five.view.control.managedict.ManageDictListLayoutManager
import com.rallelix.diodict.five.view.control.tooltip.DictToolTip
import com.rallelix.diodict.five.view.helper.ActivityHelper
import com.rallelix.diodict.five.view.popup.BaseBottomPopup
import com.rallelix.diodict.five.view.popup.DictionaryInfoPopup
import com.rallelix.diodict.five.view.popup.MessagePopup
import com.rallelix.diodict.five.view.popup.PopupButtonType
import com.rallelix.diodict.five.view.popup.PopupType
import com.rallelix.downloadmanager.DownloadDefines
import com.rallelix.downloadmanager.Downloader
import com.rallelix.diodict.five.view.helper.UIDefine

/**
 * Implements BaseToolbar.ButtonClick so the settings button added in initActivity is routed to
 * onClick.
 */
class ManageDictActivity : BaseActivity(), BaseToolbar.ButtonClick {
    /**
     * Built eagerly with the activity as context and shared with the adapter, so
     * onMoveButtonCallBack can switch scrolling off before a drag starts.
     */
    private val layoutManager: ManageDictListLayoutManager = ManageDictListLayoutManager(this)
    /**
     * Replaced on every tooltip tap; only the most recent one is kept, so onConfigurationChanged
     * can dismiss it.
     */
    private var toolTip: DictToolTip? = null
    /**
     * Set in initRecyclerView, which initActivity calls; any use before that throws an
     * uninitialized-property error.
     */
    private lateinit var itemTouchHelper: ItemTouchHelper
    private lateinit var manageDictAdapter: ManageDictAdapter
    /**
     * Rebuilt for every download or update in startDownloadSizeCheck or startUpdateSizeCheck; it
     * supplies the DB types still missing and the URL and file maps handed to the downloader.
     */
    private var validation: Validation? = null
    /**
     * The single info popup on screen; showDictionaryInfoPopup dismisses the previous one before
     * replacing it, and the field is not cleared on dismiss.
     */
    private var purchaseDownloadPopup: DictionaryInfoPopup? = null
    /**
     * Created by createDeletePopup for each delete request; onDestroy checks isInitialized because
     * a delete may never have been requested.
     */
    private lateinit var deletePopup: MessagePopup
    /**
     * Null until onStart, and stays null when DictSettings.useDummyData is set, so every billing
     * call here goes through a safe call.
     */
    private var billingManager: BillingManager? = null
    private val updateChecker = UpdateChecker()
    /**
     * Byte counters for the download or update in progress; each non-purchase startDownload
     * replaces it with zeroed counters.
     */
    private var downloadStatusInfo: DownloadStatusInfo? = null

    override val resourceId: Int = R.layout.activity_manage_dict

    /**
     * Receives the adapter's row events: check toggles, drag handles, taps on not-downloaded rows,
     * taps on installed rows and tooltip taps.
     */
    private var onItemClickListener: ManageDictAdapter.ManageDictOnItemClickListener =
        object : ManageDictAdapter.ManageDictOnItemClickListener {
            override fun onCheckButtonCLick(
                view: View?,
                dictionaryEntry: DictionaryEntry,
                isChecked: Boolean
            ) {
                // Each entry in the shared downloaded list whose mInAppId matches gets the same
                // check-state ordinal as the tapped entry, and the tapped entry is written to the
                // DB once per match.
                AvailableDBInfo.mDownloadDictList.forEach {
                    if (it.mInAppId == dictionaryEntry.mInAppId) {
                        val state = if (isChecked) {
                            DictCheckState.CHECKED
                        } else {
                            DictCheckState.UNCHECKED
                        }
                        it.mIsChecked = state.ordinal
                        dictionaryEntry.mIsChecked = state.ordinal
                        ManageDictDBHelper.getInstance().updateItem(dictionaryEntry)
                    }
                }
            }

            // Scrolling is turned off before the drag starts so the list does not scroll under the
            // finger while a row is moved.
            override fun onMoveButtonCallBack(viewHolder: ManageDictAdapter.ManageDictDownloadItemViewHolder) {
                layoutManager.setScrollEnabled(false)
                itemTouchHelper.startDrag(viewHolder)
            }

            override fun onNotDownloadDictClick(
                view: View?,
                dictionaryEntry: DictionaryEntry
            ) {
                // Status precedence: NEED_PURCHASE by default, NEED_DOWNLOAD if any purchase has
                // this entry's SKU, and NEED_UPDATE over both when the entry is
                // INSTALLED_UPDATE_READY; e.g. a bought entry that is update-ready ends up
                // NEED_UPDATE.
                var status =
                    DictionaryInfoPopup.DictionaryInfoPopupStatus.NEED_PURCHASE

                for (purchase in DictManager.mPurchaseList) {
                    if (purchase.sku == dictionaryEntry.mInAppId) {
                        status =
                            DictionaryInfoPopup.DictionaryInfoPopupStatus.NEED_DOWNLOAD
                    }
                }

                if (dictionaryEntry.mIsUpdatable == DictViewState.INSTALLED_UPDATE_READY.ordinal) {
                    status =
                        DictionaryInfoPopup.DictionaryInfoPopupStatus.NEED_UPDATE
                }

                showDictionaryInfoPopup(dictionaryEntry, status)
            }

            // Installed rows show plain info unless markUpdatableEntries has flagged the entry
            // with NEED_UPDATE, which routes the popup to the update callbacks.
            override fun onPurchaseItemClick(view: View?, dictionaryEntry: DictionaryEntry) {
                var status =
                    DictionaryInfoPopup.DictionaryInfoPopupStatus.DICT_INFO

                if (dictionaryEntry.mIsUpdatable == DictUpdateState.NEED_UPDATE.updatable) {
                    status =
                        DictionaryInfoPopup.DictionaryInfoPopupStatus.NEED_UPDATE
                }

                showDictionaryInfoPopup(dictionaryEntry, status)
            }

            // A new tooltip is built on every tap; create must run before show.
            override fun onToolTipClick(view: View) {
                toolTip = DictToolTip(this@ManageDictActivity)
                toolTip!!.create(
                    R.string.manage_dict_tool_tip_text,
                    R.string.manage_dict_tool_tip_text_content_description
                )
                toolTip!!.show(view)
            }

        }

    /**
     * Filled by mNormalDownloadCallback.completeDownload, cleared in mNormalDownloadSizeCallback
     * just before each download starts, and read by complete to save one entity per finished file.
     */
    val downloadCompleteList = mutableListOf<Downloader.DownloadFileInfo>()
    /**
     * Used by every info popup whose button status is not NEED_UPDATE (see
     * showDictionaryInfoPopup).
     */
    private var downloadCallBack: DictionaryInfoPopup.CallBack = object : DictionaryInfoPopup.CallBack {
        override fun cancel() {
        }

        // Also reached from the downloader's error callbacks through the popup's callback, so
        // every failure pauses and cleans up through cancelDownload.
        override fun close() {
            cancelDownload()
        }

        // Runs on the thread that reported the last completed file; only the list refresh, dismiss
        // and toast are posted to the UI thread.
        override fun complete() {
            if (null == purchaseDownloadPopup || null == validation || null == downloadStatusInfo) {
                return
            }

            // Files are moved for the DB types this validation found missing before their entities
            // are recorded, and deleteDownloads runs only after all of them are saved.
            FileListManager.moveDownloads(validation!!.dbTypeDownload)

            // Each finished file is recorded with its local path, server base path and byte size,
            // taken from what the downloader reported.
            downloadCompleteList.forEach { data ->
                val downloadFileInfo = data.downloadUrlInfo
                val localFileFullPath = downloadFileInfo.filePath
                val serverPath = downloadFileInfo.downloadBasePath
                val contentSize = data.contentSize.toLong()
                validation!!.savedEntityDownloadFiles(
                    serverPath,
                    localFileFullPath,
                    contentSize
                )
            }

            FileListManager.deleteDownloads()

            // The entry is added to the downloaded list before sample mode is re-evaluated, so the
            // check sees the new dictionary.
            with(DictManager) {
                addDownloadDictListItem(downloadStatusInfo!!.dictionaryEntry)
                checkSampleDictMode()
            }

            runOnUiThread {
                manageDictAdapter.refreshListView()
                // The popup is dismissed only if still showing, but it is still read below for the
                // dictionary name because the field keeps its reference.
                if (purchaseDownloadPopup!!.isShowing) {
                    purchaseDownloadPopup!!.dismiss()
                }

                val toastText = String.format(
                    getString(R.string.download_complete),
                    getString(purchaseDownloadPopup!!.dictData.mDictName)
                )
                Toast.makeText(
                    this@ManageDictActivity,
                    toastText,
                    Toast.LENGTH_SHORT
                )
                    .show()
            }
        }

        override fun startDownload(
            dictionaryEntry: DictionaryEntry,
            status: DictionaryInfoPopup.DictionaryInfoPopupStatus
        ) {

            // Purchase and download are separate steps: a purchase result arrives later in
            // onPurchasesUpdated, which switches the popup button to NEED_DOWNLOAD, and a second
            // press comes back here on the download path.
            if (status == DictionaryInfoPopup.DictionaryInfoPopupStatus.NEED_PURCHASE) {
                billingManager?.initiatePurchaseFlow(
                    dictionaryEntry.mInAppId,
                    SkuType.INAPP
                )
            } else {
                // Counters start at zero so progress from an earlier, cancelled attempt is not
                // carried over.
                downloadStatusInfo = DownloadStatusInfo(
                    dictionaryEntry,
                    0,
                    0,
                    0
                )
                startDownloadSizeCheck(dictionaryEntry)
            }
        }
    }

    /**
     * Same role as downloadCompleteList, but for update files; filled by mUpdateCallback and
     * cleared in mUpdateSizeCallback.
     */
    val updateCompleteList = mutableListOf<Downloader.DownloadFileInfo>()
    /**
     * Chosen by showDictionaryInfoPopup only when the popup's button status is NEED_UPDATE.
     */
    private var updateCallBack: DictionaryInfoPopup.CallBack = object : DictionaryInfoPopup.CallBack {
        override fun cancel() {
        }

        override fun close() {
            cancelUpdate()
        }

        // Runs on the downloader's thread, like the download variant, and posts only UI work to
        // the main thread.
        override fun complete() {
            if (null == purchaseDownloadPopup || null == validation || null == downloadStatusInfo) {
                return
            }

            // Moves the files of every pending update known to updateChecker, not only this
            // dictionary's, then records and deletes them in the same order as a normal download.
            FileListManager.moveUpdates(updateChecker.getUpdateListAll())

            updateCompleteList.forEach { data ->
                val downloadFileInfo = data.downloadUrlInfo
                val localFileFullPath = downloadFileInfo.filePath
                val serverPath = downloadFileInfo.downloadBasePath
                val contentSize = data.contentSize.toLong()
                validation!!.savedEntityUpdateFiles(
                    serverPath,
                    localFileFullPath,
                    contentSize
                )
            }
            
            FileListManager.deleteUpdates()

            // Requires the updated entry to be in the adapter's list under the same mInAppId; find
            // returns null otherwise and !! throws.
            val dictItem = manageDictAdapter.mDownloadDictList.find { dictionaryEntry ->
                dictionaryEntry.mInAppId == downloadStatusInfo!!.dictionaryEntry.mInAppId
            }!!
            // Clearing the update flag on the adapter's entry makes the refreshed row stop
            // offering an update.
            dictItem.mIsUpdatable = DictUpdateState.NO_NEED_UPDATED.updatable
            ManageDictDBHelper.getInstance().updateItem(downloadStatusInfo!!.dictionaryEntry)

            DictManager.checkSampleDictMode()

            runOnUiThread {
                manageDictAdapter.refreshListView()
                if (purchaseDownloadPopup!!.isShowing) {
                    purchaseDownloadPopup!!.dismiss()
                }

                val toastText = String.format(
                    getString(R.string.update_complete),
                    getString(purchaseDownloadPopup!!.dictData.mDictName)
                )
                Toast.makeText(
                    this@ManageDictActivity,
                    toastText,
                    Toast.LENGTH_SHORT
                )
                    .show()
            }
        }

        override fun startDownload(
            dictionaryEntry: DictionaryEntry,
            status: DictionaryInfoPopup.DictionaryInfoPopupStatus
        ) {

            if (status == DictionaryInfoPopup.DictionaryInfoPopupStatus.NEED_PURCHASE) {
                billingManager?.initiatePurchaseFlow(
                    dictionaryEntry.mInAppId,
                    SkuType.INAPP
                )
            } else {
                downloadStatusInfo = DownloadStatusInfo(
                    dictionaryEntry,
                    0,
                    0,
                    0
                )
                startUpdateSizeCheck(dictionaryEntry, status)
            }
        }
    }

    /**
     * Dispatches billing setup results: INIT starts the update and price chain, PURCHASE_ERROR
     * opens account settings, and RE_REQUEST rebuilds the lists from the saved DB.
     */
    private var mBillingUpdatesListener = object : BillingManager.BillingUpdatesListener {
        override fun onBillingClientSetupFinished(
            billingResponseCode: Int,
            requestType: RequestType
        ) {
            when (requestType) {
                RequestType.INIT -> {
                    checkUpdates()
                }
                RequestType.PURCHASE_ERROR -> {
                    openAddAccountSettings()
                }
                RequestType.RE_REQUEST -> {
                    // Rebuilt with no purchases, from the saved management DB alone, then the
                    // not-downloaded list is derived and the adapter refreshed.
                    DictManager.initDownloadDictList(
                        emptyList(),
                        ManageDictDBHelper.getInstance().getManageDictDB()
                    )
                    DictManager.initNotDownloadDictList()
                    manageDictAdapter.refreshListView()
                }
                else -> {}
            }
        }

        // The lists are rebuilt and prices re-queried only when hasPurchaseChanged reports a
        // difference, so repeated identical purchase results cost nothing.
        override fun onPurchasesUpdated(purchases: List<Purchase>) {
            val hasChanged = hasPurchaseChanged(
                DictManager.mPurchaseList, purchases
            )

            if (hasChanged) {
                with(DictManager) {
                    initDownloadDictList(
                        purchases,
                        ManageDictDBHelper.getInstance().getManageDictDB()
                    )
                    initNotDownloadDictList()

                    billingManager?.querySkuDetailsAsync(
                        SkuType.INAPP,
                        getAllDictSkuList(),
                        querySkuDetailAsyncListener
                    )
                }
            }

            // currentItem holds the popup's SKU when it appears among the purchases; with no popup
            // mInAppId is null and the filter finds nothing.
            val purchasedItems = purchases.map { it.sku }
            val mInAppId = purchaseDownloadPopup?.dictData?.mInAppId
            val currentItem = purchasedItems.filter { item ->
                item == mInAppId
            }

            // Only a showing popup, after a real change that includes its SKU, has its button
            // relabelled to Download and its status set so the next press takes the download path.
            if (purchaseDownloadPopup != null && purchaseDownloadPopup!!.isShowing && hasChanged) {
                if (currentItem.isNotEmpty()) {
                    purchaseDownloadPopup!!.findViewById<ButtonProgressBar>(R.id.popupDownload).text =
                        getString(R.string.download)
                    purchaseDownloadPopup!!.buttonStatus =
                        DictionaryInfoPopup.DictionaryInfoPopupStatus.NEED_DOWNLOAD
                }
            }
        }
    }

    /**
     * Handles the delete button in the info popup by preparing and showing a confirmation whose
     * title includes the space that would be freed.
     */
    private var dictionaryInfoPopupCallBack = object : DictionaryInfoPopup.ButtonCallBack {

        override fun dictDeleteButtonClick(
            popup: DictionaryInfoPopup,
            skuName: String
        ) {

            // Carried to onRightClick as a tag on the delete popup's button view.
            val deletePopupInfo = DeletePopupInfo(
                popup.dictData.mSourceLanguageDBType,
                popup.dictData.mTargetLanguageDBType,
                skuName
            )

            // Bytes of only those files that no other saved dictionary needs, computed with the
            // same selection deleteDictFiles uses.
            val totalSize = calculateDictSize(
                popup.dictData.mSourceLanguageDBType,
                popup.dictData.mTargetLanguageDBType
            )

            Log.i(this@ManageDictActivity.localClassName, "totalSize $totalSize")

            createDeletePopup(deletePopupInfo)

            val title = buildDeleteMessage(popup.dictData.mDictName, totalSize)
            val subTitle = getString(R.string.manage_dict_delete_subtitle)

            showDeletePopup(title, subTitle)
        }

    }

    /**
     * Left button cancels; right button performs the deletion described by the tag set in
     * createDeletePopup.
     */
    private val deletePopupClickListener = object : BaseBottomPopup.OnButtonClickListener {
        override fun onLeftClick() {
            deletePopup.dismiss()
        }

        override fun onRightClick() {
            // The cast relies on createDeletePopup having tagged this view before the popup was
            // shown.
            val deleteInfo =
                deletePopup.findViewById<View>(R.id.popupButtonView).getTag(R.id.popupButtonView) as DeletePopupInfo

            // Looked up before the delete steps; !! requires an installed entry with this source
            // DB type.
            val mDictName = AvailableDBInfo.mDownloadDictList
                .find { it.mSourceLanguageDBType == deleteInfo.sourceDBType }!!
                .mDictName

            // Order: files first, then the DB row keyed by SKU, then the info popup's entry joins
            // the not-downloaded list; the last step requires purchaseDownloadPopup to be
            // non-null.
            deleteDictFiles(deleteInfo.sourceDBType, deleteInfo.targetDBType)
            ManageDictDBHelper.getInstance().deleteItem(deleteInfo.skuName)
            DictManager.addNotDownloadDictListItem(purchaseDownloadPopup!!.dictData)

            // With no saved dictionary left, the sample dictionary is appended and sample mode
            // switched on, so the list is never empty.
            if (ManageDictDBHelper.getInstance().getManageDictDB().isEmpty()) {
                AvailableDBInfo.mDownloadDictList.add(DictManager.sampleDict)
                DictSettings.Init().setIsSampleDictionary(true)
            }

            val checkItems = AvailableDBInfo.mDownloadDictList.filter { item ->
                item.mIsChecked == DictCheckState.CHECKED.ordinal
            }

            // Keep at least one dictionary checked
            if ((AvailableDBInfo.mDownloadDictList.size >= 1) && checkItems.isEmpty()) {
                // For example, deleting the only checked dictionary of three leaves two unchecked;
                // the first in the list becomes checked and is saved.
                AvailableDBInfo.mDownloadDictList[0].mIsChecked = DictCheckState.CHECKED.ordinal
                ManageDictDBHelper.getInstance().updateItem(AvailableDBInfo.mDownloadDictList[0])
            }

            manageDictAdapter.notifyDataSetChanged()
            deletePopup.dismiss()

            // The info popup is closed as well, since the dictionary it described is gone.
            if (null != purchaseDownloadPopup) {
                purchaseDownloadPopup?.dismiss()
            }

            val toastMsg = resources.getString(R.string.manage_dict_delete_msg)
            val msg = String.format(toastMsg, resources.getString(mDictName))

            Toast.makeText(this@ManageDictActivity, msg, Toast.LENGTH_SHORT)
                .show()
        }
    }

    /**
     * Flags entries only for a non-empty UPDATE result, but always continues to the price query,
     * the same query checkUpdates runs without Wi-Fi, so prices load either way.
     */
    private val updateCheckerCallback = object : UpdateChecker.UpdateCheckerCallback {
        override fun update(downloadInfo: Validation.DownloadInfo) {
            if (downloadInfo.downloadTypes == Validation.DownloadTypes.UPDATE && downloadInfo.downloadList.size > 0) {
                markUpdatableEntries(downloadInfo)
            }

            billingManager?.querySkuDetailsAsync(
                SkuType.INAPP,
                DictManager.getAllDictSkuList(),
                querySkuDetailAsyncListener
            )
        }
    }

    /**
     * Second step of a download: once the total size is known, the popup is reset, stale entities
     * removed, the completion list cleared and the real download started with
     * mNormalDownloadCallback.
     */
    private val mNormalDownloadSizeCallback = object : Downloader.DownloadSizeCallback {

        override fun notifyTotalSize(size: Long) {
            if (null == purchaseDownloadPopup || null == validation || null == downloadStatusInfo) {
                return
            }

            // Stored before posting, so the UI block and later progress reports share the same
            // total.
            downloadStatusInfo!!.totalSize = size

            runOnUiThread {
                purchaseDownloadPopup!!.total = downloadStatusInfo!!.totalSize
                purchaseDownloadPopup!!.capacity = 0
                purchaseDownloadPopup!!.progress = 0
            }
            // Saved records for these DB types are removed before downloading; complete saves
            // fresh ones for the files that finish.
            val dbTypeDownload = validation!!.dbTypeDownload
            FileListManager.deleteEntity(dbTypeDownload)

            downloadCompleteList.clear()
            downloader.startDownload(
                validation!!.getDownloadMap(dbTypeDownload),
                mNormalDownloadCallback
            )
        }

        // Storage shortage gets its own long message; every other size error shows the generic
        // cancel message.
        override fun errorOccur(errorCode: DownloadDefines.RETURN_ERROR) {
            runOnUiThread {
                Log.e("DioDict5", "ManageDictActivity mNormalDownloadSizeCallback $errorCode DownloadSizeCallback errorOccur")

                val toast = if (errorCode == DownloadDefines.RETURN_ERROR.NO_ENOUGH_MEMORY) {
                    Toast.makeText(
                        this@ManageDictActivity,
                        R.string.download_not_enough_storage,
                        Toast.LENGTH_LONG
                    )
                } else {
                    Toast.makeText(
                        this@ManageDictActivity,
                        getString(R.string.download_cancel),
                        Toast.LENGTH_SHORT
                    )
                }
                toast.show()
            }

            // Goes through the popup's callback, which for this path is downloadCallBack, so
            // cancelDownload pauses and cleans up before the popup closes.
            purchaseDownloadPopup?.callback?.close()
            purchaseDownloadPopup?.dismiss()
        }
    }

    /**
     * Turns per-file progress into cumulative progress for the popup and triggers complete once
     * the cumulative count reaches the total.
     */
    private val mNormalDownloadCallback = object : Downloader.DownloadDataCallback {
        override fun notifyDownloadProgress(progress: Long, total: Long) {
            if (null == purchaseDownloadPopup || null == validation || null == downloadStatusInfo) {
                return
            }

            // progress is per file; add only the delta since the last report
            downloadStatusInfo!!.currentSize += (progress - downloadStatusInfo!!.oldCurrent)
            // Example: total 200 bytes; file A reports 50 then 100 (its end) giving 50 and 100;
            // file B then reports 40 giving 140 and 70 percent.
            val percentage =
                downloadStatusInfo!!.currentSize.toFloat() / downloadStatusInfo!!.totalSize * 100

            DioDictApplication.logI(
                "DioDict5",
                "ManageDictActivity mNormalDownloadCallback notifyDownloadProgress : total -> ${downloadStatusInfo!!.totalSize}  currentSize -> ${downloadStatusInfo!!.currentSize}  percentage -> $percentage"
            )

            runOnUiThread {
                purchaseDownloadPopup!!.total = downloadStatusInfo!!.totalSize
                purchaseDownloadPopup!!.capacity = downloadStatusInfo!!.currentSize
                purchaseDownloadPopup!!.progress = percentage.toInt()
            }
            // Reset to zero when a file reports its own end, so the next file's first report
            // counts from zero instead of subtracting the previous file's size.
            downloadStatusInfo!!.oldCurrent = progress
            if (progress == total) {
                downloadStatusInfo!!.oldCurrent = 0
            }
        }

        override fun completeDownload(downloadFileInfo: Downloader.DownloadFileInfo) {
            DioDictApplication.logI(
                "DioDict5",
                "ManageDictActivity mNormalDownloadCallback completeDownload :  " +
                        "fileName -> ${downloadFileInfo.fileName}  " +
                        "contentSize -> ${downloadFileInfo.contentSize}  " +
                        "currentOffSet -> ${downloadFileInfo.currentOffSet}  " +
                        "success -> ${downloadFileInfo.success}"
            )
            // Completion fires only when the cumulative byte count equals the size from
            // notifyTotalSize; in the example, file B reaching 100 brings the count to 200 and
            // calls complete.
            downloadCompleteList.add(downloadFileInfo)
            if (downloadStatusInfo?.totalSize == downloadStatusInfo?.currentSize)
                purchaseDownloadPopup?.callback?.complete()
        }

        // A data error shows the cancel toast, then closes through the callback and dismisses the
        // popup, as the size errors do.
        override fun errorOccur(errorCode: DownloadDefines.RETURN_ERROR) {
            runOnUiThread {
                Log.e("DioDict5", "ManageDictActivity mNormalDownloadCallback $errorCode DownloadDataCallback errorOccur")

                Toast.makeText(
                    this@ManageDictActivity,
                    getString(R.string.download_cancel),
                    Toast.LENGTH_SHORT
                ).show()
            }
            purchaseDownloadPopup?.callback?.close()
            purchaseDownloadPopup?.dismiss()
        }
    }

    /**
     * Mirrors mNormalDownloadSizeCallback for updates: the file list comes from updateChecker for
     * the popup's dictionary, and no entities are deleted beforehand.
     */
    private val mUpdateSizeCallback = object : Downloader.DownloadSizeCallback {
        override fun notifyTotalSize(size: Long) {
            if (null == purchaseDownloadPopup || null == validation || null == downloadStatusInfo) {
                return
            }

            downloadStatusInfo!!.totalSize = size

            runOnUiThread {
                purchaseDownloadPopup!!.total = downloadStatusInfo!!.totalSize
                purchaseDownloadPopup!!.capacity = 0
                purchaseDownloadPopup!!.progress = 0
            }
            // Update files are chosen per dictionary from the popup's entry, unlike complete in
            // updateCallBack, which moves every pending update.
            val updateList =
                updateChecker.getUpdateList(purchaseDownloadPopup!!.dictData)

            updateCompleteList.clear()
            downloader.startDownload(
                validation!!.getUpdateMap(updateList),
                mUpdateCallback
            )
        }

        // Same split as for downloads: a storage message for NO_ENOUGH_MEMORY, otherwise the
        // update-cancel message.
        override fun errorOccur(errorCode: DownloadDefines.RETURN_ERROR) {
            runOnUiThread {
                Log.e("DioDict5", "ManageDictActivity mUpdateSizeCallback $errorCode DownloadSizeCallback errorOccur")

                val toast = if (errorCode == DownloadDefines.RETURN_ERROR.NO_ENOUGH_MEMORY) {
                    Toast.makeText(
                        this@ManageDictActivity,
                        R.string.update_not_enough_storage,
                        Toast.LENGTH_LONG
                    )
                } else {
                    Toast.makeText(
                        this@ManageDictActivity,
                        getString(R.string.update_cancel),
                        Toast.LENGTH_SHORT
                    )
                }
                toast.show()
            }
            // For this path the popup's callback is updateCallBack, so close runs cancelUpdate.
            purchaseDownloadPopup?.callback?.close()
            purchaseDownloadPopup?.dismiss()
        }
    }

    /**
     * Same cumulative byte accounting as mNormalDownloadCallback, feeding updateCompleteList and
     * updateCallBack.complete.
     */
    private val mUpdateCallback = object : Downloader.DownloadDataCallback {
        override fun notifyDownloadProgress(progress: Long, total: Long) {
            if (null == purchaseDownloadPopup || null == validation || null == downloadStatusInfo) {
                return
            }

            // progress is per file; add only the delta since the last report
            downloadStatusInfo!!.currentSize += (progress - downloadStatusInfo!!.oldCurrent)
            val percentage =
                downloadStatusInfo!!.currentSize.toFloat() / downloadStatusInfo!!.totalSize * 100

            DioDictApplication.logI(
                "DioDict5",
                "ManageDictActivity mUpdateCallback notifyDownloadProgress : total -> ${downloadStatusInfo!!.totalSize}  currentSize -> ${downloadStatusInfo!!.currentSize}  percentage -> $percentage"
            )

            runOnUiThread {
                purchaseDownloadPopup!!.total = downloadStatusInfo!!.totalSize
                purchaseDownloadPopup!!.capacity = downloadStatusInfo!!.currentSize
                purchaseDownloadPopup!!.progress = percentage.toInt()
            }

            // Reset at each file's end so the next file's deltas start from zero.
            downloadStatusInfo!!.oldCurrent = progress
            if (progress == total) {
                downloadStatusInfo!!.oldCurrent = 0
            }
        }

        override fun completeDownload(downloadFileInfo: Downloader.DownloadFileInfo) {
            DioDictApplication.logI(
                "DioDict5",
                "ManageDictActivity mUpdateCallback completeDownload :  " +
                        "fileName -> ${downloadFileInfo.fileName}  " +
                        "contentSize -> ${downloadFileInfo.contentSize}  " +
                        "currentOffSet -> ${downloadFileInfo.currentOffSet}  " +
                        "success -> ${downloadFileInfo.success}"
            )
            // Triggers complete only when every byte counted so far matches the total size.
            updateCompleteList.add(downloadFileInfo)
            if (downloadStatusInfo?.totalSize == downloadStatusInfo?.currentSize)
                purchaseDownloadPopup?.callback?.complete()
        }

        override fun errorOccur(errorCode: DownloadDefines.RETURN_ERROR) {
            runOnUiThread {
                Log.e("DioDict5", "ManageDictActivity mUpdateCallback $errorCode DownloadDataCallback errorOccur")
                Toast.makeText(
                    this@ManageDictActivity,
                    getString(R.string.update_cancel),
                    Toast.LENGTH_SHORT
                ).show()
            }
            // Closes through the popup's callback so the update is paused and its files removed.
            purchaseDownloadPopup?.callback?.close()
            purchaseDownloadPopup?.dismiss()
        }
    }

    /**
     * Writes store prices into the shared entry objects and refreshes the list; SKUs with no
     * matching entry are skipped.
     */
    private var querySkuDetailAsyncListener = object : BillingManager.SkuDetailsResponseListener {
        override fun onSkuDetailsResponse(
            responseCode: Int,
            skuDetailsList: List<SkuDetails>
        ) {
            // In sample mode only not-downloaded entries receive prices; otherwise both lists are
            // searched, and the concatenated list still holds the same entry objects.
            val items = if(DictSettings.isSampleDictionary) {
                AvailableDBInfo.mNotDownloadDictList
            } else {
                AvailableDBInfo.mDownloadDictList + AvailableDBInfo.mNotDownloadDictList
            }

            for (details in skuDetailsList) {
                val skuList = items.filter {
                    details.sku == it.mInAppId
                }
                if (skuList.isNotEmpty()) {
                    // Only the first entry with a matching SKU gets the price.
                    skuList[0].mDictPrice = details.price
                }
            }

            manageDictAdapter.refreshListView()
        }
    }

    /**
     * The toolbar is optional; without it there is no back or settings button, but the list and
     * the lock-screen forwarding are still set up.
     */
    override fun initActivity(savedInstanceState: Bundle?) {
        val toolbar: BaseToolbar? = findViewById(R.id.toolbar)
        if (toolbar != null) {
            super.setSupportActionBar(toolbar)
            toolbar.addNavigationBack(this)
            toolbar.addOptionMenuButton(
                R.drawable.ic_48_setting,
                R.string.managedict_button_description_setting, this
            )
        }
        initRecyclerView()
        handleLockScreenIntent()
    }

    /**
     * The adapter receives the shared AvailableDBInfo lists themselves, so changes made elsewhere
     * to those lists appear after a refresh or notify.
     */
    private fun initRecyclerView() {
        manageDictAdapter = ManageDictAdapter(
            AvailableDBInfo.mDownloadDictList,
            AvailableDBInfo.mNotDownloadDictList,
            onItemClickListener,
            layoutManager
        )

        findViewById<RecyclerView>(R.id.manageDictListView).apply {
            adapter = manageDictAdapter
            layoutManager = this@ManageDictActivity.layoutManager
        }

        // Drag moves are handed to the adapter's moveCallBack, which owns the reordering of its
        // rows.
        val itemTouchHelperCallBack = ManageDictItemTouchCallBack()
        itemTouchHelperCallBack.moveCallBack = manageDictAdapter.moveCallBack
        itemTouchHelper = ItemTouchHelper(itemTouchHelperCallBack)

        val manageDictListView = findViewById<RecyclerView>(R.id.manageDictListView)
        itemTouchHelper.attachToRecyclerView(manageDictListView)
    }

    /**
     * Only the settings option button does anything; the navigation button is handled by
     * addNavigationBack.
     */
    override fun onClick(buttonType: BaseToolbar.ButtonType, view: View) {
        when (buttonType) {
            BaseToolbar.ButtonType.OPTION_MENU -> {
                ActivityHelper.startSettingActivity(this)
            }
            else -> {}
        }
    }

    /**
     * Any visible tooltip is dismissed before the configuration change is passed on, so it is not
     * left anchored to a stale layout.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        if (null != toolTip) {
            if (toolTip!!.isShowing) {
                toolTip!!.dismiss()
            }
        }
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Dismisses both popups and releases the billing and update-checker resources after the base
     * class has run its own teardown.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (::deletePopup.isInitialized) {
            deletePopup.dismiss()
        }

        purchaseDownloadPopup?.dismiss()

        billingManager?.destroy()
        updateChecker.destroy()
    }

    /**
     * The first start creates the BillingManager; later starts re-query purchases under RE_REQUEST
     * so the lists follow purchases made elsewhere. With dummy data the manager stays null and the
     * else branch does nothing.
     */
    override fun onStart() {
        super.onStart()

        if (billingManager == null && !DictSettings.useDummyData) {
            billingManager = BillingManager(
                this,
                DictSettings.KEY,
                mBillingUpdatesListener
            )
        } else {
            billingManager?.executeServiceRequest(
                {
                    billingManager?.queryPurchases(RequestType.GET_PURCHASE)
                }, RequestType.RE_REQUEST
            )
        }
    }

    /**
     * Requires createDeletePopup to have run first, since deletePopup is lateinit.
     */
    private fun showDeletePopup(title: SpannableStringBuilder, subTitle: String) {
        deletePopup.setFirstMessageBySpannable(title)
        deletePopup.setSecondMessage(subTitle)
        deletePopup.show()
    }

    /**
     * The callback set is picked from the built popup's buttonStatus: NEED_UPDATE uses the update
     * callbacks, and every other status uses the download callbacks.
     */
    private fun showDictionaryInfoPopup(
        dictionaryEntry: DictionaryEntry,
        status: DictionaryInfoPopup.DictionaryInfoPopupStatus
    ) {
        purchaseDownloadPopup?.dismiss()

        purchaseDownloadPopup =
            DictionaryInfoPopup.Builder(this@ManageDictActivity)
                .dictionaryEntry(dictionaryEntry)
                .status(status)
                .build()

        purchaseDownloadPopup?.callback =
            if (purchaseDownloadPopup?.buttonStatus == DictionaryInfoPopup.DictionaryInfoPopupStatus.NEED_UPDATE) {
                updateCallBack
            } else {
                downloadCallBack
            }

        purchaseDownloadPopup?.buttonCallBack = dictionaryInfoPopupCallBack
        purchaseDownloadPopup?.setDescriptionByUrl(dictionaryEntry.dictDescriptionUrl)

        purchaseDownloadPopup?.show()
    }

    /**
     * Update checks run only on Wi-Fi; the checker receives the downloaded list and reports back
     * through updateCheckerCallback, which then queries prices.
     */
    private fun checkUpdates() {
        if (updateChecker.isWifiConnected()) {
            updateChecker.setCallback(
                updateCheckerCallback,
                AvailableDBInfo.mDownloadDictList
            )

            updateChecker.startDownloadDBInfo(downloader)
        } else {
            billingManager?.querySkuDetailsAsync(
                SkuType.INAPP,
                DictManager.getAllDictSkuList(),
                querySkuDetailAsyncListener
            )
        }
    }

    /**
     * For each file in the update list, finds the saved dictionary file of the same name and flags
     * every installed entry whose source or target DB type matches that file's type, saving each
     * flag. The list is refreshed only if at least one entry was flagged.
     */
    private fun markUpdatableEntries(downloadInfo: Validation.DownloadInfo) {
        val dbTypeSet = mutableListOf<DBType>()
        for (item in downloadInfo.downloadList) {
            val itemFileName = item.filename

            for (entry in manageDictAdapter.mDownloadDictList) {
                val entity =
                    SavedFileEntityHelper.getInstance().getDictionaryItems().find {
                        it.fileName == itemFileName
                    }
                if (null != entity) {
                    // Throws if the stored dbType string is not a DBType constant name.
                    val currentDBType = DBType.valueOf(entity.dbType)
                    if (currentDBType == entry.mSourceLanguageDBType || currentDBType == entry.mTargetLanguageDBType) {
                        dbTypeSet.add(currentDBType)
                        entry.mIsUpdatable = DictUpdateState.NEED_UPDATE.updatable
                        ManageDictDBHelper.getInstance().updateItem(entry)
                    }
                }
            }
        }

        if (dbTypeSet.isNotEmpty()) {
            runOnUiThread {
                manageDictAdapter.refreshListView()
            }
        }
    }

    /**
     * The flag is cleared on this activity's intent before forwarding, so a recreated activity
     * does not open settings again; the settings activity receives the flag as true.
     */
    private fun handleLockScreenIntent() {
        val isFromLockScreenClick =
            intent.getBooleanExtra(
                "EXTRA_KEY_IS_FROM_LOCK_SCREEN_NOTIFICATION_CLICK",
                false
            )

        if (isFromLockScreenClick) {
            intent.putExtra(
                "EXTRA_KEY_IS_FROM_LOCK_SCREEN_NOTIFICATION_CLICK",
                false
            )
            val intent = Intent(this@ManageDictActivity, SettingActivity::class.java)
            intent.putExtra(
                "EXTRA_KEY_IS_FROM_LOCK_SCREEN_NOTIFICATION_CLICK",
                true
            )
            startActivityForResult(intent, UIDefine.EXTRA_REQUEST_ACTION_CODE_MANAGE_DICT)
        }
    }

    /**
     * Opens the system add-account screen and shows the toast through the application context.
     */
    private fun openAddAccountSettings() {
        startActivity(Intent(Settings.ACTION_ADD_ACCOUNT))
        Toast.makeText(
            DioDictApplication.context,
            getString(R.string.google_account_not_found),
            Toast.LENGTH_SHORT
        ).show()
    }

    // True when the sizes differ or some old purchase has no matching SKU in the new list
    private fun hasPurchaseChanged(
        oldPurchaseList: List<Purchase>,
        newPurchaseList: List<Purchase>
    ): Boolean {
        // Examples: old [a,b] and new [a,c] returns true because b is missing; old [a,a] and new
        // [a,b] returns false because every old SKU is found; two empty lists return false.
        val lastOldListSize = oldPurchaseList.size
        val newOldListSize = newPurchaseList.size

        return if (lastOldListSize == newOldListSize) {
            if (oldPurchaseList.isEmpty()) {
                return false
            }

            oldPurchaseList.stream().anyMatch { it1 ->
                newPurchaseList.stream().noneMatch { it2 -> it2.sku == it1.sku }
            }
        } else {
            true
        }
    }

    /**
     * Collects this dictionary's two DB types, plus one DB type per saved dictionary file of any
     * other type, then deletes only the files the others do not need.
     */
    private fun deleteDictFiles(
        sourceDBType: DBType,
        targetDBType: DBType
    ) {
        val deleteDBTypeList = arrayListOf(sourceDBType, targetDBType)

        val safeDBTypeList = arrayListOf<DBType>()
        SavedFileEntityHelper.getInstance().getDictionaryItems().forEach {
            val currentDBType = DBType.valueOf(it.dbType)
            if (sourceDBType != currentDBType && targetDBType != currentDBType) {
                safeDBTypeList.add(currentDBType)
            }
        }

        val fileManager = FileListManager

        val deleteFileList = fileManager.makeRequireFile(deleteDBTypeList)
        val totalFileList = fileManager.makeRequireFile(safeDBTypeList)

        val deleteFileSafeList = filterDeleteSafeFiles(deleteFileList, totalFileList)

        fileManager.deleteFileEntity(deleteFileSafeList)
    }


    /**
     * Reads one color attribute, defaulting to 0 when it does not resolve, and recycles the
     * TypedArray before returning.
     */
    private fun getThemeColor(id: Int): Int {
        val arr = obtainStyledAttributes(
            TypedValue().data,
            intArrayOf(id)
        )

        val color = arr.getColor(0, 0)
        arr.recycle()

        return color
    }


    /**
     * Uses the same selection as deleteDictFiles so the size shown in the delete prompt matches
     * the files that will be removed.
     */
    private fun calculateDictSize(
        sourceDBType: DBType,
        targetDBType: DBType
    ): Long {
        val deleteDBTypeList = arrayListOf(sourceDBType, targetDBType)

        val safeDBTypeList = arrayListOf<DBType>()
        SavedFileEntityHelper.getInstance().getDictionaryItems().forEach {
            val currentDBType = DBType.valueOf(it.dbType)
            if (sourceDBType != currentDBType && targetDBType != currentDBType) {
                safeDBTypeList.add(currentDBType)
            }
        }

        val fileManager = FileListManager

        val deleteFileList = fileManager.makeRequireFile(deleteDBTypeList)
        val totalFileList = fileManager.makeRequireFile(safeDBTypeList)

        val deleteFileSafeList = filterDeleteSafeFiles(deleteFileList, totalFileList)

        return sumFileSize(deleteFileSafeList)
    }

    /**
     * For each file type, sums the saved sizes of entities whose names are in that type's list;
     * names with no saved entity add nothing, and other types are ignored. Example: DICTIONARY
     * [a.db, b.db] with saved sizes 30 and 20 MB gives 50 MB.
     */
    private fun sumFileSize(filesToDelete: HashMap<FileEntityType, List<String>>): Long {
        var result = 0L

        for ((key, value) in filesToDelete) {
            when (key) {
                FileEntityType.TTS -> {
                    val filesToDeleteSet = mutableSetOf<String>()
                    filesToDeleteSet.addAll(value)
                    SavedFileEntityHelper.getInstance().getTTSItems().forEach {
                        if (filesToDeleteSet.contains(it.fileName)) {
                            result += it.size
                        }
                    }
                }

                FileEntityType.LEMMA -> {
                    val filesToDeleteSet = mutableSetOf<String>()
                    filesToDeleteSet.addAll(value)
                    SavedFileEntityHelper.getInstance().getLemmaDictionaryItems().forEach {
                        if (filesToDeleteSet.contains(it.fileName)) {
                            result += it.size
                        }
                    }
                }

                FileEntityType.DHWR -> {
                    val filesToDeleteSet = mutableSetOf<String>()
                    filesToDeleteSet.addAll(value)
                    SavedFileEntityHelper.getInstance().getDHWRDictionaryItems().forEach {
                        if (filesToDeleteSet.contains(it.fileName)) {
                            result += it.size
                        }
                    }
                }

                FileEntityType.DICTIONARY -> {
                    val filesToDeleteSet = mutableSetOf<String>()
                    filesToDeleteSet.addAll(value)
                    SavedFileEntityHelper.getInstance().getDictionaryItems().forEach {
                        if (filesToDeleteSet.contains(it.fileName)) {
                            result += it.size
                        }
                    }
                }
                else -> {
                }
            }
        }

        return result
    }

    // Drops files still needed by the remaining dictionaries from the delete list
    private fun filterDeleteSafeFiles(
        deleteFileList: HashMap<FileEntityType, ArrayList<String>>,
        totalFileList: HashMap<FileEntityType, ArrayList<String>>
    ): HashMap<FileEntityType, List<String>> {

        // Example: delete DICTIONARY [a.db, b.db] against remaining DICTIONARY [b.db, c.db] keeps
        // [a.db].
        val deleteSafeList = HashMap<FileEntityType, List<String>>()

        for ((key, value) in deleteFileList) {
            val safeList = totalFileList[key]
            // A file type that no remaining dictionary uses keeps its whole list, so those files
            // are all deleted and counted.
            deleteSafeList[key] = safeList?.let {
                value.filterNot { fileName ->
                    safeList.contains(fileName)
                }
            } ?: value
        }

        // Logs the three maps to help trace which files were chosen for deletion.
        for (file in deleteFileList) {
            Log.i(this.localClassName, "deleteFileList $file")
        }
        for (file in totalFileList) {
            Log.i(this.localClassName, "totalFileList $file")
        }
        for (file in deleteSafeList) {
            Log.i(this.localClassName, "deleteSafeList $file")
        }

        return deleteSafeList
    }

    /**
     * The template's placeholder is filled with the name followed by the size in parentheses, such
     * as name then "(12MB)", and spans are placed by the first occurrence of each part. Both parts
     * must appear in the formatted text, or indexOf returns -1.
     */
    private fun buildDeleteMessage(dictNameId: Int, totalSize: Long): SpannableStringBuilder {
        val subTitleTextSize = resources.getDimensionPixelSize(R.dimen.popup_first_message_text)
        val dictName = getString(dictNameId)
        val capacity =
            "(" + FileManager.bytesToMegaText(totalSize) + "MB" + ")"
        val msg = getString(R.string.manage_dict_delete_title)
        val deleteText = String.format(msg, dictName + capacity)

        // The name is styled with highlight color, bold and first-message size, and the capacity
        // with point color and second-message size.
        val subTitleStartIndex = deleteText.indexOf(dictName)
        val capacityStartIndex = deleteText.indexOf(capacity)

        val stringBuilder = SpannableStringBuilder()
        val resultString = SpannableString(deleteText)
        resultString.setSpan(
            ForegroundColorSpan(getThemeColor(R.attr.popupHighlightTextColor)),
            subTitleStartIndex,
            subTitleStartIndex + dictName.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        resultString.setSpan(
            StyleSpan(Typeface.BOLD),
            subTitleStartIndex,
            subTitleStartIndex + dictName.length,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )
        resultString.setSpan(
            AbsoluteSizeSpan(subTitleTextSize),
            subTitleStartIndex,
            subTitleStartIndex + dictName.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        resultString.setSpan(
            ForegroundColorSpan(getThemeColor(R.attr.popupPointTextColor)),
            capacityStartIndex,
            capacityStartIndex + capacity.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        resultString.setSpan(
            AbsoluteSizeSpan(
                resources.getDimensionPixelSize(R.dimen.popup_second_message_text)
            ),
            capacityStartIndex,
            capacityStartIndex + capacity.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )


        // Text after the capacity gets first-message size and the plain popup color; text before
        // the name gets no span here.
        resultString.setSpan(
            AbsoluteSizeSpan(subTitleTextSize),
            capacityStartIndex + capacity.length,
            resultString.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        resultString.setSpan(
            ForegroundColorSpan(getThemeColor(R.attr.popupTextColor)),
            capacityStartIndex + capacity.length,
            resultString.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        stringBuilder.append(resultString)
        return stringBuilder
    }

    /**
     * Any earlier delete popup is dismissed before it is replaced, and the new popup carries the
     * DeletePopupInfo as a tag for onRightClick.
     */
    private fun createDeletePopup(deleteInfo: DeletePopupInfo) {
        if (::deletePopup.isInitialized) {
            deletePopup.dismiss()
        }

        deletePopup = MessagePopup.Builder(this@ManageDictActivity)
            .popupType(PopupType.TEXT_MULTI)
            .popupButtonType(PopupButtonType.TWO_BUTTONS)
            .buttonClickListener(deletePopupClickListener)
            .rightButton(R.string.popup_delete)
            .leftButton(R.string.cancel)
            .build()

        deletePopup.findViewById<View>(R.id.popupButtonView)
            .setTag(R.id.popupButtonView, deleteInfo)
    }

    /**
     * First step of a download: Validation works out which of the two DB types still need files,
     * and only a non-empty result asks the downloader for their total size; otherwise no size
     * request is made.
     */
    private fun startDownloadSizeCheck(dictionaryEntry: DictionaryEntry) {
        val dbTypeList =
            arrayListOf(
                dictionaryEntry.mSourceLanguageDBType,
                dictionaryEntry.mTargetLanguageDBType
            )

        validation = Validation(dbTypeList)

        val dbTypeDownload = validation!!.dbTypeDownload

        if (dbTypeDownload.isNotEmpty()) {
            downloader.getTotalContentSize(
                validation!!.getDownloadUrls(dbTypeDownload),
                mNormalDownloadSizeCallback
            )
        }
    }

    /**
     * Only a non-empty update list for this entry starts the size request that leads into
     * mUpdateSizeCallback.
     */
    private fun startUpdateSizeCheck(
        dictionaryEntry: DictionaryEntry,
        status: DictionaryInfoPopup.DictionaryInfoPopupStatus
    ) {
        val dbTypeList =
            arrayListOf(
                dictionaryEntry.mSourceLanguageDBType,
                dictionaryEntry.mTargetLanguageDBType
            )

        validation = Validation(dbTypeList)

        val downloadFileList =
            updateChecker.getUpdateList(dictionaryEntry)

        if (downloadFileList.isNotEmpty()) {
            downloader.getTotalContentSize(
                validation!!.getDownloadUrls(downloadFileList),
                mUpdateSizeCallback
            )
        }
    }

    /**
     * A non-zero popup total means the size step finished and files may exist, so entities and
     * downloaded files are then removed; requires purchaseDownloadPopup to be non-null.
     */
    private fun cancelDownload() {
        downloader.pauseDownload()
        if (purchaseDownloadPopup!!.total != 0L) {
            if (null != validation) {
                FileListManager.deleteEntity(validation!!.dbTypeDownload)
            }

            FileListManager.deleteDownloads()
        }
    }

    /**
     * Update cancellation removes only the update files, and only once the size step has run and a
     * validation exists.
     */
    private fun cancelUpdate() {
        downloader.pauseDownload()
        if (purchaseDownloadPopup!!.total != 0L && null != validation) {
            FileListManager.deleteUpdates()
        }
    }

    /**
     * Passed from dictDeleteButtonClick to onRightClick via the delete popup's view tag.
     */
    data class DeletePopupInfo(
        val sourceDBType: DBType,
        val targetDBType: DBType,
        val skuName: String
    )

    /**
     * totalSize is the bytes of all files in one run, currentSize the bytes received so far across
     * files, and oldCurrent the last progress value of the current file.
     */
    data class DownloadStatusInfo(
        val dictionaryEntry: DictionaryEntry,
        var totalSize: Long,
        var currentSize: Long,
        var oldCurrent: Long
    )
}
