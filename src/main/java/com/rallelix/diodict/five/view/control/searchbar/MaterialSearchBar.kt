/*
 * A card-styled search bar built from an inflated layout holding an edit field and back, clear and
 * menu buttons. The init block reads styled attributes, binds the child views, registers this
 * object as their click, focus and editor-action listener, and applies colors and icons. Every
 * lateinit view field is set there. Taps, IME confirmations, focus changes and text edits are
 * passed on to the optional OnSearchActionListener, OnSearchBarFocusChangeListener and
 * OnSearchTextWatcher. The clear button is shown only while text exists. The popup menu exists
 * only after inflateMenu is called with a positive resource.
 */
package com.rallelix.diodict.five.view.control.searchbar

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.ActionMode
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import com.rallelix.diodict.five.R

class MaterialSearchBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = -1,
    defStyleRes: Int = -1
) : RelativeLayout(context, attrs, defStyleAttr, defStyleRes), View.OnClickListener, View.OnFocusChangeListener,
    TextView.OnEditorActionListener {
    /**
     * Codes that onClick reports. Taps on the back and menu buttons give BACK and MENU. A tap on
     * the edit field gives TOUCH in clickable mode and FOCUS otherwise.
     */
    enum class ButtonCode {
        BUTTON_TOUCH, BUTTON_MENU, BUTTON_BACK, BUTTON_FOCUS
    }

    /**
     * onClick calls onButtonClicked, and onEditorAction calls onSearchConfirmed with the field's
     * current text.
     */
    interface OnSearchActionListener {
        fun onButtonClicked(buttonCode: ButtonCode)
        fun onSearchConfirmed(text: CharSequence)
    }

    /**
     * Called from the internal textWatcher after the clear button's visibility has been updated,
     * and only for non-null text.
     */
    interface OnSearchTextWatcher {
        fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int)
    }

    /**
     * Called from onFocusChange after the soft keyboard has already been shown or hidden.
     */
    interface OnSearchBarFocusChangeListener {
        fun onFocusChange(v: View?, hasFocus: Boolean)
    }

    private lateinit var cardView: CardView
    private lateinit var menuIcon: ImageButton
    private lateinit var clearIcon: ImageButton
    private lateinit var backIcon: ImageButton
    private lateinit var searchEdit: EditText
    private lateinit var backgroundFrame: FrameLayout
    private var searchActionListener: OnSearchActionListener? = null
    private var searchTextWatcher: OnSearchTextWatcher? =
        null
    private var focusChangeListener: OnSearchBarFocusChangeListener? =
        null
    /**
     * Stays null until setupMenu runs with a positive resource, and applyIcons hides the menu
     * button while it is null.
     */
    var menu: PopupMenu? = null
        private set
    private var menuResource = 0
    /**
     * When true, the edit field is not focusable in touch mode, taps on it report BUTTON_TOUCH,
     * and gaining focus hides the keyboard instead of showing it.
     */
    private var clickableSearchEdit = false
    private var longClickableSearchEdit = false
    /**
     * Read by the delayed task in setBriefStopClickSearchEdit when that task runs, not when it is
     * posted.
     */
    private var briefStopClick = true

    // region 색상, 아이콘 설정하는 필드들
    private var backgroundColor = 0
    /**
     * Defaults to 0 and is applied only by setBackgroundActive; a 0 resource clears the frame's
     * background.
     */
    private var backgroundResId = 0
    /**
     * Replaced by the menu icon passed to setupMenu unless that icon is -1.
     */
    private var arrowIconResId = 0
    private var backIconResId = 0
    private var closeIconResId = 0
    private var textColor = 0
    private var hintColor = 0

    // endregion

    @SuppressLint("RtlHardcoded")
    private fun setupMenu(menuResource: Int, menuIconResource: Int, menuItemClickListener: PopupMenu.OnMenuItemClickListener?) {
        this.menuResource = menuResource
        if (menuResource > 0) {
            val menuView = findViewById<ImageButton>(R.id.search_bar_menu)
            if (menuIconResource != -1) {
                arrowIconResId = menuIconResource
                menuView.setImageResource(arrowIconResId)
                menuView.contentDescription = getResources()
                    .getString(R.string.search_bar_button_description_search_method)
            }
            menuView.visibility = VISIBLE
            menuView.setOnClickListener(this)
            menu = PopupMenu(getContext(), menuView)
            menu?.inflate(menuResource)
            menu?.setOnMenuItemClickListener(menuItemClickListener)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                menu?.setGravity(Gravity.RIGHT)
            }
        }
    }

    private fun hasSearchActionListener(): Boolean {
        return searchActionListener != null
    }

    private fun applyStyles() {
        applyTextColor()
        applyCardBackgroundColor()
        applyIcons()
    }

    private fun applyHintColor() {
        searchEdit.setHintTextColor(hintColor)
    }

    /**
     * Runs from init while menu is still null, so the menu button starts hidden until setupMenu
     * makes it visible.
     */
    private fun applyIcons() {
        if (menu == null) {
            val menuIcon = findViewById<View>(R.id.search_bar_menu)
            menuIcon.visibility = GONE
        }
        backIcon.setImageResource(backIconResId)
        backIcon.contentDescription = resources.getString(R.string.toolbar_button_description_back)
        clearIcon.setImageResource(closeIconResId)
        clearIcon.contentDescription = resources.getString(R.string.search_bar_button_description_clear)
    }

    private fun applyCardBackgroundColor() {
        cardView.setCardBackgroundColor(backgroundColor)
    }

    private fun applyTextColor() {
        searchEdit.setTextColor(textColor)
    }

    fun addTextChangeListener(searchTextWatcher: OnSearchTextWatcher) {
        this.searchTextWatcher = searchTextWatcher
    }

    /**
     * Inserts only when there is no range selection; with a range selected nothing happens.
     * Example: caret at 3 in "abcdef", inserting "X" gives "abcXdef".
     */
    fun appendAtCursorPosition(text: String) {
        val selectionStart = searchEdit.selectionStart
        if (selectionStart == searchEdit.selectionEnd) {
            searchEdit.text.insert(selectionStart, text)
        }
    }

    /**
     * Skips setText on empty text, so the text watchers are not called for a change that would
     * change nothing.
     */
    fun clear() {
        if (searchEdit.text.isNotEmpty()) {
            searchEdit.setText("")
        }
    }

    /**
     * Collapses any selection into a caret at the end of the text.
     */
    fun clearTextSelection() {
        val textLength = searchEdit.text.length
        searchEdit.setSelection(textLength)
    }

    /**
     * With a bare caret it deletes the one character before it; with a range it deletes the range.
     * Example: "abcd" with the caret at 2 becomes delete(1, 2), giving "acd". A caret at 0 gives
     * delete(0, 0), which changes nothing.
     */
    fun deleteAtCursorPosition() {
        val selectionStart = searchEdit.selectionStart
        val selectionEnd = searchEdit.selectionEnd
        var index = selectionStart
        if (selectionStart == selectionEnd && selectionStart != 0) {
            index--
        }
        searchEdit.text.delete(index, selectionEnd)
    }

    /**
     * Setting this fires textWatcher, so the clear button and OnSearchTextWatcher follow the new
     * value.
     */
    var text: String
        get() = searchEdit.text.toString()
        set(text) {
            searchEdit.setText(text)
        }

    fun forceMenuOpen() {
        menu?.show()
    }

    fun hideSoftKeyboard() {
        val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(searchEdit.windowToken, 0)
    }

    fun inflateMenu(menuResource: Int, listener: PopupMenu.OnMenuItemClickListener) {
        setupMenu(menuResource, -1, listener)
    }

    /**
     * Sets the menu button to the given state, then 300 ms later on the UI thread to the opposite
     * state. For example, false blocks the button for 300 ms and then enables it.
     */
    fun isEnabledMenuIcon(enable: Boolean) {
        menuIcon.isEnabled = enable
        postDelayed({ menuIcon.isEnabled = !enable }, 300)
    }

    fun isSearchEditFocused(): Boolean {
        return searchEdit.isFocused
    }

    /**
     * The bar itself is also registered here, but its id matches no branch and ends in the final
     * return. The clear and menu actions run even when no listener is set; only the report to the
     * listener depends on one.
     */
    override fun onClick(view: View?) {
        val id = view?.id
        val buttonCode: ButtonCode
        if (id == R.id.search_bar_back) {
            if (!hasSearchActionListener()) {
                return
            }
            buttonCode = ButtonCode.BUTTON_BACK
        } else if (id == R.id.search_bar_editText && clickableSearchEdit) {
            if (!hasSearchActionListener()) {
                return
            }
            buttonCode = ButtonCode.BUTTON_TOUCH
        } else if (id == R.id.search_bar_clear) {
            searchEdit.setText("")
            return
        } else if (id == R.id.search_bar_menu) {
            menu?.show()
            if (!hasSearchActionListener()) {
                return
            }
            buttonCode = ButtonCode.BUTTON_MENU
        } else if (id != R.id.search_bar_editText || clickableSearchEdit || !hasSearchActionListener()) {
            return
        } else {
            buttonCode = ButtonCode.BUTTON_FOCUS
        }
        searchActionListener?.onButtonClicked(buttonCode)
    }

    override fun onEditorAction(textView: TextView?, actionId: Int, keyEvent: KeyEvent?): Boolean {
        // Confirms on the search, done and unspecified IME actions and the value 66; any other
        // action is still consumed because true is always returned.
        if (hasSearchActionListener() && (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_UNSPECIFIED || actionId == 66)) {
            searchActionListener?.onSearchConfirmed(searchEdit.text)
        }
        return true
    }

    /**
     * The keyboard is shown only when focus is gained outside clickable mode. Every other case
     * hides it, including gaining focus in clickable mode.
     */
    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (hasFocus && !clickableSearchEdit) {
            inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
        } else {
            inputMethodManager.hideSoftInputFromWindow(view?.windowToken, 0)
        }
        focusChangeListener?.onFocusChange(view, hasFocus)
    }

    /**
     * Always applies the background resource read at construction.
     */
    fun setBackgroundActive(isActive: Boolean) {
        backgroundFrame.setBackgroundResource(backgroundResId)
    }

    /**
     * Sets clickability now. After 300 ms it sets clickability to the opposite of briefStopClick
     * as read at that moment, so a later call within those 300 ms decides the final state.
     */
    fun setBriefStopClickSearchEdit(enable: Boolean) {
        briefStopClick = enable
        searchEdit.isClickable = enable
        postDelayed({  searchEdit.isClickable = !briefStopClick }, 300)
    }

    /**
     * Besides the focus mode set here, the flag changes how onClick and onFocusChange treat the
     * edit field.
     */
    fun setClickableSearchEdit(enable: Boolean) {
        clickableSearchEdit = enable
        searchEdit.isFocusableInTouchMode = !clickableSearchEdit
    }

    fun setCustomSelectionActionModeCallback(callback: ActionMode.Callback) {
        searchEdit.setCustomSelectionActionModeCallback(callback)
    }

    fun setLongClickableSearchEdit(enable: Boolean) {
        longClickableSearchEdit = enable
        searchEdit.isLongClickable = enable
    }

    fun setOnSearchActionListener(onSearchActionListener: OnSearchActionListener) {
        this.searchActionListener = onSearchActionListener
    }

    fun setOnSearchBarFocusChangeListener(onSearchBarFocusChangeListener: OnSearchBarFocusChangeListener) {
        this.focusChangeListener = onSearchBarFocusChangeListener
    }

    fun setSelection(index: Int) {
        searchEdit.setSelection(index)
    }

    fun setSelectionAll() {
        searchEdit.setSelection(searchEdit.length())
    }

    fun setTextColor(color: Int) {
        textColor = color
        applyTextColor()
    }

    fun setTextHintColor(color: Int) {
        hintColor = color
        applyHintColor()
    }

    fun setVisibleBackIcon(isVisible: Boolean) {
        // The cast requires the edit field's parent to be a LinearLayout. When hidden, the back
        // button's space is replaced by a start margin, and when shown that margin is removed.
        val layoutParams = searchEdit.layoutParams as LinearLayout.LayoutParams
        if (isVisible) {
            backIcon.visibility = VISIBLE
            layoutParams.marginStart = 0
        } else {
            backIcon.visibility = GONE
            layoutParams.marginStart = resources.getDimensionPixelSize(R.dimen.activity_vertical_margin)
        }
        searchEdit.layoutParams = layoutParams
    }

    fun setVisibleMenuIcon(isVisible: Boolean) {
        menuIcon.visibility = if (isVisible) VISIBLE else GONE
        // Registers this as the click listener on every call, so onClick reports BUTTON_MENU
        // whether the button is shown or hidden.
        menuIcon.setOnClickListener(this)
    }

    /**
     * Makes the field focusable first, since a field that cannot take focus cannot receive input
     * from the keyboard.
     */
    fun showSoftKeyboard() {
        searchEdit.isFocusable = true
        val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.showSoftInput(searchEdit, 0)
    }

    /**
     * Registered on the edit field in init, so every text change, including setText calls from
     * clear and the clear button, passes through here.
     */
    private val textWatcher: TextWatcher = object : TextWatcher {
        override fun afterTextChanged(editable: Editable?) {}
        override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
            charSequence?.let {
                clearIcon.visibility = if (it.isNotEmpty()) VISIBLE else GONE
                searchTextWatcher?.onTextChanged(it, start, before, count)
            }
        }
    }

    init {
        // The layout must be inflated before the findViewById calls below can bind the lateinit
        // fields.
        View.inflate(context, R.layout.searchbar, this)
        val attributeSet = context.obtainStyledAttributes(
            attrs,
            R.styleable.MaterialSearchBar
        )
        // Each value is read by index into the MaterialSearchBar styleable, and the given default
        // is used when the attribute is absent.
        val multiLineEditText = attributeSet.getBoolean(18, false)
        backgroundColor = attributeSet.getColor(
            8,
            ContextCompat.getColor(context, R.color.white_theme_background)
        )
        backgroundResId = attributeSet.getResourceId(
            10,
            0
        )
        arrowIconResId = attributeSet.getResourceId(
            15,
            R.drawable.ic_48_arrow
        )
        backIconResId = attributeSet.getResourceId(
            0,
            R.drawable.ic_48_back
        )
        closeIconResId = attributeSet.getResourceId(
            5,
            R.drawable.ic_48_close
        )
        val arrowIconColor = attributeSet.getColor(
            16,
            ContextCompat.getColor(context, R.color.white_theme_tint)
        )
        val backIconColor = attributeSet.getColor(
            2,
            ContextCompat.getColor(context, R.color.white_theme_tint)
        )
        val closeIconColor = attributeSet.getColor(
            6,
            ContextCompat.getColor(context, R.color.white_theme_tint)
        )
        val isShowMenuIcon = attributeSet.getBoolean(
            17,
            true
        )
        val isShowBackIcon = attributeSet.getBoolean(
            3,
            true
        )
        val isShowCloseIcon = attributeSet.getBoolean(
            7,
            true
        )
        val enableRippleAnimation = attributeSet.getBoolean(
            4,
            false
        )
        val selectFontId = attributeSet.getResourceId(
            11,
            R.font.diodictnstdfull
        )
        val selectFontPath = attributeSet.getString(12)
        textColor = attributeSet.getColor(
            22,
            ContextCompat.getColor(context, R.color.white_theme_black_text)
        )
        hintColor = attributeSet.getColor(
            13,
            ContextCompat.getColor(context, R.color.white_theme_hint)
        )
        // The TypedArray is recycled only after every value above has been read, since it cannot
        // be used after recycling.
        attributeSet.recycle()
        cardView = findViewById(R.id.search_bar_container)
        menuIcon = findViewById(R.id.search_bar_menu)
        clearIcon = findViewById(R.id.search_bar_clear)
        backIcon = findViewById(R.id.search_bar_back)
        searchEdit = findViewById(R.id.search_bar_editText)
        backgroundFrame = findViewById(R.id.search_bar_background)
        // The bar and its child buttons share this one listener, and onClick tells them apart by
        // view id.
        setOnClickListener(this)
        backIcon.setOnClickListener(this)
        clearIcon.setOnClickListener(this)
        searchEdit.onFocusChangeListener = this
        searchEdit.setOnEditorActionListener(this)
        searchEdit.addTextChangedListener(textWatcher)
        searchEdit.setOnClickListener(this)

        // 특정 폰트로 변경
        searchEdit.typeface = ResourcesCompat.getFont(context, R.font.diodictnstdfull)
        // Needs the views bound and the colors read above. The hint color is not applied here,
        // only by setTextHintColor.
        applyStyles()
    }

}
