/*
 * Shows a dialog describing one dictionary entry, with a download, update, purchase or info button
 * chosen by its status. The Builder collects the entry, close icon, cancel text and status, and
 * construction runs initPopup and then applyStatusBarColor. The description is themed HTML read
 * from assets, shown in a WebView whose client serves a bundled font and the description page
 * itself. A download-button click checks the network state: no connection opens an error popup,
 * mobile data asks for confirmation first, and otherwise the action goes to
 * startDownloadTransition or to the CallBack. Dismissing this dialog also dismisses whichever
 * network popups it has created.
 */
package com.rallelix.diodict.five.view.popup

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.graphics.Paint
import android.os.Build
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.AttrRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.os.ConfigurationCompat
import androidx.core.view.isVisible
import com.rallelix.diodict.common.datainfo.DictionaryEntry
import com.rallelix.diodict.common.util.FileManager
import com.rallelix.diodict.common.util.NetworkState
import com.rallelix.diodict.five.R
import com.rallelix.diodict.five.preference.CorePreference
import com.rallelix.diodict.five.preference.CorePreference.PreferenceKey
import com.rallelix.diodict.five.view.control.ButtonProgressBar
import com.rallelix.diodict.five.view.helper.DioTheme
import java.io.ByteArrayInputStream
import java.util.Locale

/**
 * Built only through Builder; the constructor properties are the only state the init block may
 * use, because dictData, buttonStatus, callback and both click listeners are declared further down
 * and are still unassigned while init runs.
 */
