/*
 * A four-stop slider view. onMeasure makes it as tall as the thumb plus padding. onDraw paints the
 * line, its stops and the thumb, placing them through lineStart and lineWidth, which inset the
 * line by the thumb radius so the thumb fits at both ends. onTouchEvent keeps the finger's x in
 * dragX while pressed, then snaps to a stop through nearestIndex on release.
 */
package com.rallelix.diodict.five.view.control

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.rallelix.diodict.five.R

/**
 * Discrete slider: a line with four stops (the font-size steps of the setting screen). A tap or a
 * drag ends on the nearest stop, and OnSlideListener.onSlide gets its index when that index
 * changes. setInitialIndex places the thumb without telling the listener.
 */
class RangeSliderView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    interface OnSlideListener {
        fun onSlide(index: Int)
    }

    private val rangeCount = 4
    private var currentIndex = 0
    /**
     * Thumb x while a finger is down; NaN when the thumb sits on currentIndex.
     */
    private var dragX = Float.NaN
    private var listener: OnSlideListener? = null

    /**
     * Radii and stroke are given in dp and scaled to pixels by the density, so an 11 dp thumb
     * radius is 33 px at density 3.
     */
    private val density = resources.displayMetrics.density
    private val stopRadius = 5 * density
    private val thumbRadius = 11 * density
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.setting_slider_line_color)
        strokeWidth = 2 * density
    }
    private val thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.setting_slider_thumb_color)
    }

    fun setOnSlideListener(listener: OnSlideListener) {
        this.listener = listener
    }

    fun setInitialIndex(index: Int) {
        currentIndex = index.coerceIn(0, rangeCount - 1)
        invalidate()
    }

    private val lineStart get() = paddingLeft + thumbRadius
    private val lineWidth get() = width - paddingRight - thumbRadius - lineStart

    /**
     * Stops are spaced evenly over rangeCount - 1 gaps: with lineStart 40 and lineWidth 300, index
     * 2 sits at 40 + 600/3 = 240.
     */
    private fun stopX(index: Int) = lineStart + lineWidth * index / (rangeCount - 1)

    private fun nearestIndex(x: Float): Int {
        // Before layout, or when padding leaves no room, lineWidth is not positive; the index then
        // stays put instead of dividing by zero.
        if (lineWidth <= 0) return currentIndex
        // The fraction along the line is scaled to stop units and rounded: with lineStart 40 and
        // lineWidth 300, x=200 gives 160/300*3 = 1.6, so index 2. Clamping covers touches beyond
        // either end.
        return Math.round((x - lineStart) / lineWidth * (rangeCount - 1)).coerceIn(0, rangeCount - 1)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The height wraps the thumb's diameter plus the vertical padding; the width takes what
        // the parent offers.
        val height = (2 * thumbRadius).toInt() + paddingTop + paddingBottom
        setMeasuredDimension(
            getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
            resolveSize(height, heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val y = paddingTop + (height - paddingTop - paddingBottom) / 2f
        canvas.drawLine(lineStart, y, lineStart + lineWidth, y, linePaint)
        for (i in 0 until rangeCount) {
            canvas.drawCircle(stopX(i), y, stopRadius, linePaint)
        }
        // While a finger is down the thumb follows it but stops at the line's ends.
        val thumbX = if (dragX.isNaN()) stopX(currentIndex) else dragX.coerceIn(lineStart, lineStart + lineWidth)
        canvas.drawCircle(thumbX, y, thumbRadius, thumbPaint)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                // Keeps a scrolling parent from taking the gesture away while the thumb moves.
                parent?.requestDisallowInterceptTouchEvent(true)
                dragX = event.x
            }
            MotionEvent.ACTION_UP -> {
                dragX = Float.NaN
                val index = nearestIndex(event.x)
                if (index != currentIndex) {
                    currentIndex = index
                    listener?.onSlide(index)
                }
            }
            // A cancelled gesture drops the drag, so the thumb returns to the current stop and no
            // listener is called.
            MotionEvent.ACTION_CANCEL -> dragX = Float.NaN
        }
        invalidate()
        return true
    }
}
