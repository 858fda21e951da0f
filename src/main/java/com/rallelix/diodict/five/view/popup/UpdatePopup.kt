/*
 * Shows an update prompt dialog whose two message lines and two button labels come from string
 * resource ids, which Builder sets and initPopup applies once while the instance is built. A tap
 * on the download button checks NetworkState. With no connection it opens a single-button
 * MessagePopup; on mobile data it opens a two-button MessagePopup that asks for confirmation;
 * otherwise it starts the download transition and hands downloadInfo to CallBack. Both
 * MessagePopups are created only when needed, so every access first checks whether they are
 * initialized, and dismiss closes them along with this dialog. Close, cancel and the back key
 * dismiss the dialog and report to the callback.
 */
package com.rallelix.diodict.five.view.popup

import android.content.Context
import android.content.DialogInterface
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.rallelix.diodict.common.util.NetworkState
import com.rallelix.diodict.five.R
import com.rallelix.diodict.five.validation.Validation.DownloadInfo
import com.rallelix.diodict.five.validation.Validation.DownloadTypes
import com.rallelix.diodict.five.view.control.ButtonProgressBar

/**
 * The constructor is private, so instances come only from Builder.build. A value of -1 in any
 * resource id field tells initPopup to skip that view.
 */
class UpdatePopup private constructor(context: Context, @param:StringRes private var firstMessageResId: Int, @param:StringRes private var secondMessageResId: Int, @param:StringRes private val rightButtonResId: Int, @param:StringRes private val leftButtonResId: Int,
                                      private val downloadInfo: DownloadInfo) : BaseDownloadPopup(context), View.OnClickListener {
    /**
     * Set after build, so it is still null while init runs initPopup. Every call on it is
     * null-checked, so a popup without a callback only dismisses itself.
     */
    var callback: CallBack? = null

    /**
     * Read only once, by initPopup during construction, so assigning it after build does not
     * change the icon that is shown.
     */
    @DrawableRes
    var close = R.drawable.ic_48_close_black

    /**
     * Unlike initPopup, -1 here clears the text instead of leaving the layout's text in place. The
     * visibility of the second line is not touched.
     */
    fun setPopupFirstTextView(messageResId: Int) {
        if (messageResId != -1) {
            findViewById<TextView>(R.id.popupFirstTextView).text = context.getString(messageResId)
        } else {
            findViewById<TextView>(R.id.popupFirstTextView).text = ""
        }
    }

    fun setPopupSecondTextView(messageResId: Int) {
        if (messageResId != -1) {
            findViewById<TextView>(R.id.popupSecondTextView).text = context.getString(messageResId)
        } else {
            findViewById<TextView>(R.id.popupSecondTextView).text = ""
        }
    }

    class Builder(var context: Context) {
        @StringRes
        var firstMessageResId: Int = R.string.popup_update_message

        @StringRes
        var secondMessageResId: Int = R.string.popup_update_sub_message

        @StringRes
        var rightButtonResId: Int = R.string.positive_default_text

        @StringRes
        var leftButtonResId: Int = R.string.negative_default_text
        /**
         * The default carries DownloadTypes.NONE and an empty list, and it is passed unchanged to
         * CallBack.startDownload.
         */
        var downloadInfo = DownloadInfo(DownloadTypes.NONE, ArrayList())

        fun firstMessage(@StringRes resId: Int): Builder {
            firstMessageResId = resId
            return this
        }

        fun secondMessage(@StringRes resId: Int): Builder {
            secondMessageResId = resId
            return this
        }

        fun rightButton(@StringRes resId: Int): Builder {
            rightButtonResId = resId
            return this
        }

        fun leftButton(@StringRes resId: Int): Builder {
            leftButtonResId = resId
            return this
        }

        fun downloadInfo(downloadInfo: DownloadInfo): Builder {
            this.downloadInfo = downloadInfo
            return this
        }

        fun build(): UpdatePopup {
            return UpdatePopup(this)
        }
    }

    /**
     * Copies each Builder field into the primary constructor, so reassigning Builder fields
     * afterwards does not affect a popup already built.
     */
    private constructor( builder: Builder): this(builder.context,
        builder.firstMessageResId,
        builder.secondMessageResId,
        builder.rightButtonResId,
        builder.leftButtonResId,
        builder.downloadInfo)

    override fun getLayoutId(): Int = R.layout.popup_update_download
    private lateinit var networkErrorPopup: MessagePopup
    private lateinit var networkErrorSelectPopup: MessagePopup
    /**
     * Called from init, after the property initializers above it have run. Without a second
     * message, the first TextView gets a maximum height and line count from resources and the
     * second TextView is hidden. When the first message or a button label is -1, the layout's own
     * text stays.
     */
    public override fun initPopup() {
        super.initPopup()
        if (firstMessageResId != -1) {
            findViewById<TextView>(R.id.popupFirstTextView).text = context.getString(firstMessageResId)
        }
        if (secondMessageResId != -1) {
            findViewById<TextView>(R.id.popupSecondTextView).visibility = TextView.VISIBLE
            findViewById<TextView>(R.id.popupSecondTextView).text = context.getString(secondMessageResId)
        } else {
            findViewById<TextView>(R.id.popupFirstTextView).maxHeight = context.resources.getDimension(R.dimen.popup_first_message_max_height).toInt()
            findViewById<TextView>(R.id.popupFirstTextView).maxLines = context.resources.getInteger(R.integer.popup_first_message_max_lines)
            findViewById<TextView>(R.id.popupSecondTextView).visibility = TextView.GONE
        }
        if (rightButtonResId != -1) {
            findViewById<ButtonProgressBar>(R.id.popupDownload).text = context.getString(rightButtonResId)
        }
        findViewById<ButtonProgressBar>(R.id.popupDownload).setOnClickListener(this)
        findViewById<ImageView>(R.id.popupClose).setImageDrawable(ContextCompat.getDrawable(context, close))
        findViewById<ImageView>(R.id.popupClose).setOnClickListener(this)
        if (leftButtonResId != -1) {
            findViewById<TextView>(R.id.popupCancel).text = context.getString(leftButtonResId)
        }
        findViewById<TextView>(R.id.popupCancel).setOnClickListener(this)
        // Taps outside the dialog do not cancel it, so it closes only through close, cancel or
        // back, and each of these reports to the callback.
        setCanceledOnTouchOutside(false)
    }

    /**
     * Listener for the no-network popup's single button. The lateinit check keeps a click from
     * throwing if that popup was never built.
     */
    private val singleButtonClickListener: BaseBottomPopup.OnSingleButtonClickListener = object : BaseBottomPopup.OnSingleButtonClickListener {
        override fun onClick() {
            if (::networkErrorPopup.isInitialized) {
                networkErrorPopup.dismiss()
            }
        }
    }
    /**
     * Handles the buttons of the mobile-data confirmation popup built in
     * showNetworkErrorSelectPopup.
     */
    private val buttonClickListener: BaseBottomPopup.OnButtonClickListener = object : BaseBottomPopup.OnButtonClickListener {
        // The network state is checked again because it may have dropped while the confirmation
        // was open. Any connected state, mobile data included, starts the download here because
        // the user has already agreed.
        override fun onRightClick() {
            // 0: no network connection
            if (NetworkState.getInstance().networkState == NetworkState.NETWORK_STATE_NOT_CONNECTED) {
                showNetworkErrorPopup()
                showNetworkErrorMessage(context.getString(R.string.popup_data_not_connected_title),
                        context.getString(R.string.popup_data_not_connected_subtitle))
            } else {
                startDownloadTransition()
                callback?.startDownload(downloadInfo)
                if (::networkErrorSelectPopup.isInitialized) {
                    networkErrorSelectPopup.dismiss()
                }
            }
        }

        override fun onLeftClick() {
            if (::networkErrorSelectPopup.isInitialized) {
                networkErrorSelectPopup.dismiss()
            }
        }
    }

    /**
     * The base hook does nothing here; downloads start through callback.startDownload instead.
     */
    override fun startDownload() {}
    /**
     * Any earlier instance is dismissed before a new one replaces it, so only one is held. This
     * must run before showNetworkErrorMessage, which reads the lateinit field.
     */
    private fun showNetworkErrorPopup() {
        if (::networkErrorPopup.isInitialized) {
            networkErrorPopup.dismiss()
        }
        networkErrorPopup = MessagePopup.Builder(context)
                .popupType(PopupType.TEXT_MULTI)
                .popupButtonType(PopupButtonType.SINGLE_BUTTON)
                .singleButtonClickListener(singleButtonClickListener)
                .singleButton(R.string.popup_data_connect_confirm)
                .build()
        networkErrorPopup.setOnDismissListener(object : DialogInterface.OnDismissListener {
            override fun onDismiss(dialog: DialogInterface) {
                if (::networkErrorPopup.isInitialized) {
                    networkErrorPopup.dismiss()
                }
            }
        })
    }

    /**
     * Same pattern as showNetworkErrorPopup, and it must likewise run before
     * showNetworkErrorSelectMessage.
     */
    private fun showNetworkErrorSelectPopup() {
        if (::networkErrorSelectPopup.isInitialized) {
            networkErrorSelectPopup.dismiss()
        }
        networkErrorSelectPopup = MessagePopup.Builder(context)
                .popupType(PopupType.TEXT_MULTI)
                .popupButtonType(PopupButtonType.TWO_BUTTONS)
                .buttonClickListener(buttonClickListener)
                .rightButton(R.string.popup_data_connect_now_download)
                .leftButton(R.string.popup_data_connect_cancel)
                .build()
        networkErrorSelectPopup.setOnDismissListener(object : DialogInterface.OnDismissListener {
            override fun onDismiss(dialog: DialogInterface) {
                if (::networkErrorSelectPopup.isInitialized) {
                    networkErrorSelectPopup.dismiss()
                }
            }
        })
    }

    private fun showNetworkErrorMessage(title: String, subtitle: String) {
        networkErrorPopup.setFirstMessage(title)
        networkErrorPopup.setSecondMessage(subtitle)
        networkErrorPopup.show()
    }

    private fun showNetworkErrorSelectMessage(title: String, subtitle: String) {
        networkErrorSelectPopup.setFirstMessage(title)
        networkErrorSelectPopup.setSecondMessage(subtitle)
        networkErrorSelectPopup.show()
    }

    /**
     * The child popups are dismissed too, so none stays on screen after this dialog closes. Each
     * check skips a popup that was never created.
     */
    override fun dismiss() {
        super.dismiss()
        if (::networkErrorPopup.isInitialized) {
            networkErrorPopup.dismiss()
        }
        if (::networkErrorSelectPopup.isInitialized) {
            networkErrorSelectPopup.dismiss()
        }
    }

    override fun onClick(v: View?) {
        if (v == null) {
            return
        }
        when (v.id) {
            R.id.popupDownload -> {
                // States 0 and 1 are handled below. Every other value counts as a usable
                // connection and starts the download at once.
                when (NetworkState.getInstance().networkState) {
                    // no network connection
                    0 -> {
                        showNetworkErrorPopup()
                        showNetworkErrorMessage(v.context.getString(R.string.popup_data_not_connected_title),
                                v.context.getString(R.string.popup_data_not_connected_subtitle))
                    }
                    // connected over mobile data
                    1 -> {
                        // Example: in state 1 the download does not begin here. It waits for
                        // onRightClick of this confirmation popup.
                        showNetworkErrorSelectPopup()
                        showNetworkErrorSelectMessage(v.context.getString(R.string.popup_mobile_data_connected_title),
                                v.context.getString(R.string.popup_mobile_data_connected_subtitle))
                    }
                    else -> {
                        startDownloadTransition()
                        callback?.startDownload(downloadInfo)
                    }
                }
            }
            R.id.popupClose -> {
                // dismiss is called before the callback, so the child popups are already dismissed
                // when close runs.
                dismiss()
                if (callback != null) {
                    callback!!.close()
                }
            }
            R.id.popupCancel -> {
                dismiss()
                if (callback != null) {
                    callback!!.cancel()
                }
            }
            else -> {
                // Any other view that uses this listener only dismisses the dialog, with no
                // callback.
                dismiss()
            }
        }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                dismiss()
                if (callback != null) {
                    callback!!.close()
                }
                // Returns false, which reports the key as not handled even though the dialog was
                // dismissed.
                false
            }
            else -> {
                super.onKeyUp(keyCode, event)
            }
        }
    }

    /**
     * startDownload receives the downloadInfo given to the Builder. close comes from the close
     * icon or the back key, and cancel comes from the cancel text.
     */
    interface CallBack {
        fun startDownload(downloadInfo: DownloadInfo)
        fun cancel()
        fun complete()
        fun close()
    }

    /**
     * Placed last so that every property initializer above it, including close and both listeners,
     * has run before initPopup reads them.
     */
    init {
        initPopup()
    }
}
