/*
 * Shows a bottom popup with a title, one single-line text field and two image buttons, built
 * through the nested Builder whose fields feed the private constructor. Construction runs
 * initPopup, which fills the title, hint and icons, preloads any input and wires the buttons to
 * the optional listener. A text watcher keeps the right button enabled only while the trimmed text
 * is non-empty, and two input filters limit what can be typed. Each time the popup is shown it
 * clears the field and raises the soft keyboard after a delay; setInputText also writes the field
 * after a delay.
 */
package com.rallelix.diodict.five.view.popup

import android.content.Context
import android.os.Handler
import android.text.Editable
import android.text.InputFilter
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextWatcher
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.rallelix.diodict.five.R

class RoundedPopup private constructor(
    context: Context,
    private var titleId: Int,
    private val hintId: Int,
    private var input: String,
    private val rightResId: Int,
    private val leftResId: Int,
    private val buttonClickListener: BaseBottomPopup.OnButtonClickListener?
) : BaseBottomPopup(context, true) {

    /**
     * A Handler created this way posts to the looper of the thread that constructs the popup,
     * normally the main thread.
     */
    private val handler = Handler()

    /**
     * Copies every Builder field into the primary constructor, so the builder's defaults apply to
     * any field the caller never set.
     */
    private constructor(builder: Builder) : this(
        builder.context,
        builder.titleId,
        builder.hintId,
        builder.input,
        builder.rightResId,
        builder.leftResId,
        builder.buttonClickListener
    )

    val inputText: String
        get() = findViewById<EditText>(R.id.inputText).text.toString()

    override fun getLayoutId(): Int = R.layout.popup_rounded_input

    override fun initPopup() {
        super.initPopup()

        // A value of -1 means the Builder setter was never called, so the layout's own title or
        // hint stays.
        if (titleId != -1) findViewById<TextView>(R.id.titleText).setText(titleId)
        if (hintId != -1) findViewById<EditText>(R.id.inputText).setHint(hintId)

        findViewById<ImageButton>(R.id.rightButton).setImageDrawable(
            ContextCompat.getDrawable(context, rightResId)
        )
        findViewById<ImageButton>(R.id.rightButton).setOnClickListener {
            buttonClickListener?.onRightClick()
        }

        findViewById<ImageButton>(R.id.leftButton).setImageDrawable(
            ContextCompat.getDrawable(context, leftResId)
        )
        findViewById<ImageButton>(R.id.leftButton).setOnClickListener {
            buttonClickListener?.onLeftClick()
        }

        // Moves the cursor to the end of the preloaded text, so typing appends to it.
        if (input.isNotEmpty()) {
            findViewById<EditText>(R.id.inputText).apply {
                setText(input)
                setSelection(input.length)
            }
        }

        // Sets the starting state; after this the text watcher decides, using the trimmed text.
        findViewById<ImageButton>(R.id.rightButton).isEnabled =
            findViewById<EditText>(R.id.inputText).text.isNotEmpty()

        findViewById<EditText>(R.id.inputText).addTextChangedListener(textWatcher)
        findViewById<EditText>(R.id.inputText).isLongClickable = false
        // Android runs filters in array order, so characters are stripped first and the
        // 22-character limit is then applied to what remains.
        findViewById<EditText>(R.id.inputText).filters = arrayOf(
            EmojiExcludeFilter(),
            InputFilter.LengthFilter(MAX_LENGTH_INPUT)
        )
    }

    /**
     * This property must stay above the init block: initializers run in declaration order, and
     * initPopup registers this watcher from init.
     */
    private val textWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(
            s: CharSequence?,
            start: Int,
            count: Int,
            after: Int
        ) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // Trimming means text made only of spaces, such as "   ", leaves the right button
            // disabled.
            s?.trim()?.let {
                findViewById<ImageButton>(R.id.rightButton).isEnabled = it.isNotEmpty()
            }
        }

        override fun afterTextChanged(s: Editable?) {
        }
    }

    /**
     * Runs after the superclass constructor and after the properties declared above it.
     */
    init {
        initPopup()
    }

    // Drops every character that is neither whitespace nor a letter or digit.
    class EmojiExcludeFilter : InputFilter {
        override fun filter(
            source: CharSequence?,
            start: Int,
            end: Int,
            dest: Spanned?,
            dstart: Int,
            dend: Int
        ): CharSequence? {
            // A null source falls through and returns null, which tells Android to keep the input
            // as typed.
            source?.let {
                if (it is SpannableStringBuilder) {
                    // Walks from the end so each deletion never shifts the characters still to be
                    // visited; "a!b" becomes "ab" in place.
                    for (i in it.length - 1 downTo 0) {
                        val currentChar = it[i]
                        if (!Character.isWhitespace(currentChar) && !Character.isLetterOrDigit(
                                currentChar
                            )
                        ) {
                            it.delete(i, i + 1)
                        }
                    }
                    return it
                } else {
                    val sb = StringBuilder()
                    for (i in it.indices) {
                        val currentChar = it[i]
                        if (Character.isWhitespace(currentChar) || Character.isLetterOrDigit(
                                currentChar
                            )
                        ) {
                            sb.append(currentChar)
                        }
                    }

                    // When nothing was removed it returns null, so the original text, with its
                    // spans, is accepted unchanged.
                    if (it.length > sb.length) {
                        return sb.toString()
                    }
                }
            }
            return null
        }
    }

    override fun onShow() {
        super.onShow()

        // The field is emptied on every show, including any text preloaded from the Builder.
        findViewById<EditText>(R.id.inputText).text.clear()
        showKeyboard()
    }

    fun setInputText(input: String) {
        // The new text is stored and written to the field 300 ms after the call, on the handler's
        // thread, with the cursor at the end.
        handler.postDelayed({
            this@RoundedPopup.input = input
            findViewById<EditText>(R.id.inputText).apply {
                setText(this@RoundedPopup.input)
                setSelection(this@RoundedPopup.input.length)
            }
        }, HANDLER_POST_DELAY_MILLI)
    }

    fun setLeftButtonState(isEnabled: Boolean) {
        findViewById<ImageButton>(R.id.leftButton).isEnabled = isEnabled
    }

    /**
     * Each id defaults to -1, which skips that button, so either description can be set on its
     * own.
     */
    fun setLeftRightButtonContentDescription(leftDescriptionId: Int = -1, rightDescriptionId: Int = -1) {
        if (leftDescriptionId != -1) {
            findViewById<ImageButton>(R.id.leftButton).contentDescription = context.getString(leftDescriptionId)
        }
        if (rightDescriptionId != -1) {
            findViewById<ImageButton>(R.id.rightButton).contentDescription = context.getString(rightDescriptionId)
        }
    }

    fun setRightButtonState(isEnabled: Boolean) {
        findViewById<ImageButton>(R.id.rightButton).isEnabled = isEnabled
    }

    /**
     * Keeps the id in the field as well, so later reads of titleId match the title on screen.
     */
    fun setTitleText(titleId: Int) {
        this.titleId = titleId
        findViewById<TextView>(R.id.titleText).setText(this.titleId)
    }

    fun showKeyboard() {
        findViewById<EditText>(R.id.inputText).requestFocus()
        // Focus is taken at once; the keyboard is requested 500 ms later by keyboardRunnable.
        handler.postDelayed(keyboardRunnable, KEYBOARD_SHOW_DELAY_MILLI)
    }

    private val keyboardRunnable = object : Runnable {
        override fun run() {
            findViewById<EditText>(R.id.inputText).isFocusable = true
            (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(
                findViewById<EditText>(R.id.inputText),
                0
            )
        }
    }

    /**
     * Each setter returns the same Builder so calls chain before build; the close and check icons
     * are the default button images.
     */
    class Builder(context: Context) {
        var context: Context
        var buttonClickListener: BaseBottomPopup.OnButtonClickListener? = null
        var hintId = -1
        var input = ""
        var leftResId = R.drawable.ic_48_close
        var rightResId = R.drawable.ic_48_check
        var titleId = -1

        fun build(): RoundedPopup {
            return RoundedPopup(this)
        }

        fun buttonClickListener(buttonClickListener: BaseBottomPopup.OnButtonClickListener): Builder {
            this.buttonClickListener = buttonClickListener
            return this
        }

        fun hintId(hintId: Int): Builder {
            this.hintId = hintId
            return this
        }

        fun input(input: String): Builder {
            this.input = input
            return this
        }

        fun leftResId(leftResId: Int): Builder {
            this.leftResId = leftResId
            return this
        }

        fun rightResId(rightResId: Int): Builder {
            this.rightResId = rightResId
            return this
        }

        fun titleId(titleId: Int): Builder {
            this.titleId = titleId
            return this
        }

        init {
            this.context = context
        }
    }

    companion object {
        private const val HANDLER_POST_DELAY_MILLI = 300L
        private const val KEYBOARD_SHOW_DELAY_MILLI = 500L
        private const val MAX_LENGTH_INPUT = 22
    }
}
