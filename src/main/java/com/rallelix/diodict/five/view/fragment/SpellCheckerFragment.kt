/*
 * Shows a list of spell-checker suggestions and opens a result screen when one is tapped. The
 * adapter is built over the same items list that setData fills, and a tap opens the meaning screen
 * for a single result or the preview screen otherwise.
 */
package com.rallelix.diodict.five.view.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.rallelix.diodict.five.R
import com.rallelix.diodict.five.model.SearchResultList
import com.rallelix.diodict.five.view.activity.SearchListActivity
import com.rallelix.diodict.five.view.adapter.BaseListAdapter
import com.rallelix.diodict.five.view.adapter.SpellCheckerAdapter
import com.rallelix.diodict.five.view.helper.ActivityHelper
import kotlinx.android.synthetic.main.fragment_spellchecker_result.*

class SpellCheckerFragment : Fragment(), BaseListAdapter.OnItemClickListener<Pair<String, SearchResultList>> {
    // The adapter keeps this list by reference, so it is only changed in place and never
    // reassigned.
    private val items = ArrayList<Pair<String, SearchResultList>>()
    private val adapter = SpellCheckerAdapter(items, this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (activity as? SearchListActivity)?.let { activity ->
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_spellchecker_result, container, false)

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // Empties the shared list so the adapter shows nothing after the fragment leaves its activity.
    override fun onDetach() {
        items.clear()
        adapter.notifyDataSetChanged()
        super.onDetach()
    }

    // activity!! throws if the fragment is no longer attached when the tap arrives.
    override fun onItemClick(item: Pair<String, SearchResultList>, view: View) {
        if (item.second.haveOnlyOneResult()) {
            ActivityHelper.startMeaningActivity(activity!!, item.second.getFirstResult())
        } else {
            ActivityHelper.startPreviewActivity(activity!!, item.second)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.run {
            // The synthetic view reference only exists once the layout is inflated, so the adapter
            // is attached here.
            spellcheckerList.adapter = adapter
        }
        super.onViewCreated(view, savedInstanceState)
    }

    // Copies the entries, so later changes to the caller's list do not reach the adapter.
    fun setData(data: ArrayList<Pair<String, SearchResultList>>) {
        items.clear()
        items.addAll(data)
        adapter.notifyDataSetChanged()
    }

    companion object {
        fun newInstance(): SpellCheckerFragment = SpellCheckerFragment()
    }
}
