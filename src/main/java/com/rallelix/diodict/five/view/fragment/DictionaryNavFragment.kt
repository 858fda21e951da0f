/*
 * Shows the available dictionaries as a radio list and reports the user's choice to the host
 * activity. onCreate binds callBack to the host when it is a PreviewListActivity or
 * MeaningActivity, matched by simple class name. onViewCreated then builds one RadioButton per
 * dictionaryList entry, so that list must be filled before the view is created. Each button's id
 * is its DBType value, which lets the checked-change listener map a checked id back to a type,
 * update selectedDBType and call selectedDictionary; the close button calls closeButtonClick.
 */
package com.rallelix.diodict.five.view.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.fragment.app.Fragment
import com.rallelix.diodict.common.define.powersearch.DBType
import com.rallelix.diodict.dbmanager.dictdb.DictDBManager
import com.rallelix.diodict.five.R
import com.rallelix.diodict.five.view.activity.MeaningActivity
import com.rallelix.diodict.five.view.activity.PreviewListActivity

class DictionaryNavFragment : Fragment() {

    interface CallBack {

        fun selectedDictionary(dbType: DBType)

        fun closeButtonClick()
    }

    private lateinit var callBack: CallBack
    val dictionaryList = ArrayList<Pair<DBType, Boolean>>()

    /**
     * The current choice decides which button starts checked and which one is checked again when
     * the fragment is shown.
     */
    var selectedDBType: DBType = DBType.DEDT_TOTAL_SEARCH

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.nav_dictionary_list_view, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            // Finds the button whose id equals selectedDBType.value. Checking it fires the
            // listener, but the type already matches, so the host is not told again.
            val checkedRadioButton: RadioButton? = view?.findViewById<RadioGroup>(R.id.dictionaryRadioGroup)?.findViewById(
                selectedDBType.value
            )
            if (checkedRadioButton != null && !checkedRadioButton.isChecked) {
                checkedRadioButton.isChecked = true
            }
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Making the root focusable in touch mode lets the requestFocus call below succeed even
        // when the device is in touch mode.
        view.isFocusableInTouchMode = true
        view.requestFocus()

        // Buttons are added before the listener is attached, so checking them during setup does
        // not report a selection to the host.
        addDictionaryButtons()
        setUpListeners()

        super.onViewCreated(view, savedInstanceState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        when (activity?.javaClass?.simpleName) {
            PreviewListActivity::class.java.simpleName -> {
                callBack = activity as PreviewListActivity
            }
            MeaningActivity::class.java.simpleName -> {
                callBack = activity as MeaningActivity
            }
            else -> return
        }
    }

    private fun setUpListeners() {
        requireView().findViewById<ImageButton>(R.id.close).setOnClickListener {
            callBack.closeButtonClick()
        }

        requireView().findViewById<RadioGroup>(R.id.dictionaryRadioGroup)
            .setOnCheckedChangeListener(checkedChangeListener)
    }

    private val checkedChangeListener =
        RadioGroup.OnCheckedChangeListener { group, checkedId ->
            val dbType = DBType.fromValue(checkedId)
            // Ids that map to no DBType are ignored, and so is a reselection of the current type.
            if (dbType != null && selectedDBType !== dbType) {
                selectedDBType = dbType
                callBack.selectedDictionary(dbType)
            }
        }

    private fun addDictionaryButtons() {
        for (item in dictionaryList) {
            val dbType = item.first
            addDictionaryButton(dbType)
        }
    }

    private fun addDictionaryButton(dbType: DBType) {
        val radioButton = RadioButton(requireActivity(), null, R.attr.dioRadioButtonStyle)
        // The total-search button is created checked; every other button is checked only if its
        // type equals selectedDBType.
        var checked = true
        if(dbType == DBType.DEDT_TOTAL_SEARCH){
            radioButton.setText(R.string.dictionary_all)
        } else {
            radioButton.setText(DictDBManager.getDictNameRes(dbType))
            checked = selectedDBType.compareTo(dbType) == 0
        }
        radioButton.setChecked(checked)
        radioButton.setLayoutParams(
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )
        radioButton.setHeight(
            resources.getDimensionPixelOffset(R.dimen.dictionary_nav_item_height)
        )
        // The id doubles as the DBType value that the checked-change listener and onHiddenChanged
        // rely on.
        radioButton.setId(dbType.value)
        radioButton.setBackgroundResource(R.drawable.ripple_effect)
        requireView().findViewById<RadioGroup>(R.id.dictionaryRadioGroup).addView(radioButton)
    }

    companion object {
        fun newInstance(): DictionaryNavFragment {
            return DictionaryNavFragment()
        }
    }
}
