/*
 * Lists the favourite folders and lets the user add, rename, delete and open them. initActivity
 * sets up the toolbar and the swipe helper, builds the two popups once, and calls loadFolders,
 * which fills the adapter from FavoriteEntityHelper with each folder's word count. A row tap or
 * the toolbar option first stores the target folder in selectedFolder, then shows a popup; the
 * popup's listener reads it back when the user confirms. A successful add or rename reloads the
 * whole list, while a successful delete removes only that one row through the adapter.
 */
package com.rallelix.diodict.five.view.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.rallelix.diodict.five.R
import com.rallelix.diodict.five.database.favorite.FavoriteEntityHelper
import com.rallelix.diodict.five.database.favorite.FavoriteFolderEntity
import com.rallelix.diodict.five.database.favorite.Result
import com.rallelix.diodict.five.model.FavoriteFolderModel
import com.rallelix.diodict.five.model.convertEntityToModel
import com.rallelix.diodict.five.model.convertModelToEntity
import com.rallelix.diodict.five.view.actionbar.BaseToolbar
import com.rallelix.diodict.five.view.adapter.FavoriteFolderAdapter
import com.rallelix.diodict.five.view.control.favorite.FavoriteItemTouchHelperCallback
import com.rallelix.diodict.five.view.control.favorite.ItemTouchHelperExtension
import com.rallelix.diodict.five.view.helper.ActivityHelper
import com.rallelix.diodict.five.view.popup.BaseBottomPopup
import com.rallelix.diodict.five.view.popup.MessagePopup
import com.rallelix.diodict.five.view.popup.PopupType
import com.rallelix.diodict.five.view.popup.RoundedPopup
import com.rallelix.diodict.five.view.helper.UIDefine

/**
 * 즐겨찾기 폴더 목록 activity: create, rename (row menu) and delete (swipe) folders, and open a
 * folder's words.
 */
class FavoriteActivity : BaseActivity(), BaseToolbar.ButtonClick, FavoriteFolderAdapter.OnItemClickListener {

    override val resourceId = R.layout.activity_favorite

    /**
     * The adapter is built with this activity as its click listener, so onItemClick receives taps
     * on a whole row and on its buttons.
     */
    private val adapter = FavoriteFolderAdapter(this)
    private lateinit var touchHelperExtension: ItemTouchHelperExtension
    private lateinit var folderNamePopup: RoundedPopup
    private lateinit var deletePopup: MessagePopup

    // The folder being renamed or deleted; null while the name popup creates a new folder.
    private var selectedFolder: FavoriteFolderModel? = null

    override fun initActivity(savedInstanceState: Bundle?) {
        val toolbar = findViewById<BaseToolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setMainTitleViewText(getString(R.string.favorite_title))
        toolbar.addNavigationBack(this)
        toolbar.addOptionMenuButton(R.drawable.ic_48_add, R.string.add_new_folder, this)

        val folderList = findViewById<RecyclerView>(R.id.favoriteFolderList)
        folderList.adapter = adapter
        // The extension keeps track of a row swiped open to show its buttons; closeOpened is
        // called before any popup or screen change, so no row is left open behind it.
        touchHelperExtension = ItemTouchHelperExtension(FavoriteItemTouchHelperCallback())
        touchHelperExtension.attachToRecyclerView(folderList)

        // Both popups are built once and reused, and each show() is preceded by setting the title
        // or message for the current folder.
        folderNamePopup = RoundedPopup.Builder(this)
            .titleId(R.string.add_new_folder)
            .hintId(R.string.folder_name_hint)
            .buttonClickListener(folderNamePopupClickListener)
            .build()
        deletePopup = MessagePopup.Builder(this)
            .popupType(PopupType.TEXT_SINGLE)
            .rightButton(R.string.popup_delete)
            .buttonClickListener(deletePopupClickListener)
            .build()
        loadFolders()
    }

