/*
 * Companion helpers that AnimationBottomSheetCallback uses to dim the home screen and recolour the
 * status bar. Dimming swaps the foreground drawable of the home_main_layout frame, with alpha 128
 * to dim and 0 to clear. Colours come from theme attributes through resolveThemeColor. Expanding
 * pairs applyDim with applyDimStatusBar, and collapsing pairs clearDim with applyStatusBarColor.
 * setVisibleGameContent sets the starting visibility for the state the sheet already has.
 */
package com.rallelix.diodict.five.view.fragment.wordgame

import android.content.Context
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.AttrRes
import androidx.annotation.NonNull
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.rallelix.diodict.five.R
import com.rallelix.diodict.five.preference.CorePreference
import com.rallelix.diodict.five.view.helper.DioTheme

class WordGameBottomSheetUI {

    companion object {

        internal fun getHostActivity(fragment: Fragment): FragmentActivity? {
            return fragment.activity
        }

        private fun getFragmentView(fragment: Fragment): View? {
            return fragment.view
        }

        internal fun applyStatusBarColor(activity: FragmentActivity, @NonNull contentView: View) {
            val window = activity.window
            // The BLACK theme gets dark-background styling. On M and later, all system UI flags
            // are replaced by 0, which also drops the light status bar flag, and dioStatusBarColor
            // is used.
            val orgColor = if ((DioTheme.Companion.set(CorePreference.get(CorePreference.PreferenceKey.THEME) as Int) == DioTheme.BLACK)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // light status bar 해제용  // M 미만인 경우는 statusBar 색상이 항상  dark 임
                    window.decorView.systemUiVisibility = 0
                }
                resolveThemeColor(contentView.context, R.attr.dioStatusBarColor)
            } else {
                // screen background color 가 light 인 경우만 light theme 적용 (black, white)
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    resolveThemeColor(contentView.context, R.attr.colorPrimaryDark)
                } else {
                    // light status bar flag 사용용  // M 미만인 경우는 statusBar 색상이 항상 dark 임
                    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    resolveThemeColor(contentView.context, R.attr.dioStatusBarColor)
                }
            }

            // Every branch reaches this line, so collapsing always overwrites the word game colour
            // set by applyDimStatusBar.
            window.statusBarColor = orgColor
        }

        //시스템 UI 적용 (StatusBar(Dim), BottomSheet Slide)
        fun applyDim(activity: FragmentActivity) {
            val drawable = ContextCompat.getDrawable(activity, R.drawable.dim_bottom_foreground)
            // Drawable alpha runs from 0 to 255, so 128 is about half opacity. If the layout is
            // not found, the screen is simply left undimmed.
            drawable?.alpha = 128
            activity.findViewById<FrameLayout>(R.id.home_main_layout)?.foreground = drawable
        }

        fun clearDim(activity: FragmentActivity) {
            val drawable = ContextCompat.getDrawable(activity, R.drawable.dim_bottom_foreground)
            drawable?.alpha = 0
            activity.findViewById<FrameLayout>(R.id.home_main_layout)?.foreground = drawable
        }

        fun applyDimStatusBar(activity: FragmentActivity, @NonNull contentView: View) {
            //시스템 UI 적용
            activity.window.statusBarColor = resolveThemeColor(contentView.context, R.attr.wordGameStatusBarColor)
        }

        fun setAnimation(fragment: Fragment, bottomSheetBehavior: BottomSheetBehavior<View>) {

            // The callback gets the same behavior it is registered on, because it reads that
            // behavior's state on each change.
            bottomSheetBehavior.setBottomSheetCallback(AnimationBottomSheetCallback(fragment, bottomSheetBehavior))
        }

        fun setVisibleGameContent(fragment: Fragment, bottomSheetBehavior: BottomSheetBehavior<View>) {

            // Only the collapsed state hides the content, so expanded, dragging, settling or
            // hidden all show it. A fragment with no view is left alone.
            getFragmentView(fragment)?.let { contentView ->
                if (bottomSheetBehavior.state == BottomSheetBehavior.STATE_COLLAPSED) {
                    contentView.findViewById<ConstraintLayout>(R.id.game_content).visibility = View.INVISIBLE
                } else {
                    contentView.findViewById<ConstraintLayout>(R.id.game_content).visibility = View.VISIBLE
                }
            }
        }

        private fun resolveThemeColor(@NonNull context: Context, @AttrRes attributeColor: Int): Int {
            val typedValue = TypedValue()
            // With resolveRefs true, the attribute is followed to its resource id. The attribute
            // must therefore point at a colour resource: a literal colour leaves resourceId at 0,
            // which getColor cannot find.
            context.theme.resolveAttribute(attributeColor, typedValue, true)
            return ContextCompat.getColor(context, typedValue.resourceId)
        }
    }
}
