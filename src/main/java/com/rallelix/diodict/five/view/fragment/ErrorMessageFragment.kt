/*
 * Shows one of two error screens, chosen by a view type passed in the fragment's arguments.
 * newInstance stores the enum name, onCreate reads it back, onCreateView inflates the matching
 * layout, and onViewCreated fills that layout in: theme-matched sample images for the wildcard
 * error, or a sample-dictionary notice for no result.
 */
package com.rallelix.diodict.five.view.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.rallelix.diodict.common.setting.DictSettings
import com.rallelix.diodict.five.R
import com.rallelix.diodict.five.preference.CorePreference
import com.rallelix.diodict.five.view.helper.DioTheme

class ErrorMessageFragment : Fragment() {
    /**
     * Defaults to NO_RESULT until onCreate reads the arguments; onCreateView and onViewCreated
     * both rely on that having happened first.
     */
    private var viewType = ViewType.NO_RESULT

    companion object {
        fun newInstance(viewType: ViewType): Fragment {
            return ErrorMessageFragment().also {
                it.arguments = Bundle().apply {
                    // The enum name is stored as a string so onCreate can restore it with
                    // ViewType.valueOf; renaming a constant or this key breaks that lookup.
                    this.putString("EXTRA_KEY_ERROR_VIEW_TYPE", viewType.name)
                }
            }
        }
    }

    enum class ViewType {
        NO_RESULT,
        WILDCARD_ERROR
    }


    private fun updateThemeImages() {
        val dioTheme = DioTheme.set(CorePreference.get(CorePreference.PreferenceKey.THEME) as Int)
        // Only WHITE and BLACK swap the images; any other theme keeps whatever the layout
        // declares.
        when (dioTheme) {
            DioTheme.WHITE -> {
                // Called only from onViewCreated for WILDCARD_ERROR, after the view exists,
                // because requireView throws before that.
                requireView().findViewById<ImageView>(R.id.replaceSingleCharImg).setImageDrawable(
                    ContextCompat.getDrawable(activity!!, R.mipmap.img_sample_single)
                )
                requireView().findViewById<ImageView>(R.id.replaceMultiCharImg).setImageDrawable(
                    ContextCompat.getDrawable(activity!!, R.mipmap.img_sample_multi)
                )
            }
            DioTheme.BLACK -> {
                requireView().findViewById<ImageView>(R.id.replaceSingleCharImg).setImageDrawable(
                    ContextCompat.getDrawable(activity!!, R.mipmap.img_sample_single_d)
                )
                requireView().findViewById<ImageView>(R.id.replaceMultiCharImg).setImageDrawable(
                    ContextCompat.getDrawable(activity!!, R.mipmap.img_sample_multi_d)
                )
            }
            else -> {
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing argument falls back to NO_RESULT, but an unknown name makes valueOf throw
        // IllegalArgumentException.
        viewType = arguments?.getString("EXTRA_KEY_ERROR_VIEW_TYPE")?.let {
            ViewType.valueOf(it)
        } ?: ViewType.NO_RESULT
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // A new ViewType constant needs its own layout branch here, or this when stops compiling.
        val rootView = when (viewType) {
            ViewType.NO_RESULT -> R.layout.fragment_no_result
            ViewType.WILDCARD_ERROR -> R.layout.fragment_wildcard_error
        }
        return inflater.inflate(rootView, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        when (viewType) {
            ViewType.WILDCARD_ERROR -> {
                updateThemeImages()
            }

            ViewType.NO_RESULT -> {
                // The notice is shown only for the sample dictionary; otherwise GONE removes it
                // from the layout entirely.
                requireView().findViewById<TextView>(R.id.noResultSampleDictMessage).visibility =
                    if (DictSettings.isSampleDictionary) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
            }
        }
    }

}
