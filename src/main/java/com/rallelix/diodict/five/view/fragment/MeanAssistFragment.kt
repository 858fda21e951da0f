/*
 * Lets a dictionary screen save its current search result into a favorites folder through a chain
 * of popups. The folder-list popup is filled from the favorites database, and tapping a folder
 * stores the word there. Its add button, or the empty-folder prompt, opens a name-entry popup that
 * creates a folder and saves the word into it in one step. The fragment also turns text-to-speech
 * status reports into message popups while it is resumed. Subclasses supply the item to save and a
 * hook that runs after a successful save.
 */
package com.rallelix.diodict.five.view.fragment

import android.content.res.Configuration
import android.view.View
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.rallelix.diodict.common.define.lang.TTSLang
import com.rallelix.diodict.common.define.powersearch.DBType
import com.rallelix.diodict.dbmanager.dictdb.DictDBManager
import com.rallelix.diodict.five.DioDictApplication
import com.rallelix.diodict.five.R
import com.rallelix.diodict.five.database.favorite.FavoriteEntityHelper
import com.rallelix.diodict.five.database.favorite.FavoriteFolderEntity
import com.rallelix.diodict.five.database.favorite.FavoriteWordEntity
import com.rallelix.diodict.five.database.favorite.Result
import com.rallelix.diodict.five.model.FavoriteFolderModel
import com.rallelix.diodict.five.model.convertEntityToModel
import com.rallelix.diodict.five.model.SearchResult
import com.rallelix.diodict.five.view.adapter.RecyclerViewPopupAdapter
import com.rallelix.diodict.five.view.adapter.ViewType
import com.rallelix.diodict.five.view.popup.BaseBottomPopup
import com.rallelix.diodict.five.view.popup.MessagePopup
import com.rallelix.diodict.five.view.popup.PopupButtonType
import com.rallelix.diodict.five.view.popup.PopupType
import com.rallelix.diodict.five.view.popup.RecyclerViewPopup
import com.rallelix.diodict.five.view.popup.RoundedMessagePopup
import com.rallelix.diodict.five.view.popup.RoundedPopup
import com.rallelix.diodict.tts.TTSManager
import java.util.Locale
import com.rallelix.diodict.five.view.helper.UIDefine

/**
 * Subclasses must call initPopups before the fragment first resumes, because onResume and
 * onConfigurationChanged read the lateinit popups without checking them.
 */
abstract class MeanAssistFragment : Fragment() {
    protected lateinit var folderEmptyPopup: RoundedMessagePopup
    protected lateinit var newFolderPopup: RoundedPopup
    protected lateinit var folderAdapter: RecyclerViewPopupAdapter<FavoriteFolderModel>
    protected lateinit var messagePopup: MessagePopup

    /**
     * Rebuilt on every showFolderListPopup and set back to null when dismissed, so it is non-null
     * only while a folder list has been opened and not yet closed.
     */
    private var folderPopup: RecyclerViewPopup<FavoriteFolderModel>? = null

    /**
     * When this is null, folder taps and the new-folder confirm button save nothing, and a folder
     * tap only closes the list.
     */
    abstract val saveItem: SearchResult?
    abstract fun onSaved()

    /**
     * Uses activity!! and context!!, so it must run while the fragment is attached. The three
     * long-lived popups are built once here and reused, while the folder-list popup is built on
     * demand.
     */
    protected fun initPopups() {
        folderEmptyPopup = createFolderEmptyPopup().apply {
            setLeftRightButtonContentDescription(
                R.string.popup_button_description_close,
                R.string.popup_button_description_add_favorite
            )
        }
        newFolderPopup = createNewFolderPopup().apply {
            setLeftRightButtonContentDescription(
                R.string.popup_button_description_close,
                R.string.popup_button_description_add_favorite_save
            )
        }
        // The adapter is shared by every folder-list popup, so loadFolderList fills this one list
        // for each popup that opens.
        folderAdapter = RecyclerViewPopupAdapter<FavoriteFolderModel>(itemClickListener, ViewType.ENTITY)
        messagePopup = createMessagePopup()
    }

