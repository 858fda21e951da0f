/*
 * Runs the start-up in a fixed order. After the permission check, initialize sets the paths,
 * network state, text-to-speech, asset copy, native engine and dictionary info, then calls
 * loadPurchases. Purchases come from BillingManager, or as an empty list in dummy mode or when
 * store setup fails. onPurchasesLoaded acts only once, building the dictionary lists before
 * checkFiles. checkFiles either starts the app at once or shows UpdatePopup, whose callback sends
 * a download to downloadFiles and routes cancel, complete and close to startApp. purchasesLoaded
 * and updatePopup are state shared across these callbacks.
 */
package com.rallelix.diodict.five.view.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.android.billingclient.api.BillingClient
import com.rallelix.diodict.billing.BillingManager
import com.rallelix.diodict.billing.api.model.Purchase
import com.rallelix.diodict.billing.model.RequestType
import com.rallelix.diodict.common.setting.Define
import com.rallelix.diodict.common.setting.DictSettings
import com.rallelix.diodict.common.util.FileManager
import com.rallelix.diodict.common.util.NetworkState
import com.rallelix.diodict.dbmanager.db.DBInfoBuilder
import com.rallelix.diodict.dbmanager.dictdb.DictDBManager
import com.rallelix.diodict.engine.EngineManager
import com.rallelix.diodict.five.R
import com.rallelix.diodict.five.database.managedict.ManageDictDBHelper
import com.rallelix.diodict.five.dbinfo.SupportDictInfo
import com.rallelix.diodict.five.dbinfo.SupportLemmaInfo
import com.rallelix.diodict.five.inapp.DictManager
import com.rallelix.diodict.five.permission.RuntimePermissionUtils
import com.rallelix.diodict.five.validation.Validation
import com.rallelix.diodict.five.verify.FileListManager
import com.rallelix.diodict.five.view.helper.ActivityHelper
import com.rallelix.diodict.five.view.helper.UIDefine
import com.rallelix.diodict.five.view.popup.UpdatePopup
import com.rallelix.diodict.tts.TTSManager
import com.rallelix.downloadmanager.DownloadDefines
import com.rallelix.downloadmanager.Downloader
import java.io.File

/**
 * Launcher: asks for the runtime permissions, prepares paths, engine, dictionary info and the
 * purchased dictionaries, offers the files an engine change or a missing file needs, then opens
 * Home (or answers RESULT_OK to PopSearchActivity, which starts it only to initialize).
 */
class IntroActivity : BaseActivity() {
    /**
     * This screen opts out of the initialization check, since the steps below are what set the
     * paths, engine and dictionary info up.
     */
    override val needCheckInitialize: Boolean = false

    override val resourceId: Int
        get() = R.layout.activity_intro

    private var billingManager: BillingManager? = null
    private var updatePopup: UpdatePopup? = null
    /**
     * Guards onPurchasesLoaded, which can be reached from a failed setup answer and from each
     * purchase update, so the lists are built and checkFiles runs only once.
     */
    private var purchasesLoaded = false

