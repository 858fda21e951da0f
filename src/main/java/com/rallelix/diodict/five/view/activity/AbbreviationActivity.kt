/*
 * Shows one row per installed dictionary that has an abbreviation page, and opens that
 * dictionary's detail screen when a row is tapped. initActivity builds the row list from the
 * installed dictionary list before the adapter is attached. The list view is hidden when no
 * dictionary qualifies.
 */
package com.rallelix.diodict.five.view.activity

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.rallelix.diodict.common.define.powersearch.DBType
import com.rallelix.diodict.dbmanager.dictdb.DictDBManager
import com.rallelix.diodict.five.R
import com.rallelix.diodict.five.search.SearchUtils
import com.rallelix.diodict.five.view.actionbar.BaseToolbar
import com.rallelix.diodict.five.view.adapter.AbbreviationAdapter
import com.rallelix.diodict.five.view.helper.ActivityHelper

class AbbreviationActivity : BaseActivity(), BaseToolbar.ButtonClick, AbbreviationAdapter.OnItemClickListener {
    override val resourceId = R.layout.activity_abbreviation

    override fun initActivity(savedInstanceState: Bundle?) {

        setupToolbar()
        populateItemList()
        // The list is already filled before the adapter is attached, so the refresh shows it at
        // once. An empty list hides the view entirely.
        findViewById<RecyclerView>(R.id.abbreviationList).apply {
            adapter = this@AbbreviationActivity.adapter
            adapter?.notifyDataSetChanged()
            visibility = if (this@AbbreviationActivity.adapter.itemList.isEmpty()) View.GONE
            else View.VISIBLE
        }
    }

    private var adapter = AbbreviationAdapter(this)

    private fun populateItemList() {
        // Several installed types can map to one original type, so the contains check keeps each
        // original type once; for example, two installed types sharing an original add a single
        // row. The two excluded DEDT_LACVIET types are never listed.
        for (shortDBType in SearchUtils.getInstalledDictList()) {
            val originalDBType = DictDBManager.getOriginalDBType(shortDBType)
            if (!adapter.itemList.contains(originalDBType)
                && originalDBType != DBType.DEDT_LACVIET_VIETOKOR
                && originalDBType != DBType.DEDT_LACVIET_KORTOVIE
            )
                adapter.itemList.add(originalDBType)
        }
    }

    override fun onItemClick(dbType: DBType, view: View) {
        ActivityHelper.startAbbreviationDetailActivity(this, dbType)
    }

    private fun setupToolbar() {
        val toolBar = findViewById<BaseToolbar>(R.id.toolbar)
        if (toolBar != null) {

            with(toolBar) {
                setSupportActionBar(this)

                getString(R.string.abbreviation_title)
                    .also { setMainTitleViewText(it) }

                addNavigationBack(this@AbbreviationActivity)
            }
        }
    }

    /**
     * Toolbar button clicks are ignored here; back navigation is handled through
     * addNavigationBack.
     */
    override fun onClick(buttonType: BaseToolbar.ButtonType, view: View) {}
}
