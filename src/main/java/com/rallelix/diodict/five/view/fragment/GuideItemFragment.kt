/*
 * Shows one guide page built from resource ids. newInstance stores a GuideData in the arguments
 * Bundle, onCreate reads it into item, onCreateView inflates the page layout, and
 * onActivityCreated fills the image and two text views from item, so item must be set before the
 * views are filled.
 */
package com.rallelix.diodict.five.view.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.rallelix.diodict.five.R
import java.io.Serializable

class GuideItemFragment : Fragment() {
    /**
     * Each field holds an Android resource id, and Serializable lets it travel inside the
     * arguments Bundle.
     */
    data class GuideData(
        val title: Int,
        val description: Int,
        val imageResId: Int
    ): Serializable

    lateinit var item: GuideData

    companion object {
        fun newInstance(data: GuideData): GuideItemFragment {
            val fragment = GuideItemFragment()
            val args = Bundle()

            args.putSerializable(ARG_TEXT, data)
            fragment.arguments = args

            return fragment
        }

        const val ARG_TEXT = "DATA"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws if arguments are missing or hold no GuideData under ARG_TEXT, so create
        // this fragment through newInstance.
        item = arguments?.getSerializable(ARG_TEXT) as GuideData
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.guide_page, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        requireView().findViewById<ImageView>(R.id.image).setImageResource(item.imageResId)
        requireView().findViewById<TextView>(R.id.title).setText(item.title)
        requireView().findViewById<TextView>(R.id.description).setText(item.description)

        super.onActivityCreated(savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