    override fun initActivity(savedInstanceState: Bundle?) {
        // If every permission is already granted, start-up continues at once; otherwise it waits
        // for the permission screen's answer.
        if (RuntimePermissionUtils.isGrantedPermissionList(this, RuntimePermissionUtils.CHECK_NEED_RUNTIME_PERMISSION_LIST)) {
            initialize()
        } else {
            startActivityForResult(Intent(this, PermissionInfoActivity::class.java), UIDefine.EXTRA_REQUEST_ACTION_CODE_PERMISSION)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any answer other than success finishes this screen, so the app does not start without
        // the permissions.
        if (requestCode == UIDefine.EXTRA_REQUEST_ACTION_CODE_PERMISSION) {
            // PermissionInfoActivity answers REQUEST_RESULT_SUCCESS (1000), not RESULT_OK.
            if (resultCode == RuntimePermissionUtils.REQUEST_RESULT_SUCCESS) initialize() else finish()
        }
    }

    override fun onDestroy() {
        // Both may still be alive if the screen closes mid-download or before the store answers;
        // the null-safe calls cover the cases where they were never created.
        updatePopup?.dismiss()
        billingManager?.destroy()
        super.onDestroy()
    }

    private fun initialize() {
        // Runs first because each later step reads its paths from DictSettings.
        initSettings()
        NetworkState.getInstance().init(applicationContext)
        TTSManager.initTTS(applicationContext, DictSettings.getSelvyTTSDBPath(), DictSettings.isB2C)

        // The sample dictionary and the spell-check list ship in the assets' db folder.
        File(DictSettings.getAssetDBPath()).mkdirs()
        // The target folder is created before the copy so the copy has somewhere to write.
        FileManager.copyAssetAll(assets, Define.DB_ROOT_FOLDER_IN_ASSETS, DictSettings.getAssetDBPath())

        // The library is loaded before the native engine is set up, and the dictionary info is
        // built only after both.
        EngineManager.getInstance().loadLibrary()
        EngineManager.getInstance().initNativeEngine()
        initDBInfo()

        loadPurchases()
    }

    /**
     * The files live in the app's external files folder, the storage BaseActivity measures.
     */
    private fun initSettings() {
        DictSettings.Init().apply {
            // getExternalFilesDir returns null when shared storage is not available; the app's
            // internal files folder is used instead.
            setRootPath((getExternalFilesDir(null) ?: filesDir).absolutePath)
            // A supported lemma language is given a path only when FileListManager knows one for
            // it; the others are skipped.
            SupportLemmaInfo.get().forEach { lang ->
                FileListManager.getLemmaLanguagePath(lang)?.let { setLemmaPath(lang, DictSettings.getLemmaDBFullPath() + it) }
            }
            setIcuPath(DictSettings.getLemmaDBFullPath() + Define.LEMMA_ICU_DATA_FILE)
        }
    }

    /**
     * Registers every supported dictionary under its first required file, so names and languages
     * are known for installed and not installed ones alike.
     */
    private fun initDBInfo() {
        val supportDictDBFiles = DBInfoBuilder.SupportDictDBFiles()
        // A dictionary with an empty required-file list is left out of the info.
        SupportDictInfo.get().forEach { dbType ->
            FileListManager.getDBRequireFileList(dbType).firstOrNull()?.let { supportDictDBFiles.add(dbType, it) }
        }
        DictDBManager.initDBManager(DBInfoBuilder().makeDBInfo(supportDictDBFiles))
    }

    private fun loadPurchases() {
        // In dummy-data mode the store is never contacted and the app goes on as if nothing was
        // bought.
        if (DictSettings.useDummyData) {
            onPurchasesLoaded(emptyList())
            return
        }
        billingManager = BillingManager(this, DictSettings.KEY, object : BillingManager.BillingUpdatesListener {
            // A setup answer of OK waits for onPurchasesUpdated; any other code goes on with no
            // purchases.
            override fun onBillingClientSetupFinished(billingResponseCode: Int, requestType: RequestType) {
                // Without a store answer nothing counts as bought.
                if (billingResponseCode != BillingClient.BillingResponseCode.OK) onPurchasesLoaded(emptyList())
            }

            override fun onPurchasesUpdated(purchases: List<Purchase>) {
                onPurchasesLoaded(purchases)
            }
        })
    }

    private fun onPurchasesLoaded(purchases: List<Purchase>) {
        if (purchasesLoaded) return
        purchasesLoaded = true

        // These three run in this order before checkFiles, which reads the downloaded
        // dictionaries' DB types.
        DictManager.initDownloadDictList(purchases, ManageDictDBHelper.getInstance().getManageDictDB())
        DictManager.initNotDownloadDictList()
        DictManager.checkSampleDictMode()

        checkFiles()
    }

    /**
     * An engine change asks for all the installed dictionaries' files again; otherwise missing or
     * damaged files are offered.
     */
    private fun checkFiles() {
        val validation = Validation(DictManager.getDownloadDictListDbType())
        // A forced update takes precedence over missing files. The engine version is saved here
        // only when no forced update is due; after a forced update it is saved once the download
        // completes.
        val forceUpdateList = validation.forceUpdateList
        val downloadInfo = if (forceUpdateList.isNotEmpty()) {
            Validation.DownloadInfo(Validation.DownloadTypes.FORCE_UPDATE, forceUpdateList)
        } else {
            validation.updateEngineVersion()
            validation.notExistDownload.takeIf { it.isNotEmpty() }?.let { Validation.DownloadInfo(Validation.DownloadTypes.NOT_EXIST, it) }
        }

        if (downloadInfo == null) {
            startApp()
            return
        }
        // The popup is kept in a field so the download callbacks can update its progress and
        // trigger its callback.
        updatePopup = UpdatePopup.Builder(this).downloadInfo(downloadInfo).build().apply {
            callback = object : UpdatePopup.CallBack {
                // Except for startDownload, every route out of the popup ends in startApp; close
                // pauses the download first.
                override fun startDownload(downloadInfo: Validation.DownloadInfo) = downloadFiles(validation, downloadInfo)
                override fun cancel() = startApp()
                override fun complete() = startApp()
                override fun close() {
                    downloader.pauseDownload()
                    startApp()
                }
            }
            show()
        }
    }

    private fun downloadFiles(validation: Validation, downloadInfo: Validation.DownloadInfo) {
        val downloadMap = validation.getDownloadMap(downloadInfo.downloadList)
        val completed = ArrayList<Downloader.DownloadFileInfo>()
        downloader.startDownload(downloadMap, object : Downloader.DownloadDataCallback {
            override fun notifyDownloadProgress(current: Long, total: Long) {
                // For example, 30 MB done of 120 MB shows 25. A total of 0 skips the update, which
                // avoids dividing by zero.
                if (total > 0) runOnUiThread { updatePopup?.progress = (current * 100 / total).toInt() }
            }

            override fun completeDownload(CompletedFileInfo: Downloader.DownloadFileInfo) {
                completed.add(CompletedFileInfo)
                // Completions are counted, and the wrap-up runs only when the count reaches the
                // number of files. With 3 files, the first two completions just return.
                if (completed.size < downloadMap.size) return

                // The downloads are moved into place and recorded, the download folder is cleared,
                // and the engine version is saved only for a forced update.
                FileListManager.moveDownloads(downloadInfo.downloadList)
                completed.forEach {
                    validation.savedEntityDownloadFiles(it.downloadUrlInfo.downloadBasePath, it.downloadUrlInfo.filePath, it.contentSize.toLong())
                }
                FileListManager.deleteDownloads()
                if (downloadInfo.downloadTypes == Validation.DownloadTypes.FORCE_UPDATE) validation.updateEngineVersion()
                runOnUiThread { updatePopup?.callback?.complete() }
            }

            override fun errorOccur(errorCode: DownloadDefines.RETURN_ERROR) {
                // On an error the popup's close route pauses the download and starts the app
                // anyway.
                runOnUiThread { updatePopup?.callback?.close() }
            }
        })
    }

    private fun startApp() {
        // startApp can be reached from several callbacks. Once finish() has run, any later call
        // does nothing.
        if (isFinishing) return
        updatePopup?.dismiss()
        // Only a start for a result that carries the pop-up flag answers RESULT_OK; every other
        // start opens Home.
        if (callingActivity != null && intent.getBooleanExtra(UIDefine.EXTRA_KEY_IS_INTRO_FROM_POP, false)) {
            setResult(Activity.RESULT_OK)
        } else {
            ActivityHelper.startHomeActivity(this)
        }
        finish()
    }
}
