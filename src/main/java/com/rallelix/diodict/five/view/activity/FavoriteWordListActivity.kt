/*
 * Shows the words of one favorite folder and lets the user buy or download the dictionaries those
 * words need. The folder comes from the launching intent. switchViewMode swaps among a word-list
 * fragment, an edit fragment and a listen-all fragment, and each swap resyncs the title, toolbar
 * and bottom buttons to the new mode. Fragments pull their data back through getNewList, which
 * reloads words from the database, flags words whose dictionary is installed and sorts them. A
 * download runs as a chain of callbacks: startDictionaryPopup, showDictionaryPopup, startDownload,
 * then the size callback, progress updates and complete(). Every step in that chain shares
 * purchaseDownloadPopup, validation, downloadStatusInfo and downloadCompleteList.
 */
package com.rallelix.diodict.five.view.activity

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton
import androidx.core.content.ContextCompat
import com.rallelix.diodict.billing.BillingManager
import com.rallelix.diodict.billing.api.define.SkuType
import com.rallelix.diodict.billing.api.model.Purchase
import com.rallelix.diodict.billing.model.RequestType
import com.rallelix.diodict.common.datainfo.DictViewState
import com.rallelix.diodict.common.datainfo.DictionaryEntry
import com.rallelix.diodict.common.define.powersearch.DBType
import com.rallelix.diodict.common.setting.DictSettings
import com.rallelix.diodict.five.DioDictApplication
import com.rallelix.diodict.five.R
import com.rallelix.diodict.five.database.favorite.FavoriteEntityHelper
import com.rallelix.diodict.five.database.managedict.ManageDictDBHelper
import com.rallelix.diodict.five.inapp.DictManager
import com.rallelix.diodict.five.model.FavoriteFolderModel
import com.rallelix.diodict.five.model.FavoriteWordModel
import com.rallelix.diodict.five.model.convertEntityToModel
import com.rallelix.diodict.five.search.SearchUtils
import com.rallelix.diodict.five.validation.Validation
import com.rallelix.diodict.five.verify.FileListManager
import com.rallelix.diodict.five.view.actionbar.BaseToolbar
import com.rallelix.diodict.five.view.control.ButtonProgressBar
import com.rallelix.diodict.five.view.fragment.BaseFavoriteWordsFragment
import com.rallelix.diodict.five.view.fragment.FavoriteEditFragment
import com.rallelix.diodict.five.view.fragment.FavoriteListenAllFragment
import com.rallelix.diodict.five.view.fragment.FavoriteWordListFragment
import com.rallelix.diodict.five.view.popup.DictionaryInfoPopup
import com.rallelix.downloadmanager.DownloadDefines
import com.rallelix.downloadmanager.Downloader
import com.rallelix.diodict.five.view.helper.UIDefine

/**
 * 즐겨찾기 단어리스트 activity
 */
class FavoriteWordListActivity : BaseActivity(), BaseToolbar.ButtonClick, BaseFavoriteWordsFragment.VIewStateCallback {

    /**
     * 선택된 즐겨찾기 폴더
     */
    private lateinit var folderModel: FavoriteFolderModel
    /**
     * Rebuilt for each download request in checkDownloadSize; the size, progress and completion
     * callbacks do nothing while it is null.
     */
    private var validation: Validation? = null
    /**
     * Holds at most one popup, because showDictionaryPopup dismisses the previous popup before
     * building a new one.
     */
    private var purchaseDownloadPopup: DictionaryInfoPopup? = null
    private var billingManager: BillingManager? = null
    /**
     * Created in startDownload with all sizes at zero; totalSize is filled in by notifyTotalSize
     * and currentSize grows through notifyDownloadProgress.
     */
    private var downloadStatusInfo: DownloadStatusInfo? = null
    /**
     * This one instance is reused: loadFavoriteWords clears and refills it, and getNewList hands
     * it out directly.
     */
    private var favoriteWordList = ArrayList<FavoriteWordModel>()

    /**
     * switchViewMode updates this after replacing the fragment and before setTitle and
     * updateToolbarState, which both branch on it.
     */
    private var viewMode: ViewMode = ViewMode.WORD_LIST

    // 리소스 아이디
    override val resourceId = R.layout.activity_favorite_word_list

    // 듣기 자동 듣기 토글버튼 체크 리스너
    private val listenAllCheckedListener = CompoundButton.OnCheckedChangeListener { _, isChecked -> switchViewMode(if (isChecked) ViewMode.LISTEN_ALL else ViewMode.WORD_LIST) }

