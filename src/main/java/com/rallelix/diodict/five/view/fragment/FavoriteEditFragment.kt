/*
 * Lets the user delete, move or copy checked favorite words out of one folder, whose model arrives
 * in the fragment arguments. setupViews, run from onViewCreated, reads that folder, binds the word
 * list to a FavoriteEditAdapter whose checked items drive the three buttons, and builds the delete
 * and new-folder popups. A fresh folder picker is built each time move or copy is pressed, and its
 * title doubles as the mode: item clicks and the new-folder popup compare it with the move and
 * copy title strings to choose the operation. Storage goes through the FavoriteEntityHelper
 * singleton, and each operation ends by switching a FavoriteWordListActivity host to its word-list
 * mode.
 */
package com.rallelix.diodict.five.view.fragment

import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.rallelix.diodict.five.R
import com.rallelix.diodict.five.database.favorite.FavoriteEntityHelper
import com.rallelix.diodict.five.database.favorite.FavoriteFolderEntity
import com.rallelix.diodict.five.database.favorite.FavoriteWordEntity
import com.rallelix.diodict.five.database.favorite.Result
import com.rallelix.diodict.five.model.FavoriteFolderModel
import com.rallelix.diodict.five.model.convertEntityToModel
import com.rallelix.diodict.five.view.activity.FavoriteWordListActivity
import com.rallelix.diodict.five.view.adapter.FavoriteEditAdapter
import com.rallelix.diodict.five.view.adapter.RecyclerViewPopupAdapter
import com.rallelix.diodict.five.view.adapter.ViewType
import com.rallelix.diodict.five.view.popup.BaseBottomPopup
import com.rallelix.diodict.five.view.popup.MessagePopup
import com.rallelix.diodict.five.view.popup.PopupType
import com.rallelix.diodict.five.view.popup.RecyclerViewPopup
import com.rallelix.diodict.five.view.popup.RoundedPopup
import com.rallelix.diodict.five.view.helper.UIDefine

class FavoriteEditFragment : BaseFavoriteWordsFragment() {

    companion object {

        /**
         * Stores the folder under the argument key that setupViews reads back, so a fragment made
         * here gets its folderModel once its view is created.
         */
        fun newInstance(folderModel: FavoriteFolderModel): FavoriteEditFragment {
            val fragment = FavoriteEditFragment()
            val bundle = Bundle()
            bundle.putParcelable("EXTRA_KEY_FAVORITE_SELECT_FOLDER", folderModel)
            fragment.arguments = bundle
            return fragment
        }

    }

    /**
     * Folder being edited; compared by id to refuse copying or moving into itself, and by name to
     * set the picker's initial focus.
     */
    private lateinit var folderModel: FavoriteFolderModel
    private lateinit var adapter: FavoriteEditAdapter
    private lateinit var newFolderPopup: RoundedPopup
    private lateinit var deletePopup: MessagePopup
    /**
     * Nullable because it is rebuilt on each move or copy press and cleared on close,
     * configuration change or new-folder dismissal; while set, its title records whether a move or
     * a copy is pending.
     */
    private var folderPopup: RecyclerViewPopup<FavoriteFolderModel>? = null
    private lateinit var folderAdapter: RecyclerViewPopupAdapter<FavoriteFolderModel>


