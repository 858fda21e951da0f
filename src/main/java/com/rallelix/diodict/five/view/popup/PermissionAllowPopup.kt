/*
 * Bottom popup that asks the user to allow a permission and reports both buttons to the listener.
 * Cancel calls onLeftClick and leaves the popup open, while settings calls onRightClick and then
 * dismisses it. isAvailableCancel controls both setCancelable and the back key.
 */
package com.rallelix.diodict.five.view.popup

import android.content.Context
import android.widget.Button
import androidx.annotation.LayoutRes
import com.rallelix.diodict.five.R

/**
 * 권한 허용 팝업
 */
class PermissionAllowPopup(
    context: Context,
    isRounded: Boolean,
    private var listener: OnButtonClickListener
) : BaseBottomPopup(context, isRounded) {

    private var layoutId: Int = R.layout.dialog_allow_permission

    override fun getLayoutId(): Int = layoutId

    fun setLayoutId(@LayoutRes layoutRes: Int) {
        layoutId = layoutRes
    }

    var isAvailableCancel: Boolean = true
        set(value) {
            field = value
            setCancelable(value)
        }

    override fun initPopup() {
        super.initPopup()

        findViewById<Button>(R.id.button_permission_cancel).setOnClickListener {
            listener.onLeftClick()
        }

        findViewById<Button>(R.id.button_permission_settings).setOnClickListener {
            listener.onRightClick()
            dismiss()
        }

    }

    /**
     * When isAvailableCancel is false the back key is ignored and the popup stays open.
     */
    override fun onBackPressed() {
        if (isAvailableCancel) {
            super.onBackPressed()
        }
    }
}
