/*
 * Keeps the in-memory lists of dictionaries that can be sold, are purchased, are downloaded and
 * are not downloaded, and keeps them in step with the store's purchases and the managed-dictionary
 * table. initDownloadDictList must run first. It records mPurchaseList, which isPurchased reads,
 * rebuilds the downloaded list in saved order, and removes rows and files for dictionaries no
 * longer purchased. initNotDownloadDictList then fills the two not-downloaded lists with copies of
 * catalog entries that have no row. addDownloadDictListItem and addNotDownloadDictListItem move
 * one entry between the two sides, rebuild AvailableDBInfo.mNotDownloadDictList with purchased
 * entries first, and renumber and save the downloaded order. With no rows, sample mode shows
 * sampleDict.
 */
package com.rallelix.diodict.five.inapp

import android.util.Log
import com.rallelix.diodict.billing.api.model.Purchase
import com.rallelix.diodict.common.datainfo.AvailableDBInfo
import com.rallelix.diodict.common.datainfo.DictCheckState
import com.rallelix.diodict.common.datainfo.DictUpdateState
import com.rallelix.diodict.common.datainfo.DictionaryEntry
import com.rallelix.diodict.common.define.powersearch.DBType
import com.rallelix.diodict.common.setting.DictSettings
import com.rallelix.diodict.five.DioDictApplication
import com.rallelix.diodict.five.InAppItem
import com.rallelix.diodict.five.R
import com.rallelix.diodict.five.database.entry.SavedFileEntityHelper
import com.rallelix.diodict.five.database.managedict.ManageDictDBEntity
import com.rallelix.diodict.five.database.managedict.ManageDictDBHelper
import com.rallelix.diodict.five.verify.FileEntityType
import com.rallelix.diodict.five.verify.FileListManager
import java.io.File
import java.util.Collections
import java.util.HashMap

class DictManager {

