package com.rallelix.diodict.five.view.activity

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.webkit.WebView
import androidx.fragment.app.FragmentActivity
import com.rallelix.diodict.billing.api.model.Purchase
import com.rallelix.diodict.common.define.powersearch.DBType
import com.rallelix.diodict.common.setting.Define
import com.rallelix.diodict.common.setting.DictSettings
import com.rallelix.diodict.common.util.FileManager
import com.rallelix.diodict.dbmanager.db.DBInfoBuilder
import com.rallelix.diodict.dbmanager.dictdb.DictDBManager
import com.rallelix.diodict.engine.EngineManager
import com.rallelix.diodict.five.InAppItem
import com.rallelix.diodict.five.R
import com.rallelix.diodict.five.database.favorite.FavoriteEntityHelper
import com.rallelix.diodict.five.database.managedict.ManageDictDBHelper
import com.rallelix.diodict.five.inapp.DictManager
import com.rallelix.diodict.five.view.fragment.MeanFragment
import com.rallelix.diodict.tts.TTSManager
import com.rallelix.diodict.tts.selvyTTS.SelvyTTSManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowWebView
import java.io.File
import java.util.Locale
import java.util.concurrent.CountDownLatch

/**
 * What start-up leaves in place for the meaning screens, on dictionaries a test writes: the engine on
 * the sample dictionary (sample mode), or on two bought and downloaded dictionaries, NewAce
 * English-Korean (the sample's entries) and Oxford English-English; the TTS engines on a voice folder.
 */
object MeaningScreens {
    /**
     * The dictionary types the tests use. spaEng gets a file, but its id is not among the bought
     * ones below.
     */
    val engKor = DBType.DEDT_NEWACE_ENGTOKOR
    val oald = DBType.DEDT_OXFORD_OALD
    val spaEng = DBType.DEDT_COLLINS_UNABRIDGED_SPATOENG

    /**
     * Call once per test before opening any screen. extraEngKor is appended to the sample's
     * entries in EngKor.dat.
     */
    fun start(root: File, bought: Boolean, extraEngKor: String = "") {
        for (helper in listOf(ManageDictDBHelper::class.java, FavoriteEntityHelper::class.java)) {
            // Clears the static instance of each helper, so its database is opened again under the
            // new root instead of reusing the previous test's.
            helper.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        val app = RuntimeEnvironment.getApplication()
        // Set first, because the paths read below derive from the root.
        DictSettings.Init().setRootPath(root.path)
        FileManager.copyAssetAll(app.assets, Define.DB_ROOT_FOLDER_IN_ASSETS, DictSettings.getDBFullPath())
        // Destroyed first, so getInstance builds a fresh engine.
        EngineManager.destroy()
        EngineManager.getInstance().loadLibrary()
        DictDBManager.initDBManager(DBInfoBuilder().makeDBInfo(DBInfoBuilder.SupportDictDBFiles().apply {
            add(engKor, "EngKor.dat")
            add(oald, "Oald.dat")
            add(spaEng, "SpaEng.dat")
        }))
        if (bought) {
            val dictPath = File(DictSettings.getDictDBPath()).apply { mkdirs() }
            // first() throws if the copied assets hold no file starting with "Trial_".
            val sample = File(DictSettings.getDBFullPath()).walk().first { it.name.startsWith("Trial_") }.readText()
            File(dictPath, "EngKor.dat").writeText(sample + extraEngKor)
            // Each line after the first reads keyword, tab, suid, two tabs, meaning. The test
            // looks up bank by suid 2.
            File(dictPath, "Oald.dat").writeText("1-0-1-0\napple\t1\t\ta round fruit\nbank\t2\t\tan organization that keeps money\n")
            File(dictPath, "SpaEng.dat").writeText("1-0-1-0\nhola\t1\t\thello\n")
            // Bought, then downloaded from the dictionary manager.
            val ids = listOf(InAppItem.newaceEngToKor, InAppItem.oxfordEngToEng)
            DictManager.initDownloadDictList(ids.map { Purchase(it) }, emptyList())
            DictManager.initNotDownloadDictList()
            // single() throws unless each id matches exactly one supported dictionary.
            ids.forEach { id -> DictManager.addDownloadDictListItem(DictManager.mSupportDictList.single { it.mInAppId == id }) }
            DictManager.checkSampleDictMode()
        } else {
            DictManager.initDownloadDictList(emptyList(), emptyList())
        }
        val voices = File(root, "TTS").apply { mkdirs() }
        // Empty voice folders, one per language.
        listOf("ko_kr", "en_us").forEach { File(voices, it).mkdir() }
        // A new process for the app: Selvy's manager holds no loaded voice from an earlier test.
        SelvyTTSManager::class.java.getDeclaredField("loadedLanguage").apply { isAccessible = true }.setInt(null, -1)
        TTSManager.initTTS(app, voices.path, true)
        // The shadow does not report initialisation by itself, so success is reported by hand.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
    }

    fun stop() {
        EngineManager.destroy()
        DictSettings.Init().setIsSampleDictionary(false)
        DictSettings.Init().setRootPath(Define.EXTERNAL_STORAGE_PATH)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the main thread run until a background task has started the next screen from [from]. */
    fun awaitStarted(from: Activity): Intent {
        // 100 rounds of 50 ms give the background task about 5 s.
        repeat(100) {
            idle()
            shadowOf(from).nextStartedActivity?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("no screen started")
    }

    /** A status callback in place of the screen's own, to see an utterance end. */
    class Speech : TTSManager.TTSStatusCallback {
        val finished = CountDownLatch(1)
        override fun onFinish() = finished.countDown()
        override fun onError() {}
        override fun googleTTSStatus(ret: Int, lang: Locale) {}
    }

    /** A screen of the app that opens the meaning screens through ActivityHelper, as the search screens do. */
    fun host(): FragmentActivity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

    /**
     * Idles after setup so the work the screen posts on creation has run before the test looks.
     */
    fun <T : Activity> launch(type: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(type, intent).setup().get().also { idle() }

    /**
     * single() throws unless exactly one MeanFragment is attached.
     */
    fun meanFragment(activity: FragmentActivity) =
        activity.supportFragmentManager.fragments.filterIsInstance<MeanFragment>().single()

    fun page(activity: FragmentActivity): ShadowWebView =
        shadowOf(meanFragment(activity).requireView().findViewById<WebView>(R.id.webView))

    /** Calls a method of the page's JavaScript interface ("android"), as the page's scripts do. */
    fun callPage(activity: FragmentActivity, method: String, vararg args: Any): Any? {
        val bridge = page(activity).getJavascriptInterface("android")
        // Matched by name and argument count only. invoke passes the arguments unchanged, so their
        // types must match the method's parameters.
        val call = bridge.javaClass.declaredMethods.single { it.name == method && it.parameterCount == args.size }
        // Made accessible so invoke works even when the method is not public.
        return call.apply { isAccessible = true }.invoke(bridge, *args)
    }
}
