/*
 * Shows the user's recent search words in a list and lets the user delete all of them after
 * confirming in a popup. renewal reloads the words from RecentlyEntityHelper into a list the
 * fragment owns, and that same list backs the adapter; updateViews then brings the list
 * visibility, the delete-all button and the adapter in line with it. The popup is built in
 * onCreate, before onViewCreated wires up the button that shows it. Tapping an item either copies
 * its text into the host activity's search bar or runs a RecentlySearchTask, and the number of
 * results picks the next screen.
 */
package com.rallelix.diodict.five.view.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.rallelix.diodict.common.setting.DictSettings
import com.rallelix.diodict.common.util.task.TaskExecutor
import com.rallelix.diodict.five.R
import com.rallelix.diodict.five.database.recently.RecentlyEntity
import com.rallelix.diodict.five.database.recently.RecentlyEntityHelper
import com.rallelix.diodict.five.search.RecentlySearchTask
import com.rallelix.diodict.five.view.activity.SearchListActivity
import com.rallelix.diodict.five.view.adapter.BaseListAdapter
import com.rallelix.diodict.five.view.adapter.RecentlySearchAdapter
import com.rallelix.diodict.five.view.control.searchbar.MaterialSearchBar
import com.rallelix.diodict.five.view.helper.ActivityHelper
import com.rallelix.diodict.five.view.popup.BaseBottomPopup
import com.rallelix.diodict.five.view.popup.MessagePopup
import com.rallelix.diodict.five.view.popup.PopupButtonType
import com.rallelix.diodict.five.view.popup.PopupType
import kotlinx.android.synthetic.main.fragment_recently_search.*

class RecentlySearchFragment : Fragment(),
    BaseListAdapter.OnItemClickListener<RecentlyEntity> {
    private lateinit var deletePopup: MessagePopup

    // Resolved lazily on first use, because activity is still null while the fragment's fields are
    // initialized; the cast throws if the host is not a SearchListActivity.
    private val searchBar: MaterialSearchBar by lazy {
        (activity as SearchListActivity).searchBar
    }

    private val recentlyWords = ArrayList<RecentlyEntity>()
    // The adapter holds this same list, so every change to recentlyWords must be followed by
    // updateViews for the list on screen to match.
    private val recentlyAdapter = RecentlySearchAdapter(recentlyWords, this)

    private val deleteAllClickListener = View.OnClickListener {
        // The handwriting sheet is closed only when the host is a SearchListActivity; with any
        // other host the popup is simply shown.
        activity?.takeIf { it is SearchListActivity }?.let {
            (it as SearchListActivity).hideHandwritingSheet()
        }
        deletePopup.show()
    }

    private val deletePopupClickListener = object : BaseBottomPopup.OnButtonClickListener {
        override fun onLeftClick() {
            deletePopup.dismiss()
        }

        // The right button is the delete button. Stored rows are removed first, then the in-memory
        // copy, so updateViews then sees an empty list.
        override fun onRightClick() {
            RecentlyEntityHelper.getInstance().deleteAll()
            recentlyWords.clear()
            updateViews()
            deletePopup.dismiss()
        }
    }

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            // Runs on every scroll state change, including settling and idle, not only when a drag
            // starts.
            searchBar.hideSoftKeyboard()
            activity?.takeIf {it is SearchListActivity }?.let {
                (it as SearchListActivity).hideHandwritingSheet()
            }
            super.onScrollStateChanged(recyclerView, newState)
        }
    }

    private fun initDeletePopup() {
        // activity is non-null here because onCreate runs after attach; the non-null assertion
        // throws otherwise.
        deletePopup = MessagePopup.Builder(activity!!)
            .popupType(PopupType.TEXT_SINGLE)
            .firstMessage(getString(R.string.delete_recently_word_msg))
            .popupButtonType(PopupButtonType.TWO_BUTTONS)
            .buttonClickListener(deletePopupClickListener)
            .rightButton(R.string.popup_delete)
            .leftButton(R.string.cancel)
            .build()
    }

    private fun updateViews() {
        // For example, with zero words the list is GONE and delete-all is disabled; with three
        // words the list is VISIBLE and the button enabled.
        recentlyList.visibility = if (recentlyWords.isNotEmpty()) View.VISIBLE else View.GONE
        deleteAllButton.isEnabled = recentlyWords.isNotEmpty()
        recentlyAdapter.notifyDataSetChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        initDeletePopup()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_recently_search, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Reading a lateinit property before assignment throws, so the check covers a destroy that
        // comes before initDeletePopup has assigned the popup.
        if (::deletePopup.isInitialized) {
            deletePopup.dismiss()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDetach() {
        // Only the in-memory copy is cleared here; stored rows stay, and renewal reloads them when
        // the view is created again.
        recentlyWords.clear()

        super.onDetach()
    }

    // Clears the list before loading, so a repeated call replaces its contents instead of
    // appending duplicates.
    fun renewal() {
        recentlyWords.clear()
        val recentlySearchWord = RecentlyEntityHelper.getInstance().getRecentlySearchWord()
        if (recentlySearchWord.isNotEmpty()) {
            recentlyWords.addAll(recentlySearchWord)
        }
        updateViews()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        recentlyList.addOnScrollListener(scrollListener)
        deleteAllButton.setOnClickListener(deleteAllClickListener)

        if (DictSettings.isSampleDictionary) {
            recentlyMessageView.text = getString(R.string.sample_dict_tool_tip_text)
        }

        // The adapter is attached before renewal so that the notifyDataSetChanged call in
        // updateViews reaches this list.
        recentlyList.adapter = recentlyAdapter
        renewal()
        super.onViewCreated(view, savedInstanceState)
    }

    companion object {
        /**
         * Use this factory method to create a new instance.
         */
        fun newInstance(): Fragment = RecentlySearchFragment()
    }

    override fun onItemClick(item: RecentlyEntity, view: View) {
        when (view.id) {
            // The apply button only fills the search bar and selects all of its text; no search is
            // run.
            R.id.listItemApplyTextButton -> {
                searchBar.text = item.inputText
                searchBar.setSelectionAll()
            }
            else -> {
                // Searches the stored input again, and the callback picks what to do by the number
                // of results.
                TaskExecutor.instance.execute(
                    RecentlySearchTask(
                        item.inputText
                    ) { resultList ->
                        when {
                            // With no results, the input falls back into the search bar, as the
                            // apply button does.
                            resultList.isEmpty() -> {
                                searchBar.text = item.inputText
                                searchBar.setSelectionAll()
                            }
                            // Exactly one result opens the meaning screen for it directly; two or
                            // more open the preview screen with the whole list.
                            resultList.haveOnlyOneResult() -> {
                                activity!!.let {
                                    ActivityHelper.startMeaningActivity(
                                        it,
                                        resultList.getFirstResult()
                                    )
                                }
                            }
                            else -> {
                                activity!!.let {
                                    ActivityHelper.startPreviewActivity(
                                        it,
                                        resultList
                                    )
                                }
                            }
                        }
                    })
            }
        }
    }
}