    /**
     * All state lives in the companion, so every list here is shared by all callers, and the init
     * block runs once, on first use of the companion; it calls
     * DioDictApplication.context.getString, so that context must be usable by then.
     */
    companion object {

        /**
         * Orders entries by ascending mSortOrder; used to re-sort a not-downloaded list after an
         * entry is put back.
         */
        private object DictionaryEntryComparator : Comparator<DictionaryEntry> {
            override fun compare(data1: DictionaryEntry, data2: DictionaryEntry): Int {
                return data1.mSortOrder.compareTo(data2.mSortOrder)
            }
        }

        /**
         * Orders table rows by ascending sortOrder so the downloaded list is rebuilt in the order
         * the user saved.
         */
        private object ManageDictEntityComparator : Comparator<ManageDictDBEntity> {
            override fun compare(data1: ManageDictDBEntity, data2: ManageDictDBEntity): Int {
                return data1.sortOrder.compareTo(data2.sortOrder)
            }
        }

        /**
         * Fixed catalog of twelve dictionaries with sort orders 0 to 11; lookups by mInAppId go
         * through it, and mPurchaseDictList holds these same objects rather than copies.
         */
        var mSupportDictList = ArrayList<DictionaryEntry>()
        /**
         * Purchased but not downloaded; callers choose between this list and the next one with
         * isPurchased.
         */
        private var mNotDownloadPurchaseDictList = ArrayList<DictionaryEntry>()
        /**
         * Neither purchased nor downloaded.
         */
        private var mNotDownloadNotPurchaseDictList = ArrayList<DictionaryEntry>()
        /**
         * Catalog entries whose mInAppId matches a purchase sku, rebuilt on each
         * initDownloadDictList.
         */
        private var mPurchaseDictList = ArrayList<DictionaryEntry>()
        /**
         * Purchases last passed to initDownloadDictList; until that call it is empty, so every
         * dictionary counts as unpurchased.
         */
        var mPurchaseList: List<Purchase> = emptyList()

        /**
         * Shown when no dictionary row exists; it repeats the first catalog entry but is CHECKED
         * and uses the forward DB type for both of its types.
         */
        var sampleDict: DictionaryEntry

        /**
         * Each description path is this template followed by a fixed file name; the #LOCALE# token
         * is stored as written.
         */
        private val descriptionUrlTemplate = "description/html/#LOCALE#${File.separator}"

        /**
         * Every catalog entry starts as not needing an update and unchecked, with a sort order
         * equal to its position; single-language dictionaries repeat the same DB type twice.
         */
        init {
            // 1. Eng-To-Kor(newace)
            mSupportDictList.add(DictionaryEntry(
                    InAppItem.newaceEngToKor,
                    0,
                    DictUpdateState.NO_NEED_UPDATED.updatable,
                    DictCheckState.UNCHECKED.ordinal,
                    DBType.DEDT_NEWACE_ENGTOKOR,
                    DBType.DEDT_NEWACE_KORTOENG,
                    R.string.newace_eng_to_kor,
                    DioDictApplication.context.getString(R.string.purchase),
                    R.drawable.ic_logo_newace,
                    descriptionUrlTemplate + "NEWACE_ENG_TO_KOR.html"))
            // 2. Jpn-To-Kor(newace)
            mSupportDictList.add(DictionaryEntry(
                    InAppItem.newaceJpnToKor,
                    1,
                    DictUpdateState.NO_NEED_UPDATED.updatable,
                    DictCheckState.UNCHECKED.ordinal,
                    DBType.DEDT_NEWACE_JPNTOKOR,
                    DBType.DEDT_NEWACE_KORTOJPN,
                    R.string.newace_jpn_to_kor,
                    DioDictApplication.context.getString(R.string.purchase),
                    R.drawable.ic_logo_newace,
                    descriptionUrlTemplate + "NEWACE_JPN_TO_KOR.html"))
            // 3. Kor-To-Kor(newace)
            mSupportDictList.add(DictionaryEntry(
                    InAppItem.newaceKor,
                    2,
                    DictUpdateState.NO_NEED_UPDATED.updatable,
                    DictCheckState.UNCHECKED.ordinal,
                    DBType.DEDT_NEWACE_KORTOKOR,
                    DBType.DEDT_NEWACE_KORTOKOR,
                    R.string.newace_kor,
                    DioDictApplication.context.getString(R.string.purchase),
                    R.drawable.ic_logo_newace,
                    descriptionUrlTemplate + "NEWACE_KOR.html"))
            // 4. Chn-To-Kor(man tou online)
            mSupportDictList.add(DictionaryEntry(
                    InAppItem.mantouChnToKor,
                    3,
                    DictUpdateState.NO_NEED_UPDATED.updatable,
                    DictCheckState.UNCHECKED.ordinal,
                    DBType.DEDT_MANTOU_KORTOSIMP,
                    DBType.DEDT_MANTOU_SIMPTOKOR,
                    R.string.mantou_chn_to_kor,
                    DioDictApplication.context.getString(R.string.purchase),
                    R.drawable.ic_logo_mantou,
                    descriptionUrlTemplate + "MANTOU_CHN_TO_KOR.html"))
            // 5. Eng-To-Eng(oxford)
            mSupportDictList.add(DictionaryEntry(
                    InAppItem.oxfordEngToEng,
                    4,
                    DictUpdateState.NO_NEED_UPDATED.updatable,
                    DictCheckState.UNCHECKED.ordinal,
                    DBType.DEDT_OXFORD_OALD,
                    DBType.DEDT_OXFORD_OALD,
                    R.string.oxford_eng_to_eng,
                    DioDictApplication.context.getString(R.string.purchase),
                    R.drawable.ic_logo_oxford,
                    descriptionUrlTemplate + "OXFORD_ENG_TO_ENG.html"))
            // 6. Eng-To-Eng(collins)
            mSupportDictList.add(DictionaryEntry(
                    InAppItem.collinsEngToEng,
                    5,
                    DictUpdateState.NO_NEED_UPDATED.updatable,
                    DictCheckState.UNCHECKED.ordinal,
                    DBType.DEDT_COLLINS_ENGTOENG,
                    DBType.DEDT_COLLINS_ENGTOENG,
                    R.string.collins_eng_to_eng,
                    DioDictApplication.context.getString(R.string.purchase),
                    R.drawable.ic_logo_collins,
                    descriptionUrlTemplate + "COLLINS_ENG_TO_ENG.html"))
            // 7. Eng-To-Vie(lac viet)
            mSupportDictList.add(DictionaryEntry(
                    InAppItem.lacvietEngToVie,
                    6,
                    DictUpdateState.NO_NEED_UPDATED.updatable,
                    DictCheckState.UNCHECKED.ordinal,
                    DBType.DEDT_LACVIET_ENGTOVIE,
                    DBType.DEDT_LACVIET_VIETOENG,
                    R.string.lacviet_eng_to_vie,
                    DioDictApplication.context.getString(R.string.purchase),
                    R.drawable.ic_logo_lacviet,
                    descriptionUrlTemplate + "LACVIET_ENG_TO_VIE.html"))
            // 8. Eng-To-Spn(vox)
            mSupportDictList.add(DictionaryEntry(
                    InAppItem.voxEngToSpn,
                    7,
                    DictUpdateState.NO_NEED_UPDATED.updatable,
                    DictCheckState.UNCHECKED.ordinal,
                    DBType.DEDT_VOX_ENGTOSPN,
                    DBType.DEDT_VOX_SPNTOENG,
                    R.string.vox_eng_to_spn,
                    DioDictApplication.context.getString(R.string.purchase),
                    R.drawable.ic_logo_vox,
                    descriptionUrlTemplate + "VOX_ENG_TO_ESP.html"))
            // 9. Eng-To-Jpn(obunsha)
            mSupportDictList.add(DictionaryEntry(
                    InAppItem.obunshaEngToJpn,
                    8,
                    DictUpdateState.NO_NEED_UPDATED.updatable,
                    DictCheckState.UNCHECKED.ordinal,
                    DBType.DEDT_OBUNSHA_ENGTOJPN,
                    DBType.DEDT_OBUNSHA_JPNTOENG,
                    R.string.obunsha_eng_to_jpn,
                    DioDictApplication.context.getString(R.string.purchase),
                    R.drawable.ic_logo_obunsha,
                    descriptionUrlTemplate + "OBUNSHA_ENG_TO_JPN.html"))
            // 10. Eng-To-ECJK(collins)
            mSupportDictList.add(DictionaryEntry(
                    InAppItem.collinsEngToECJK,
                    9,
                    DictUpdateState.NO_NEED_UPDATED.updatable,
                    DictCheckState.UNCHECKED.ordinal,
                    DBType.DEDT_COLLINS_ENGTOENGCHNJPNKOR,
                    DBType.DEDT_COLLINS_ENGTOENGCHNJPNKOR,
                    R.string.collins_eng_to_ejck,
                    DioDictApplication.context.getString(R.string.purchase),
                    R.drawable.ic_logo_collins,
                    descriptionUrlTemplate + "COLLINS_ECJK.html"))
            // 11. Eng-To-Chn(waiyanshe)
            mSupportDictList.add(DictionaryEntry(
                    InAppItem.wysEngToChn,
                    10,
                    DictUpdateState.NO_NEED_UPDATED.updatable,
                    DictCheckState.UNCHECKED.ordinal,
                    DBType.DEDT_WYS_ENGTOSIMP,
                    DBType.DEDT_WYS_SIMPTOENG,
                    R.string.wys_eng_to_chn,
                    DioDictApplication.context.getString(R.string.purchase),
                    R.drawable.ic_logo_waiyanshe,
                    descriptionUrlTemplate + "WYS_ENG_TO_CHN.html"))
            // 12. Kr-To-Vie(lac viet)
            mSupportDictList.add(DictionaryEntry(
                    InAppItem.lacvietKorToVie,
                    11,
                    DictUpdateState.NO_NEED_UPDATED.updatable,
                    DictCheckState.UNCHECKED.ordinal,
                    DBType.DEDT_LACVIET_KORTOVIE,
                    DBType.DEDT_LACVIET_VIETOKOR,
                    R.string.lacviet_kor_to_vie,
                    DioDictApplication.context.getString(R.string.purchase),
                    R.drawable.ic_logo_lacviet,
                    descriptionUrlTemplate + "LACVIET_KOR_TO_VIE.html"))
            // sample
            sampleDict = DictionaryEntry(
                    InAppItem.newaceEngToKor,
                    0,
                    DictUpdateState.NO_NEED_UPDATED.updatable,
                    DictCheckState.CHECKED.ordinal,
                    DBType.DEDT_NEWACE_ENGTOKOR,
                    DBType.DEDT_NEWACE_ENGTOKOR,
                    R.string.newace_eng_to_kor,
                    DioDictApplication.context.getString(R.string.purchase),
                    R.drawable.ic_logo_newace,
                    descriptionUrlTemplate + "NEWACE_ENG_TO_KOR.html")
        }

        /**
         * Returns the live list, not a copy, so a caller's changes alter the state kept here.
         */
        fun getNotDownloadPurChaseDictList(): ArrayList<DictionaryEntry> {
            return mNotDownloadPurchaseDictList
        }

        fun getPurchaseDictList(): ArrayList<DictionaryEntry> {
            return mPurchaseDictList
        }

        /**
         * Builds a new entry from the catalog entry with the same in-app id, taking sort order,
         * update state and check state from the row; returns null when the id is not in the
         * catalog.
         */
        private fun toDictionaryEntry(manageDictDBEntity: ManageDictDBEntity): DictionaryEntry? {
            mSupportDictList.forEach {
                if (it.mInAppId == manageDictDBEntity.inAppId) return DictionaryEntry(
                        it.mInAppId,
                        manageDictDBEntity.sortOrder,
                        manageDictDBEntity.isUpdatable,
                        manageDictDBEntity.isChecked,
                        it.mSourceLanguageDBType,
                        it.mTargetLanguageDBType,
                        it.mDictName,
                        it.mDictPrice,
                        it.vendorLogo,
                        it.dictDescriptionUrl
                )
            }
            return null
        }

        /**
         * Field-by-field copy, so the not-downloaded lists can change sort order and check state
         * without touching catalog entries.
         */
        private fun copyDictionaryEntry(data: DictionaryEntry): DictionaryEntry {
            return DictionaryEntry(
                    data.mInAppId,
                    data.mSortOrder,
                    data.mIsUpdatable,
                    data.mIsChecked,
                    data.mSourceLanguageDBType,
                    data.mTargetLanguageDBType,
                    data.mDictName,
                    data.mDictPrice,
                    data.vendorLogo,
                    data.dictDescriptionUrl
            )
        }

        /**
         * Deletes the files behind one dictionary's two DB types but spares any file that another
         * downloaded dictionary also requires. Example: if A and B both require file X, deleting A
         * builds totalFileList from B, which contains X, so X stays.
         */
        private fun deleteUnusedDictFiles(sourceDBType: DBType, targetDBType: DBType) {
            val deleteDBTypeList = ArrayList<DBType>().apply {
                add(sourceDBType)
                add(targetDBType)
            }
            val notDeleteDBTypeList = ArrayList<DBType>().apply {
                // DBType.valueOf throws IllegalArgumentException if a stored dbType string names
                // no constant.
                val downloadedDBTypeList = SavedFileEntityHelper.getInstance().getDictionaryItems().map {
                    DBType.valueOf(it.dbType)
                }
                downloadedDBTypeList.forEach {
                    if (sourceDBType != it && targetDBType != it) {
                        add(it)
                    }
                }
            }
            val totalFileList = FileListManager.makeRequireFile(notDeleteDBTypeList)
            val deleteFileList = FileListManager.makeRequireFile(deleteDBTypeList)
            val deleteSafeFileList = subtractFileList(deleteFileList, totalFileList)
            FileListManager.deleteFileEntity(deleteSafeFileList)
        }

        /**
         * For each file type in deleteFileList, keeps only the names that are absent from
         * totalFileList under the same type. A type with no key in totalFileList gets no key in
         * the result, so nothing of that type is returned. Example: delete {DB:[a,b]} with total
         * {DB:[b]} gives {DB:[a]}; delete {SOUND:[s]} with no SOUND key in total gives {}.
         */
        private fun subtractFileList(deleteFileList: HashMap<FileEntityType, ArrayList<String>>,
                                     totalFileList: HashMap<FileEntityType, ArrayList<String>>):
                HashMap<FileEntityType, List<String>> {

            val deleteSafeList = HashMap<FileEntityType, List<String>>()

            deleteFileList.forEach {
                totalFileList[it.key]?.let { target ->
                    deleteSafeList[it.key] = it.value.filter { fileItem -> !target.contains(fileItem) }
                }
            }

            deleteFileList.forEach { Log.i("DictManager", "deleteFileList $it") }
            totalFileList.forEach { Log.i("DictManager", "totalFileList $it") }
            deleteSafeList.forEach { Log.i("DictManager", "deleteSafeList $it") }

            return deleteSafeList
        }

        /**
         * True when any purchase's sku equals appId; an empty purchase list gives false.
         */
        private fun isPurchased(appId: String): Boolean {
            return mPurchaseList.filter { it.sku == appId }.isNotEmpty()
        }

        private fun containsInAppId(targetList: List<String>,
                                    data: DictionaryEntry): Boolean {
            return targetList.filter { it == data.mInAppId }.isNotEmpty()
        }

        /**
         * Compares by mInAppId rather than identity, because callers may pass a copy of the stored
         * entry.
         */
        private fun removeDictEntry(list: ArrayList<DictionaryEntry>, dictionaryEntry: DictionaryEntry) {
            // last matching position, -1 when nothing matches
            var index = -1
            list.forEachIndexed { i, it ->
                if (it.mInAppId == dictionaryEntry.mInAppId) index = i
            }
            // If no entry matches, the list stays as it is.
            if (index >= 0) list.removeAt(index)
        }

        /**
         * Puts an entry at the top of the downloaded list, marks it checked and inserts its row
         * with sort order 0, then renumbers.
         */
        fun addDownloadDictListItem(dictionaryEntry: DictionaryEntry) {

            // An empty table means the list still holds sampleDict, so it is cleared and the first
            // real download replaces it.
            if (ManageDictDBHelper.getInstance().getManageDictDB().isEmpty()) {
                AvailableDBInfo.mDownloadDictList.clear()
            }
            dictionaryEntry.mIsChecked = DictCheckState.CHECKED.ordinal
            val downloadInAppIdList = AvailableDBInfo.mDownloadDictList.map { it.mInAppId }
            // A duplicate id is not added twice, but its row is still inserted and the list is
            // still renumbered.
            if (!containsInAppId(downloadInAppIdList, dictionaryEntry)) {
                AvailableDBInfo.mDownloadDictList.add(0, dictionaryEntry)
            }
            ManageDictDBHelper.getInstance().insertItem(ManageDictDBEntity(
                    dictionaryEntry.mInAppId,
                    0,
                    DictCheckState.CHECKED.ordinal,
                    DictUpdateState.NO_NEED_UPDATED.updatable
            ))
            // notDownloadList
            (if (isPurchased(dictionaryEntry.mInAppId)) mNotDownloadPurchaseDictList
            else mNotDownloadNotPurchaseDictList).apply {

                // remove
                removeDictEntry(this, dictionaryEntry)
            }
            // Rebuilt from scratch so purchased entries always come before unpurchased ones.
            AvailableDBInfo.mNotDownloadDictList.clear()
            AvailableDBInfo.mNotDownloadDictList.addAll(mNotDownloadPurchaseDictList)
            AvailableDBInfo.mNotDownloadDictList.addAll(mNotDownloadNotPurchaseDictList)

            // Renumbers from list position and writes each entry back, which replaces the 0 given
            // to the new row.
            setDownloadDictSortOrder()
        }

        /**
         * Reverse of addDownloadDictListItem: removes the entry from the downloaded list,
         * renumbers the rest, restores its catalog sort order and unchecked state, and files it in
         * the matching not-downloaded list; its table row is not deleted here.
         */
        fun addNotDownloadDictListItem(dictionaryEntry: DictionaryEntry) {
            // downloadList
            removeDictEntry(AvailableDBInfo.mDownloadDictList, dictionaryEntry)
            setDownloadDictSortOrder()
            // notDownloadList
            mSupportDictList.filter { it.mInAppId == dictionaryEntry.mInAppId }[0].mSortOrder.also {
                dictionaryEntry.mSortOrder = it
            }
            dictionaryEntry.mIsChecked = DictCheckState.UNCHECKED.ordinal
            (if (isPurchased(dictionaryEntry.mInAppId)) mNotDownloadPurchaseDictList.apply {
                add(dictionaryEntry)
            }
            else mNotDownloadNotPurchaseDictList.apply {
                add(dictionaryEntry)
            }).sortWith(DictionaryEntryComparator)
            AvailableDBInfo.mNotDownloadDictList.clear()
            AvailableDBInfo.mNotDownloadDictList.addAll(mNotDownloadPurchaseDictList)
            AvailableDBInfo.mNotDownloadDictList.addAll(mNotDownloadNotPurchaseDictList)
        }

        /**
         * Sample mode is on exactly when the table has no rows.
         */
        fun checkSampleDictMode() {
            val isSample = ManageDictDBHelper.getInstance().getManageDictDB().isEmpty()
            DictSettings.Init().setIsSampleDictionary(isSample)
        }

        /**
         * Every catalog sku, in catalog order.
         */
        fun getAllDictSkuList(): ArrayList<String> {
            return ArrayList<String>().apply {
                mSupportDictList.forEach { inAppItem ->
                    add(inAppItem.mInAppId)
                }
            }
        }

        /**
         * For each checked downloaded entry, adds the target type with no duplicate check and adds
         * the source type only if it is absent. Example: an entry whose two types are the same
         * adds it once, but two entries with the same target add that target twice.
         */
        fun getCheckedDictListDbType(): ArrayList<DBType> {
            return ArrayList<DBType>().apply {
                AvailableDBInfo.mDownloadDictList.forEach {
                    if (it.mIsChecked == DictCheckState.CHECKED.ordinal) {
                        add(it.mTargetLanguageDBType)
                        if (!contains(it.mSourceLanguageDBType)) add(it.mSourceLanguageDBType)
                    }
                }
            }
        }

        fun getDownloadDictListDbType(): ArrayList<DBType> {
            return ArrayList<DBType>().apply {
                // Empty in sample mode even though the downloaded list holds sampleDict; otherwise
                // every entry counts, whatever its check state.
                if (DictSettings.isSampleDictionary) return this
                AvailableDBInfo.mDownloadDictList.forEach {
                    add(it.mTargetLanguageDBType)
                    if (!contains(it.mSourceLanguageDBType)) add(it.mSourceLanguageDBType)
                }
            }
        }

        fun initDownloadDictList(purchaseList: List<Purchase>, myDicList: List<ManageDictDBEntity>) {
            AvailableDBInfo.mDownloadDictList.clear()
            // Copied so later changes to the caller's list do not change purchase checks.
            mPurchaseList = purchaseList.toList()
            mPurchaseDictList.clear()
            mSupportDictList.forEach {
                if (isPurchased(it.mInAppId)) {
                    mPurchaseDictList.add(it)
                }
            }

            // With no rows, only sampleDict is shown and the method returns before renumbering.
            if (myDicList.isEmpty()) {
                DictSettings.Init().setIsSampleDictionary(true)
                AvailableDBInfo.mDownloadDictList.add(sampleDict)
                return
            }

            // Sorts the caller's list in place by saved sortOrder.
            Collections.sort(myDicList, ManageDictEntityComparator)
            myDicList.forEach {
                if (isPurchased(it.inAppId)) {
                    // The !! relies on each purchased row's id being in the catalog; otherwise
                    // toDictionaryEntry returns null and this throws.
                    AvailableDBInfo.mDownloadDictList.add(toDictionaryEntry(it)!!)
                }
                // 미구매 삭제
                else {
                    // For an unpurchased row, its files are deleted when its id is in the catalog,
                    // and its row is removed in either case.
                    val deleteItem = mSupportDictList.filter { inAppItem ->
                        inAppItem.mInAppId == it.inAppId
                    }
                    if (!deleteItem.isNullOrEmpty()) {
                        deleteUnusedDictFiles(deleteItem[0].mSourceLanguageDBType, deleteItem[0].mTargetLanguageDBType)
                    }
                    ManageDictDBHelper.getInstance().deleteItem(it.inAppId)
                    // Once the last row is gone, the sample entry is shown; it is renumbered and
                    // written back with the rest below.
                    if (ManageDictDBHelper.getInstance().getManageDictDB().isEmpty()) {
                        DictSettings.Init().setIsSampleDictionary(true)
                        AvailableDBInfo.mDownloadDictList.add(sampleDict)
                    }
                }
            }
            setDownloadDictSortOrder()
        }

        fun initNotDownloadDictList() {
            mNotDownloadPurchaseDictList.clear()
            mNotDownloadNotPurchaseDictList.clear()
            mSupportDictList.forEach {
                // The id list is read again from the table for each catalog entry.
                val idList = ManageDictDBHelper.getInstance().getManageDictDB().map { item -> item.inAppId }
                if (!containsInAppId(idList, it)) {
                    (if (isPurchased(it.mInAppId)) mNotDownloadPurchaseDictList else mNotDownloadNotPurchaseDictList).add(copyDictionaryEntry(it))
                }
            }
            // Rebuilt with purchased entries first, the same order the add methods keep.
            AvailableDBInfo.mNotDownloadDictList.clear()
            AvailableDBInfo.mNotDownloadDictList.addAll(mNotDownloadPurchaseDictList)
            AvailableDBInfo.mNotDownloadDictList.addAll(mNotDownloadNotPurchaseDictList)
        }

        /**
         * List position becomes the sort order, so the in-memory order is the one saved;
         * updateItem receives each whole entry.
         */
        fun setDownloadDictSortOrder() {
            AvailableDBInfo.mDownloadDictList.forEachIndexed { index, dictionaryEntry ->
                dictionaryEntry.mSortOrder = index
            }
            AvailableDBInfo.mDownloadDictList.forEach {
                ManageDictDBHelper.getInstance().updateItem(it)
            }
        }
    }
}
