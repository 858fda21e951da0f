/*
 * Feedback screen with a toolbar, a tappable email entry, and a phone number that is linkified
 * only when the device can place calls. Tapping the email entry builds a message body from
 * localized format strings. These are filled with purchased dictionary names, device model, OS
 * version and locale, followed by user-name and content labels, and the body goes to
 * sendFeedbackEmail. That method offers a chooser of apps handling message/rfc822, and on an
 * exception retries with the intent restricted to one fixed mail app package.
 */
package com.rallelix.diodict.five.view.activity

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.telephony.TelephonyManager
import android.text.util.Linkify
import com.rallelix.diodict.five.DioDictApplication
import com.rallelix.diodict.five.R
import com.rallelix.diodict.five.inapp.DictManager
import com.rallelix.diodict.five.view.actionbar.BaseToolbar
import kotlinx.android.synthetic.main.activity_feedback.*
import java.util.Locale

/**
 * FeedbackActivity
 * @see BaseActivity
 */
class FeedbackActivity : BaseActivity() {
    override val resourceId: Int = R.layout.activity_feedback

    override fun initActivity(savedInstanceState: Bundle?) {
        /** Toolbar */
        findViewById<BaseToolbar>(R.id.toolbar)?.let {
            setSupportActionBar(it)

            val title = getString(R.string.setting_help_feedback)
            it.setMainTitleViewText(title)
            it.addNavigationBack(this)
        }

        feedback_email.setOnClickListener {
            composeFeedbackEmail()
        }

        // With telephony the phone text becomes a dial link; without it both phone texts are
        // recolored with the theme's unlinked-text color instead.
        if(hasNoTelephony() == false) {
            Linkify.addLinks(feedback_phone, Linkify.PHONE_NUMBERS)
        } else {
            feedback_phone.setTextColor(getThemeColor(this, R.attr.settingFeedbackUnLinkText))
            feedback_phone_korean_only.setTextColor(getThemeColor(this, R.attr.settingFeedbackUnLinkText))
        }
    }

    // OS 버전값 전달
    private fun getOsVersion() : String {
        // Combines release name and API level, e.g. "10(29)".
        return "${Build.VERSION.RELEASE}(${Build.VERSION.SDK_INT})"
    }

    private fun getDeviceModel() : String {
        return Build.MODEL
    }

    private fun getLocaleName() : String? {
        // Display name in the current locale's language, e.g. "English (United States)".
        return Locale.getDefault().displayName
    }

    private fun getPurchasedDictNames(): ArrayList<String> {
        val purchaseDict = DictManager.getPurchaseDictList()
        val dictStringArr = ArrayList<String>()

        for(dictInfo in purchaseDict) {
            // mDictName is a string resource id, resolved here in the current language.
            dictStringArr.add(resources.getString(dictInfo.mDictName))
        }

        return dictStringArr
    }

    /**
     * Checks whether the device lacks telephone support.
     * @return true if no telephone is available, false otherwise.
     */
    private fun hasNoTelephony(): Boolean {
        val packageManager = DioDictApplication.context.packageManager
        val telephonyManager = DioDictApplication.context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        if (packageManager == null || telephonyManager == null) {
            return true
        }

        // Reports telephony only when the phone type is something other than none and the
        // telephony feature is present; if either check fails, it counts as no telephony.
        return if (telephonyManager.phoneType != TelephonyManager.PHONE_TYPE_NONE && packageManager.hasSystemFeature(
                PackageManager.FEATURE_TELEPHONY
            )
        ) {
            false
        } else true
    }

    private fun sendFeedbackEmail(autoMessage: String) {
        val subject = resources.getString(R.string.setting_feedback_mail_title)
        val title = resources.getString(R.string.setting_feedback_mail_choose_title)
        // Created outside the try so the catch block can reuse and amend the same intent.
        val intent: Intent = Intent(Intent.ACTION_SEND)
        try {
            intent.apply {
                type = "message/rfc822"
                putExtra(Intent.EXTRA_EMAIL, arrayOf("support@company.example"))
                putExtra(Intent.EXTRA_SUBJECT, subject)
                putExtra(Intent.EXTRA_TEXT, autoMessage)
            }
            // When no app handles the intent nothing is started, so the tap has no visible effect.
            if(intent.resolveActivity(packageManager) != null) {
                startActivity(Intent.createChooser(intent, title))
            }
        } catch (ex: Exception) {
            intent.apply {
                putExtra(Intent.EXTRA_EMAIL, arrayOf("support@company.example"))
                type = "message/rfc822"
                // The retry keeps the same extras and adds a package, so only that app can receive
                // it; if it is not installed, resolveActivity returns null and nothing starts.
                setPackage("com.google.android.gm")
                putExtra(Intent.EXTRA_SUBJECT, subject)
                putExtra(Intent.EXTRA_TEXT, autoMessage)
            }

            if(intent.resolveActivity(packageManager) != null) {
                startActivity(intent)
            }
        }
    }

    private fun composeFeedbackEmail() {
        val strModel = "- " + resources.getString(R.string.setting_feedback_content_model_name)
        val strOsName = "- " + resources.getString(R.string.setting_feedback_content_os_name)
        val strLocale = "- " + resources.getString(R.string.setting_feedback_content_language)
        val strPurchasedDict = "- " + resources.getString(R.string.setting_feedback_content_dict_list)
        val strUsername = "- " + resources.getString(R.string.setting_feedback_content_user_name)
        val strContent = "- " + resources.getString(R.string.setting_feedback_content_main_content)

        val dictNamesArr = getPurchasedDictNames()

        // The whole list is passed as one format argument, so it prints in list form, e.g. "[A,
        // B]".
        val strPurchasedDictFormat = java.lang.String.format(strPurchasedDict, dictNamesArr)
        val strModelFormat = java.lang.String.format(strModel, getDeviceModel())
        val strOsNameFormat = java.lang.String.format(strOsName, getOsVersion())
        val strLocaleFormat = java.lang.String.format(strLocale, getLocaleName())

        val strBuilder = StringBuilder()
        strBuilder.append(strPurchasedDictFormat)
        strBuilder.append("\n")
        strBuilder.append(strModelFormat)
        strBuilder.append("\n")
        strBuilder.append(strOsNameFormat)
        strBuilder.append("\n")
        strBuilder.append(strLocaleFormat)
        strBuilder.append("\n")
        // The user-name and content lines are appended as bare labels, with no value formatted
        // into them.
        strBuilder.append(strUsername)
        strBuilder.append("\n")
        strBuilder.append(strContent)

        sendFeedbackEmail(strBuilder.toString())
    }
}
