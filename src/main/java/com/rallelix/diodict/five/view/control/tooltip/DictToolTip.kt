/*
 * Builds a dismissible tooltip and shows it in a PopupWindow. create inflates tooltip_base, sets
 * the message and an optional accessibility description, and configures the one shared popup.
 * show, or its overload that takes offsets, then places that popup below an anchor. create must
 * run before show, because show only displays the content view the popup already holds; the close
 * button and dismiss both close that same popup.
 */
package com.rallelix.diodict.five.view.control.tooltip

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatImageButton
import com.rallelix.diodict.five.R

/**
 * Custom Tooltip Class shown in a PopupWindow
 */
class DictToolTip(private val context: Context) {
    private var popupWindow: PopupWindow = PopupWindow(context)

    @SuppressLint("InflateParams")
    fun create(@StringRes messageResId: Int, contentDescriptionId: Int = -1) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val contentView: View = inflater.inflate(R.layout.tooltip_base, null)

        val contentTextView = contentView.findViewById<TextView>(R.id.tooltip_textView)
        contentTextView.setText(messageResId)

        // -1 means no description, so the default leaves the TextView's content description unset.
        if (contentDescriptionId != -1) {
            contentTextView.contentDescription = context.getString(contentDescriptionId)
        }

        popupWindow.width = ViewGroup.LayoutParams.MATCH_PARENT
        popupWindow.height = ViewGroup.LayoutParams.WRAP_CONTENT
        popupWindow.contentView = contentView
        popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // With clipping disabled, the full-width popup can extend past the screen bounds instead
        // of being pushed inside them.
        popupWindow.isClippingEnabled = false
        // Because the popup is both focusable and outside-touchable, a touch outside it dismisses
        // it, just as the close button does.
        popupWindow.isFocusable = true
        popupWindow.isOutsideTouchable = true

        val imageButton = contentView.findViewById<AppCompatImageButton>(R.id.tooltip_xbutton)
        imageButton.setOnClickListener { dismiss() }
    }

    fun dismiss() {
        popupWindow.dismiss()
    }

    val isShowing: Boolean
        get() = popupWindow.isShowing

    fun show(anchor: View) {
        //To find out the os version
        if (Build.VERSION_CODES.N <= Build.VERSION.SDK_INT) {
            popupWindow.showAsDropDown(anchor, 0, 0)
        } else {
            // Below API 24 the popup is shifted left by the anchor's on-screen x, so its content
            // starts at the screen's left edge; an anchor at x=120 gives an x offset of -120.
            val anchorLeft = IntArray(2)
            anchor.getLocationOnScreen(anchorLeft)
            val anchorX = anchorLeft[0]
            popupWindow.showAsDropDown(anchor, -anchorX, 0)
        }

    }

    fun show(anchor: View, x: Int, y: Int) {
        popupWindow.showAsDropDown(anchor, x, y)
    }
}
