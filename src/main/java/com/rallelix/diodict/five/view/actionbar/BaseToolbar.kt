/*
 * Builds a custom app bar by inflating a fixed layout into this Toolbar and then showing, hiding
 * and wiring its child views by id. Construction shows the logo area and hides the text-title
 * area; setMainTitleViewText reverses that. Each button's listener sends one shared ButtonClick
 * callback a ButtonType: every navigation icon reports NAVIGATION_MENU, the title text, filter
 * button and logo report TITLE_DRAWABLE, and the option icon reports OPTION_MENU. The visibility
 * of the back button and the navigation icon is the only state their methods share; each method
 * that shows one of them hides the other.
 */
package com.rallelix.diodict.five.view.actionbar

import android.app.Activity
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.rallelix.diodict.five.R

class BaseToolbar : Toolbar {
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    /**
     * The one- and two-argument constructors both delegate here, so the init block below runs once
     * per instance.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    init {
        // Runs after the superclass constructor, so every findViewById call later in the class can
        // find the inflated children.
        inflateToolbarLayout()
    }


    interface ButtonClick {
        fun onClick(buttonType: ButtonType, view: View)
    }

    enum class ButtonType {
        NAVIGATION_BACK,
        NAVIGATION_MENU,
        TITLE_DRAWABLE,
        OPTION_MENU
    }


    private fun hideNavigationBack() {
        val navBackButton = findViewById<ImageButton>(R.id.nav_back_button)
        // INVISIBLE rather than GONE keeps the button's space in the layout, so the title does not
        // shift when the navigation icon replaces it.
        navBackButton.visibility = View.INVISIBLE
    }

    private fun showTitleLogo(isShow: Boolean) {
        if (isShow) {
            findViewById<FrameLayout>(R.id.title_logo_layout).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.title_text_layout).visibility = View.GONE
        } else {
            findViewById<FrameLayout>(R.id.title_logo_layout).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.title_text_layout).visibility = View.VISIBLE
        }
    }

    /**
     * Pads the title equally on both sides by the filter width, so the text stays centred while
     * the icon sits on one side.
     */
    private fun setTitleDrawableRight(res: Int) {
        // set padding for text view
        findViewById<TextView>(R.id.txt_main_title).setPadding(
            resources.getDimensionPixelSize(R.dimen.toolbar_filter_width),
            0,
            resources.getDimensionPixelSize(R.dimen.toolbar_filter_width),
            0
        )

        // set drawable for ImageButton
        findViewById<ImageButton>(R.id.filter_button).visibility = View.GONE
        val drawable = ContextCompat.getDrawable(context, res)
        drawable?.let {
            findViewById<ImageButton>(R.id.filter_button).setImageDrawable(it)
            findViewById<ImageButton>(R.id.filter_button).visibility =
                View.VISIBLE
        }
    }

    /**
     * Same as the resource-id addNavigationButton but takes an already-built Drawable.
     */
    private fun setNavigationButtonDrawable(drawable: Drawable, click: ButtonClick) {
        hideNavigationBack()
        findViewById<ImageButton>(R.id.nav_icon_button).visibility = View.VISIBLE
        findViewById<ImageButton>(R.id.nav_icon_button).setImageDrawable(drawable)
        findViewById<ImageButton>(R.id.nav_icon_button).apply { setOnClickListener { v -> click.onClick(ButtonType.NAVIGATION_MENU, v) } }
    }

    /**
     * The views are attached directly to this Toolbar, and the title starts in logo mode.
     */
    private fun inflateToolbarLayout() {
        LayoutInflater.from(context).inflate(R.layout.toolbar_base, this)
        showTitleLogo(true)
    }

    /**
     * Returns false after removeNavigationMenu, because that sets INVISIBLE, not VISIBLE.
     */
    fun isVisibleNavigationMenu(): Boolean {
        return findViewById<ImageButton>(R.id.nav_icon_button).visibility == View.VISIBLE
    }

    fun removeNavigationMenu() {
        this.findViewById<ImageButton>(R.id.nav_icon_button).visibility = View.INVISIBLE
    }

    /**
     * The listener holds a reference to the activity and calls finish on it; the back button does
     * not report through ButtonClick.
     */
    fun addNavigationBack(activity: Activity) {
        removeNavigationMenu()
        findViewById<ImageButton>(R.id.nav_back_button).visibility = View.VISIBLE
        findViewById<ImageButton>(R.id.nav_back_button).setImageResource(R.drawable.ic_48_back)
        findViewById<ImageButton>(R.id.nav_back_button).contentDescription =
            resources.getString(R.string.toolbar_button_description_back)
        findViewById<ImageButton>(R.id.nav_back_button).apply {
            setOnClickListener { v ->
                activity.finish()
            }
        }
    }

    fun addNavigationBackColor(color: Int) {
        // SRC_IN replaces the icon's colour with the given colour and keeps the icon's alpha
        // shape.
        findViewById<ImageButton>(R.id.nav_back_button).setColorFilter(color, PorterDuff.Mode.SRC_IN)
    }

    /**
     * The description is set before delegating, because the two-argument overload leaves the
     * content description unchanged.
     */
    fun addNavigationButton(iconDrawableId: Int, contentDescriptionId: Int, click: ButtonClick) {
        findViewById<ImageButton>(R.id.nav_icon_button).contentDescription =
            resources.getString(contentDescriptionId)
        addNavigationButton(iconDrawableId, click)
    }

