/*
 * Shows a bundled HTML page in a WebView when the launching intent carries the open-source-license
 * category. initActivity configures the WebView, sets the toolbar title, and calls
 * loadLicensePage. That method reads openlicense.html from assets, fills its #### placeholders
 * first with localized strings and then with the window width and a theme stylesheet path, and
 * loads the result. Both reading and loading use UTF-8, held once in the companion object.
 */
package com.rallelix.diodict.five.view.activity

import android.graphics.Color
import android.os.Bundle
import com.rallelix.diodict.common.util.FileManager
import com.rallelix.diodict.five.R
import com.rallelix.diodict.five.preference.CorePreference
import com.rallelix.diodict.five.view.actionbar.BaseToolbar
import com.rallelix.diodict.five.view.helper.DioTheme
import kotlinx.android.synthetic.main.activity_appinfo_webview.*
import java.util.Locale
import kotlin.text.Charsets

/**
 * AppInfoWebViewActivity
 * @see BaseActivity
 */
class AppInfoWebViewActivity : BaseActivity() {
    companion object {
        private val utf8Charset = Charsets.UTF_8
    }

    override val resourceId: Int = R.layout.activity_appinfo_webview

    override fun initActivity(savedInstanceState: Bundle?) {
        // Matching this encoding name with the one passed to loadDataWithBaseURL keeps non-ASCII
        // translated strings intact.
        appInfoWebView.settings.defaultTextEncodingName = utf8Charset.name()
        appInfoWebView.settings.useWideViewPort = true
        // Fixing text zoom at 100 percent keeps the page from following the system font scale.
        appInfoWebView.settings.textZoom = 100
        appInfoWebView.settings.defaultFontSize = 14

        appInfoWebView.isVerticalScrollBarEnabled = false
        appInfoWebView.isHorizontalScrollBarEnabled = false
        appInfoWebView.setBackgroundColor(Color.TRANSPARENT)

        // Without this category nothing is loaded and the toolbar is not set up, so the WebView
        // stays empty.
        if (intent.categories.contains("EXTRA_KEY_APP_INFO_OPEN_SOURCE_LICENSE")) {
            val toolbarTitle = getString(R.string.setting_appinfo_opensource_license)
            setupToolbar(toolbarTitle)
            loadLicensePage()
        }
    }

    private fun setupToolbar(title: String) {
        findViewById<BaseToolbar>(R.id.toolbar)?.let {
            setSupportActionBar(it)
            it.setMainTitleViewText(title)
            it.addNavigationBack(this)
        }
    }

    private fun loadLicensePage() {
        val builderContext = StringBuilder()
        // Fills builderContext with the asset's text decoded as UTF-8; the string is read back
        // from it right after.
        FileManager.assetFileToStringBuilder(this, builderContext, "openlicense.html", utf8Charset)

        var content =
            builderContext.toString()

        // Strings go first and style second; the two passes look for different placeholders, so
        // their order does not change the result.
        content = applyLicenseStrings(content)
        content = applyLicenseStyle(content)

        appInfoWebView?.loadDataWithBaseURL("file:///", content, "text/html", utf8Charset.name(), null)
    }

    // 오픈소스 라이센스 다국어 텍스트 적용
    private fun applyLicenseStrings(content: String): String {
        var updatedContent = content
        // Each replace swaps every occurrence of its placeholder; a placeholder missing from the
        // HTML just leaves the text unchanged.
        updatedContent = updatedContent.replace("####TITLE####", getString(R.string.setting_osl_title))
        updatedContent = updatedContent.replace("####DESCRIPTION####", getString(R.string.setting_osl_contain_following))
        updatedContent = updatedContent.replace("####LICENSE####", getString(R.string.setting_osl_license))
        updatedContent = updatedContent.replace("####LICENSE_LINK####", getString(R.string.setting_osl_license_link))
        updatedContent = updatedContent.replace("####DOWNLOAD_SITE####", getString(R.string.setting_osl_download_site))
        updatedContent = updatedContent.replace("####LAST_MODIFIED####", getString(R.string.setting_osl_last_modified))
        updatedContent = updatedContent.replace("####COPYRIGHT_NOTICE####", getString(R.string.setting_osl_copyright_notice))

        return updatedContent
    }

    // 라이센스 스타일 적용
    private fun applyLicenseStyle(content: String): String {
        var updatedContent = content

        // The width is in pixels and is whatever the decor view reports at the moment this runs.
        val width = window.decorView.width
        val widthRegex = Regex("#####WIDTH#####")
        // Locale.US keeps ASCII digits, so a width of 1080 becomes "1080" whatever the device
        // locale.
        val widthString = String.format(Locale.US, "%d", width)
        // The pattern has no special regex characters, so it matches the literal text, and only
        // its first occurrence is replaced.
        updatedContent = updatedContent.replaceFirst(widthRegex, widthString)

        val themeName = CorePreference.get(CorePreference.PreferenceKey.THEME) as Int
        // The stored int becomes a DioTheme whose name is lowercased, so DioTheme.BLACK gives
        // "black" and the path ends in layout_black.css.
        val theme = DioTheme.set(themeName).name.toLowerCase()
        updatedContent = updatedContent.replaceFirst("####CSS_PATH####", "file:///android_asset/mean/css/layout_$theme.css")

        return updatedContent
    }
}
