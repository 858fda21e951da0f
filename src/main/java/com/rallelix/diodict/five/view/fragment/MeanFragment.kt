/*
 * Shows one dictionary entry's meaning as HTML in a WebView and connects the page's JavaScript to
 * native actions. onActivityCreated restores the entry if one was saved, registers for preference
 * changes and calls renderMeaning. renderMeaning runs the HTML through MeanParser with the theme,
 * font size and button flags, sets up the section tabs and loads the page. The page calls back
 * through JavascriptBridge, which runs off the main thread, so most calls post Runnables to the
 * handler; these reload another entry, scroll, show a selection menu, toggle the spinner or speak
 * through TTSManager. Mutable fields such as ttsWord, pendingSelectText and
 * selectedTextLanguageType carry values from bridge calls to the Runnables and menu handlers that
 * read them later.
 */
package com.rallelix.diodict.five.view.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.rallelix.diodict.common.define.CodeBlock
import com.rallelix.diodict.common.define.lang.TTSLang
import com.rallelix.diodict.common.define.powersearch.DBType
import com.rallelix.diodict.common.define.powersearch.DictLanguage
import com.rallelix.diodict.common.setting.DictSettings
import com.rallelix.diodict.common.util.DictString
import com.rallelix.diodict.common.util.NetworkState
import com.rallelix.diodict.common.util.lang.CharacterInfo
import com.rallelix.diodict.common.util.lang.CodeBlockConverter
import com.rallelix.diodict.common.util.task.TaskExecutor
import com.rallelix.diodict.dbmanager.dictdb.DictDBManager
import com.rallelix.diodict.engine.EngineManager
import com.rallelix.diodict.five.R
import com.rallelix.diodict.five.database.favorite.FavoriteEntityHelper
import com.rallelix.diodict.five.mean.MeanParser
import com.rallelix.diodict.five.model.SearchResultList
import com.rallelix.diodict.five.model.SearchResultWithMeaning
import com.rallelix.diodict.five.preference.CorePreference
import com.rallelix.diodict.five.preference.CorePreference.PreferenceKey
import com.rallelix.diodict.five.search.HyperSearchTask
import com.rallelix.diodict.five.search.SearchUtils
import com.rallelix.diodict.five.view.activity.MeaningActivity
import com.rallelix.diodict.five.view.activity.PopSearchActivity
import com.rallelix.diodict.five.view.helper.ActivityHelper
import com.rallelix.diodict.five.view.helper.DioTheme
import com.rallelix.diodict.five.view.helper.TransitionHelper
import com.rallelix.diodict.five.view.popup.CustomContextMenu
import com.rallelix.diodict.five.view.webview.MeanWebView
import com.rallelix.diodict.tts.TTSManager

import kotlinx.android.synthetic.main.fragment_mean.*

import java.io.ByteArrayInputStream
import java.util.Locale

/**
 * 검색 결과의 의미를 보여 주는 화면
 */
