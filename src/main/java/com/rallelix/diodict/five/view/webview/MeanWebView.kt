/*
 * Shows page content in a WebView that has its text-selection action mode turned off. Both
 * startActionMode overloads return an inert ActionMode, so no contextual menu appears. The
 * constructors do not configure the view. Callers invoke init() to apply the settings and
 * transparent background, and setJavaScriptInterface to expose an object to page scripts under the
 * name "android".
 */
package com.rallelix.diodict.five.view.webview

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.util.AttributeSet
import android.view.ActionMode
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView

class MeanWebView : WebView {

    companion object {
        const val JAVASCRIPT_EXPOSE_NAME = "android"
        const val ENCODE_UTF_8 = "UTF-8"
    }

    constructor(context: Context) : super(context)

    constructor (context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor (context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Every setter does nothing and every getter returns null. The callback given to
     * startActionMode is never used.
     */
    private fun createDummyActionMode() =
            object : ActionMode() {
                override fun setTitle(title: CharSequence) {

                }

                override fun setTitle(resId: Int) {

                }

                override fun getMenu(): Menu? {
                    return null
                }

                override fun finish() {

                }

                override fun setSubtitle(subtitle: CharSequence) {

                }

                override fun getTitle(): CharSequence? {
                    return null
                }

                override fun invalidate() {

                }

                override fun getCustomView(): View? {
                    return null
                }

                override fun setSubtitle(resId: Int) {

                }

                override fun getSubtitle(): CharSequence? {
                    return null
                }

                override fun setCustomView(view: View) {

                }

                override fun getMenuInflater(): MenuInflater? {
                    return null
                }
            }

    override fun startActionMode(callback: ActionMode.Callback): ActionMode {
        return createDummyActionMode()
    }

    override fun startActionMode(callback: ActionMode.Callback, type: Int): ActionMode {
        return createDummyActionMode()
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun init() {
        // Remote web-content debugging is switched on only when the app's debuggable flag bit is
        // set.
        if ((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        // JavaScript and DOM storage are enabled, while file-URL cross access and script-opened
        // windows are disabled. LOAD_NO_CACHE skips the HTTP cache on each load.
        settings.run {
            javaScriptEnabled = true
            defaultTextEncodingName = ENCODE_UTF_8
            javaScriptCanOpenWindowsAutomatically = false
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            domStorageEnabled = true
            cacheMode = WebSettings.LOAD_NO_CACHE
            // Together with useWideViewPort, this lays the page out at its viewport width and
            // zooms out to fit the view.
            loadWithOverviewMode = true
            useWideViewPort = true
            // Fixes text zoom at 100 percent.
            textZoom = 100
        }
        // Lets the parent's background show behind the page content.
        this.setBackgroundColor(Color.TRANSPARENT)
    }

    @SuppressLint("JavascriptInterface")
    fun setJavaScriptInterface(obj: Any) {
        // Page scripts reach obj as window.android. On current API levels only methods annotated
        // with @JavascriptInterface are callable.
        this.addJavascriptInterface(obj, JAVASCRIPT_EXPOSE_NAME)
    }

}
