/*
 * Shows the abbreviation page for one dictionary in a WebView. setupToolbar must run first because
 * it reads the DBType from the intent extras, and loadContents then uses that DBType to pick the
 * asset HTML file. loadContents also fills the file's CSS placeholder with a stylesheet path that
 * depends on the theme. The finished HTML string is loaded directly, and the WebViewClient also
 * serves it for requests that have no path. The same client serves the bundled font and shows or
 * hides the progress bar.
 */
package com.rallelix.diodict.five.view.activity

import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import com.rallelix.diodict.common.define.powersearch.DBType
import com.rallelix.diodict.common.util.FileManager
import com.rallelix.diodict.dbmanager.dictdb.DictDBManager
import com.rallelix.diodict.five.R
import com.rallelix.diodict.five.preference.CorePreference
import com.rallelix.diodict.five.view.actionbar.BaseToolbar
import com.rallelix.diodict.five.view.helper.DioTheme
import java.io.ByteArrayInputStream

class AbbreviationDetailActivity : BaseActivity() {
    override val resourceId = R.layout.activity_abbreviation_detail
    private lateinit var dbType: DBType
    /**
     * Holds the finished HTML; it stays empty until loadContents runs.
     */
    private var contents = ""

    override fun initActivity(savedInstanceState: Bundle?) {
        setupToolbar()
        loadContents()
        // Remote WebView inspection is turned on only in debuggable builds.
        if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
        findViewById<WebView>(R.id.abbreviationWebView).apply {
            webViewClient = DetailWebViewClient()
            settings.defaultTextEncodingName = utf8Charset.name()

            // A fixed zoom of 100 keeps the system text-size setting from scaling the page.
            settings.textZoom = 100
            settings.defaultFontSize = 14
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
            setBackgroundColor(Color.TRANSPARENT)
            loadDataWithBaseURL("file:///", contents, "text/html", "UTF-8", null)
        }
    }

    private inner class DetailWebViewClient : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            (findViewById<ProgressBar>(R.id.progress)).visibility = View.GONE
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            (findViewById<ProgressBar>(R.id.progress)).visibility = View.VISIBLE
        }

        override fun shouldInterceptRequest(
            view: WebView?,
            request: WebResourceRequest?
        ): WebResourceResponse? {
            with(request!!.url) {
                // A request with no path is answered with the HTML that was already built.
                if (path == null) {
                    val stream = ByteArrayInputStream(contents.toByteArray())
                    return WebResourceResponse("text/html", "UTF-8", stream)
                }
                // Serve the bundled font from the APK resources
                if (path == "/android_res/font/diodictnstdfull.ttf") {
                    // The font is read from the APK's classpath resources under /res/font. Any
                    // other path falls through to the default handling.
                    val resStream = DetailWebViewClient::class.java.getResourceAsStream(
                        "/res/font/diodictnstdfull.ttf")
                    return WebResourceResponse("application/x-font-ttf", "UTF-8", resStream)
                }

            }
            return super.shouldInterceptRequest(view, request)
        }
    }

    private fun loadContents() {
        StringBuilder().run {
            FileManager.assetFileToStringBuilder(
                this@AbbreviationDetailActivity, this,
                "abbr/html/${dbType.name}.html", utf8Charset)
            // The theme preference is mapped through DioTheme.set, and the theme's lowercased name
            // picks the stylesheet. For example, a theme named DARK would select
            // abbr/css/layout_dark.css.
            contents = toString().replace(
                "####CSS_PATH####", String.format("file:///android_asset/abbr/css/layout_%s.css",
                    DioTheme.set(CorePreference.get(CorePreference.PreferenceKey.THEME) as Int).name.lowercase()))
        }
    }

    private fun setupToolbar() {
        // Precondition: the launching intent must carry a DBType under this key, or the cast
        // fails. dbType is lateinit, so this must run before loadContents reads it.
        dbType = intent?.extras?.get("EXTRA_ABBREVIATION_DBTYPE_KEY") as DBType
        val toolBar = findViewById<BaseToolbar>(R.id.toolbar)
        if (toolBar != null) {
            with(toolBar) {
                setSupportActionBar(this)
                getString(DictDBManager.getDictNameRes(dbType))
                    .also { setMainTitleViewText(it) }
                addNavigationBack(this@AbbreviationDetailActivity)
            }
        }
    }

    companion object {
        private val utf8Charset = Charsets.UTF_8
    }

}