    /**
     * Rebuilds the list from scratch. The word count is a separate query for each folder, so ten
     * folders cost one folder query plus ten count queries. notifyDataSetChanged then redraws
     * every row.
     */
    private fun loadFolders() {
        adapter.itemList.clear()
        for (entity in FavoriteEntityHelper.getInstance().getAllFolder()) {
            // The general converter's result is cast to a folder model, and the cast throws
            // ClassCastException if it is anything else.
            val model = convertEntityToModel(entity) as FavoriteFolderModel
            model.count = FavoriteEntityHelper.getInstance().getWordCountInFolder(model.id)
            adapter.itemList.add(model)
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * Toolbar option: a new folder, up to 50.
     */
    override fun onClick(buttonType: BaseToolbar.ButtonType, view: View) {
        if (buttonType == BaseToolbar.ButtonType.OPTION_MENU) {
            // This is only the first check. The add call can still answer MAX_COUNT, which
            // onRightClick handles with the same message.
            if (FavoriteEntityHelper.getInstance().getFolderCount() >= UIDefine.FAVORITE_FOLDER_MAX) {
                Toast.makeText(this, R.string.favorite_add_folder_max_msg, Toast.LENGTH_SHORT).show()
            } else {
                // Clearing the selection puts the shared name popup in create mode for
                // onRightClick.
                selectedFolder = null
                folderNamePopup.setTitleText(R.string.add_new_folder)
                folderNamePopup.show()
            }
        }
    }

    override fun onItemClick(view: View, position: Int) {
        // A tap can arrive for a row that has no adapter position, for example one being removed.
        // Indexing the list with NO_POSITION (-1) would throw, so the tap is ignored.
        if (position == RecyclerView.NO_POSITION) return
        val folder = adapter.itemList[position]
        when (view.id) {
            R.id.deleteButton -> {
                selectedFolder = folder
                deletePopup.setFirstMessage(String.format(getString(R.string.favorite_folder_delete_msg), folder.name))
                deletePopup.show()
            }
            R.id.menuButton -> {
                touchHelperExtension.closeOpened()
                selectedFolder = folder
                folderNamePopup.setTitleText(R.string.favorite_rename_folder)
                folderNamePopup.show()
                // The current name is put into the field after show(), so a rename starts from the
                // old name.
                folderNamePopup.setInputText(folder.name)
            }
            else -> {
                touchHelperExtension.closeOpened()
                ActivityHelper.startFavoriteItemListActivity(this, folder)
            }
        }
    }

    private val folderNamePopupClickListener = object : BaseBottomPopup.OnButtonClickListener {
        override fun onLeftClick() {
            folderNamePopup.dismiss()
        }

        override fun onRightClick() {
            // Surrounding spaces are dropped. A blank or space-only name returns with the popup
            // still open and nothing saved.
            val name = folderNamePopup.inputText.trim()
            if (name.isEmpty()) return
            val folder = selectedFolder
            // With no selected folder a new entity is stored, dated with the current epoch
            // milliseconds as a decimal string. Otherwise the rename passes the old entity and a
            // copy with the same id and date but the new name.
            val result = if (folder == null) {
                FavoriteEntityHelper.getInstance().add(FavoriteFolderEntity(name = name, date = System.currentTimeMillis().toString()))
            } else {
                FavoriteEntityHelper.getInstance().updateFolderName(
                    convertModelToEntity(folder) as FavoriteFolderEntity, FavoriteFolderEntity(folder.id, name, folder.date))
            }
            // Only SUCCESS closes the popup. EXIST and MAX_COUNT keep it open with a message so
            // the name can be changed, and any other result leaves it open without a message.
            when (result) {
                Result.SUCCESS -> {
                    folderNamePopup.dismiss()
                    loadFolders()
                }
                Result.EXIST -> Toast.makeText(this@FavoriteActivity, R.string.favorite_exists_folder_name, Toast.LENGTH_SHORT).show()
                Result.MAX_COUNT -> Toast.makeText(this@FavoriteActivity, R.string.favorite_add_folder_max_msg, Toast.LENGTH_SHORT).show()
                else -> {}
            }
        }
    }

    private val deletePopupClickListener = object : BaseBottomPopup.OnButtonClickListener {
        override fun onLeftClick() {
            deletePopup.dismiss()
        }

        override fun onRightClick() {
            deletePopup.dismiss()
            touchHelperExtension.closeOpened()
            // selectedFolder here is the folder whose delete button opened the popup. The row is
            // removed at the folder's current index, and only after the database reports SUCCESS.
            selectedFolder?.let { folder ->
                if (FavoriteEntityHelper.getInstance().delete(convertModelToEntity(folder)) == Result.SUCCESS) {
                    adapter.doDelete(adapter.itemList.indexOf(folder))
                }
            }
        }
    }

    /**
     * The folder's word screen may have changed its words; a shortcut search from a meaning is
     * passed up, as FavoriteWordListActivity does.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any return from a folder's word screen reloads the folders, because the word counts may
        // have changed. Only a RESULT_OK that carries the shortcut extra closes this screen too.
        if (requestCode == UIDefine.EXTRA_REQUEST_ACTION_CODE_FAVORITE) {
            loadFolders()
            if (resultCode == Activity.RESULT_OK && data?.hasExtra("EXTRA_KEY_SHORTCUT_SEARCH_ACTION_CODE") == true) {
                setResult(Activity.RESULT_OK, data)
                finish()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The popups exist only once initActivity has run, so each dismiss is guarded to avoid
        // UninitializedPropertyAccessException.
        if (this::folderNamePopup.isInitialized) folderNamePopup.dismiss()
        if (this::deletePopup.isInitialized) deletePopup.dismiss()
    }
}
