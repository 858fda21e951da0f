package com.rallelix.diodict.five.view.popup

import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior

/**
 * The behaviour of the popups' bottom sheets. It is not hideable, so a popup is not swiped away:
 * it closes through its buttons, back or a touch outside.
 */
class CustomBottomSheetBehavior<V : View> : BottomSheetBehavior<V>() {
    companion object {
        /**
         * The sheet's behaviour, put in place of the plain one the dialog's layout gives it.
         */
        @JvmStatic
        fun from(view: View): CustomBottomSheetBehavior<View> {
            // The cast throws unless the view's parent is a CoordinatorLayout.
            val params = view.layoutParams as CoordinatorLayout.LayoutParams
            @Suppress("UNCHECKED_CAST")
            (params.behavior as? CustomBottomSheetBehavior<View>)?.let { return it }
            return CustomBottomSheetBehavior<View>().also { params.behavior = it }
        }
    }
}
