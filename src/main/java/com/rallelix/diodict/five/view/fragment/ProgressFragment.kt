/*
 * Shows a modal, indeterminate progress dialog whose title and message come from string resource
 * ids. Also removes such a dialog by tag.
 */
package com.rallelix.diodict.five.view.fragment

import android.app.Dialog
import android.app.ProgressDialog
import android.os.Bundle

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

class ProgressFragment : DialogFragment() {

    private var titleResId: Int = 0
    private var messageResId: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments, both ids stay 0.
        val args = arguments
        if (args != null) {
            titleResId = args.getInt("title")
            messageResId = args.getInt("message")
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val pd = ProgressDialog(activity)
        pd.isIndeterminate = true
        pd.setTitle(titleResId)
        pd.setMessage(getText(messageResId))
        pd.setCanceledOnTouchOutside(false)
        return pd
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        fun newInstance(titleStringId: Int, messageStringId: Int): ProgressFragment {
            val frag = ProgressFragment()
            val args = Bundle()
            args.putInt("title", titleStringId)
            args.putInt("message", messageStringId)
            frag.arguments = args
            // Prevents dismissal with the back button; setCanceledOnTouchOutside in onCreateDialog
            // also blocks outside taps.
            frag.isCancelable = false
            return frag
        }

        /**
         * Does nothing if the tag is missing or holds another fragment type. Dismissing with state
         * loss lets this run even after the host has saved its state.
         */
        fun dismissAnyShowing(fragmentManager: FragmentManager, tag: String) {
            val frag = fragmentManager.findFragmentByTag(tag) as? ProgressFragment ?: return
            if (frag.isAdded) {
                frag.dismissAllowingStateLoss()
            }
        }
    }
}
