/*
 * Bottom popup asking for overlay permission. The back key is ignored, and both buttons report to
 * the listener given at construction.
 */
package com.rallelix.diodict.five.view.popup

import android.content.Context
import android.widget.Button
import com.rallelix.diodict.five.R

/**
 * Overlay Popup
 */
class OverlayPermissionPopup(context: Context,
                             isRounded: Boolean,
                             listener: OnButtonClickListener) : BaseBottomPopup(context, isRounded) {

    private var buttonClickListener: OnButtonClickListener = listener


    /**
     * BackPressed막음
     */
    override fun onBackPressed() {
    }


    override fun getLayoutId(): Int {
        return R.layout.popup_overlay_permission
    }

    /**
     * Cancel only calls onLeftClick, while settings calls onRightClick and then dismisses this
     * popup.
     */
    override fun initPopup() {
        super.initPopup()

        findViewById<Button>(R.id.button_permission_cancel).setOnClickListener {
            buttonClickListener.onLeftClick()
        }
        findViewById<Button>(R.id.button_permission_settings).setOnClickListener {
            buttonClickListener.onRightClick()
            dismiss()
        }
    }

}