    /**
     * Leaves any earlier content description in place, so a reused icon can keep a description
     * that no longer fits.
     */
    fun addNavigationButton(iconDrawableId: Int, click: ButtonClick) {
        hideNavigationBack()
        findViewById<ImageButton>(R.id.nav_icon_button).visibility = View.VISIBLE
        findViewById<ImageButton>(R.id.nav_icon_button).setImageResource(iconDrawableId)
        findViewById<ImageButton>(R.id.nav_icon_button).apply { setOnClickListener { v -> click.onClick(ButtonType.NAVIGATION_MENU, v) } }
    }

    fun addNavigationButton(drawable: Drawable, contentDescriptionId: Int, click: ButtonClick) {
        findViewById<ImageButton>(R.id.nav_icon_button).contentDescription =
            resources.getString(contentDescriptionId)
        setNavigationButtonDrawable(drawable, click)
    }

    /**
     * The icon and description are fixed resources; only the click handler comes from the caller.
     */
    fun addNavigationMenu(click: ButtonClick) {
        hideNavigationBack()
        findViewById<ImageButton>(R.id.nav_icon_button).visibility = View.VISIBLE
        findViewById<ImageButton>(R.id.nav_icon_button).setImageResource(R.drawable.ic_48_menu)
        findViewById<ImageButton>(R.id.nav_icon_button).contentDescription =
            resources.getString(R.string.toolbar_button_description_menu)
        findViewById<ImageButton>(R.id.nav_icon_button).apply { setOnClickListener { v -> click.onClick(ButtonType.NAVIGATION_MENU, v) } }
    }

    fun addOptionMenuButton(iconDrawableId: Int, contentDescriptionId: Int, click: ButtonClick) {
        findViewById<ImageButton>(R.id.option_icon_button).contentDescription =
            resources.getString(contentDescriptionId)
        addOptionMenuButton(iconDrawableId, click)
    }

    /**
     * Like the navigation overload, it does not touch the content description.
     */
    fun addOptionMenuButton(iconDrawableId: Int, click: ButtonClick) {
        findViewById<ImageButton>(R.id.option_icon_button).visibility = View.VISIBLE
        findViewById<ImageButton>(R.id.option_icon_button).setImageResource(iconDrawableId)
        findViewById<ImageButton>(R.id.option_icon_button).apply { setOnClickListener { v -> click.onClick(ButtonType.OPTION_MENU, v) } }
    }

    fun setOptionMenuImageButtonEnable(isEnabled: Boolean) {
        findViewById<ImageButton>(R.id.option_icon_button).isEnabled = isEnabled
    }

    fun showHideOptionMenuImageButton(isShow: Boolean) {
        // Hiding uses INVISIBLE, so the title layout does not reflow when the option button
        // toggles.
        findViewById<ImageButton>(R.id.option_icon_button).visibility = if (isShow) View.VISIBLE else View.INVISIBLE
    }

    fun setTitleLogoClickable(click: ButtonClick) {
        findViewById<FrameLayout>(R.id.title_logo_layout).isClickable = true
        findViewById<FrameLayout>(R.id.title_logo_layout).isFocusable = true

        findViewById<FrameLayout>(R.id.title_logo_layout).apply { setOnClickListener { v -> click.onClick(ButtonType.TITLE_DRAWABLE, v) } }
    }

    /**
     * setMainTitleViewText resets this padding to zero unless it is given an icon, so call this
     * after setting the title text. Example: text with a null icon followed by this call gives the
     * title its side padding, but calling in the reverse order leaves the padding at zero.
     */
    fun setTitleButtonClickable(click: ButtonClick) {
        // set padding for text view
        findViewById<TextView>(R.id.txt_main_title).setPadding(
            resources.getDimensionPixelSize(R.dimen.toolbar_filter_width),
            0,
            resources.getDimensionPixelSize(R.dimen.toolbar_filter_width),
            0
        )

        // set button clickable
        findViewById<TextView>(R.id.txt_main_title).isClickable = true
        findViewById<TextView>(R.id.txt_main_title).isFocusable = true
        findViewById<TextView>(R.id.txt_main_title).apply { setOnClickListener { v -> click.onClick(ButtonType.TITLE_DRAWABLE, v) } }

        findViewById<ImageButton>(R.id.filter_button).isClickable = true
        findViewById<ImageButton>(R.id.filter_button).isFocusable = true
        // The filter button and the title text share one callback, so a tap on either arrives as
        // TITLE_DRAWABLE.
        findViewById<ImageButton>(R.id.filter_button).apply { setOnClickListener { v -> click.onClick(ButtonType.TITLE_DRAWABLE, v) } }
    }

    fun setMainTitleViewText(text: String, iconDrawableId: Int? = null) {
        // Switches to text mode, hiding the logo layout.
        showTitleLogo(false)

        // Clears the Toolbar's built-in title, so only the custom TextView shows text.
        title = ""

        findViewById<TextView>(R.id.txt_main_title).setPadding(0, 0, 0, 0)
        findViewById<TextView>(R.id.txt_main_title).setBackgroundResource(android.R.color.transparent)

        // When iconDrawableId is null, the filter button's visibility is left as an earlier call
        // set it.
        iconDrawableId?.let {
            setTitleDrawableRight(iconDrawableId)
        }

        findViewById<TextView>(R.id.txt_main_title).text = text
    }

    fun setMainTitleViewTextColor(color: Int) {
        findViewById<TextView>(R.id.txt_main_title).setTextColor(color)
    }
}