class DictionaryInfoPopup private constructor(
    context: Context,
    private var dictionaryEntry: DictionaryEntry,
    @DrawableRes private var closeIconRes: Int,
    @StringRes private var cancelTextRes: Int,
    private var status: DictionaryInfoPopupStatus
) : BaseDownloadPopup(context), View.OnClickListener {

    private constructor(builder: Builder) : this(
        builder.context,
        builder.dictionaryEntry,
        builder.close,
        builder.cancel,
        builder.status
    )

    /**
     * Runs before the property initializers below it, so the views are set up from the constructor
     * values, not from dictData or buttonStatus.
     */
    init {
        initPopup()
        applyStatusBarColor()
    }

    /**
     * Chooses the download button's label and click behaviour: NEED_PURCHASE keeps the price
     * label, NEED_DOWNLOAD and NEED_UPDATE download, and DICT_INFO swaps in an OK button.
     */
    enum class DictionaryInfoPopupStatus {
        NEED_PURCHASE, NEED_DOWNLOAD, NEED_UPDATE, DICT_INFO
    }

    /** -- interface -- */
    interface ButtonCallBack{
        /**
         * Called by the delete button shown for NEED_UPDATE and DICT_INFO, with the entry's
         * mInAppId as skuName.
         */
        fun dictDeleteButtonClick(popup: DictionaryInfoPopup, skuName:String)
    }
    interface CallBack {
        /**
         * Receives the entry and status for a purchase click, or when the base class calls
         * startDownload().
         */
        fun startDownload(
            dictionaryEntry: DictionaryEntry,
            status: DictionaryInfoPopupStatus
        )

        fun cancel()
        fun complete()
        fun close()
    }

    /** -- Builder Object -- */
    class Builder(var context: Context) {
        /**
         * Must be set before build(), or reading it in the private constructor throws
         * UninitializedPropertyAccessException.
         */
        lateinit var dictionaryEntry: DictionaryEntry
        @DrawableRes
        var close: Int = R.drawable.ic_48_close_black
        @StringRes
        var cancel: Int = R.string.positive_default_text
        var status: DictionaryInfoPopupStatus = DictionaryInfoPopupStatus.NEED_PURCHASE

        fun dictionaryEntry(dictionaryEntry: DictionaryEntry) = apply { this.dictionaryEntry = dictionaryEntry }
        fun close(@DrawableRes closeIcon: Int) = apply { this.close = closeIcon }
        fun cancel(@StringRes cancelText: Int) = apply { this.cancel = cancelText }
        fun status(status: DictionaryInfoPopupStatus) = apply { this.status = status }
        fun build() = DictionaryInfoPopup(this)
    }

    /**
     * Get Theme Color
     */
    private fun getThemeColor(context: Context, @AttrRes attributeColor: Int): Int {
        // Reads the attribute's resourceId rather than its data, so the attribute must refer to a
        // color resource, not an inline color literal, or getColor receives an id of 0.
        val typedValue = TypedValue()
        context.theme.resolveAttribute(attributeColor, typedValue, true)
        return ContextCompat.getColor(context, typedValue.resourceId)
    }

    /** For set custom web view description  */
    private inner class DescriptionWebViewClient : WebViewClient() {
        override fun shouldInterceptRequest(
            view: WebView?,
            request: WebResourceRequest?
        ): WebResourceResponse? {

            // Requests with no URL path get the description HTML for dictData; the bundled font
            // path is served from the classpath resource; every other request gets the default
            // handling.
            val url = request!!.url
            return when (url.path) {
                null -> {
                    val data = loadDescriptionHtml(dictData.dictDescriptionUrl)
                    val stream = ByteArrayInputStream(data.toByteArray())
                    WebResourceResponse("text/html", "UTF-8", stream)
                }
                "/android_res/font/diodictnstdfull.ttf" -> {
                    val stream = DescriptionWebViewClient::class.java.
                        getResourceAsStream ("/res/font/diodictnstdfull.ttf")
                    WebResourceResponse("application/x-font-ttf", "UTF-8", stream)
                }
                else -> super.shouldInterceptRequest(view, request)
            }
        }
    }

    @SuppressLint("CutPasteId")
    /** Set dict-description by HTML  with Locale */
    fun setDescriptionByUrl(uri: String) {
        /* Get system locale */
        val configuration = context.resources.configuration
        // Only the first locale in the system list is used, and only its language code, so "zh-TW"
        // and "zh-CN" both match "zh".
        val systemLocale = ConfigurationCompat.getLocales(configuration)[0]

        /* Check whether the system language is supported */
        val localList = ArrayList<String>()
        // localList only records whether the language is supported; it holds at most one item.
        for (localeString in SUPPORTED_LANGUAGES) {
            if (localeString == systemLocale.language) {
                localList.add(localeString)
            }
        }

        /* Replace locale in HTML file name */
        val refinedUrl = if (localList.isNotEmpty()) {
            val localeString = systemLocale.language
            // Example: uri "desc_#LOCALE#.html" with system language "ja" gives "desc_ja.html";
            // with "fr" it becomes "desc_en.html".
            uri.replace(LOCALE, localeString)
        } else {
            uri.replace(LOCALE, "en") // When not found default = English
        }

        /* Get HTML string */
        val html = loadDescriptionHtml(refinedUrl)

        /* Load data */
        findViewById<WebView>(R.id.popupDownloadDescription).setBackgroundColor(Color.TRANSPARENT)
        findViewById<WebView>(R.id.popupDownloadDescription).loadDataWithBaseURL(
            "file:///",
            html,
            "text/html",
            "UTF-8",
            null
        )
    }

    private fun loadDescriptionHtml(filePath: String): String {
        // Reads the asset at filePath as UTF-8 into the builder, then takes the string.
        var html = StringBuilder().run {
            FileManager.assetFileToStringBuilder(context, this, filePath, Charsets.UTF_8)
            this.toString()
        }
        // Theme comes from the stored THEME preference, so the CSS follows the app theme, e.g.
        // BLACK selects layout_black.css.
        val theme = DioTheme.set(CorePreference.get(PreferenceKey.THEME) as Int)
        val cssFilePath = "file:///android_asset/description/css/layout_${theme.name.lowercase(Locale.getDefault())}.css"
        // The asset HTML must contain the "####CSS_PATH####" placeholder; without it the page
        // loads with no theme stylesheet.
        html = html.replace("####CSS_PATH####", cssFilePath)
        return html
    }

    /** Set dict description by text with HTML */
    @SuppressLint("CutPasteId")
    fun setDescriptionByText(html: String) {
        // With a null base URL the HTML is loaded directly, not through the asset-reading path
        // used by setDescriptionByUrl.
        findViewById<WebView>(R.id.popupDownloadDescription).loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
    }

    /**
     *  init
     */
    override fun initPopup() {
        // The base class must set up the window and content before the views below can be found.
        super.initPopup()
        window?.run {
            // A dim amount of 0 leaves the content behind the dialog undimmed.
            setDimAmount(0f)
        }

        /* Close Button */
        val closeIcon = ContextCompat.getDrawable(context, closeIconRes) // Get Icon drawable
        findViewById<ImageView>(R.id.popupClose).run {
            setImageDrawable(closeIcon)
            contentDescription = this@DictionaryInfoPopup.context.getString(R.string.popup_button_description_close)
        }

        /* Cancel Button */
        findViewById<TextView>(R.id.popupCancel).setText(cancelTextRes)

        /* Download Button */
        findViewById<ImageView>(R.id.popupDownloadLogo).setImageResource(dictionaryEntry.vendorLogo)
        findViewById<TextView>(R.id.popupDownloadName).setText(dictionaryEntry.mDictName)
        // Sets the price first; setupButtons then replaces it for NEED_DOWNLOAD and NEED_UPDATE,
        // so only NEED_PURCHASE keeps the price label.
        setDownloadButtonText(dictionaryEntry.mDictPrice)

        /* Download and Delete button */
        setupButtons()

        /* Get Popup view */
        val btnDown = findViewById<ButtonProgressBar>(R.id.popupDownload)
        // The download, close and cancel views all go to onClick, which tells them apart by view
        // id.
        btnDown.setOnClickListener(this)
        val btnClose = findViewById<ImageView>(R.id.popupClose)
        btnClose.setOnClickListener(this)
        val btnCancel = findViewById<TextView>(R.id.popupCancel)
        btnCancel.setOnClickListener(this)

        /* WebView for dict's description */
        val debuggable = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE
        // WebView contents debugging is switched on only in builds flagged debuggable.
        if (debuggable != 0) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
        // Needed so the description's font and path-less requests are served by
        // DescriptionWebViewClient.
        findViewById<WebView>(R.id.popupDownloadDescription).webViewClient = DescriptionWebViewClient()
        findViewById<WebView>(R.id.popupDownloadDescription).settings.run {
            // Fixes text zoom at 100 percent and the default font size at 14, so the description's
            // size does not follow the WebView defaults.
            textZoom = 100
            defaultFontSize = 14
        }
    }

    /**
     * get layout id
     */
    override fun getLayoutId() = R.layout.popup_dictionary_info

    override fun startDownload() {
        // Reports dictData and buttonStatus, not the constructor values, so changes to those
        // properties are reflected here; nothing happens while callback is null.
        callback?.startDownload(dictData, buttonStatus)
    }

    /**
     *  onclick event
     */
    override fun onClick(v: View?) {
        // Every click is ignored once total equals capacity and is nonzero.
        if (total == capacity && total != 0L) return
        v?.run {
            when (id) {
                R.id.popupCancel -> {
                    // Cancel only dismisses, while close below also calls callback.close().
                    dismiss()
                }
                R.id.popupClose -> {
                    dismiss()
                    callback?.close()
                }
                R.id.popupDownload -> {
                    val networkCheckStatus = NetworkState.getInstance()
                    // State 0 means no connection and 1 means mobile data; any other value
                    // continues without asking.
                    when (networkCheckStatus.networkState) {
                        0 -> {
                            //no connect
                            showNetworkErrorPopup()
                            val title = context.getString(R.string.popup_data_not_connected_title)
                            val subTitle = context.getString(R.string.popup_data_not_connected_subtitle)
                            showNetworkErrorMessage(title,subTitle)
                            return
                        }
                        1 -> {
                            /* Mobile data */
                            when (buttonStatus) {
                                DictionaryInfoPopupStatus.NEED_DOWNLOAD,
                                DictionaryInfoPopupStatus.NEED_UPDATE -> {
                                    // On mobile data a download or update first asks for
                                    // confirmation, and the choice is handled in
                                    // mobileDataButtonClickListener.
                                    showNetworkErrorSelectPopup()
                                    val title = context.getString(R.string.popup_mobile_data_connected_title)
                                    val subTitle = context.getString(R.string.popup_mobile_data_connected_subtitle)
                                    showNetworkErrorSelectMessage(title,subTitle)
                                    return
                                }
                                DictionaryInfoPopupStatus.NEED_PURCHASE -> {
                                    // Purchases skip the mobile-data confirmation and go straight
                                    // to the callback.
                                    callback?.startDownload(dictData, buttonStatus)
                                }
                                DictionaryInfoPopupStatus.DICT_INFO -> {
                                    dismiss()
                                }
                            }
                        }
                        else -> {
                            when (buttonStatus) {
                                DictionaryInfoPopupStatus.NEED_DOWNLOAD,
                                DictionaryInfoPopupStatus.NEED_UPDATE -> {
                                    // Without the mobile-data prompt, downloads and updates start
                                    // at once through the base class.
                                    startDownloadTransition()
                                }
                                DictionaryInfoPopupStatus.NEED_PURCHASE -> {
                                    callback?.startDownload(dictData, buttonStatus)
                                }
                                DictionaryInfoPopupStatus.DICT_INFO -> {
                                    dismiss()
                                }
                            }
                        }
                    }
                }
                else -> {}
            }
        }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // While total equals capacity and is nonzero, key-ups return false before the back
        // handling below.
        if (total == capacity && total != 0L) return false
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back behaves like the close icon: it dismisses and notifies callback.close(), then
            // returns false.
            dismiss()
            callback?.close()
            return false
        }
        return super.onKeyUp(keyCode, event)
    }


    /**
     * 언어셋이 포함된 String
     */
    companion object {
        /**
         * Placeholder in description asset paths, replaced by a language code in
         * setDescriptionByUrl.
         */
        const val LOCALE = "#LOCALE#"
        /**
         * Languages that have their own description file; any other system language falls back to
         * "en".
         */
        private val SUPPORTED_LANGUAGES = listOf("ko", "ja", "zh", "en")
    }

    /**
     * Both message popups are created on demand and replaced on each use, so the isInitialized
     * checks guard every access.
     */
    private lateinit var networkErrorPopup: MessagePopup
    private lateinit var networkErrorSelectPopup: MessagePopup
    private fun showNetworkErrorPopup() {
        // Dismisses any earlier instance before replacing it, so at most one error popup is held.
        if(::networkErrorPopup.isInitialized) networkErrorPopup.dismiss()
        // Builds the popup without showing it; showNetworkErrorMessage must follow to set its text
        // and show it.
        networkErrorPopup = MessagePopup.Builder(context)
            .popupType(PopupType.TEXT_MULTI)
            .popupButtonType(PopupButtonType.SINGLE_BUTTON)
            .singleButtonClickListener(networkNotConnectedClickListener)
            .singleButton(R.string.popup_data_connect_confirm)
            .build()
        networkErrorPopup.setOnDismissListener {
            if (::networkErrorPopup.isInitialized) {
                networkErrorPopup.dismiss()
            }
        }
    }

    private fun showNetworkErrorSelectPopup() {
        if(::networkErrorSelectPopup.isInitialized) networkErrorSelectPopup.dismiss()
        // Two-button confirmation: left cancels, right downloads now; shown through
        // showNetworkErrorSelectMessage.
        networkErrorSelectPopup = MessagePopup.Builder(context)
            .popupType(PopupType.TEXT_MULTI)
            .popupButtonType(PopupButtonType.TWO_BUTTONS)
            .buttonClickListener(mobileDataButtonClickListener)
            .rightButton(R.string.popup_data_connect_now_download)
            .leftButton(R.string.popup_data_connect_cancel)
            .build()
        networkErrorSelectPopup.setOnDismissListener {
            if (::networkErrorPopup.isInitialized) {
                networkErrorPopup.dismiss()
            }
        }
    }

    private val networkNotConnectedClickListener = object: BaseBottomPopup.OnSingleButtonClickListener {
        override fun onClick() {
            // The single confirm button only closes the error popup and does not retry.
            if (::networkErrorPopup.isInitialized) networkErrorPopup.dismiss()
        }
    }

    private val mobileDataButtonClickListener = object: BaseBottomPopup.OnButtonClickListener {
        override fun onLeftClick() {
            if (::networkErrorSelectPopup.isInitialized) networkErrorSelectPopup.dismiss()
        }
        override fun onRightClick() {
            // The network is checked again because it may have changed while the confirmation was
            // open.
            val networkCheckStatus = NetworkState.getInstance()
            when (networkCheckStatus.networkState) {
                0 -> {
                    //no connect
                    showNetworkErrorPopup()
                    val title = context.getString(R.string.popup_data_not_connected_title)
                    val subTitle = context.getString(R.string.popup_data_not_connected_subtitle)
                    showNetworkErrorMessage(title,subTitle)
                    // Returns before the dismissal below, so the confirmation popup stays open
                    // under the error popup.
                    return
                }
                else -> {
                    when (buttonStatus) {
                        DictionaryInfoPopupStatus.NEED_DOWNLOAD,
                        DictionaryInfoPopupStatus.NEED_UPDATE -> {
                            startDownloadTransition()
                        }
                        DictionaryInfoPopupStatus.NEED_PURCHASE -> {
                            callback?.startDownload(dictData, buttonStatus)
                        }
                        DictionaryInfoPopupStatus.DICT_INFO -> {
                            if (::networkErrorSelectPopup.isInitialized) {
                                networkErrorSelectPopup.dismiss()
                            }
                        }
                    }
                }
            }
            // Closes the confirmation after any successful choice.
            if (::networkErrorSelectPopup.isInitialized) {
                networkErrorSelectPopup.dismiss()
            }
        }
    }

    /**
     * Must be assigned before the delete button is clicked for NEED_UPDATE or DICT_INFO, or
     * reading it throws.
     */
    lateinit var buttonCallBack: ButtonCallBack
    private fun setupButtons() {
        // Reads the constructor status, because buttonStatus is not yet assigned while init runs.
        when (status) {
            DictionaryInfoPopupStatus.NEED_DOWNLOAD -> {  //Download
                val downString = context.getString(R.string.download)
                setDownloadButtonText(downString)
            }
            DictionaryInfoPopupStatus.NEED_UPDATE -> {
                val downString = context.getString(R.string.update)
                setDownloadButtonText(downString)
                // Update mode shows an underlined delete button next to the update button.
                findViewById<Button>(R.id.popupDownloadDelete).isVisible = true
                findViewById<Button>(R.id.popupDownloadDelete).paintFlags =
                    findViewById<Button>(R.id.popupDownloadDelete).paintFlags + Paint.UNDERLINE_TEXT_FLAG
                findViewById<Button>(R.id.popupDownloadDelete).setOnClickListener {
                    buttonCallBack.dictDeleteButtonClick(this, dictionaryEntry.mInAppId)
                }
            }
            DictionaryInfoPopupStatus.DICT_INFO -> {  //Ok

                // Info mode replaces the download button group with a single OK button that only
                // dismisses.
                findViewById<ConstraintLayout>(R.id.popupDownloadButtonGroup).isVisible = false
                findViewById<FrameLayout>(R.id.popupDownloadOkLayout).isVisible = true

                findViewById<Button>(R.id.popupDownloadOk).setOnClickListener {
                    dismiss()
                }
                findViewById<Button>(R.id.popupDownloadDelete).isVisible = true
                findViewById<Button>(R.id.popupDownloadDelete).paintFlags =
                    findViewById<Button>(R.id.popupDownloadDelete).paintFlags + Paint.UNDERLINE_TEXT_FLAG
                findViewById<Button>(R.id.popupDownloadDelete).setOnClickListener {
                    buttonCallBack.dictDeleteButtonClick(this, dictionaryEntry.mInAppId)
                }
            }
            else -> {}
        }
    }

    private fun applyStatusBarColor() {

        // Reads the same THEME preference as loadDescriptionHtml, so the status bar matches the
        // description CSS.
        val theme = DioTheme.set(CorePreference.get(PreferenceKey.THEME) as Int)
        if (theme == DioTheme.BLACK) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                window?.run {
                    decorView?.run {
                        // Clearing all flags turns off the light status bar, giving light icons on
                        // the black theme; the flag needs API 23 (M), hence the version check.
                        systemUiVisibility = 0
                    }
                }
            }
            window?.run {
                statusBarColor = getThemeColor(this@DictionaryInfoPopup.context, R.attr.dioStatusBarColor)
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)  {
                window?.run {
                    decorView?.run {
                        // Light themes on M and above request dark status bar icons.
                        systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    }
                }
                window?.run {
                    statusBarColor = getThemeColor(this@DictionaryInfoPopup.context, R.attr.dioStatusBarColor)
                }
            } else {
                window?.run {
                    // Below M dark icons are not available, so colorPrimaryDark is used in place
                    // of the theme's status bar color.
                    statusBarColor = getThemeColor(this@DictionaryInfoPopup.context, R.attr.colorPrimaryDark)
                }
            }
        }

    }

    private fun showNetworkErrorMessage(title: String, subTitle: String) {
        // Requires showNetworkErrorPopup to have run first; otherwise reading the lateinit popup
        // throws.
        networkErrorPopup.run {
            this.setFirstMessage(title)
            this.setSecondMessage(subTitle)
            this.show()
        }
    }

    private fun showNetworkErrorSelectMessage(title: String, subTitle: String) {
        // Requires showNetworkErrorSelectPopup to have run first, for the same reason.
        networkErrorSelectPopup.run {
            this.setFirstMessage(title)
            this.setSecondMessage(subTitle)
            this.show()
        }
    }

    override fun dismiss() {
        // Also closes any network popups so none outlives this dialog.
        super.dismiss()
        if (::networkErrorPopup.isInitialized) networkErrorPopup.dismiss()
        if (::networkErrorSelectPopup.isInitialized) networkErrorSelectPopup.dismiss()
    }

    /**
     * Starts as the constructor entry; being public and mutable lets callers change what
     * startDownload and the callbacks receive.
     */
    var dictData = dictionaryEntry
    /**
     * Starts as the constructor status and decides the click behaviour; changing it does not
     * relabel the buttons that setupButtons already set.
     */
    var buttonStatus = status
    var callback: CallBack? = null
}