    // 편집모드 전체 선택 체크박스 클릭 리스너
    private val checkAllClickListener = View.OnClickListener {
        // Select-all only has an effect in edit mode; when the edit fragment is not attached under
        // this tag, the click is ignored.
        val fragment = supportFragmentManager
                .findFragmentByTag("FRAGMENT_TAG_FAVORITE_EDIT")
        if (fragment is FavoriteEditFragment) {
            val checkBox = findViewById<CheckBox>(R.id.checkBoxAll)
            fragment.checkAll(checkBox.isChecked)
            // In edit mode the title shows the number of checked words, so it must be refreshed
            // after every bulk check change.
            setTitle() // 체크 변화에 맞는 타이틀 갱신
        }
    }

    /**
     * On every purchase update, both dictionary lists are rebuilt from the new purchases and the
     * managed-dictionary database. An open popup is then flipped to the download state, whichever
     * purchase arrived.
     */
    private val mBillingUpdatesListener = object : BillingManager.BillingUpdatesListener {
        override fun onPurchasesUpdated(purchases: List<Purchase>) {
            DictManager.initDownloadDictList(purchases, ManageDictDBHelper.getInstance().getManageDictDB())
            DictManager.initNotDownloadDictList()
            if (purchaseDownloadPopup != null && purchaseDownloadPopup!!.isShowing) {
                val popupDownloadButton = purchaseDownloadPopup!!.findViewById<ButtonProgressBar>(R.id.popupDownload)
                popupDownloadButton.text = getString(R.string.download)
                purchaseDownloadPopup!!.buttonStatus = DictionaryInfoPopup.DictionaryInfoPopupStatus.NEED_DOWNLOAD
            }
        }

        // Setup results are not used here.
        override fun onBillingClientSetupFinished(billingResponseCode: Int, requestType: RequestType) {}
    }

