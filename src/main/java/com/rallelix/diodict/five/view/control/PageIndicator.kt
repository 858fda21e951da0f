/*
 * Shows one dot per page in a row and marks the current page with a wide drawable. The wide
 * drawable grows in horizontally, and the page that was selected before shrinks back to a dot.
 * Each ImageView's tag holds its selected flag, so only views that are actually selected are
 * reset.
 */
package com.rallelix.diodict.five.view.control

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import com.rallelix.diodict.five.R

class PageIndicator @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = -1
) : LinearLayout(context, attrs, defStyle) {

    private val margin = resources.getDimensionPixelSize(R.dimen.guide_indicator_interval_margin)
    private val dotPoint = R.drawable.indicator_dot_point
    private val widePoint = R.drawable.indicator_wide_point
    private val duration: Long = 250
    private val indicators = ArrayList<ImageView>()

    private fun isViewSelected(view: View): Boolean {
        // The cast requires the tag to have been set by setViewSelected, which create does for
        // every view before any selection.
        return view.tag as Boolean
    }

    private fun setViewSelected(view: View, isSelected: Boolean) {
        view.tag = isSelected
    }

    private fun animateScale(view: View, fromScale: Float, toScale: Float) {
        // Only the x axis scales, around the view's centre. fillAfter keeps the end scale once the
        // animation finishes.
        val scaleAnimation =
            ScaleAnimation(fromScale, toScale, 1f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        scaleAnimation.fillAfter = true
        scaleAnimation.duration = duration
        view.startAnimation(scaleAnimation)
    }

    fun create(pageCount: Int) {
        // Views are appended, so calling create again adds pageCount more dots after the existing
        // ones.
        for (i in 0 until pageCount) {
            val indicatorView = ImageView(context)
            val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            params.leftMargin = margin / 2
            params.rightMargin = margin / 2
            params.gravity = Gravity.CENTER
            indicatorView.layoutParams = params
            indicatorView.setImageResource(dotPoint)
            indicators.add(indicatorView)

            setViewSelected(indicatorView, false)
            this.addView(indicatorView)
        }
        // With a pageCount of 0 there are no indicators, so this does nothing.
        selectIndicator(0)
    }

    fun selectIndicator(selectPosition: Int) {
        indicators.forEachIndexed { i, v ->
            if (i == selectPosition) {
                v.setImageResource(widePoint)
                animateScale(v, 0.5f, 1f)
                setViewSelected(v, true)
            } else {
                // Only the previously selected dot is reverted. It switches to the dot drawable
                // and animates from 1.5 back to normal width.
                if(isViewSelected(v)){
                    v.setImageResource(dotPoint)
                    animateScale(v, 1.5f, 1f)
                    setViewSelected(v, false)
                }
            }
        }
    }
}