class MeanFragment : MeanAssistFragment(), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Section tabs bound in onCreateView. Each click runs selectTab, which leaves the clicked
     * button selected and the other three unselected.
     */
    private lateinit var fullMeanButton: Button
    private lateinit var pureMeanButton: Button
    private lateinit var idiomButton: Button
    private lateinit var exampleButton: Button
    private lateinit var progressBar: ProgressBar
    private lateinit var meanWebView: MeanWebView

    /**
     * Written by the bridge's startLoading and stopLoading. If stopLoading arrives before a posted
     * startLoading Runnable has run, that Runnable sees false and leaves the spinner hidden.
     */
    private var isLoading = false
    /**
     * Created on the first text selection in showSelectionContextMenu and reused after that, so
     * its item list is fixed by the state at that first call.
     */
    private var customContextMenu: CustomContextMenu? = null
    /**
     * Must be set before onActivityCreated runs, either by the caller or from saved state;
     * renderMeaning reads it right away and would throw if it were still uninitialized.
     */
    lateinit var searchResultWithMeaning: SearchResultWithMeaning

    /**
     * Set by the bridge's playTTS and read by speakRunnable after its delay, so a later playTTS
     * before the delay ends replaces what gets spoken.
     */
    private var ttsWord: String = ""
    private var ttsPronunciation: String = ""
    private var playLanguageType: String = ""
    /**
     * Selected text taken from the last onTextSelection position string; spoken if the user picks
     * the TTS menu item.
     */
    private var pendingSelectText: String = ""
    private var selectedTextLanguageType: String = ""

    /**
     * Menu labels, filled only when the context menu is first created.
     */
    private val contextMenuItems: ArrayList<String> = ArrayList()

    /**
     * Handler() binds to the looper of the thread that constructs the fragment; bridge calls post
     * here before touching views.
     */
    private val handler: Handler = Handler()

    /**
     * Handles taps on the selection menu. deselectRange is posted first, so the page selection is
     * cleared even when sample mode then blocks the action.
     */
    private val contextMenuListener: CustomContextMenu.ContextMenuListener = object : CustomContextMenu.ContextMenuListener {
        override fun onContextMenuClick(contextView: View?, menuView: View?, contextPosition: Int, position: Int) {
            handler.post(deselectRange)

            if (isSampleDictionaryBlocked()) {
                return
            }

            // Items are told apart by their display text, so this must match the string added in
            // showSelectionContextMenu.
            if ((menuView as TextView).text == getString(R.string.play_tts)) {
                speakSelectedText(pendingSelectText)
            } else {
                // Any item other than TTS is the lookup item. The page is asked for its selection,
                // which returns through selectionTextToStartHyper and then startHyperSearch.
                meanWebView.evaluateJavascript("javascript:getSelectionTextToStartHyper()", null)
            }
        }

        override fun showContextMenu(adapterView: View?, contextView: View?, contextPosition: Int): Boolean {
            return true
        }
    }

    private var startLoading: Runnable = object : Runnable {
        override fun run() {
            // Shows the spinner only while a load is still marked as running; see isLoading.
            if (isLoading) {
                progressBar.setVisibility(View.VISIBLE)
                meanWebView.setVisibility(View.INVISIBLE)
            }
        }
    }

    /**
     * Always shows the page and hides the spinner, whatever isLoading holds.
     */
    private var stopLoading: Runnable = object : Runnable {
        override fun run() {
            meanWebView.setVisibility(View.VISIBLE)
            progressBar.setVisibility(View.INVISIBLE)
        }
    }

    private var deselectRange: Runnable = object : Runnable {
        override fun run() {
            meanWebView.evaluateJavascript("javascript:startDeselectEvent()", null)
        }
    }

    /**
     * A saved entry overwrites whatever the caller set, so a recreated fragment renders the entry
     * it showed before.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // 저장된 검색 결과 복원
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("EXTRA_KEY_MEAN_SAVE_SEARCH_RESULT")) {
                this.searchResultWithMeaning = savedInstanceState.getSerializable("EXTRA_KEY_MEAN_SAVE_SEARCH_RESULT") as SearchResultWithMeaning
            }
        }

        // Paired with the unregister in onDestroyView, so font-size changes only reach the page
        // while the view exists.
        CorePreference.registerOnSharedPreferenceChangeListener(this)

        renderMeaning()
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.fragment_mean, container, false)

        this.fullMeanButton = view.findViewById(R.id.tabAll) as Button
        this.pureMeanButton = view.findViewById(R.id.tabMean) as Button
        this.idiomButton = view.findViewById(R.id.tabIdiom) as Button
        this.exampleButton = view.findViewById(R.id.tabExam) as Button
        this.progressBar = view.findViewById(R.id.progress) as ProgressBar
        this.meanWebView = view.findViewById(R.id.webView) as MeanWebView
        this.meanWebView.init()
        this.meanWebView.settings.javaScriptEnabled = true
        this.meanWebView.setJavaScriptInterface(JavascriptBridge()) // JavaScript Interface 등록
        this.meanWebView.webViewClient = MeanWebViewClient()

        this.initPopups()

        return view
    }

    override fun onDestroy() {
        meanWebView.destroy()
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        CorePreference.unregisterOnSharedPreferenceChangeListener(this)
    }

    /**
     * Also drops a speak request still waiting in the handler, so nothing plays after the fragment
     * leaves the foreground.
     */
    override fun onPause() {
        super.onPause()
        stopTTS()
    }

    /**
     * Stores the whole entry, including its HTML, so onActivityCreated can render again without a
     * new lookup.
     */
    public override fun onSaveInstanceState(outState: Bundle) {
        outState.putSerializable("EXTRA_KEY_MEAN_SAVE_SEARCH_RESULT", searchResultWithMeaning)

        super.onSaveInstanceState(outState)
    }

    /**
     * Marks the page's add button as saved. It then returns the activity's own launching intent as
     * result data, with EXTRA_KEY_WORD_ADDED_STATE set to true, so the caller can tell a word was
     * added.
     */
    override fun onSaved() {
        meanWebView.evaluateJavascript("javascript:\$('#addButton').addClass('save')", null)

        val activity = this.activity

        if (activity != null) {
            val intent = activity.intent

            intent.putExtra("EXTRA_KEY_WORD_ADDED_STATE", true)

            activity.setResult(Activity.RESULT_OK, intent)
        }
    }

    /**
     * Only the font-size key is handled. The new size goes to the page script, so no reload
     * happens and scroll position is kept.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        if (key == PreferenceKey.WEB_VIEW_FONT_SIZE.toString()) {
            val size: Int = CorePreference.get(PreferenceKey.WEB_VIEW_FONT_SIZE) as Int
            meanWebView.evaluateJavascript("javascript:setFontSize($size)", null)
        }
    }

    /**
     * Gives the base class the entry on screen. reloadMeaning replaces the field, so after in-page
     * navigation the newly shown entry is saved.
     */
    override val saveItem: SearchResultWithMeaning get() {
        return searchResultWithMeaning
    }

    /**
     * Buttons are compared by equality; a button that is not one of the four tabs changes nothing.
     */
    private fun selectTab(button: Button) {
        when (button) {
            fullMeanButton -> {
                if (fullMeanButton.isSelected.not()) {
                    setTabSelected(fullMeanButton, true)
                }
                setTabSelected(pureMeanButton, false)
                setTabSelected(idiomButton, false)
                setTabSelected(exampleButton, false)
            }

            pureMeanButton -> {
                setTabSelected(fullMeanButton, false)
                if (pureMeanButton.isSelected.not()) {
                    setTabSelected(pureMeanButton, true)
                }
                setTabSelected(idiomButton, false)
                setTabSelected(exampleButton, false)
            }

            idiomButton -> {
                setTabSelected(fullMeanButton, false)
                setTabSelected(pureMeanButton, false)
                if (idiomButton.isSelected.not()) {
                    setTabSelected(idiomButton, true)
                }
                setTabSelected(exampleButton, false)
            }

            exampleButton -> {
                setTabSelected(fullMeanButton, false)
                setTabSelected(pureMeanButton, false)
                setTabSelected(idiomButton, false)
                if (exampleButton.isSelected.not()) {
                    setTabSelected(exampleButton, true)
                }
            }
        }
    }

    /**
     * Posted with a delay by playTTS. It then hops again through runOnUiThread, so nothing plays
     * once the fragment has no activity. The voice comes from the dictionary's source language,
     * not from the word itself.
     */
    private val speakRunnable: Runnable = object : Runnable {
        override fun run() {
            this@MeanFragment.activity?.runOnUiThread { // 사전의 원어로 발음 언어를 결정
                val dbType: DBType = DictDBManager.getOriginalDBType(searchResultWithMeaning.dbType)
                val lang: Locale = TTSLang.convert(DictDBManager.getSourceLanguage(dbType)).getValue()

                // For the Japanese-to-Korean dictionary, spaces are removed from the word before
                // it is spoken.
                if (dbType === DBType.DEDT_NEWACE_JPNTOKOR) {
                    ttsWord = ttsWord.replace(" ", "")
                }

                TTSManager.play(ttsWord, ttsPronunciation, lang, 0, NetworkState.getInstance().getNetworkState())
            }
        }
    }

    /**
     * Maps a language name sent by the page. Any other name, including an empty one, falls back to
     * English.
     */
    private fun languageFromName(languageType: String): DictLanguage {
        return when (languageType) {
            "korean" -> DictLanguage.DEL_KOREAN
            "japanese" -> DictLanguage.DEL_JAPANESE
            "chinese" -> DictLanguage.DEL_CHINESE
            "english" -> DictLanguage.DEL_ENGLISH
            else -> DictLanguage.DEL_ENGLISH
        }
    }

    /**
     * Picks a language from the script of the selected text's first character; scripts not listed
     * fall back to English.
     */
    private fun codeBlockToLanguage(codeBlock: CodeBlock): DictLanguage {
        return when (codeBlock) {
            CodeBlock.CHINESE -> DictLanguage.DEL_CHINESE
            CodeBlock.CHINESE_BOFOMOTO -> DictLanguage.DEL_CHINESE_ZHUYIN
            CodeBlock.JAPANESE_KANJI -> DictLanguage.DEL_JAPANESE_KANJI
            CodeBlock.JAPANESE -> DictLanguage.DEL_JAPANESE
            CodeBlock.HANGUL -> DictLanguage.DEL_KOREAN
            else -> DictLanguage.DEL_ENGLISH
        }
    }

    /**
     * Tabs appear only in MeaningActivity. Each tab is enabled only if the HTML contains its class
     * marker. The full tab passes an empty marker, and contains("") is always true, so that tab is
     * always enabled.
     */
    private fun showMeaningTabs(meaning: String) {
        // 탭 버튼에 대한 설정
        if (activity is MeaningActivity) {
            meanTabLayout.setVisibility(View.VISIBLE)
            selectTab(fullMeanButton)
            bindTabButton(meaning, "", fullMeanButton, "addStyleForFullMeaning()")
            bindTabButton(meaning, "class='pure'", pureMeanButton, "addStyleForPureMeaning()")
            bindTabButton(meaning, "class='idiom'", idiomButton, "addStyleForIdiom()")
            bindTabButton(meaning, "class='example'", exampleButton, "addStyleForExample()")
        } else {
            meanTabLayout.setVisibility(View.GONE)
        }
    }

    /**
     * Shows a toast when sample mode blocks a feature; callers return early on true.
     */
    private fun isSampleDictionaryBlocked(): Boolean {
        if (DictSettings.isSampleDictionary) {
            Toast.makeText(context, R.string.sample_dict_mode_error, Toast.LENGTH_SHORT).show()
            return true
        }

        return false
    }

    /**
     * Needs an attached context, because of context!!. It runs on every first render and after
     * every reloadMeaning, so the theme and font size are read fresh each time.
     */
    private fun renderMeaning() {
        val availTTSBtn = searchResultWithMeaning.availTTSBtn
        val fontSize = CorePreference.get(PreferenceKey.WEB_VIEW_FONT_SIZE) as Int
        val theme: DioTheme = DioTheme.set(CorePreference.get(PreferenceKey.THEME) as Int)

        val html: String = MeanParser.parseMeaning(searchResultWithMeaning.html,
            theme.name.lowercase(Locale.getDefault()),
            fontSize,
            availTTSBtn,
            searchResultWithMeaning.availFavoriteBtn,
            context!!.getString(R.string.preview_item_button_description_play),
            context!!.getString(R.string.preview_item_button_description_favorite_save))
        showMeaningTabs(html)
        meanWebView.clearHistory()
        meanWebView.clearCache(true)
        meanWebView.loadDataWithBaseURL("file:///", html, "text/html", "UTF-8", null)
    }

    /**
     * The cleaned copy is used only to guess the script and to skip selections with nothing
     * speakable; the original selectText is what gets played. Example: "(run) 42 away!" becomes
     * "(run)42away!", then "42away!", then "42away", then "away". That is not empty, so "(run) 42
     * away!" is spoken.
     */
    private fun speakSelectedText(selectText: String) {
        var text = selectText.replace(" ", "")

        // 괄호로 묶인 부분 제거
        text = text.replace("\\p{Ps}.*?\\p{Pe}".toRegex(), "")

        // 모든 문장부호 제거
        text = text.replace("[^\\w\\s]".toRegex(), "")

        // 모든 숫자 제거
        text = text.replace("\\d".toRegex(), "")

        if (text.isEmpty()) {
            return
        }

        // 언어별로 적절한 발음 엔진 호출
        val codeBlock: CodeBlock = CharacterInfo.getFirstCharTextCodeBlockForTTS(text)
        val dbType: DBType = DictDBManager.getOriginalDBType(searchResultWithMeaning.dbType)
        val target = DictDBManager.getTargetLanguage(dbType)
        val source = DictDBManager.getSourceLanguage(dbType)
        val textCodeBlocks: List<DictLanguage> = CodeBlockConverter.convertCodeBlockToDictLang(codeBlock)

        var ttsLang: TTSLang
        // These four dictionaries always speak in their source language, whatever the selection's
        // script.
        if (dbType === DBType.DEDT_LACVIET_VIETOENG
            || dbType === DBType.DEDT_LACVIET_ENGTOVIE
            || dbType === DBType.DEDT_COLLINS_UNABRIDGED_SPATOENG
            || dbType === DBType.DEDT_COLLINS_UNABRIDGED_ENGTOSPA
        ) {
            ttsLang = TTSLang.convert(source)
        } else if (dbType === DBType.DEDT_COLLINS_ENGTOENGCHNJPNKOR) {
            if (selectedTextLanguageType != "") {
                ttsLang = TTSLang.convert(languageFromName(selectedTextLanguageType))
                selectedTextLanguageType = ""
            } else {
                ttsLang = chooseTTSLang(source, codeBlockToLanguage(codeBlock), textCodeBlocks)
            }
        } else {
            ttsLang = chooseTTSLang(source, target, textCodeBlocks)
        }

        val lang: Locale = ttsLang.getValue()

        TTSManager.play(selectText, "", lang, 0, NetworkState.getInstance().getNetworkState())
    }

    /**
     * suid must parse as an Int, or toInt throws. The dictionary type and button flags carry over,
     * while the keyword is replaced by what SearchUtils returns for the new suid.
     */
    private fun reloadMeaning(keyword: String, suid: String) {
        val dbType: DBType = searchResultWithMeaning.dbType
        val meaningHTML =
            EngineManager.getInstance().getMeaningOutByHTML(keyword, suid.toInt(), dbType)

        val sampleKeyword: String = SearchUtils.getKeyword(keyword, suid.toInt(), dbType)

        searchResultWithMeaning =
            SearchResultWithMeaning(dbType,
                sampleKeyword,
                suid.toInt(),
                meaningHTML,
                searchResultWithMeaning.availTTSBtn,
                searchResultWithMeaning.availFavoriteBtn)

        renderMeaning()
    }

    private fun searchRunnable(keyword: String, suid: String): Runnable {
        return object : Runnable {
            override fun run() {
                this@MeanFragment.reloadMeaning(keyword, suid)
            }
        }
    }

    /**
     * The suid is compared as text with the current entry's number, so "12" matches entry 12 and
     * scrolls within the page, while "012" does not and reloads.
     */
    private fun moveLocationRunnable(keyword: String, suid: String, destination: String): Runnable {
        return object : Runnable {
            override fun run() {
                if (suid == searchResultWithMeaning.suid.toString()) {
                    meanWebView.evaluateJavascript("javascript:moveLocation('$destination')", null)
                } else {
                    this@MeanFragment.reloadMeaning(keyword, suid)
                }
            }
        }
    }

    /**
     * Prefers the source language if any listed language maps to the same TTSLang, then the
     * target, and otherwise EN_US. Example: source Korean, target English, list [DEL_ENGLISH]
     * gives an empty source match, so English is used.
     */
    private fun chooseTTSLang(
        sourceLanguage: DictLanguage,
        targetLanguage: DictLanguage,
        languageList: List<DictLanguage>,
    ): TTSLang {
        var resultLang: TTSLang = TTSLang.EN_US
        val srcLang = TTSLang.convert(sourceLanguage)
        val tgtLang = TTSLang.convert(targetLanguage)

        val srcLangList = languageList.filter { code -> TTSLang.convert(code) == srcLang }
        val tgtLangList = languageList.filter { code -> TTSLang.convert(code) == tgtLang }

        if (srcLangList.isNotEmpty()) {
            resultLang = srcLang
        } else if (tgtLangList.isNotEmpty()) {
            resultLang = tgtLang
        }

        return resultLang
    }

    /**
     * Removing the pending speakRunnable means each playTTS call starts a fresh delay instead of
     * stacking up playbacks.
     */
    private fun stopTTS() {
        handler.removeCallbacks(speakRunnable)
        TTSManager.stop()
    }

    private fun setTabSelected(button: Button, isSelect: Boolean) {
        button.isSelected = isSelect
        // Style 1 is Typeface.BOLD and 0 is Typeface.NORMAL, so the selected tab is drawn bold.
        button.setTypeface(Typeface.create(button.typeface, if (isSelect) 1 else 0))
    }

    /**
     * A click listener is attached only when the marker is present. Clicking the tab that is
     * already selected runs no script, so the page is not restyled again.
     */
    private fun bindTabButton(html: String, find: String, button: Button, script: String) {
        val enabled = html.contains(find)

        button.isEnabled = enabled
        if (enabled) {
            button.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    if (button.isSelected.not()) {
                        meanWebView.evaluateJavascript("javascript:$script", null)
                    }

                    selectTab(button)
                }
            })
        }
    }

    /**
     * Later calls hide the open window before showing it again at the new anchor. The lookup item
     * exists only in MeaningActivity, so elsewhere the menu offers TTS alone.
     */
    private fun showSelectionContextMenu(anchorRect: Rect, webViewPixelRatio: Float) {
        if (customContextMenu == null) {
            customContextMenu = CustomContextMenu(context!!)

            contextMenuItems.clear()

            if (activity is MeaningActivity) {
                contextMenuItems.add(getString(R.string.lookup))
            }

            contextMenuItems.add(getString(R.string.play_tts))
        } else {
            customContextMenu!!.hideContextMenuWindow()
        }

        customContextMenu!!.showContextMenuWindow(meanWebView,
            webViewPixelRatio,
            0,
            anchorRect,
            contextMenuItems,
            contextMenuListener)
    }

    /**
     * The search runs through TaskExecutor. An empty result shows a toast; otherwise the
     * hyper-search activity opens with a transition bundle. Both paths need the fragment to still
     * be attached.
     */
    private fun startHyperSearch(selectText: String) {
        val word: String = DictString.normalizeHyperSearchWord(selectText)
        val listener = { resultList: SearchResultList ->
            if (resultList.isEmpty()) {
                Toast.makeText(context, R.string.lookup_no_result_msg, Toast.LENGTH_SHORT).show()
            } else {
                val bundle =
                    TransitionHelper.getTransitionBundle(activity!!, null, true)

                ActivityHelper.startHyperActivity(activity!!, word, resultList, bundle)
            }
        }
        TaskExecutor.instance.execute(HyperSearchTask(word, listener))
    }

    // position: "left###top###...###bottom###right###text" 형식, "###CLOSE###" 이면 메뉴를 닫음
    private fun contextMenuSelectionRunnable(position: String, webViewPixelRatio: Float): Runnable {
        return object : Runnable {
            override fun run() {
                if (position == "###CLOSE###") {
                    if (customContextMenu != null) {
                        this@MeanFragment.customContextMenu!!.hideContextMenuWindow()
                    }
                } else {
                    // Fields 0, 1, 4 and 5 become left, top, bottom and right, and field 6 is the
                    // text. Example: "10###20###a###b###60###90###word" gives Rect(10, 20, 90, 60)
                    // and the text "word". Fields 2 and 3 are not read.
                    var split: List<String> = position.split("###")
                    val rect =
                        Rect(split[0].toInt(), split[1].toInt(), split[5].toInt(), split[4].toInt())

                    pendingSelectText = split[6]
                    this@MeanFragment.showSelectionContextMenu(rect, webViewPixelRatio)
                }
            }
        }
    }

    /** TTS, 단어 저장, 검색 등을 위한 Javascript 인터페이스 */
    private inner class JavascriptBridge {

        /**
         * Called by the page to show another entry in place; it runs on the main thread through
         * searchRunnable.
         */
        @JavascriptInterface
        fun searchWord(keyword: String, suid: String) {
            if (isSampleDictionaryBlocked()) {
                return
            }

            handler.post(searchRunnable(keyword, suid))
        }

        /**
         * Same as the two-argument form, but it scrolls to destination when the suid already
         * matches the shown entry.
         */
        @JavascriptInterface
        fun searchWord(keyword: String, suid: String, destination: String) {
            if (isSampleDictionaryBlocked()) {
                return
            }

            handler.post(moveLocationRunnable(keyword, suid, destination))
        }

        // TTS 에 넘길 단어와 언어를 설정
        @JavascriptInterface
        fun playTTS(languageType: String, word: String, pron: String) {
            if (isSampleDictionaryBlocked()) {
                return
            }

            // Cancels any speech in progress and any speech still waiting before storing the new
            // word.
            stopTTS()

            playLanguageType = languageType
            ttsWord = DictString.normalizeKeyword(word)
            ttsPronunciation = pron
            // Speech starts 500 ms later; another playTTS within that time replaces it.
            handler.postDelayed(speakRunnable, 500)
        }

        @JavascriptInterface
        fun getDBTypeName(): String {
            return searchResultWithMeaning.dbType.name
        }

        @JavascriptInterface
        fun getSystemFontScale(): Float {
            return resources.configuration.fontScale
        }

        /**
         * Uses the original dictionary type, the same one speakRunnable and speakSelectedText use,
         * when checking favorites.
         */
        @JavascriptInterface
        fun isWordAdded(): Boolean {
            val dbType: DBType = DictDBManager.getOriginalDBType(searchResultWithMeaning.dbType)

            return FavoriteEntityHelper.getInstance().isWordAdded(searchResultWithMeaning.suid, dbType.value)
        }

        @JavascriptInterface
        fun selectionTextToStartHyper(selectText: String) {
            startHyperSearch(selectText)
        }

        @JavascriptInterface
        fun onTextSelection(position: String, languageType: String, webViewPixelRatio: String) {
            // Stored for the next speakSelectedText call. speakSelectedText consumes it and resets it to empty only
            // for the Collins English-to-CJK dictionary.
            selectedTextLanguageType = languageType

            handler.post(contextMenuSelectionRunnable(position, webViewPixelRatio.toFloat()))
        }

        @JavascriptInterface
        fun startLoading() {
            isLoading = true
            handler.post(this@MeanFragment.startLoading)
        }

        @JavascriptInterface
        fun stopLoading() {
            isLoading = false
            handler.post(this@MeanFragment.stopLoading)
        }

        // 저장 패널 호출
        @JavascriptInterface
        fun saveWord() {
            if (isSampleDictionaryBlocked()) {
                return
            }

            // Popups must be shown on the UI thread. With zero folders the user is asked to create
            // one instead of being shown a folder list.
            this@MeanFragment.activity?.runOnUiThread(object : Runnable {
                override fun run() {
                    if (FavoriteEntityHelper.getInstance().getFolderCount() == 0) {
                        this@MeanFragment.showFolderEmptyPopup()
                    } else {
                        this@MeanFragment.showFolderListPopup()
                    }
                }
            })
        }
    }

    /**
     * Serves the entry itself and the bundled font. Every other request is left to the default
     * WebViewClient handling.
     */
    private inner class MeanWebViewClient : WebViewClient() {
        override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
            // A request with no path gets the entry's stored HTML as it is, not the MeanParser
            // output that renderMeaning loads.
            val uri = request!!.url
            if (uri.path == null) {
                // 최초 로딩
                return WebResourceResponse("text/html",
                    "UTF-8",
                    ByteArrayInputStream(searchResultWithMeaning.html.toByteArray()))
            } else if (uri.path == "/android_res/font/diodictnstdfull.ttf") {
                // Reads the font from the classpath resource named below and streams it back for
                // the page's font request.
                val typeface =
                    MeanWebViewClient::class.java.getResourceAsStream("/res/font/diodictnstdfull.ttf")
                return WebResourceResponse("application/x-font-ttf", "UTF-8", typeface)
            } else {
                // 그 밖의 자원 로딩
                return super.shouldInterceptRequest(view, request)
            }
        }

        override fun onPageStarted(view: WebView?, s: String?, bitmap: Bitmap?) {
            progressBar.setVisibility(View.VISIBLE)
            super.onPageStarted(view, s, bitmap)
        }

        /**
         * Hides the spinner once the page is done. In PopSearchActivity the page is then told to
         * block text selection, so no selection menu appears there.
         */
        override fun onPageFinished(view: WebView?, s: String?) {
            super.onPageFinished(view, s)
            progressBar.setVisibility(View.INVISIBLE)

            if (activity is PopSearchActivity) {
                meanWebView.evaluateJavascript("javascript:preventSelection(true)", null)
            }
        }
    }

    companion object
}
