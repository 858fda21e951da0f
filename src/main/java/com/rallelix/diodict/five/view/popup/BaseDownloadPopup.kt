/*
 * Adds a download flow on top of the bottom popup. The subclass supplies startDownload and reports
 * sizes and progress through the total, capacity and progress properties, whose setters write
 * straight into the popup's views. startDownloadTransition clears and disables the download button
 * and animates the cancel area into a square. Only when that animation ends does it call
 * startDownload and show the close and connecting views, and the first progress update then hides
 * the connecting label. Every setter looks up its view with !!, so each must be used after
 * initPopup has set the content view.
 */
package com.rallelix.diodict.five.view.popup

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.transition.ChangeBounds
import androidx.transition.Transition
import androidx.transition.TransitionManager
import com.rallelix.diodict.five.R
import com.rallelix.diodict.five.view.control.ButtonProgressBar
import java.math.RoundingMode
import java.text.DecimalFormat

abstract class BaseDownloadPopup(context: Context) : BaseBottomPopup(context, false) {
    /**
     * Holds a byte count. The setter formats it as megabytes and reveals its label, which then
     * stays visible.
     */
    var total = 0L
        @SuppressLint("SetTextI18n")
        set(value) {
            val totalCapacity = findViewById<TextView>(R.id.totalCapacity)!!

            if (totalCapacity.visibility != View.VISIBLE) totalCapacity.visibility = View.VISIBLE

            totalCapacity.text = "${value.formatMegabytes()}MB"

            field = value
        }

    var capacity = 0L
        @SuppressLint("SetTextI18n")
        set(value) {
            val currentCapacity = findViewById<TextView>(R.id.currentCapacity)!!

            if (currentCapacity.visibility != View.VISIBLE) currentCapacity.visibility = View.VISIBLE

            currentCapacity.text = "${value.formatMegabytes()}MB"

            field = value
        }

    var progress: Int = 0
        set(value) {
            field = value

            val downloadButtonView = findViewById<ButtonProgressBar>(R.id.popupDownload)!!
            downloadButtonView.setProgress(value)

            val connectingView = findViewById<TextView>(R.id.popupConnecting)!!
            connectingView.visibility = View.GONE
        }

    protected fun setDownloadButtonText(text: String) {
        findViewById<ButtonProgressBar>(R.id.popupDownload)!!.setText(text)
    }

    abstract fun startDownload()

    /**
     * Divides by 1024*1024 and rounds up to one decimal. For example, 1,000,000 bytes gives 0.953…
     * and shows 1.0, while 0 shows 0.0.
     */
    private fun Long.formatMegabytes(): String {
        val format = DecimalFormat("0.0")
        format.roundingMode = RoundingMode.CEILING

        return format.format(this / MEGA_BYTE_SIZE)
    }

    private fun resetDownloadButton() {
        val cancelTextView = findViewById<TextView>(R.id.popupCancel)!!
        cancelTextView.text = ""

        val downloadButtonView = findViewById<ButtonProgressBar>(R.id.popupDownload)!!
        downloadButtonView.setText("")
        downloadButtonView.setBackgroundColor(ContextCompat.getColor(context, R.color.download_progress_background_color))
        // The button is left unclickable, and nothing in this class makes it clickable again.
        downloadButtonView.isClickable = false
    }

    fun startDownloadTransition() {
        resetDownloadButton()

        val constraintSet = ConstraintSet()
        val downloadButtonGroup = findViewById<ConstraintLayout>(R.id.popupDownloadButtonGroup)
        constraintSet.clone(downloadButtonGroup)

        val changeBounds = ChangeBounds().apply {
            duration = 50L
            addListener(transitionListener)
        }

        val popupCancelLayout = findViewById<FrameLayout>(R.id.popupCancelLayout)!!
        // Sets the width to the layout's current height, so the cancel area becomes square. The
        // height is read before the transition starts, so it reflects the laid-out size.
        constraintSet.constrainWidth(popupCancelLayout.id, popupCancelLayout.height)

        // beginDelayedTransition must come before applyTo so the constraint change is animated
        // with changeBounds instead of being applied at once.
        TransitionManager.beginDelayedTransition(downloadButtonGroup!!, changeBounds)
        constraintSet.applyTo(downloadButtonGroup)
    }

    private val transitionListener = object : Transition.TransitionListener {
        override fun onTransitionStart(transition: Transition) = Unit
        override fun onTransitionCancel(transition: Transition) = Unit
        override fun onTransitionPause(transition: Transition) = Unit
        override fun onTransitionResume(transition: Transition) = Unit

        override fun onTransitionEnd(transition: Transition) {
            startDownload()

            val closeView = findViewById<ImageView>(R.id.popupClose)!!
            closeView.visibility = View.VISIBLE

            val connectingView = findViewById<TextView>(R.id.popupConnecting)!!
            connectingView.visibility = View.VISIBLE
        }
    }

    companion object {
        private const val MEGA_BYTE_SIZE = 1024f * 1024f
    }
}