    //사전 정보 팝업 콜백
    private val dictionaryInfoCallBack = object : DictionaryInfoPopup.CallBack {
        // NEED_PURCHASE starts the billing flow for the entry's in-app id. Any other status,
        // including NEED_UPDATE, takes the download path with both the source and target DB types
        // of the dictionary.
        override fun startDownload(dictionaryEntry: DictionaryEntry, status: DictionaryInfoPopup.DictionaryInfoPopupStatus) {
            if (status == DictionaryInfoPopup.DictionaryInfoPopupStatus.NEED_PURCHASE) {
                billingManager?.initiatePurchaseFlow(dictionaryEntry.mInAppId, SkuType.INAPP)
            } else {
                val list = ArrayList<DBType>()
                list.add(dictionaryEntry.mSourceLanguageDBType)
                list.add(dictionaryEntry.mTargetLanguageDBType)
                // Sizes start at zero and are filled in later by the size and progress callbacks.
                downloadStatusInfo = DownloadStatusInfo(dictionaryEntry, 0, 0, 0)
                checkDownloadSize(list)
            }
        }

        // Left empty, so this callback does no work.
        override fun cancel() {
        }

        // Also reached from both errorOccur callbacks through the popup's callback, so every
        // failure path goes through cancelDownload.
        override fun close() {
            cancelDownload()
        }

        // Runs only for a download started in this activity. Files are moved out of the download
        // area first, then each completed file is recorded in validation, then the temporary
        // downloads are deleted, and only after that is the dictionary registered as downloaded.
        override fun complete() {
            if (purchaseDownloadPopup != null && validation != null && downloadStatusInfo != null) {
                FileListManager.moveDownloads(validation!!.dbTypeDownload)
                for (downloadFileInfo in downloadCompleteList) {
                    validation!!.savedEntityDownloadFiles(downloadFileInfo.downloadUrlInfo.downloadBasePath, downloadFileInfo.downloadUrlInfo.filePath, downloadFileInfo.contentSize.toLong())
                }
                FileListManager.deleteDownloads()
                DictManager.addDownloadDictListItem(downloadStatusInfo!!.dictionaryEntry)
                DictManager.checkSampleDictMode()
                // UI work is posted to the main thread because complete() is reached from the
                // downloader's callback. Rebuilding the word list lets words of the new dictionary
                // show as enabled.
                runOnUiThread {
                    switchViewMode(ViewMode.WORD_LIST)
                    purchaseDownloadPopup!!.dismiss()
                    Toast.makeText(this@FavoriteWordListActivity, String.format(getString(R.string.download_complete),
                            getString(purchaseDownloadPopup!!.dictData.mDictName)), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    //사전정보 팝업 버튼 콜백 ( 사전정보 팝업 자체 버튼 콜백 )
    private val dictionaryInfoPopupCallBack = object : DictionaryInfoPopup.ButtonCallBack {
        override fun dictDeleteButtonClick(popup: DictionaryInfoPopup, skuName: String) {}
    }

    /**
     * 완료된 다운로드 리스트
     */
    val downloadCompleteList: MutableList<Downloader.DownloadFileInfo> = mutableListOf()
    /**
     * Second step of the download: the downloader reports the total size, and only then does the
     * real download start.
     */
    private val mNormalDownloadSizeCallback: Downloader.DownloadSizeCallback = object : Downloader.DownloadSizeCallback {
        override fun notifyTotalSize(totalSize: Long) {
            if (purchaseDownloadPopup != null && validation != null && downloadStatusInfo != null) {
                // The total is stored before the download starts, because notifyDownloadProgress
                // divides by it.
                downloadStatusInfo!!.totalSize = totalSize
                runOnUiThread {
                    purchaseDownloadPopup!!.total = downloadStatusInfo!!.totalSize
                    // Resets the popup's progress display to zero before the first progress
                    // report.
                    purchaseDownloadPopup!!.capacity = 0
                    purchaseDownloadPopup!!.progress = 0
                }
                val dbTypeList = validation!!.dbTypeDownload
                // Old entity records for these DB types are deleted and the completed-file list is
                // emptied before the new download starts.
                FileListManager.deleteEntity(dbTypeList)
                downloadCompleteList.clear()
                downloader.startDownload(validation!!.getDownloadMap(dbTypeList), mUpdateCallback)
            }
        }

        // A size failure shows a long storage toast when the error is NO_ENOUGH_MEMORY and a short
        // cancel toast otherwise. close and dismiss run on the calling thread, outside the posted
        // runnable.
        override fun errorOccur(returnError: DownloadDefines.RETURN_ERROR) {
            runOnUiThread(Runnable {
                Log.e("DioDict5", "FavoriteWordListActivity mNormalDownloadSizeCallback $returnError DownloadSizeCallback errorOccur")
                val toast: Toast = if (returnError == DownloadDefines.RETURN_ERROR.NO_ENOUGH_MEMORY) {
                    Toast.makeText(this@FavoriteWordListActivity, R.string.download_not_enough_storage, Toast.LENGTH_LONG)
                } else {
                    Toast.makeText(this@FavoriteWordListActivity, getString(R.string.download_cancel), Toast.LENGTH_SHORT)
                }
                toast.show()
            })
            purchaseDownloadPopup?.callback?.close()
            purchaseDownloadPopup?.dismiss()
        }
    }
    private val mUpdateCallback: Downloader.DownloadDataCallback = object : Downloader.DownloadDataCallback {
        override fun completeDownload(downloadedFileInfo: Downloader.DownloadFileInfo) {
            // Logging only; the file info is kept for complete().
            DioDictApplication.logI("DioDict5", "FavoriteWordListActivity mUpdateCallback completeDownload :  fileName -> " + downloadedFileInfo.fileName
                    + "  contentSize -> " + downloadedFileInfo.contentSize + "  currentOffSet -> " + downloadedFileInfo.currentOffSet
                    + "  success -> " + downloadedFileInfo.success)
            downloadCompleteList.add(downloadedFileInfo)
            // complete() fires only when the accumulated size equals the reported total. If
            // downloadStatusInfo is null, both sides are null and compare equal, but complete()
            // then finds downloadStatusInfo null and does nothing.
            if (downloadStatusInfo?.totalSize == downloadStatusInfo?.currentSize) {
                purchaseDownloadPopup?.callback?.complete()
            }
        }

        // A download failure shows the cancel toast, then closes the popup, which pauses the
        // download and removes partial files.
        override fun errorOccur(returnError: DownloadDefines.RETURN_ERROR) {
            runOnUiThread(Runnable {
                Log.e("DioDict5", "FavoriteWordListActivity mUpdateCallback $returnError DownloadDataCallback errorOccur")
                Toast.makeText(this@FavoriteWordListActivity, getString(R.string.download_cancel), Toast.LENGTH_SHORT).show()
            })
            purchaseDownloadPopup?.callback?.close()
            purchaseDownloadPopup?.dismiss()
        }

        override fun notifyDownloadProgress(currentSize: Long, currentOffset: Long) {
            if (purchaseDownloadPopup != null && validation != null && downloadStatusInfo != null) {
                // Progress arrives as a running per-file size, so only the growth since the last
                // report is added. Example: reports of 100 and then 250 within one file add 100
                // and then 150, giving 250.
                downloadStatusInfo!!.currentSize = downloadStatusInfo!!.currentSize + (currentSize - downloadStatusInfo!!.oldCurrent)
                // Example: 250 of a 1000 total gives 25.0, shown as 25 percent.
                val percentage = downloadStatusInfo!!.currentSize.toFloat() / downloadStatusInfo!!.totalSize * 100
                DioDictApplication.logI("DioDict5", "FavoriteWordListActivity mUpdateCallback notifyDownloadProgress : total -> " + downloadStatusInfo!!.totalSize
                        + "  currentSize -> " + downloadStatusInfo!!.currentSize + "  percentage -> " + percentage)
                runOnUiThread {
                    purchaseDownloadPopup!!.total = downloadStatusInfo!!.totalSize
                    purchaseDownloadPopup!!.capacity = downloadStatusInfo!!.currentSize
                    purchaseDownloadPopup!!.progress = percentage.toInt()
                }
                // When currentSize equals currentOffset, oldCurrent goes back to 0 so the next
                // report counts from zero. Example: after 400 of 400 is reported, a next report of
                // 50 adds 50.
                downloadStatusInfo!!.oldCurrent = currentSize
                if (currentSize == currentOffset) {
                    downloadStatusInfo!!.oldCurrent = 0
                }
            }
        }
    }

    /**
     * Called by the word-list fragment with a DB type. The first supported dictionary whose source
     * or target type matches is used; if none matches, nothing is shown.
     */
    private val downloadStartCallback = object : FavoriteWordListFragment.DownloadStartCallback {
        override fun startDictionaryPopup(dbType: DBType) {
            val dictionaryEntry: DictionaryEntry? = DictManager.mSupportDictList.find { dictionaryEntry -> dictionaryEntry.mTargetLanguageDBType == dbType || dictionaryEntry.mSourceLanguageDBType == dbType }
            if (dictionaryEntry != null) {
                runOnUiThread {
                    // Status defaults to purchase, becomes download when any purchase sku equals
                    // the in-app id, and an update-ready state overrides both. Example: a
                    // purchased dictionary whose mIsUpdatable is INSTALLED_UPDATE_READY gets
                    // NEED_UPDATE.
                    var status = DictionaryInfoPopup.DictionaryInfoPopupStatus.NEED_PURCHASE
                    for (purchase in DictManager.mPurchaseList) {
                        if (purchase.sku == dictionaryEntry.mInAppId) {
                            status = DictionaryInfoPopup.DictionaryInfoPopupStatus.NEED_DOWNLOAD
                        }
                    }
                    if (dictionaryEntry.mIsUpdatable == DictViewState.INSTALLED_UPDATE_READY.ordinal) {
                        status = DictionaryInfoPopup.DictionaryInfoPopupStatus.NEED_UPDATE
                    }
                    showDictionaryPopup(dictionaryEntry, status)
                }
            }
        }
    }


    /**
     * 화면 모드 변경
     *
     * @param viewMode
     */
    private fun switchViewMode(viewMode: ViewMode) {
        // Only the word-list fragment receives the download callback, and only the edit fragment
        // receives the folder.
        val fragment = when (viewMode) {
            ViewMode.WORD_LIST -> FavoriteWordListFragment.newInstance(downloadStartCallback)
            ViewMode.EDIT -> FavoriteEditFragment.newInstance(folderModel)
            ViewMode.LISTEN_ALL -> FavoriteListenAllFragment.newInstance()
        }
        // The fragment is replaced before viewMode changes. In edit mode, setTitle looks up the
        // edit fragment by tag, which commitNow makes available right away.
        replaceFragment(fragment)
        this.viewMode = viewMode
        setTitle()              // 타이틀 변경
        updateToolbarState()    // 툴바 업데이트 ( 버튼set )
        updateButtonLayout(viewMode)
    }

    /**
     * 체크된 단어 수
     *
     * @return
     */
    private val checkedItemCount: Int
        get() {
            // Gives 0 outside edit mode, so setTitle then shows the plain edit title.
            val fragment = supportFragmentManager.findFragmentByTag("FRAGMENT_TAG_FAVORITE_EDIT")
            return if (fragment is FavoriteEditFragment) {
                fragment.getCheckedItemSize()
            } else 0
        }

    /**
     * A new Validation is built for these DB types. When it reports nothing to download, no
     * request is made and the popup keeps its current state.
     */
    private fun checkDownloadSize(dbTypeList: ArrayList<DBType>) {
        validation = Validation(dbTypeList)
        val dbTypeDownload = validation!!.dbTypeDownload
        if (dbTypeDownload.isNotEmpty()) {
            downloader.getTotalContentSize(validation!!.getDownloadUrls(dbTypeDownload), mNormalDownloadSizeCallback)
        }
    }



    /**
     * 다운로드 취소
     */
    private fun cancelDownload() {
        // Downloaded files are cleaned up only after the size step has set the popup total. A
        // cancel before that point pauses and deletes nothing.
        downloader.pauseDownload()
        // 다운로드 크기가 설정된 경우에만 다운로드 파일 정리
        if (purchaseDownloadPopup!!.total != 0L) {
            validation?.dbTypeDownload?.let { FileListManager.deleteEntity(it) }
            FileListManager.deleteDownloads()
        }
    }

    /**
     * 즐겨찾기 단어장 데이터 처리 메소드
     */
    private fun loadFavoriteWords() {
        // Words are read from the database on each call and checked against the dictionaries
        // installed at that moment.
        val favoriteWordEntityList = FavoriteEntityHelper.getInstance().getWordByFolderId(folderModel.id)
        val installedDictList = SearchUtils.getInstalledDictList()

        // Cleared first, so repeated calls never duplicate entries.
        favoriteWordList.clear()

        for (favoriteWordEntity in favoriteWordEntityList) {
            // 즐겨찾기 단어리스트 변환
            val favoriteWordModel = convertEntityToModel(favoriteWordEntity) as FavoriteWordModel

            // 사전 열기 활성화 설정
            val dbType = DBType.fromValue(favoriteWordEntity.dbType)

            // A word whose stored dbType cannot be resolved is left out of the list. A word from
            // an uninstalled dictionary stays in the list but is disabled and has no preview.
            if (dbType != null) {
                // 사전 설치 상태 체크하여 사전 열기 활성화 설정
                val enabled = installedDictList.contains(dbType)
                favoriteWordModel.isEnabled = enabled

                // 사전이 설치되어 있으면 preview 검색
                if (enabled) {
                    // Previews are looked up only for installed dictionaries, one search per
                    // enabled word.
                    val preview = SearchUtils.getPreviewMeaning(favoriteWordEntity.keyword, favoriteWordEntity.suid, dbType)
                    favoriteWordModel.preview = preview
                }

                favoriteWordList.add(favoriteWordModel)
            }
        }
        // 항목 수 표시 갱신
        updateItemCountText()
    }

    /**
     * fragment 변경
     *
     * @param fragment
     */
    private fun replaceFragment(fragment: BaseFavoriteWordsFragment) {
        // commitNow applies the change at once. If the state is already saved, it throws
        // IllegalStateException, and the change is retried with commitAllowingStateLoss, which is
        // queued and may be lost if the activity is restored.
        try {
            supportFragmentManager.beginTransaction()
                    .replace(com.google.android.material.R.id.container, fragment, fragment.nameTag)
                    .commitNow()
        } catch (stateEx: IllegalStateException) {
            stateEx.printStackTrace()
            supportFragmentManager.beginTransaction()
                    .replace(com.google.android.material.R.id.container, fragment, fragment.nameTag)
                    .commitAllowingStateLoss()
        }
    }

    /**
     * 화면 버튼 show / hide
     *
     * @param mode
     */
    private fun updateButtonLayout(mode: ViewMode) {
        // The select-all checkbox is shown only in edit mode, which also hides the bottom button
        // box. The listen toggle is resynced to the mode, and setting it to its current value does
        // not fire listenAllCheckedListener.
        when (mode) {
            ViewMode.EDIT -> {
                val checkboxAll = findViewById<CheckBox>(R.id.checkBoxAll)
                // Select-all is unchecked each time edit mode is entered, matching a fresh edit
                // fragment.
                checkboxAll.isChecked = false
                checkboxAll.visibility = View.VISIBLE
                val buttonBox = findViewById<RelativeLayout>(R.id.buttonBox)
                buttonBox.visibility = View.GONE
            }
            ViewMode.LISTEN_ALL -> {
                val checkboxAll = findViewById<CheckBox>(R.id.checkBoxAll)
                checkboxAll.visibility = View.GONE
                val buttonBox = findViewById<RelativeLayout>(R.id.buttonBox)
                buttonBox.visibility = View.VISIBLE
                val listenToAllButton = findViewById<ToggleButton>(R.id.listenToAllButton)
                listenToAllButton.isChecked = true
            }
            ViewMode.WORD_LIST -> {
                val checkboxAll = findViewById<CheckBox>(R.id.checkBoxAll)
                checkboxAll.visibility = View.GONE
                val buttonBox = findViewById<RelativeLayout>(R.id.buttonBox)
                buttonBox.visibility = View.VISIBLE
                val listenToAllButton = findViewById<ToggleButton>(R.id.listenToAllButton)
                listenToAllButton.isChecked = false
            }
        }
    }

    /**
     * 항목 수 표시 갱신
     */
    private fun updateItemCountText() {
        val itemCountView = findViewById<TextView>(R.id.itemCount)
        // The count covers every listed word, including disabled ones.
        itemCountView.text = String.format(getString(R.string.count_number), favoriteWordList.size)
    }

    /**
     * ToolBar UI 세팅
     */
    private fun updateToolbarState() {
        // Colors and background are reset first, because listen-all mode overwrites them.
        setStatusBar()
        val toolbar = findViewById<BaseToolbar>(R.id.toolbar)
        toolbar?.background = ContextCompat.getDrawable(this, R.drawable.toolbar_underline_background)
        toolbar?.setMainTitleViewTextColor(getThemeColor(this, R.attr.dioToolbarTitleTextColor))
        when (viewMode) {
            ViewMode.WORD_LIST -> {
                // The argument is true only in this branch, so the edit option button is visible
                // in word-list mode and hidden in the other two.
                toolbar?.showHideOptionMenuImageButton(viewMode == ViewMode.WORD_LIST)
                toolbar?.addNavigationBack(this)
                toolbar?.addNavigationBackColor(getThemeColor(this, R.attr.tintColor))
            }
            ViewMode.EDIT -> {
                val closeIcon = ContextCompat.getDrawable(this, R.drawable.ic_48_close)
                toolbar?.showHideOptionMenuImageButton(viewMode == ViewMode.WORD_LIST)
                if (closeIcon != null) {
                    toolbar?.addNavigationButton(closeIcon, R.string.toolbar_button_description_edit_cancel, this)
                }
            }
            ViewMode.LISTEN_ALL -> {
                // Assigning the flag replaces the other system UI visibility flags on the decor
                // view.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                }
                window.statusBarColor = ContextCompat.getColor(this, R.color.theme_point)
                if (toolbar != null) {
                    toolbar.showHideOptionMenuImageButton(viewMode == ViewMode.WORD_LIST)
                    toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.theme_point))
                    toolbar.setMainTitleViewTextColor(ContextCompat.getColor(this, R.color.white_theme_primary))
                    val backIcon = ContextCompat.getDrawable(this, R.drawable.ic_48_back_white)
                    if (backIcon != null) {
                        toolbar.addNavigationButton(backIcon, R.string.toolbar_button_description_back, this)
                    }
                }
            }
        }
    }

    /**
     * 사전 정보 팝업 표시
     *
     * @param dictionaryEntry
     * @param statusInfo
     */
    private fun showDictionaryPopup(dictionaryEntry: DictionaryEntry, statusInfo: DictionaryInfoPopup.DictionaryInfoPopupStatus) {
        // The previous popup is dismissed so only one is open and only one receives the callbacks.
        purchaseDownloadPopup?.dismiss()
        val dictPopupBuilder = DictionaryInfoPopup
                .Builder(this)
        purchaseDownloadPopup = dictPopupBuilder
                .dictionaryEntry(dictionaryEntry)
                .status(statusInfo)
                .build()

        purchaseDownloadPopup?.callback = dictionaryInfoCallBack
        purchaseDownloadPopup?.buttonCallBack = dictionaryInfoPopupCallBack
        purchaseDownloadPopup?.setDescriptionByUrl(dictionaryEntry.dictDescriptionUrl)
        purchaseDownloadPopup?.show()
    }

    /**
     * 날짜정렬 FavoriteWordModel에 있는 isEnabled 값을 확인하여 false(삭제된 단어)를 리스트끝에 넣기위함.
     */
    private object EnabledDateComparator : Comparator<FavoriteWordModel> {
        /**
         * Enabled words sort before disabled ones, and within each group newer dates come first.
         * Example: enabled words dated 200 and 100 give -1, so 200 comes first, and a disabled
         * word dated 300 still sorts after an enabled one dated 100.
         */
        override fun compare(a: FavoriteWordModel, b: FavoriteWordModel): Int = when {
            !a.isEnabled && b.isEnabled -> 1
            a.isEnabled && !b.isEnabled -> -1
            a.date.toLong() < b.date.toLong() -> 1
            a.date.toLong() > b.date.toLong() -> -1
            else -> 0
        }
    }

    private fun sortFavoriteWords() {
        // sortWith is stable, so words that compare equal keep their database order.
        favoriteWordList.sortWith(EnabledDateComparator)
    }

    /**
     * Activity Resuls 처리
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Returning from the meaning or preview screens reloads the list and forwards the result
        // to the word-list fragment.
        super.onActivityResult(requestCode, resultCode, data)

        when(requestCode) {
            UIDefine.EXTRA_REQUEST_ACTION_CODE_MEAN,
            UIDefine.EXTRA_REQUEST_ACTION_CODE_PREVIEW -> {
                loadFavoriteWords() // 리스트 다시 갱신한다.
                supportFragmentManager.findFragmentByTag("FRAGMENT_TAG_FAVORITE_WORD")?.onActivityResult(requestCode, resultCode, data)
            }
        }

        when {
            // If the meaning screen returns the shortcut-search key, this activity puts that code
            // on its own intent, returns RESULT_OK with it and finishes, passing the request up
            // the stack. The inner it is this activity's intent, not the returned extras.
            requestCode == UIDefine.EXTRA_REQUEST_ACTION_CODE_MEAN && resultCode == Activity.RESULT_OK && data != null -> {
                data.extras?.let {
                    if(it.containsKey("EXTRA_KEY_SHORTCUT_SEARCH_ACTION_CODE")) {
                        intent?.let {
                            it.putExtra("EXTRA_KEY_SHORTCUT_SEARCH_ACTION_CODE", UIDefine.EXTRA_REQUEST_ACTION_CODE_SHORTCUT_SEARCH)
                            setResult(Activity.RESULT_OK, it)
                            finish()
                        }
                    }
                }
            }
        }
    }

    /**
     * Fragments call this for their data. It reloads and sorts the words, enables the edit button
     * only when there are words, and enables listen-all only when at least one word is enabled.
     */
    override fun getNewList(): ArrayList<FavoriteWordModel> {
        loadFavoriteWords()                                                             // 즐겨찾기 폴더의 단어 로딩
        sortFavoriteWords()                                                             // 날짜 정렬을 위해 sort 가 필요
        findViewById<BaseToolbar>(R.id.toolbar).setOptionMenuImageButtonEnable(favoriteWordList.isNotEmpty())
        val enableList = favoriteWordList.filter { item -> item.isEnabled }
        val listenToAllButton = findViewById<ToggleButton>(R.id.listenToAllButton)
        listenToAllButton.isEnabled = enableList.isNotEmpty()
        return favoriteWordList

    }

    /**
     * 화면 초기화. super.initActivity(savedInstanceState) 는 호출하지 않는다.
     */
    override fun initActivity(savedInstanceState: Bundle?) {
        // 선택된 즐겨찾기 폴더를 인텐트에서 받는다.
        folderModel = intent.getParcelableExtra("EXTRA_KEY_FAVORITE_SELECT_FOLDER")!!
        // The folder must be set before switchViewMode, because the title and edit fragment read
        // it; a missing extra makes the !! throw.
        val toolbar = findViewById<BaseToolbar>(R.id.toolbar)
        if (toolbar != null) {
            setSupportActionBar(toolbar) // ActionBar 설정
            toolbar.setMainTitleViewText(folderModel.name)
            toolbar.addNavigationButton(R.drawable.ic_48_back, R.string.toolbar_button_description_back, this)
            toolbar.addOptionMenuButton(R.drawable.ic_48_edit, R.string.toolbar_button_description_edit, this)
        }
        // Listeners are attached after the first mode switch, so the initial toggle sync cannot
        // trigger a mode change.
        switchViewMode(ViewMode.WORD_LIST)
        val listenToAllButton = findViewById<ToggleButton>(R.id.listenToAllButton)
        listenToAllButton.setOnCheckedChangeListener(listenAllCheckedListener)
        val checkBoxAll = findViewById<CheckBox>(R.id.checkBoxAll)
        checkBoxAll.setOnClickListener(checkAllClickListener)
        // With dummy data no billing manager is made, so purchase requests through
        // billingManager?. do nothing.
        if (!DictSettings.useDummyData) {
            billingManager = BillingManager(this,
                    DictSettings.KEY, mBillingUpdatesListener)
        }
    }

    /**
     * Back leaves edit or listen-all mode for the word list; only in word-list mode does it close
     * the activity.
     */
    override fun onBackPressed() {
        when (viewMode) {
            ViewMode.LISTEN_ALL, ViewMode.EDIT -> setWordListMode()
            else -> super.onBackPressed()
        }
    }

    /**
     * BaseToolbar NavigationButton or OpitonMenuItem 클릭 처리
     *
     * @param buttonType
     * @param view
     */
    override fun onClick(buttonType: BaseToolbar.ButtonType, view: View) {
        // The edit button shows select-all and hides the bottom buttons before switching to edit.
        // The navigation button goes through setWordListMode.
        when (buttonType) {
            BaseToolbar.ButtonType.OPTION_MENU -> {
                val checkboxAll = findViewById<CheckBox>(R.id.checkBoxAll)
                checkboxAll.visibility = View.VISIBLE
                val buttonBox = findViewById<RelativeLayout>(R.id.buttonBox)
                buttonBox.visibility = View.GONE
                switchViewMode(ViewMode.EDIT)
            }
            BaseToolbar.ButtonType.NAVIGATION_MENU -> setWordListMode()
            else -> {
            }
        }
    }

    /**
     * Dismissing the popup keeps it from outliving the activity window, and the billing manager is
     * released here.
     */
    override fun onDestroy() {
        super.onDestroy()
        purchaseDownloadPopup?.dismiss()
        billingManager?.destroy()
    }

    /**
     * 프레그먼트 종료를 감지하여 화면모드를 변경하기 위함.
     * @param fragmentTag
     */
    override fun onDetach(fragmentTag: String) {
        // When the listen-all or edit fragment detaches on its own, the screen returns to
        // word-list mode.
        when (fragmentTag) {
            "FRAGMENT_TAG_FAVORITE_LISTEN", "FRAGMENT_TAG_FAVORITE_EDIT" -> setWordListMode()
        }
    }


    /**
     * 편집모드 전체 선택 체크박스 상태 갱신
     *
     * @param isChecked
     */
    fun setCheckedAll(isChecked: Boolean) {
        // Setting isChecked does not trigger the select-all OnClickListener, so this only updates
        // the box.
        val checkBoxAll: CheckBox = findViewById(R.id.checkBoxAll)
        checkBoxAll?.isChecked = isChecked
    }

    /**
     * 현재 화면모드에 맞는 타이틀 설정
     */
    fun setTitle() {
        val toolbar: BaseToolbar = findViewById(R.id.toolbar)
        // Edit mode shows the selected-word count, falling back to the plain edit title at zero.
        // Example: 3 checked words fill the selected_number format with 3.
        val title: String = when (viewMode) {
            ViewMode.WORD_LIST -> folderModel.name
            ViewMode.EDIT -> {
                val checked = checkedItemCount
                var selectedText = String.format(getString(R.string.selected_number), checked)
                if (checked <= 0) {
                    selectedText = getString(R.string.edit)
                }
                selectedText
            }
            ViewMode.LISTEN_ALL -> getString(R.string.listen_all)
        }
        toolbar?.setMainTitleViewText(title)
    }

    /**
     * 단어목록 화면모드로 전환
     */
    internal fun setWordListMode() {
        // Buttons are restored for the mode being left. Unchecking the listen toggle fires
        // listenAllCheckedListener, which switches to the word list before the call below does it
        // again.
        if (viewMode == ViewMode.EDIT) {
            val buttonBox = findViewById<RelativeLayout>(R.id.buttonBox)
            buttonBox?.visibility = View.VISIBLE
            val checkBoxAll = findViewById<CheckBox>(R.id.checkBoxAll)
            checkBoxAll?.visibility = View.GONE
        } else if (viewMode == ViewMode.LISTEN_ALL) {
            val listenToAllButton = findViewById<ToggleButton>(R.id.listenToAllButton)
            listenToAllButton?.isChecked = false
        }
        switchViewMode(ViewMode.WORD_LIST)
    }

    /**
     * Sizes are in the downloader's reported units. oldCurrent holds the last per-file size
     * reported, which is used to compute progress deltas.
     */
    data class DownloadStatusInfo(
            val dictionaryEntry: DictionaryEntry,
            var totalSize: Long,
            var currentSize: Long,
            var oldCurrent: Long
    )
}
