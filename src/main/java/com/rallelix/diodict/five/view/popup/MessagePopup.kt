/*
 * Shows a bottom popup in one of three text layouts (single message, two messages, or warning)
 * with one of three button arrangements, all set through the nested Builder. The builder's values
 * go through the private constructors into read-only fields. The init block then runs initPopup at
 * once, which fills the message views for the chosen layout and wires up the buttons. Clicks only
 * notify the optional listeners, and nothing here dismisses the popup. In the warning arrangement
 * a pair of toggle buttons tracks doNotShowAgainChecked, and the confirm button stores that flag
 * in CorePreference before notifying its listener.
 */
package com.rallelix.diodict.five.view.popup

import android.content.Context
import android.text.SpannableStringBuilder
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.rallelix.diodict.five.R
import com.rallelix.diodict.five.preference.CorePreference

/**
 * 설명           : Message 표시용 View
 */
class MessagePopup private constructor(
    context: Context,
    private val popupType: PopupType,
    private val popupButtonType: PopupButtonType,
    private var firstMessage: String,
    private var secondMessage: String,
    private val singleButtonResId: Int,
    private val rightButtonResId: Int,
    private val leftButtonResId: Int,
    private val rightWarningButtonResId: Int,
    private val leftWarningButtonResId: Int,
    private val buttonClickListener: OnButtonClickListener?,
    private val singleButtonClickListener: OnSingleButtonClickListener?,
    private val warningButtonClickListener: OnWarningButtonClickListener?
) : BaseBottomPopup(context, false) {
    /**
     * State of the warning layout's "do not show again" toggle. It starts false on every new
     * popup, changes only through the two check buttons, and is read when the right warning button
     * is pressed.
     */
    private var doNotShowAgainChecked = false

    /**
     * Declared after doNotShowAgainChecked, so that property is already initialised when initPopup
     * runs; Kotlin runs property initialisers and init blocks in source order.
     */
    init {
        initPopup()
    }

    /**
     * Builder pattern
     */
    private constructor(builder: Builder) : this(
        builder.context,
        builder.popupType,
        builder.popupButtonType,
        builder.firstMessage,
        builder.secondMessage,
        builder.singleButtonResId,
        builder.rightButtonResId,
        builder.leftButtonResId,
        builder.rightWarningButtonResId,
        builder.leftWarningButtonResId,
        builder.buttonClickListener,
        builder.singleButtonClickListener,
        builder.warningButtonClickListener,
    )

    /**
     * Collects options through chainable setters that each return the same Builder. Options left
     * unset keep the defaults from its init block. build can be called more than once, and each
     * call creates a new popup from the current values.
     */
    class Builder(context: Context) {
        var context: Context
        var popupType: PopupType
        var popupButtonType: PopupButtonType
        var firstMessage: String
        var secondMessage: String
        var singleButtonResId: Int
        var rightButtonResId: Int
        var leftButtonResId: Int
        var rightWarningButtonResId: Int
        var leftWarningButtonResId: Int
        var buttonClickListener: OnButtonClickListener? = null
        var singleButtonClickListener: OnSingleButtonClickListener? = null
        var warningButtonClickListener: OnWarningButtonClickListener? = null

        fun singleButton(resId: Int): Builder {
            singleButtonResId = resId
            return this
        }

        fun singleButtonClickListener(singleButtonClickListener: OnSingleButtonClickListener): Builder {
            this.singleButtonClickListener = singleButtonClickListener
            return this
        }

        fun rightButton(resId: Int): Builder {
            rightButtonResId = resId
            return this
        }

        fun leftButton(resId: Int): Builder {
            leftButtonResId = resId
            return this
        }

        fun rightWarningButton(resId: Int): Builder {
            rightWarningButtonResId = resId
            return this
        }

        fun leftWarningButton(resId: Int): Builder {
            leftWarningButtonResId = resId
            return this
        }

        fun buttonClickListener(buttonClickListener: OnButtonClickListener): Builder {
            this.buttonClickListener = buttonClickListener
            return this
        }

        fun warningButtonClickListener(warningButtonClickListener: OnWarningButtonClickListener): Builder {
            this.warningButtonClickListener = warningButtonClickListener
            return this
        }

        fun firstMessage(firstMessage: String): Builder {
            this.firstMessage = firstMessage
            return this
        }

        fun secondMessage(secondMessage: String): Builder {
            this.secondMessage = secondMessage
            return this
        }

        fun popupType(popupType: PopupType): Builder {
            this.popupType = popupType
            return this
        }

        fun popupButtonType(popupButtonType: PopupButtonType): Builder {
            this.popupButtonType = popupButtonType
            return this
        }

        fun build(): MessagePopup {
            return MessagePopup(this)
        }

        // By default, Builder(ctx).build() gives the single-message layout with the two-button
        // arrangement and empty messages, so the layout's own text stays. The right button is
        // labelled positive_default_text and the left button negative_default_text.
        init {
            this.context = context
            popupType = PopupType.TEXT_SINGLE
            popupButtonType = PopupButtonType.TWO_BUTTONS
            firstMessage = ""
            secondMessage = ""

            singleButtonResId = R.string.positive_default_text
            rightButtonResId = R.string.positive_default_text
            leftButtonResId = R.string.negative_default_text
            rightWarningButtonResId = R.string.positive_default_text
            leftWarningButtonResId = R.string.popup_warning_do_not_show_again_msg
        }
    }

    /**
     * Every branch sets the visibility of all five button containers, so exactly one arrangement
     * is visible whatever the layout's initial state.
     */
    private fun setupButtons() {
        when (popupButtonType) {
            PopupButtonType.SINGLE_BUTTON -> showSingleButton()
            PopupButtonType.TWO_BUTTONS -> showTwoButtons()
            PopupButtonType.WARNING_BUTTON -> showWarningButtons()
        }
    }

    /**
     * Keeps the off and on buttons mutually exclusive. When the flag is checked only the "on"
     * button shows, otherwise only the "off" button, so the visible button always mirrors
     * doNotShowAgainChecked.
     */
    private fun updateCheckButtons() {
        if (doNotShowAgainChecked) {
            findViewById<Button>(R.id.leftWarningCheckOffButton).visibility = View.GONE
            findViewById<Button>(R.id.leftWarningCheckOnButton).visibility = View.VISIBLE
        } else {
            findViewById<Button>(R.id.leftWarningCheckOffButton).visibility = View.VISIBLE
            findViewById<Button>(R.id.leftWarningCheckOnButton).visibility = View.GONE
        }
    }

    /**
     * Both clicks go to the same buttonClickListener; if no listener is set, the buttons do
     * nothing.
     */
    private fun showTwoButtons() {
        findViewById<Button>(R.id.rightButton).setText(rightButtonResId)
        findViewById<Button>(R.id.rightButton).setOnClickListener {
            if (buttonClickListener != null) {
                buttonClickListener.onRightClick()
            }
        }
        findViewById<Button>(R.id.leftButton).setText(leftButtonResId)
        findViewById<Button>(R.id.leftButton).setOnClickListener {
            if (buttonClickListener != null) {
                buttonClickListener.onLeftClick()
            }
        }
        findViewById<FrameLayout>(R.id.singleButtonLayout).visibility = View.GONE
        findViewById<FrameLayout>(R.id.rightWarningButtonLayout).visibility = View.GONE
        findViewById<FrameLayout>(R.id.leftWarningButtonLayout).visibility = View.GONE
        findViewById<FrameLayout>(R.id.rightButtonLayout).visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.leftButtonLayout).visibility = View.VISIBLE
    }

    /**
     * Uses only singleButtonClickListener; a listener given through buttonClickListener is never
     * called in this arrangement.
     */
    private fun showSingleButton() {
        findViewById<Button>(R.id.singleButton).setText(singleButtonResId)
        findViewById<Button>(R.id.singleButton).setOnClickListener {
            singleButtonClickListener?.onClick()
        }
        findViewById<FrameLayout>(R.id.singleButtonLayout).visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.rightWarningButtonLayout).visibility = View.GONE
        findViewById<FrameLayout>(R.id.leftWarningButtonLayout).visibility = View.GONE
        findViewById<FrameLayout>(R.id.rightButtonLayout).visibility = View.GONE
        findViewById<FrameLayout>(R.id.leftButtonLayout).visibility = View.GONE
    }

    /**
     * The left side is a pair of buttons sharing one label. Tapping the visible one flips the flag
     * and swaps which button is shown, so the pair acts as a checkbox.
     */
    private fun showWarningButtons() {
        findViewById<Button>(R.id.rightWarningButton).setText(rightWarningButtonResId)
        findViewById<Button>(R.id.rightWarningButton).setOnClickListener {
            // Stores the toggle whether it is true or false, so an earlier true value is
            // overwritten if the user leaves it unchecked; the listener is notified only after the
            // write.
            CorePreference.set(
                CorePreference.PreferenceKey.DO_NOT_SHOW_AGAIN_CHECK,
                doNotShowAgainChecked
            )
            if (warningButtonClickListener != null) {
                warningButtonClickListener.onClick()
            }
        }
        findViewById<Button>(R.id.leftWarningCheckOffButton).setText(leftWarningButtonResId)
        findViewById<Button>(R.id.leftWarningCheckOffButton).setOnClickListener {
            doNotShowAgainChecked = true
            updateCheckButtons()
        }
        findViewById<Button>(R.id.leftWarningCheckOnButton).setText(leftWarningButtonResId)
        findViewById<Button>(R.id.leftWarningCheckOnButton).setOnClickListener {
            doNotShowAgainChecked = false
            updateCheckButtons()
        }
        findViewById<FrameLayout>(R.id.singleButtonLayout).visibility = View.GONE
        findViewById<FrameLayout>(R.id.rightWarningButtonLayout).visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.leftWarningButtonLayout).visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.rightButtonLayout).visibility = View.GONE
        findViewById<FrameLayout>(R.id.leftButtonLayout).visibility = View.GONE
    }

    private fun setupSingleMessage() {
        // Empty strings are skipped so the layout's own text stays in place; the other setup
        // methods follow the same rule.
        if (firstMessage.isNotEmpty()) {
            findViewById<TextView>(R.id.popupTextView).text = firstMessage
        }
    }

    private fun setupMultiMessage() {
        if (firstMessage.isNotEmpty()) {
            findViewById<TextView>(R.id.popupFirstTextView).text = firstMessage
        }
        if (secondMessage.isNotEmpty()) {
            findViewById<TextView>(R.id.popupSecondTextView).text = secondMessage
        }
    }

    private fun setupWarningMessage() {
        if (firstMessage.isNotEmpty()) {
            if (firstMessage.isNotEmpty()) {
                findViewById<TextView>(R.id.popupWarningFirstTextView).text = firstMessage
            }
            if (secondMessage.isNotEmpty()) {
                findViewById<TextView>(R.id.popupWarningSecondTextView).text = secondMessage
            }
        }
    }

    /**
     * The three enum cases map one-to-one to layouts. initPopup branches on these layout ids, so a
     * new PopupType needs a layout here and a matching case there.
     */
    override fun getLayoutId(): Int {
        return when (popupType) {
            PopupType.TEXT_SINGLE -> R.layout.popup_single_message
            PopupType.TEXT_MULTI -> R.layout.popup_multi_message
            PopupType.TEXT_WARNING -> R.layout.popup_warning_message
        }
    }

    /**
     * Runs the base setup first, then fills in messages and buttons; the view lookups expect the
     * ids of the layout chosen by getLayoutId.
     */
    override fun initPopup() {
        super.initPopup()
        when (getLayoutId()) {
            R.layout.popup_single_message -> {
                setupSingleMessage()
            }

            R.layout.popup_multi_message -> {
                setupMultiMessage()
            }

            R.layout.popup_warning_message -> {
                setupWarningMessage()
            }
        }

        setupButtons()
    }

    /**
     * Replaces the first message after construction. Unlike the setup methods, it also writes an
     * empty string, which clears the view.
     */
    fun setFirstMessage(msg: String) {
        when (popupType) {
            PopupType.TEXT_SINGLE -> findViewById<TextView>(R.id.popupTextView).text = msg
            PopupType.TEXT_MULTI -> findViewById<TextView>(R.id.popupFirstTextView).text = msg
            PopupType.TEXT_WARNING -> findViewById<TextView>(R.id.popupWarningFirstTextView).text =
                msg
        }
    }

    /**
     * Targets the same views as setFirstMessage but takes styled text, so any spans are kept.
     */
    @Suppress("unused")
    fun setFirstMessageBySpannable(msg: SpannableStringBuilder) {
        when (popupType) {
            PopupType.TEXT_SINGLE -> findViewById<TextView>(R.id.popupTextView).text = msg
            PopupType.TEXT_MULTI -> findViewById<TextView>(R.id.popupFirstTextView).text = msg
            PopupType.TEXT_WARNING -> findViewById<TextView>(R.id.popupWarningFirstTextView).text =
                msg
        }
    }

    /**
     * Only TEXT_MULTI writes to its own second view; every other type writes to the warning
     * layout's second view.
     */
    @Suppress("unused")
    fun setSecondMessage(msg: String) {
        if (popupType == PopupType.TEXT_MULTI) {
            findViewById<TextView>(R.id.popupSecondTextView).text = msg
        } else {
            findViewById<TextView>(R.id.popupWarningSecondTextView).text = msg
        }
    }
}
