package com.rallelix.diodict.five.view.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.rallelix.diodict.dbmanager.dictdb.DictDBManager
import com.rallelix.diodict.five.DioDictApplication
import com.rallelix.diodict.five.R
import com.rallelix.diodict.five.inapp.DictManager
import com.rallelix.diodict.five.view.actionbar.BaseToolbar
import com.rallelix.diodict.five.view.helper.ActivityHelper
import java.util.Locale

class AppInfoActivity : BaseActivity() {
    override val resourceId = R.layout.activity_appinfo

    @SuppressLint("InflateParams")
    override fun initActivity(savedInstanceState: Bundle?) {

        // Android M 이상의 경우 얇은 아이콘 변경 로직
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decorView = window.decorView
            // This assignment replaces every other visibility flag with only the light-status-bar
            // flag, which draws dark status bar icons over the light top color.
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        // 상단 상태바 색상 변경
        window.statusBarColor = ContextCompat.getColor(this, R.color.white_setting_app_info_top_color)

        // The whole toolbar block runs only if the layout contains a toolbar.
        findViewById<BaseToolbar>(R.id.toolbar)?.apply {

            // 상단 actionbar 및 statusbar 배경색
            setBackgroundColor(
                this@AppInfoActivity.getThemeColor(
                    this@AppInfoActivity,
                    R.attr.settingAppInfoTopBackgroundColor
                )
            )
            setSupportActionBar(this)

            // 상단 TitleView
            val color =
                this@AppInfoActivity.getThemeColor(
                    this@AppInfoActivity,
                    R.attr.settingAppInfoTopTextColor
                )

            getString(R.string.setting_help_app_info).also {
                setMainTitleViewText(it)
                setMainTitleViewTextColor(color)
            }
            addNavigationBack(this@AppInfoActivity)
            addNavigationBackColor(color)
        }

        // 버전정보
        findViewById<TextView>(R.id.app_version).text = String.format(
            getString(R.string.app_version_string), "1.4.21030201"
        )

        // 개인정보처리방침
        findViewById<LinearLayout>(R.id.setting_appinfo_privacy).setOnClickListener {
            // Only ko_KR (Locale.KOREA) and plain ko (Locale.KOREAN) match. For example, ko with
            // another country, or en_US, gets the English page.
            val url = if (currentLocale == Locale.KOREA || currentLocale == Locale.KOREAN)
                "https://www.vendor.example/privacy_policy" else "https://www.vendor.example/privacy_policy_eng"
            ActivityHelper.startURLActivity(this@AppInfoActivity, url)
        }

        // 서비스이용약관
        findViewById<LinearLayout>(R.id.setting_appinfo_terms_of_service).setOnClickListener {
            val url =
                if (currentLocale == Locale.KOREA || currentLocale == Locale.KOREAN) "https://www.vendor.example/terms_of_service" else "https://www.vendor.example/terms_of_service_eng"
            ActivityHelper.startURLActivity(this@AppInfoActivity, url)
        }

        // 오픈 소스 라이선스
        findViewById<LinearLayout>(R.id.setting_appinfo_opensource).setOnClickListener {
            ActivityHelper.startOpenSourceLicenseActivity(this@AppInfoActivity)
        }

        // 리뷰남기기
        findViewById<LinearLayout>(R.id.setting_appinfo_review).setOnClickListener {
            // The market: URI opens the store listing for this app's own package, and it depends
            // on an installed app that handles that scheme.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${DioDictApplication.getContext().packageName}")))
        }

        // 사전 리스트
        DictManager.getPurchaseDictList().let { purchaseDictList ->
            purchaseDictList.forEach { dictInfo ->
                val appDictDBType = dictInfo.mSourceLanguageDBType
                val resCopyright = DictDBManager.getCopyrightRes(appDictDBType)

                // The row is inflated without a parent, so the layout attributes on its root are
                // not applied when it is added.
                layoutInflater.inflate(R.layout.view_setting_dictinfo, null)
                    .apply {
                        // Inside apply, these lookups run on the inflated row. The addView lookup
                        // inside also runs on the activity instead.
                        findViewById<ImageView>(R.id.dict_logo).setImageResource(dictInfo.vendorLogo)
                        findViewById<TextView>(R.id.dict_copyright).text = getString(resCopyright)
                    }
                    .also {
                        findViewById<LinearLayout>(R.id.dictlist_layout).addView(it)
                    }
            }

            findViewById<LinearLayout>(R.id.dictlist_layout).also {
                // With no purchases, forEach adds nothing, and both the list and its divider are
                // hidden.
                it.visibility = if (purchaseDictList.size == 0) View.GONE else View.VISIBLE
            }

            findViewById<View>(R.id.setting_general_divider).also {
                it.visibility = if (purchaseDictList.size == 0) View.GONE else View.VISIBLE
            }
        }
    }

    /**
     * The locale is read on every access, so each click uses the locale that is current at that
     * moment.
     */
    private val currentLocale
        get() = Locale.getDefault()
}