    /**
     * The folder-list, message and empty-folder popups are closed when the configuration changes.
     * The new-folder popup is left open, and onResume shows its keyboard again.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        dismissFolderListPopup()
        if (messagePopup.isShowing) {
            messagePopup.dismiss()
        }
        if (folderEmptyPopup.isShowing) {
            folderEmptyPopup.dismiss()
        }
    }

    /**
     * The isInitialized checks allow a view to be destroyed before initPopups ran. Any speech
     * still playing is stopped together with the screen.
     */
    override fun onDestroyView() {
        if (this::folderEmptyPopup.isInitialized) {
            folderEmptyPopup.dismiss()
        }
        if (this::newFolderPopup.isInitialized) {
            newFolderPopup.dismiss()
        }
        if (this::messagePopup.isInitialized) {
            messagePopup.dismiss()
        }
        TTSManager.stop()
        super.onDestroyView()
    }

    /**
     * The TTS callback is held only between onResume and onPause, so status popups never appear
     * for a paused fragment.
     */
    override fun onPause() {
        TTSManager.removeTTSStatusCallback()
        super.onPause()
    }

    override fun onResume() {
        registerTtsCallback()
        super.onResume()
        if (newFolderPopup.isShowing) {
            newFolderPopup.showKeyboard()
        }
    }

    /**
     * The right button sends the user from the empty-folder prompt straight to creating a folder.
     */
    private val folderEmptyListener = object : BaseBottomPopup.OnButtonClickListener {
        override fun onLeftClick() {
            if (folderEmptyPopup.isShowing) {
                folderEmptyPopup.dismiss()
            }
        }

        override fun onRightClick() {
            if (folderEmptyPopup.isShowing) {
                folderEmptyPopup.dismiss()
            }
            showNewFolderPopup()
        }
    }

    protected fun showFolderEmptyPopup() {
        folderEmptyPopup.show()
    }

    private fun createFolderEmptyPopup(): RoundedMessagePopup {
        return RoundedMessagePopup.Builder(activity!!)
            .leftResId(R.drawable.ic_48_close)
            .rightResId(R.drawable.ic_48_add)
            .title(R.string.favorite_save_folder_title)
            .msg(R.string.popup_favorite_folder_empty_msg)
            .listener(folderEmptyListener)
            .build()
    }

    /**
     * The list is reloaded before the popup is built, so folder counts and enabled states reflect
     * the database at the moment the list opens.
     */
    protected fun showFolderListPopup() {
        loadFolderList()
        createFolderListPopup().let {
            folderPopup = it
            it.show()
            folderAdapter.notifyDataSetChanged()
            it.setLeftRightButtonContentDescription(
                R.string.popup_button_description_close,
                R.string.popup_button_description_add_favorite
            )
        }
    }

    /**
     * The reference is cleared even when the popup was already hidden, so a later show always
     * starts from a new instance.
     */
    protected fun dismissFolderListPopup() {
        folderPopup?.let {
            if (it.isShowing) {
                it.dismiss()
            }
            folderPopup = null
        }
    }

    private fun createFolderListPopup(): RecyclerViewPopup<FavoriteFolderModel> {
        return RecyclerViewPopup.Builder<FavoriteFolderModel>(activity!!)
            .adapter(folderAdapter)
            .leftResId(R.drawable.ic_48_close)
            .rightResId(R.drawable.ic_48_add)
            .title(R.string.favorite_save_folder_title)
            .listener(folderListListener)
            .build()
    }

