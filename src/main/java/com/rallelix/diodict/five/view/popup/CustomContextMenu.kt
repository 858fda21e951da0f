/*
 * Shows a floating row of text items above a given rectangle inside an anchor view, and reports
 * taps on those items to a listener. showContextMenuWindow stores the anchor, scale, position,
 * items and listener, and lets the listener cancel the menu. It then calls showPopup, which builds
 * the window, sizes it to its row and places it. Each item click calls the listener and then
 * hideContextMenuWindow. showPopup reads the stored fields, so it depends on showContextMenuWindow
 * having set the items, anchor and listener first.
 */
package com.rallelix.diodict.five.view.popup

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Rect
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.rallelix.diodict.five.R

class CustomContextMenu(private val context: Context) {

    private var popupWindow: PopupWindow? = null // 표시할 팝업 창
    private var popupItems: List<String>? = null
    private var anchorView: View? = null
    private var adapterView: View? = null
    private var contextView: View? = null
    /**
     * The item row's measured size in pixels. It sets the window size and is used to center the
     * window and lift it above the rectangle.
     */
    private var menuWidth = 0
    private var menuHeight = 0
    private var contextMenuListener: ContextMenuListener? = null
    private var contextPosition = 0
    /**
     * Converts rectangle coordinates to view pixels through scale. It stays 1 until the first
     * show.
     */
    private var pixelRatio: Float = 1f


    // 컨텍스트 메뉴 창 띄우기
    fun showContextMenuWindow(anchorView: View, webViewPixelRatio: Float, contextPosition: Int, rect: Rect, popupItemList: List<String>, contextMenuListener: ContextMenuListener) {
        this.anchorView = anchorView
        this.pixelRatio = webViewPixelRatio
        this.contextPosition = contextPosition
        popupItems = popupItemList
        this.contextMenuListener = contextMenuListener
        // Clearing the old window makes showPopup build a new one from the new items.
        popupWindow = null
        contextView = anchorView
        if (contextMenuListener != null) {
            // When showContextMenu returns false, no window is shown, even though the new state
            // was already stored. The anchor is passed as both views.
            if (!contextMenuListener.showContextMenu(contextView, contextView, contextPosition)) {
                return
            }
        }
        showPopup(rect)
    }

    // 컨텍스트 메뉴 창 닫기
    fun hideContextMenuWindow() {
        // A context that is not an Activity skips the finishing check and goes straight to
        // dismissing.
        val activity = context as? Activity
        if (activity != null) {
            if (activity.isFinishing) { return }
        }
        popupWindow?.let { if (it.isShowing) { it.dismiss() } }
    }

    private fun showPopup(contentRect: Rect) {

        val activity = context as? Activity
        if (activity != null) {
            if (activity.isFinishing) { return }
        }
        if (popupWindow == null || contextMenuListener is AdapterContextMenuListener) {
            val container = LinearLayout(context)
            container.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            container.orientation = LinearLayout.VERTICAL

            val horizontalLayout = LinearLayout(context)
            horizontalLayout.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            horizontalLayout.orientation = LinearLayout.HORIZONTAL
            container.addView(horizontalLayout)

            // Creates one TextView per item, in list order, all side by side in a single
            // horizontal row. An empty list gives an empty row.
            for (i in popupItems!!.indices) {
                val textView : TextView = LayoutInflater.from(context).inflate(R.layout.webview_menu, container, false).findViewById(R.id.contextMenu)
                textView.isClickable = true
                // The index sent to onContextMenuClick is the item's place in popupItems.
                val position = i
                textView.setOnClickListener {
                    if (contextMenuListener != null) {
                        contextMenuListener!!.onContextMenuClick(contextView, it, contextPosition, position)
                        hideContextMenuWindow()
                    }
                }
                // Adapter listeners can rewrite each label. Other listeners show the item string
                // unchanged.
                textView.text = if (contextMenuListener is AdapterContextMenuListener) { (contextMenuListener as AdapterContextMenuListener).formatText(adapterView, contextView, contextPosition, i, popupItems!![i]) } else { popupItems!![i] }
                horizontalLayout.addView(textView)
            }
            // Width and height are measured for every rebuilt window, so each menu fits its own
            // items.
            menuWidth = measureWidth(horizontalLayout)
            menuHeight = measureHeight(horizontalLayout)
            popupWindow = PopupWindow(container, menuWidth, menuHeight, false)

            val outValue = TypedValue()
            // The background drawable comes from the theme's contextMenuBackground attribute,
            // resolved to a resource id.
            context.theme.resolveAttribute(R.attr.contextMenuBackground, outValue, true)

            popupWindow!!.isTouchable = true
            // Together with the background drawable, this lets a touch outside the window dismiss
            // it. The window is created non-focusable.
            popupWindow!!.isOutsideTouchable = true
            popupWindow!!.setBackgroundDrawable(ContextCompat.getDrawable(context, outValue.resourceId))
        }
        // A window that is already showing is left where it is.
        if (!popupWindow!!.isShowing) {
            val coordinates = IntArray(2)
            anchorView!!.getLocationInWindow(coordinates)
            // Centers the menu on the rectangle's middle. Example: window x 0, left 40, right 120,
            // ratio 2, menuWidth 200. The middle is 80, scaled to 160, so x = 0 + 160 - 100 + 0.5,
            // which gives 60.
            val xPos = (coordinates[0] + scale((contentRect.left + contentRect.right) / 2) - menuWidth / 2f + 0.5f).toInt()
            // Puts the menu's bottom edge at the rectangle's scaled top. Example: window y 100,
            // top 50, ratio 2, menuHeight 60 gives 100 + 100 - 60 + 0.5, which truncates to 140.
            val yPos = (coordinates[1] + scale(contentRect.top) - menuHeight + 0.5f).toInt()
            popupWindow!!.showAtLocation(anchorView, Gravity.NO_GRAVITY, xPos, yPos)
        }
    }


    /**
     * Truncates toward zero. For example, 81 at ratio 1.5 gives 121.
     */
    private fun scale(x: Int): Int { return (x * pixelRatio).toInt() }

    private fun measureWidth(view: View): Int {
        // UNSPECIFIED specs let the row take the natural size of its items, unbounded by the
        // screen.
        val specWidth = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        val specHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        view.measure(specWidth, specHeight)
        return view.measuredWidth
    }
    private fun measureHeight(view: View): Int {
        val specWidth = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        val specHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        view.measure(specWidth, specHeight)
        return view.measuredHeight
    }

    val resources: Resources get() = context.resources

    interface ContextMenuListener {
        fun showContextMenu(adapterView: View?, contextView: View?, contextPosition: Int): Boolean
        fun onContextMenuClick(contextView: View?, menuView: View?, contextPosition: Int, position: Int)
    }
    interface AdapterContextMenuListener : ContextMenuListener { fun formatText(adapterView: View?, contextView: View?, contextPosition: Int, position: Int, text: String): String }
}
