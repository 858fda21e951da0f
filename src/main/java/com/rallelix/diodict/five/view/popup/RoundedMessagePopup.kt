/*
 * Rounded bottom popup that shows a title and a message above up to two image buttons. It follows
 * the same shape as the list popup: it is built only through Builder, its views are filled by
 * initPopup from the init block, and -1 marks an unset resource id. Both button clicks only
 * forward to the optional listener, and neither dismisses the popup here.
 */
package com.rallelix.diodict.five.view.popup

import android.content.Context
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.rallelix.diodict.five.R

/**
 *
 * 메시지 status를 표시해주는 Popup
 *
 **/
class RoundedMessagePopup private constructor(
    context: Context,
    private val title: Int,
    private val msg: Int,
    private val rightResId: Int,
    private val leftResId: Int,
    private val listener: OnButtonClickListener?
) :
    BaseBottomPopup(context, true) {

    /**
     * Runs after the constructor properties are set, so initPopup sees the builder's values.
     */
    init {
        initPopup()
    }

    /**
     * Copies builder fields by position, so the argument order must match the primary
     * constructor's title, msg, rightResId, leftResId.
     */
    private constructor(builder: Builder) : this(
        builder.context,
        builder.title,
        builder.msg,
        builder.rightResId,
        builder.leftResId,
        builder.listener
    )

    override fun getLayoutId() = R.layout.popup_rounded_message

    override fun initPopup() {
        super.initPopup()
        if (title != -1) {
            findViewById<TextView>(R.id.titleText).setText(title)
        }
        // -1 keeps whatever message text the layout defines.
        if (msg != -1) {
            findViewById<TextView>(R.id.message).setText(msg)
        }
        // A -1 id hides the button with INVISIBLE, which keeps its space; otherwise the drawable
        // is set and the button is shown.
        if (leftResId != -1) {
            findViewById<ImageButton>(R.id.leftButton).setImageDrawable(
                ContextCompat.getDrawable(
                    context,
                    leftResId
                )
            )
            findViewById<ImageButton>(R.id.leftButton).visibility = View.VISIBLE
            findViewById<ImageButton>(R.id.leftButton).setOnClickListener {
                listener?.let {
                    it.onLeftClick()
                }
            }
        } else {
            findViewById<ImageButton>(R.id.leftButton).visibility = View.INVISIBLE
        }

        if (rightResId != -1) {
            findViewById<ImageButton>(R.id.rightButton).setImageDrawable(
                ContextCompat.getDrawable(
                    context,
                    rightResId
                )
            )
            findViewById<ImageButton>(R.id.rightButton).visibility = View.VISIBLE
            // Only notifies the listener; unlike PermissionAllowPopup, nothing here dismisses the
            // popup.
            findViewById<ImageButton>(R.id.rightButton).setOnClickListener {
                listener?.let {
                    it.onRightClick()
                }
            }
        } else {
            findViewById<ImageButton>(R.id.rightButton).visibility = View.INVISIBLE
        }
    }

    /**
     * Defaults of -1 leave a side's description unchanged.
     */
    fun setLeftRightButtonContentDescription(leftDescriptionId: Int = -1, rightDescriptionId: Int = -1) {
        if (leftDescriptionId != -1) findViewById<ImageButton>(R.id.leftButton).contentDescription =
            context.getString(leftDescriptionId)

        if (rightDescriptionId != -1) findViewById<ImageButton>(R.id.rightButton).contentDescription =
            context.getString(
                rightDescriptionId
            )
    }

    override fun setTitle(titleId: Int) {
        findViewById<TextView>(R.id.titleText).setText(titleId)
    }

    /**
     * Writes to titleText rather than the window title, matching the int overload above.
     */
    override fun setTitle(title: CharSequence?) {
        findViewById<TextView>(R.id.titleText).text = title
    }

    /**
     * Holds -1 and null as unset defaults; setters return this for chaining, and build() passes
     * the builder to the private constructor.
     */
    class Builder(var context: Context) {
        var title = -1
        var msg = -1
        var rightResId = -1
        var leftResId = -1
        var listener: OnButtonClickListener? = null
        fun context(context: Context): Builder {
            this.context = context
            return this
        }

        fun title(title: Int): Builder {
            this.title = title
            return this
        }

        fun msg(msg: Int): Builder {
            this.msg = msg
            return this
        }

        fun rightResId(rightResId: Int): Builder {
            this.rightResId = rightResId
            return this
        }

        fun leftResId(leftResId: Int): Builder {
            this.leftResId = leftResId
            return this
        }

        fun listener(listener: OnButtonClickListener?): Builder {
            this.listener = listener
            return this
        }

        fun build(): RoundedMessagePopup {
            return RoundedMessagePopup(this)
        }
    }
}