    private val folderListListener = object : BaseBottomPopup.OnButtonClickListener {
        override fun onLeftClick() {
            dismissFolderListPopup()
        }

        // The folder limit is tested with equality. For example, if FAVORITE_FOLDER_MAX were 20,
        // exactly 20 folders would show the toast, and any other count would open the new-folder
        // popup.
        override fun onRightClick() {
            dismissFolderListPopup()
            if (FavoriteEntityHelper.getInstance().getFolderCount() == UIDefine.FAVORITE_FOLDER_MAX) {
                Toast.makeText(
                    activity,
                    R.string.favorite_add_folder_max_msg,
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                showNewFolderPopup()
            }
        }
    }

    protected fun showNewFolderPopup() {
        newFolderPopup.show()
    }

    private fun createNewFolderPopup(): RoundedPopup {
        return RoundedPopup.Builder(activity!!)
            .titleId(R.string.add_new_folder)
            .hintId(R.string.folder_name_hint)
            .leftResId(R.drawable.ic_48_close)
            .rightResId(R.drawable.ic_48_check)
            .buttonClickListener(newFolderListener)
            .build()
    }

    /**
     * A single MessagePopup instance is reused, so a second call replaces the text of any message
     * already showing.
     */
    fun showMessagePopup(firstMsg: String, secondMsg: String) {
        messagePopup.setFirstMessage(firstMsg)
        messagePopup.setSecondMessage(secondMsg)
        messagePopup.show()
    }

    private fun createMessagePopup(): MessagePopup {
        return MessagePopup.Builder(context!!)
            .popupType(PopupType.TEXT_MULTI)
            .popupButtonType(PopupButtonType.SINGLE_BUTTON)
            .singleButton(R.string.positive_default_text)
            .singleButtonClickListener(messageListener)
            .build()
    }

    private val messageListener = object : BaseBottomPopup.OnSingleButtonClickListener {
        override fun onClick() {
            if (messagePopup.isShowing) {
                messagePopup.dismiss()
            }
        }
    }

    private val newFolderListener = object : BaseBottomPopup.OnButtonClickListener {
        override fun onLeftClick() {
            if (newFolderPopup.isShowing) {
                newFolderPopup.dismiss()
            }
        }

        // A name that is empty after trimming is ignored and the popup stays open. Only SUCCESS
        // and EXIST lead to visible results.
        override fun onRightClick() {
            val newFolderName = newFolderPopup.inputText.trim()
            if (newFolderName.isNotEmpty()) {
                saveItem?.let { saveItem ->
                    when (addFolder(newFolderName)) {
                        Result.SUCCESS -> {
                            // The new folder is found again by its name to get its generated id.
                            // If the lookup returns nothing, the word is not saved, but the popup
                            // still closes.
                            val folderList = FavoriteEntityHelper.getInstance().getFolderByName(newFolderName)
                            if (folderList.isNotEmpty()) {
                                val folder = folderList.first()

                                // The word is saved under the original DB type of the result
                                // rather than its own dbType.
                                val dbType = DictDBManager.getOriginalDBType(saveItem.dbType)
                                if (addWordToFolder(saveItem.keyword, saveItem.suid, dbType, folder.id) == Result.SUCCESS) {
                                    val saveMsg =
                                        getString(R.string.favorite_save_word_complete).format(
                                            newFolderName
                                        )
                                    Toast.makeText(context, saveMsg, Toast.LENGTH_SHORT).show()
                                    // The toast and onSaved run only when both the folder and the
                                    // word were added.
                                    onSaved()
                                }
                            }

                            if (newFolderPopup.isShowing) {
                                newFolderPopup.dismiss()
                            }
                        }

                        // A duplicate name disables the confirm button and keeps the popup open so
                        // the user can edit the name.
                        Result.EXIST -> {
                            newFolderPopup.setRightButtonState(false)
                            Toast.makeText(
                                context,
                                R.string.favorite_exists_folder_name,
                                Toast.LENGTH_SHORT
                            ).show()
                        }

                        else -> {}
                    }
                }
            }
        }
    }

    /**
     * The adapter list is cleared and rebuilt, with one word-count query per folder.
     */
    private fun loadFolderList() {
        folderAdapter.itemList.clear()

        FavoriteEntityHelper.getInstance().getAllFolder().forEach {
            folderAdapter.itemList.add(
                (convertEntityToModel(
                    it
                ) as FavoriteFolderModel).apply {
                    count = FavoriteEntityHelper.getInstance().getWordCountInFolder(it.id)
                    // A folder is disabled only when its count equals FAVORITE_WORD_MAX. For
                    // example, with a limit of 100, a folder holding 100 words is disabled and one
                    // holding 99 stays enabled.
                    isEnabled = (count != UIDefine.FAVORITE_WORD_MAX)
                }
            )
        }
    }

    /**
     * The position indexes the adapter list that loadFolderList filled when the popup opened.
     */
    private val itemClickListener = object : RecyclerViewPopupAdapter.OnItemClickListener {
        override fun onItemClick(view: View?, position: Int) {
            saveItem?.let { saveItem ->
                folderAdapter.itemList[position].let {
                    val dbType = DictDBManager.getOriginalDBType(saveItem.dbType)
                    // The count is queried again at tap time, and >= catches a folder that reached
                    // the limit after the list was loaded.
                    val wordCount = FavoriteEntityHelper.getInstance().getWordCountInFolder(it.id)
                    if (wordCount >= UIDefine.FAVORITE_WORD_MAX) {
                        Toast.makeText(
                            activity,
                            R.string.favorite_save_word_max_msg,
                            Toast.LENGTH_SHORT
                        ).show()
                        // This returns from onItemClick, so dismissFolderListPopup below is
                        // skipped and the list stays open after the limit toast.
                        return
                    }

                    when (addWordToFolder(saveItem.keyword, saveItem.suid, dbType, it.id)) {
                        Result.SUCCESS -> {
                            // The application context is used for the toasts here, while the
                            // new-folder path uses the fragment context.
                            val saveMsg =
                                DioDictApplication.context.getString(R.string.favorite_save_word_complete)
                                    .format(it.name)
                            Toast.makeText(
                                DioDictApplication.context,
                                saveMsg,
                                Toast.LENGTH_SHORT
                            ).show()
                            onSaved()
                        }

                        Result.EXIST -> {
                            Toast.makeText(
                                DioDictApplication.context,
                                R.string.favorite_word_exists_msg,
                                Toast.LENGTH_SHORT
                            ).show()
                        }

                        else -> {}
                    }
                }
            }

            // The list closes after a success, after a duplicate word, and when saveItem is null.
            dismissFolderListPopup()
        }
    }

    private fun addFolder(name: String): Result {
        // The creation time is stored as epoch milliseconds in string form.
        val createTime = System.currentTimeMillis().toString()
        return FavoriteEntityHelper.getInstance()
            .add(FavoriteFolderEntity(name = name, date = createTime))
    }

    private fun addWordToFolder(keyword: String, suid: Int, dbType: DBType, folderId: Int): Result {
        val createTime = System.currentTimeMillis().toString()
        return FavoriteEntityHelper.getInstance().add(
            FavoriteWordEntity(
                keyword = keyword,
                suid = suid,
                dbType = dbType.value.toInt(),
                folderId = folderId,
                date = createTime
            )
        )
    }

    /**
     * The callback replaces any registered one. It is removed again in onPause.
     */
    private fun registerTtsCallback() {
        TTSManager.setTTSStatusCallback(object : TTSManager.TTSStatusCallback {
            override fun googleTTSStatus(ret: Int, lang: Locale) {
                if (ret == TTSManager.TTSStatus.GOOGLE_TTS_LANG_MISSING_DATA.value) {
                    // Only Vietnamese and Spanish have a language label here. Missing data for any
                    // other locale produces no popup.
                    val langText = when (lang) {
                        TTSLang.VI_VN.value -> getString(R.string.tts_vietnamese)
                        TTSLang.ES_ES.value -> getString(R.string.tts_spanish)
                        else -> null
                    }
                    langText?.let {
                        // The same language label fills both the main and the sub text of the
                        // popup.
                        val popupText = getString(R.string.tts_missing_data_popup_text).format(langText)
                        val popupSubText = getString(R.string.tts_missing_data_popup_sub_text).format(langText)
                        showMessagePopup(popupText, popupSubText)
                    }
                }
            }

            override fun onFinish() {}

            override fun onError() {
                // The popup is posted to the UI thread through the activity. If the fragment is no
                // longer attached, activity is null and the error is dropped.
                activity?.runOnUiThread {
                    val popupText = getString(R.string.favorite_tts_missing_data_popup_text)
                    val popupSubText = getString(R.string.popup_data_not_connected_subtitle)
                    showMessagePopup(popupText, popupSubText)
                }
            }
        })
    }
}