    override val nameTag: String
        get() = "FRAGMENT_TAG_FAVORITE_EDIT"
    override val layoutId: Int
        get() = R.layout.fragment_favorite_edit

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Both the delete confirmation and the folder picker are closed on a configuration change,
        // and the picker reference is dropped so the next move or copy builds a new one; the
        // new-folder popup is left as it is.
        if (deletePopup.isShowing) {
            deletePopup.dismiss()
        }
        folderPopup?.let {
            if (it.isShowing) {
                it.dismiss()
            }
            folderPopup = null
        }
        super.onConfigurationChanged(newConfig)
    }

    override fun onDestroy() {
        // The isInitialized checks cover a fragment destroyed before setupViews ran, when the
        // lateinit popups were never built.
        super.onDestroy()
        if (this::newFolderPopup.isInitialized) {
            newFolderPopup.dismiss()
        }

        if (this::deletePopup.isInitialized) {
            deletePopup.dismiss()
        }

        folderPopup?.dismiss()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onItemClick(view: View, position: Int) {
        when (view.id) {
            R.id.itemContainer, R.id.checkBox -> {
                // Recomputed after every row or checkbox tap: with 10 words and 10 checked the
                // host is told all are checked, with 9 it is not; an empty list with nothing
                // checked also counts as all checked, since 0 equals 0.
                val isCheckedAll = adapter.checkedItems.size == wordList.size
                wordListActivity?.setCheckedAll(isCheckedAll)
                updateButtonsEnabled()
                wordListActivity?.setTitle()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Relies on setupViews having built newFolderPopup in onViewCreated, which runs before
        // onResume; the keyboard is reopened when the fragment resumes with that popup still up.
        if (newFolderPopup.isShowing) {
            newFolderPopup.showKeyboard()
        }
    }

    override fun onStart() {
        super.onStart()
        // Sets the buttons from the current checked set each time the fragment becomes visible.
        updateButtonsEnabled()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
    }

    fun checkAll(isCheckAll: Boolean) {
        // The adapter updates its checked state, then the whole list is redrawn so every checkbox
        // reflects it.
        adapter.changeCheckAll(isCheckAll)
        adapter.notifyDataSetChanged()
    }

    fun getCheckedItemSize(): Int {
        return adapter.checkedItems.size
    }

    private fun setupViews() {
        arguments?.let {
            if (it.containsKey("EXTRA_KEY_FAVORITE_SELECT_FOLDER")) {
                // newInstance always supplies this key, so this is where folderModel gets its
                // value.
                folderModel = it.getParcelable("EXTRA_KEY_FAVORITE_SELECT_FOLDER")!!
            }
        }
        // The adapter gets the same wordList the base class holds, so the all-checked test in
        // onItemClick compares against the rows shown.
        adapter = FavoriteEditAdapter(wordList, this)
        requireView().findViewById<RecyclerView>(R.id.favoriteEditList).apply {
            adapter = this@FavoriteEditFragment.adapter
            adapter!!.notifyDataSetChanged()
        }

        // One folder adapter serves every picker built later; loadFolderList refills its items and
        // focus index each time.
        folderAdapter = RecyclerViewPopupAdapter(
            itemClickListener,
            ViewType.ENTITY
        )
        folderAdapter.isAvailableFocus = true
        bindButtonListeners()
        createDeletePopup()
        createNewFolderPopup()
    }

    private fun bindButtonListeners() {
        requireView().findViewById<Button>(R.id.deleteButton).setOnClickListener { onDeleteClick() }
        requireView().findViewById<Button>(R.id.moveButton).setOnClickListener { showMoveFolderPopup() }
        requireView().findViewById<Button>(R.id.copyButton).setOnClickListener { showCopyFolderPopup() }
    }

    private fun updateButtonsEnabled() {
        // With no words the buttons keep whatever state they had; otherwise all three are enabled
        // only while at least one word is checked.
        if (!wordList.isEmpty()) {
            val itemEnabled = !adapter.checkedItems.isEmpty()
            requireView().findViewById<Button>(R.id.deleteButton).apply { isEnabled = itemEnabled }
            requireView().findViewById<Button>(R.id.copyButton).apply { isEnabled = itemEnabled }
            requireView().findViewById<Button>(R.id.moveButton).apply { isEnabled = itemEnabled }
        }
    }


    private fun showNewFolderPopup() {
        newFolderPopup.show()
    }

    private fun onDeleteClick() {
        // Two or more checked words ask for confirmation first; one word, or none, goes straight
        // to deleteSelectedWords, which leaves storage untouched when none is checked.
        if (adapter.checkedItems.size > 1) {
            showDeleteConfirm()
        } else {
            deleteSelectedWords()
        }
    }


    private fun addFolder(folderName: String): Result? {
        // The folder's date is the current epoch time in milliseconds as a string; id 0 is passed
        // for the new row, and the helper's Result tells the caller whether the name already
        // exists.
        val regDate = System.currentTimeMillis().toString()
        val entity =
            FavoriteFolderEntity(id = 0, name = folderName, date = regDate)
        return FavoriteEntityHelper.getInstance().add(entity)
    }

    private fun createNewFolderPopup() {
        newFolderPopup = RoundedPopup.Builder(requireActivity())
            .titleId(R.string.add_new_folder)
            .hintId(R.string.folder_name_hint)
            .leftResId(R.drawable.ic_48_close)
            .rightResId(R.drawable.ic_48_check)
            .buttonClickListener(newFolderPopupClickListener).build()

        newFolderPopup.setLeftRightButtonContentDescription(
            R.string.popup_button_description_close,
            R.string.popup_button_description_add_favorite_save
        )
        // Any dismissal of the new-folder popup, including the one after a successful add, drops
        // the picker reference, so the next move or copy starts from a fresh picker.
        newFolderPopup.setOnDismissListener {
            folderPopup?.let { _ ->
                folderPopup = null
            }
        }
    }


    private fun showDeleteConfirm() {
        val words = adapter.checkedItems
        // The localized message takes the checked word count, so 3 checked words fill its
        // placeholder with 3.
        val text = String.format(getString(R.string.word_delete_msg), words.size)
        deletePopup.setFirstMessage(text)
        deletePopup.show()
    }

    private fun deleteSelectedWords() {
        val words = adapter.checkedItems
        if (!words.isEmpty()) {
            FavoriteEntityHelper.getInstance().deleteWords(words)
            // Checked state is cleared before the list is reloaded so no checks remain for deleted
            // rows; the buttons are then recomputed, and the host is switched to word-list mode in
            // every case, even when nothing was checked.
            adapter.checkedItemArray.clear()
            renewal()
            adapter.notifyDataSetChanged()
            updateButtonsEnabled()
        }
        updateWordListMode()
    }

    private fun updateWordListMode(){
        val activity = activity
        if (activity is FavoriteWordListActivity) {
            activity.setWordListMode()
        }
    }

    private fun createDeletePopup() {
        deletePopup = MessagePopup.Builder(requireActivity())
            .popupType(PopupType.TEXT_SINGLE)
            .buttonClickListener(deletePopupCallback)
            .rightButton(R.string.popup_delete)
            .build()
    }

    private fun copyWords(words: List<FavoriteWordEntity>, folderId: Int, folderName: String) {
        // A toast with the target folder name appears only when words were checked and the helper
        // reports SUCCESS; unlike a move, the checks stay in place since the words remain in this
        // folder.
        if (!words.isEmpty() && FavoriteEntityHelper.getInstance()
                .copy(words, folderId) == Result.SUCCESS
        ){
            var msg = getString(R.string.word_copy_completed_msg)
            msg = String.format(msg,folderName)
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
        }
        updateWordListMode()
    }

    private fun moveWords(words: List<FavoriteWordEntity>, folderId: Int, folderName: String) {
        if (!words.isEmpty()) {

            // Only a successful move clears the checks and reloads the list, because the moved
            // words leave this folder; on failure the selection is kept.
            if (FavoriteEntityHelper.getInstance()
                    .move(words, folderId) == Result.SUCCESS
            ){
                var msg = getString(R.string.word_move_completed_msg)
                msg = String.format(msg,folderName)
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
                adapter.checkedItemArray.clear()
                renewal()
            }
            updateButtonsEnabled()
        }
        updateWordListMode()
    }

    // The target folder holds at most 200 words, counting words already in it only once.
    private fun checkFolderCapacity(
        selectedWords: List<FavoriteWordEntity>,
        folderModel: FavoriteFolderModel
    ): Boolean {
        // Example: target holds 10 words, 2 of them equal to selected ones, and 5 are selected, so
        // 8 + 5 = 13 is compared with FAVORITE_WORD_MAX and only a total above it is refused with
        // a toast.
        val words = FavoriteEntityHelper.getInstance().getWordByFolderId(folderModel.id)
        (words as ArrayList).removeAll(selectedWords)
        val totalCount = selectedWords.size + words.size
        if (totalCount > UIDefine.FAVORITE_WORD_MAX) {
            Toast.makeText(activity, R.string.favorite_save_word_max_msg, Toast.LENGTH_SHORT)
                .show()
            return false
        }
        return true
    }

    private fun createFolderPopup() {
        // Builds a new picker on each call, replacing any earlier reference; the shared
        // folderAdapter supplies its rows.
        val builder : RecyclerViewPopup.Builder<FavoriteFolderModel>? =
            RecyclerViewPopup.Builder<FavoriteFolderModel>(requireActivity())
                .listener(folderPopupListener)
                ?.rightResId(R.drawable.ic_48_add)
                ?.leftResId(R.drawable.ic_48_close)

            folderPopup = builder?.adapter(folderAdapter)?.build()

        folderPopup?.setLeftRightButtonContentDescription(
            R.string.popup_button_description_close,
            R.string.popup_button_description_add_favorite
        )
    }

    private fun loadFolderList() {
        // Focus resets to -1 and is set below only if some folder's name matches the folder being
        // edited.
        folderAdapter.focusIndex = -1
        val favoriteFolderEntities = FavoriteEntityHelper.getInstance().getAllFolder()
        folderAdapter.itemList.clear()
        for (entity in favoriteFolderEntities!!) {
            val model = convertEntityToModel(entity) as FavoriteFolderModel
            model.count = FavoriteEntityHelper.getInstance().getWordCountInFolder(model.id)
            // A folder already holding FAVORITE_WORD_MAX words is disabled as a target unless it
            // equals the folder being edited.
            if (model.count == UIDefine.FAVORITE_WORD_MAX) {
                if (model != folderModel) {
                    model.isEnabled = false
                }
            }
            folderAdapter.itemList.add(model)
        }

        for ((index, value) in folderAdapter.itemList.withIndex()) {
            if (value.name == folderModel.name) {
                folderAdapter.focusIndex = index
                return
            }
        }
        folderAdapter.notifyDataSetChanged()
    }
    private fun showCopyFolderPopup() {
        createFolderPopup()
        loadFolderList()
        // Item clicks and the new-folder popup read this title back to decide between copy and
        // move.
        folderPopup?.setTitle(R.string.copy_folder_title)
        folderPopup?.show()
    }

    private fun showMoveFolderPopup() {
        createFolderPopup()
        loadFolderList()
        folderPopup?.setTitle(R.string.move_folder_title)
        folderPopup?.show()
    }
    private val itemClickListener: RecyclerViewPopupAdapter.OnItemClickListener =
    object : RecyclerViewPopupAdapter.OnItemClickListener {
        override fun onItemClick(view: View?, position: Int) {
            val folderModel = folderAdapter.itemList[position]
            val selectedWords = adapter.checkedItems

            // Choosing the folder being edited, or one that fails the capacity check, only shows a
            // toast and leaves the picker open; any other choice runs the move or copy and then
            // closes and drops the picker.
            if (folderModel.id == (this@FavoriteEditFragment.folderModel).id) {
                Toast.makeText(activity, R.string.favorite_currently_stored_folder, Toast.LENGTH_SHORT)
                    .show()
            } else if (checkFolderCapacity(selectedWords, folderModel)) {
                // Any title other than the move title, including a null one, leads to a copy.
                if (folderPopup?.getTitle() == getString(R.string.move_folder_title)) {
                    moveWords(selectedWords, folderModel.id, folderModel.name)
                } else {
                    copyWords(selectedWords, folderModel.id, folderModel.name)
                }

                folderPopup?.dismiss()
                folderPopup = null
            }

        }
    }


    private val folderPopupListener: BaseBottomPopup.OnButtonClickListener = object :
        BaseBottomPopup.OnButtonClickListener {
        override fun onLeftClick() {
            folderPopup?.dismiss()
            folderPopup = null
        }

        override fun onRightClick() {
            // Adding is refused once the folder count reaches FAVORITE_FOLDER_MAX; otherwise the
            // new-folder popup opens and the picker is hidden but its reference kept, so its title
            // can still be read after the name is entered.
            if (FavoriteEntityHelper.getInstance().getFolderCount() == UIDefine.FAVORITE_FOLDER_MAX) {
                Toast.makeText(activity, R.string.favorite_add_folder_max_msg, Toast.LENGTH_SHORT)
                    .show()
            } else {
                showNewFolderPopup()
                if (folderPopup?.isShowing == true) {
                    folderPopup?.dismiss()
                }
            }
        }
    }

    private val deletePopupCallback: BaseBottomPopup.OnButtonClickListener = object :
        BaseBottomPopup.OnButtonClickListener {
        override fun onLeftClick() {
            deletePopup.dismiss()
        }

        override fun onRightClick() {
            // Confirming deletes the checked words that showDeleteConfirm counted, then closes the
            // confirmation.
            deleteSelectedWords()
            deletePopup.dismiss()
        }
    }


    private val newFolderPopupClickListener: BaseBottomPopup.OnButtonClickListener = object :
        BaseBottomPopup.OnButtonClickListener {
        override fun onLeftClick() {
            if (newFolderPopup.isShowing) {
                newFolderPopup.dismiss()
            }
        }

        override fun onRightClick() {
            // Surrounding spaces are trimmed and an empty name is ignored, leaving the popup open.
            val folderName = newFolderPopup.inputText.trim()
            if (folderName.isNotEmpty()) {
                when (addFolder(folderName)) {
                    // A duplicate name shows a toast and keeps the popup open for another name.
                    Result.EXIST -> Toast.makeText(activity, R.string.favorite_exists_folder_name, Toast.LENGTH_SHORT).show()
                    Result.SUCCESS -> {
                        // After a successful add the folder is looked up by name to get its new
                        // id, and the first match becomes the target of the pending copy or move.
                        val folderEntities = FavoriteEntityHelper.getInstance().getFolderByName(folderName)
                        if (!folderEntities.isEmpty()) {
                            val words = adapter.checkedItems
                            val entity = folderEntities.first()
                            // The hidden picker's title is read before newFolderPopup is
                            // dismissed, because that dismissal nulls folderPopup; if no picker is
                            // held, neither branch runs and only the folder is created.
                            val title = folderPopup?.getTitle()
                            if (title == getString(R.string.copy_folder_title)) {
                                copyWords(words, entity.id, entity.name)
                            } else if (title == getString(R.string.move_folder_title)) {
                                moveWords(words, entity.id, entity.name)
                            }
                        }
                        if (newFolderPopup.isShowing) {
                            newFolderPopup.dismiss()
                        }
                    }
                    else -> {}
                }
            }
        }
    }
}
