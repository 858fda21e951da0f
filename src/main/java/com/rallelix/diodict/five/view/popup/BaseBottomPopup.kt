/*
 * Builds a bottom sheet dialog from a layout that the subclass supplies. initPopup inflates and
 * installs that layout, fetches the sheet container and its behavior, and registers a show
 * listener that calls onShow, which by default expands the sheet. initPopup must run before show;
 * otherwise view is uninitialized and onShow finds no behavior to expand.
 */
package com.rallelix.diodict.five.view.popup

import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.FrameLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.rallelix.diodict.five.R

abstract class BaseBottomPopup(context: Context, isRounded: Boolean) : BottomSheetDialog(context) {
    private var sheetBehavior: CustomBottomSheetBehavior<View>? = null

    private var bottomSheet: FrameLayout? = null

    private val rounded: Boolean = isRounded

    protected lateinit var view: View

    abstract fun getLayoutId(): Int

    open fun onShow() {
        sheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
    }

    open fun initPopup() {
        view = layoutInflater.inflate(getLayoutId(), null)

        setContentView(view)

        setOnShowListener(showListener)

        bottomSheet = window?.findViewById(R.id.design_bottom_sheet)
        // Requires the container R.id.design_bottom_sheet to exist once the content is set,
        // because the !! throws if the lookup returns null.
        sheetBehavior = CustomBottomSheetBehavior.from(bottomSheet!!)

        if (rounded) bottomSheet?.setBackgroundResource(R.drawable.popup_rounded_background)
    }

    private val showListener = DialogInterface.OnShowListener { onShow() }

    interface OnButtonClickListener {
        fun onLeftClick()
        fun onRightClick()
    }

    interface OnSingleButtonClickListener {
        fun onClick()
    }

    interface OnWarningButtonClickListener {
        fun onClick()
    }
}
