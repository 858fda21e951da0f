/*
 * Rounded bottom popup showing a RecyclerView list under a title, with up to two image buttons
 * whose clicks go to an optional listener. It is made only through Builder, and initPopup runs
 * from the init block at construction. A resource id of -1 means unset: the title keeps the
 * layout's text and the button is hidden. The list root is capped under the screen height, and the
 * list is pulled to the root's height on show and after a right click.
 */
package com.rallelix.diodict.five.view.popup

import android.content.Context
import android.graphics.Point
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.rallelix.diodict.five.R
import com.rallelix.diodict.five.view.adapter.RecyclerViewPopupAdapter

/**
 *
 * 리스트를 표시해주는 Popup
 *
 **/
class RecyclerViewPopup<T> private constructor(
    context: Context,
    private val title: Int,
    val adapter: RecyclerViewPopupAdapter<T>?,
    private val rightResId: Int,
    private val leftResId: Int,
    private val listener: OnButtonClickListener?
) :
    BaseBottomPopup(context, true) {

    /**
     * Constructor properties are already assigned when this block runs, so initPopup can read
     * title, adapter and the button ids.
     */
    init {
        initPopup()
    }

    /**
     * Copies the builder's fields in order; build() is the only caller.
     */
    private constructor(builder: Builder<T>) : this(
        builder.context,
        builder.title,
        builder.adapter,
        builder.rightResId,
        builder.leftResId,
        builder.listener
    )

    /**
     * Only shrinks: a list taller than its root is cut to the root's height, and a shorter one is
     * left as is.
     */
    private fun matchListHeight() {
        if (findViewById<RecyclerView>(R.id.listVIew).height > findViewById<ConstraintLayout>(R.id.listRootView).height) {
            findViewById<RecyclerView>(R.id.listVIew).layoutParams.height =
                findViewById<ConstraintLayout>(R.id.listRootView).height
        }
    }

    /**
     * Caps the root at three quarters of the display height minus the top view height; e.g. a 2000
     * px display with a 200 px top view gives 2000 * 0.75 - 200 = 1300 px, truncated by toInt.
     */
    private fun limitListHeight() {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val size = Point()

        wm.defaultDisplay.getSize(size)

        val realMaxHeight =
            size.y * 0.75 - context.resources.getDimensionPixelSize(R.dimen.popup_list_top_view_height)

        findViewById<ConstraintLayout>(R.id.listRootView).maxHeight = realMaxHeight.toInt()

    }

    fun getTitle(): String {
        return findViewById<TextView>(R.id.titleText).text.toString()
    }

    override fun getLayoutId() = R.layout.popup_rounded_list

    override fun initPopup() {
        super.initPopup()
        if (title != -1) {
            findViewById<TextView>(R.id.titleText).setText(title)
        }

        if (adapter != null) {
            findViewById<RecyclerView>(R.id.listVIew).adapter = adapter
        }

        limitListHeight()

        // INVISIBLE, not GONE, keeps the missing button's space in the layout.
        if (leftResId != -1) {
            findViewById<ImageButton>(R.id.leftButton).setImageDrawable(
                ContextCompat.getDrawable(
                    context,
                    leftResId
                )
            )
            findViewById<ImageButton>(R.id.leftButton).visibility = View.VISIBLE
            findViewById<ImageButton>(R.id.leftButton).setOnClickListener {
                // With no listener a click does nothing, and this code never dismisses the popup.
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
            findViewById<ImageButton>(R.id.rightButton).setOnClickListener {
                listener?.let {
                    it.onRightClick()
                }
                // Runs after the listener returns, trimming the list if it is now taller than its
                // root.
                matchListHeight()
            }
        } else {
            findViewById<ImageButton>(R.id.rightButton).visibility = View.INVISIBLE
        }
    }

    override fun onShow() {
        super.onShow()

        // Unlike matchListHeight this sets the list to the root's height whether it is larger or
        // smaller, and reassigns layoutParams so the change is applied.
        if (findViewById<ConstraintLayout>(R.id.listRootView).height != findViewById<RecyclerView>(
                R.id.listVIew
            ).height
        ) {
            val params = findViewById<RecyclerView>(R.id.listVIew).layoutParams
            params.height = findViewById<ConstraintLayout>(R.id.listRootView).height
            findViewById<RecyclerView>(R.id.listVIew).layoutParams = params
        }
    }

    /**
     * -1, the default, leaves that button's description unchanged, so either side can be set
     * alone.
     */
    fun setLeftRightButtonContentDescription(leftDescriptionId: Int = -1, rightDescriptionId: Int = -1) {
        if (leftDescriptionId != -1) findViewById<ImageButton>(R.id.leftButton).contentDescription =
            context.getString(leftDescriptionId)

        if (rightDescriptionId != -1) findViewById<ImageButton>(R.id.rightButton).contentDescription =
            context.getString(
                rightDescriptionId
            )
    }

    /**
     * Both overloads write to the layout's titleText view instead of the dialog's window title.
     */
    override fun setTitle(titleId: Int) {
        findViewById<TextView>(R.id.titleText).setText(titleId)
    }

    override fun setTitle(title: CharSequence?) {
        findViewById<TextView>(R.id.titleText).text = title
    }

    class Builder<T>(var context: Context) {
        var title = -1
        var adapter: RecyclerViewPopupAdapter<T>? = null
        var rightResId = -1
        var leftResId = -1
        var listener: OnButtonClickListener? = null
        fun context(context: Context): Builder<T> {
            this.context = context
            return this
        }

        fun title(title: Int): Builder<T> {
            this.title = title
            return this
        }

        fun adapter(adapter: RecyclerViewPopupAdapter<T>?): Builder<T> {
            this.adapter = adapter
            return this
        }

        fun rightResId(rightResId: Int): Builder<T> {
            this.rightResId = rightResId
            return this
        }

        fun leftResId(leftResId: Int): Builder<T> {
            this.leftResId = leftResId
            return this
        }

        fun listener(listener: OnButtonClickListener?): Builder<T> {
            this.listener = listener
            return this
        }

        fun build(): RecyclerViewPopup<T> {
            return RecyclerViewPopup(this)
        }
    }
}
