package com.rallelix.diodict.five.view.activity

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Build
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.rallelix.diodict.common.define.powersearch.DBType
import com.rallelix.diodict.dbmanager.dictdb.DictDBManager
import com.rallelix.diodict.five.InAppItem
import com.rallelix.diodict.five.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class InformationScreensTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * JUnit builds a new instance for each test, so this holds the locale in force before that
     * test began.
     */
    private val defaultLocale = Locale.getDefault()

    @After
    fun tearDown() {
        Locale.setDefault(defaultLocale)
    }

    /**
     * setup() takes the activity through create, start, resume and becoming visible. The intent,
     * when given, is the one the screen reads its extras from.
     */
    private fun <T : BaseActivity> open(screen: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(screen, intent).setup().get()

    /**
     * Runs the main-looper tasks that are due now, without moving the clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Returns the HTML handed to the WebView's most recent loadDataWithBaseURL call, which is how
     * these screens fill their pages.
     */
    private fun loadedPage(webView: WebView) = shadowOf(webView).lastLoadDataWithBaseURL.data

    @Test
    fun theGuideShowsItsFivePagesAndCloses() {
        AppState.prepare(folder.root)
        val guide = open(GuideActivity::class.java)
        val pager = guide.findViewById<ViewPager>(R.id.viewPager)
        val titles = ArrayList<String>()
        // Each pass idles first, so the pager has settled and the page's fragment is attached
        // before its title is read. Each pass also checks that the current item equals the pass
        // number.
        for (page in 0 until 5) {
            idle()
            assertEquals(page, pager.currentItem)
            // FragmentPagerAdapter's tag for the page's fragment.
            val shown = guide.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.viewPager}:$page")!!
            titles.add(shown.requireView().findViewById<TextView>(R.id.title).text.toString())
            // Next shows on pages 0 to 3 and Complete only on page 4. The loop clicks Next on
            // every page except the last.
            assertEquals(page < 4, guide.findViewById<View>(R.id.nextButton).visibility == View.VISIBLE)
            assertEquals(page == 4, guide.findViewById<View>(R.id.completeButton).visibility == View.VISIBLE)
            if (page < 4) guide.findViewById<View>(R.id.nextButton).performClick()
        }
        // The five titles must appear in exactly this order, one per page.
        assertEquals(listOf(R.string.guide_purchase_title, R.string.guide_change_order_title, R.string.guide_hyper_search_title,
            R.string.guide_swipe_card_title, R.string.guide_hide_meaning_title).map { guide.getString(it) }, titles)

        guide.findViewById<View>(R.id.completeButton).performClick()
        // Complete finishes the guide activity.
        assertTrue(guide.isFinishing)
    }

    @Test
    fun feedbackGoesByMailWithTheBoughtDictionariesAndTheDeviceAndThePhoneLinksWhereCallsCan() {
        AppState.prepare(folder.root, InAppItem.oxfordEngToEng)
        val context = RuntimeEnvironment.getApplication()
        // Registers one activity for ACTION_SEND with the rfc822 mail type, so the screen finds an
        // app that can send mail.
        val mail = Intent(Intent.ACTION_SEND).setType("message/rfc822")
        shadowOf(context.packageManager).addResolveInfoForIntent(mail, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "mail.app"; name = "mail.app.Compose" }
        })
        // Turning on the telephony feature and setting a GSM phone type make the device one that
        // can place calls.
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
        shadowOf(context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).setPhoneType(TelephonyManager.PHONE_TYPE_GSM)
        val feedback = open(FeedbackActivity::class.java)

        feedback.findViewById<View>(R.id.feedback_email).performClick()

        // The mail goes out through a chooser, and the send intent is read from the chooser's
        // EXTRA_INTENT.
        val chooser = shadowOf(feedback).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf("support@company.example"), send.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        assertEquals(feedback.getString(R.string.setting_feedback_mail_title), send.getStringExtra(Intent.EXTRA_SUBJECT))
        val text = send.getStringExtra(Intent.EXTRA_TEXT)!!
        // The body names the bought dictionary in brackets and gives the device model, the OS
        // release with its SDK level, and the default locale's display name. The body is also the
        // assertion message, so a failure prints it.
        assertTrue(text, text.contains("[" + feedback.getString(R.string.oxford_eng_to_eng) + "]"))
        assertTrue(text, text.contains("Model: " + Build.MODEL))
        assertTrue(text, text.contains("OS: ${Build.VERSION.RELEASE}(${Build.VERSION.SDK_INT})"))
        assertTrue(text, text.contains("Language: " + Locale.getDefault().displayName))
        // On a device that can call, the phone number TextView holds at least one URL span.
        assertTrue(feedback.findViewById<TextView>(R.id.feedback_phone).urls.isNotEmpty())

        // A device that can't call shows the number unlinked.
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false)
        // A newly opened screen is checked, because the first one was built while telephony was
        // on.
        assertTrue(open(FeedbackActivity::class.java).findViewById<TextView>(R.id.feedback_phone).urls.isEmpty())
    }

    @Test
    fun appInfoShowsTheVersionTheLinksByLocaleTheLicencesTheStoreAndTheBoughtDictionariesCopyright() {
        AppState.prepare(folder.root, InAppItem.oxfordEngToEng)
        val info = open(AppInfoActivity::class.java)
        assertEquals("Version 1.4.21030201", info.findViewById<TextView>(R.id.app_version).text.toString())

        val dictionaries = info.findViewById<LinearLayout>(R.id.dictlist_layout)
        assertEquals(1, dictionaries.childCount)
        assertEquals(info.getString(DictDBManager.getCopyrightRes(DBType.DEDT_OXFORD_OALD)),
            dictionaries.getChildAt(0).findViewById<TextView>(R.id.dict_copyright).text.toString())

        // Clicks a view and returns the intent it started through plain startActivity, taking that
        // intent off the queue.
        fun opened(id: Int): Intent {
            info.findViewById<View>(id).performClick()
            return shadowOf(info).nextStartedActivity
        }
        // The policy and terms targets depend on the default locale at click time. The same screen
        // is therefore clicked under the Korean locale and then the US one, and the two answers
        // differ by the _eng suffix.
        Locale.setDefault(Locale.KOREA)
        assertEquals("https://www.vendor.example/privacy_policy", opened(R.id.setting_appinfo_privacy).dataString)
        assertEquals("https://www.vendor.example/terms_of_service", opened(R.id.setting_appinfo_terms_of_service).dataString)
        Locale.setDefault(Locale.US)
        assertEquals("https://www.vendor.example/privacy_policy_eng", opened(R.id.setting_appinfo_privacy).dataString)
        assertEquals("https://www.vendor.example/terms_of_service_eng", opened(R.id.setting_appinfo_terms_of_service).dataString)
        assertEquals("market://details?id=com.rallelix.diodict.five", opened(R.id.setting_appinfo_review).dataString)

        // The open-source entry's intent is fed to a new AppInfoWebViewActivity. Its page must
        // carry the licence title as an h1 heading and the white layout stylesheet from the
        // assets, and must not contain "####".
        val licences = opened(R.id.setting_appinfo_opensource)
        val page = loadedPage(open(AppInfoWebViewActivity::class.java, licences).findViewById(R.id.appInfoWebView))
        assertTrue(page.contains("<h1>" + info.getString(R.string.setting_osl_title) + "</h1>"))
        assertTrue(page.contains("file:///android_asset/mean/css/layout_white.css"))
        assertFalse(page.contains("####"))
    }

    @Test
    fun theAbbreviationsListTheInstalledDictionariesAndShowOnesPage() {
        // Buying the single product newaceEngToKor gives both NewACE directions in the list.
        AppState.prepare(folder.root, InAppItem.newaceEngToKor)
        val list = open(AbbreviationActivity::class.java)
        // The list is filled only after the looper runs, so rows are read after idle.
        idle()
        val rows = list.findViewById<RecyclerView>(R.id.abbreviationList)
        val names = (0 until rows.adapter!!.itemCount).map {
            rows.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.title).text.toString()
        }
        // Both lists are sorted because the test checks which dictionaries appear, not their
        // order.
        assertEquals(listOf(DBType.DEDT_NEWACE_KORTOENG, DBType.DEDT_NEWACE_ENGTOKOR).map { list.getString(DictDBManager.getDictNameRes(it)) }.sorted(),
            names.sorted())

        // The English-Korean row is found by its title and clicked. The intent it starts opens the
        // detail screen.
        val row = names.indexOf(list.getString(DictDBManager.getDictNameRes(DBType.DEDT_NEWACE_ENGTOKOR)))
        rows.findViewHolderForAdapterPosition(row)!!.itemView.performClick()
        val detail = open(AbbreviationDetailActivity::class.java, shadowOf(list).nextStartedActivity)
        val page = loadedPage(detail.findViewById(R.id.abbreviationWebView))
        // The detail page holds the abbreviation table rows and the abbreviation stylesheet from
        // the assets.
        assertTrue(page.contains("<td class=\"abbr\">n.</td><td>명사 · noun</td>"))
        assertTrue(page.contains("file:///android_asset/abbr/css/layout_white.css"))
    }
}
