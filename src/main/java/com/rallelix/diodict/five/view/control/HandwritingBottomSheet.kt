/*
 * Hosts a handwriting input panel: it inflates its layout, works out from the source languages of
 * the checked dictionaries which handwriting languages can be used, and starts a Handwriting
 * engine that reads strokes from the writing view. The engine reports recognised strings through
 * resultListener, which fills the candidate list, and reports writing activity through
 * topButtonsListener, which swaps the backspace button for the eraser. Picking a candidate, or an
 * auto-accepted Korean multi-character result, goes to the Callback and then clearAll resets the
 * panel. Changing the language radio button saves the choice to preferences and clears everything.
 * Call destroy to release the engine.
 */
package com.rallelix.diodict.five.view.control

import android.content.Context
import android.gesture.GestureOverlayView
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.rallelix.diodict.common.define.lang.DHWRLang
import com.rallelix.diodict.common.setting.DictSettings
import com.rallelix.diodict.dbmanager.dictdb.DictDBManager
import com.rallelix.diodict.five.R
import com.rallelix.diodict.five.preference.CorePreference
import com.rallelix.diodict.five.search.SearchUtils
import com.rallelix.diodict.five.view.adapter.CandidateAdapter
import com.rallelix.diodict.handwriting.Handwriting
import com.rallelix.diodict.handwriting.define.ErrorCode

class HandwritingBottomSheet : RelativeLayout, CandidateAdapter.OnItemClickListener<String>,
    RadioGroup.OnCheckedChangeListener {

    // constructor
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        // Property initializers such as adapter, availableLanguages and both listeners run before
        // this constructor body, so initialize can use them.
        initialize()
    }

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initialize()
    }

    // 활성화된 첫 번째 언어 버튼을 기본 언어로 선정
    private fun selectDefaultLanguage() {
        for (i in 0 until findViewById<RadioGroup>(R.id.handwritingLanguageGroup).childCount) {
            val childAt = findViewById<RadioGroup>(R.id.handwritingLanguageGroup).getChildAt(i)
            if (childAt is RadioButton) {
                if (childAt.isEnabled) {
                    setLanguage(childAt.id)
                    break
                }
            }
        }
    }

    private fun initialize() {
        // Inflation must come first because every later step looks up child views with
        // findViewById.
        inflate(context, R.layout.handwriting_bottom_sheet, this)

        // setup recyclerView for the candidate list
        val rv = findViewById<RecyclerView>(R.id.candidateView)
        rv.adapter = adapter

        setupButtonListeners()   // 버튼 등록
        // This must run before initHandwriting, which enables the radio buttons and falls back to
        // another language based on the set filled here.
        loadAvailableLanguages() // 지원하는 언어를 설정합니다. 영어는 en은 지원하지 않는다

        initHandwriting()
        initBackspaceIcon()
        initLanguageGroup()
    }

    private fun initBackspaceIcon() {
        // set backspace icon
        val backspace = ContextCompat.getDrawable(context, R.drawable.ic_48_backspace)
        findViewById<ImageButton>(R.id.backspace).setImageDrawable(backspace)
    }

    private fun initHandwriting() {
        // 사용할 언어를 설정한다
        language = CorePreference.get(CorePreference.PreferenceKey.LAST_DHWR_LANGUAGE) as Int
        updateLanguageAvailability()

        if (availableLanguages.contains(language).not()) {
            // setLanguage saves the fallback to preferences. The engine does not exist yet, so it
            // is given the language further down. If no button is enabled, the saved language
            // stays as it is.
            selectDefaultLanguage() // 현재 언어를 사용할 수 없다면
        }

        // 쓰기 class를 생성한다.
        handwriting = Handwriting(
            DictSettings.getDHWRKeyPath(),
            context.applicationInfo.nativeLibraryDir + "/",
            DictSettings.getDHWRResourcePath(),
            resultListener,
            topButtonsListener
        )

        // handwriting 엔진 생성하고, check 한다
        val ret = handwriting?.createEngine()
        // The engine settings below are only applied when creation succeeds, while waitingTime is
        // set either way.
        if (ret == ErrorCode.ERR_NONE) {
            handwriting?.let {
                it.candidateSize = 40
                it.setLanguage(language)
                it.attacheGestureListener(findViewById<GestureOverlayView>(R.id.writingView))
            }
        }
        handwriting?.waitingTime = 1500
    }

    private fun initLanguageGroup() {
        val buttonId = when (language) {
            DHWRLang.CHINESE.value -> R.id.chinese
            DHWRLang.JAPANESE.value -> R.id.japanese
            else -> R.id.korean
        }
        // The button is checked before the listener is attached, so this first selection does not
        // trigger setLanguage and clearAll. Any language other than Chinese or Japanese maps to
        // the Korean button.
        findViewById<RadioGroup>(R.id.handwritingLanguageGroup).check(buttonId)
        findViewById<RadioGroup>(R.id.handwritingLanguageGroup).setOnCheckedChangeListener(this)
    }

    // 선택된 사전의 원문 언어로부터 사용 가능한 언어 리스트 로딩
    private fun loadAvailableLanguages() {
        SearchUtils.getCheckedDictList().forEach {
            val sourceLang = DHWRLang.convert(
                DictDBManager.getSourceLanguage(DictDBManager.getOriginalDBType(it))
            )
            // English and unsupported sources are skipped. The set removes duplicates, so two
            // dictionaries with the same source add one entry.
            if (sourceLang != DHWRLang.NOT_SUPPORT && sourceLang != DHWRLang.ENGLISH) {
                availableLanguages.add(sourceLang.value)
            }

        }
    }

    // 버튼에 click 이벤트 핸들러 등록
    private fun setupButtonListeners() {
        findViewById<ImageButton>(R.id.eraser).setOnClickListener {
            handwriting?.clear()
            adapter.clear()
            setTopButtonState(false)
        }
        findViewById<ImageButton>(R.id.backspace).setOnClickListener {
            callback?.backspaceEventListener()
        }

        findViewById<ImageButton>(R.id.search).setOnClickListener {
            callback?.searchEventListener()
        }

        findViewById<ImageButton>(R.id.close).setOnClickListener {
            callback?.closeClickListener()
        }
    }

    /**
     * An empty result is ignored and the current candidates stay. Otherwise the results replace
     * the list and are capped at 10: a 40-item result keeps items 0 to 9.
     */
    private val resultListener = fun(result: ArrayList<String>) {
        if (result.size > 0) {
            candidates.clear()
            adapter.clear()
            val subList: List<String> = when {
                result.size > 10 -> {
                    result.subList(0, 10)
                }
                else -> {
                    result
                }
            }
            candidates.addAll(subList)

            // 언어 101에서 여러 글자가 인식되면 바로 결과로 전달
            if (language == DHWRLang.KOREAN.value && candidates.first().length > 1) {
                callback?.result(candidates.first())
                clearAll()
            } else {
                adapter.setItems(candidates)
            }

            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Fired by the engine while the user writes, so the eraser is shown in place of backspace.
     */
    private val topButtonsListener = fun() {
        setTopButtonState(true)
    }

    /**---------------------------------- settings ----------------------------------**/
    // 사용자가 설정한 언어 (handwriting.setLanguage 사용)

    var callback: Callback? = null
    private var handwriting: Handwriting? = null
    internal val candidates = mutableListOf<String>()
    internal var language = DHWRLang.KOREAN.value
    internal val adapter = CandidateAdapter(this)
    /**
     * Holds the language values that at least one checked dictionary supports. It is filled once
     * during initialize.
     */
    private val availableLanguages = hashSetOf<Int>()

    private fun updateLanguageAvailability() {
        findViewById<RadioButton>(R.id.korean).isEnabled =
            availableLanguages.contains(DHWRLang.KOREAN.value)
        findViewById<RadioButton>(R.id.chinese).isEnabled =
            availableLanguages.contains(DHWRLang.CHINESE.value)
        findViewById<RadioButton>(R.id.japanese).isEnabled =
            availableLanguages.contains(DHWRLang.JAPANESE.value)
    }

    /**
     * An unknown button id keeps the current language but still writes it back to preferences.
     */
    private fun setLanguage(buttonId: Int) {
        language = when (buttonId) {
            R.id.chinese -> DHWRLang.CHINESE.value
            R.id.japanese -> DHWRLang.JAPANESE.value
            R.id.korean -> DHWRLang.KOREAN.value
            else -> language
        }
        CorePreference.set(CorePreference.PreferenceKey.LAST_DHWR_LANGUAGE, language)
        handwriting?.setLanguage(language)
    }


    // 쓰기 중에는 지우개, 아니면 backspace 표시
    internal fun setTopButtonState(isWriting: Boolean) {
        if (isWriting) {
            findViewById<ImageButton>(R.id.eraser).visibility = View.VISIBLE
            findViewById<ImageButton>(R.id.backspace).visibility = View.GONE
        } else {
            findViewById<ImageButton>(R.id.eraser).visibility = View.GONE
            findViewById<ImageButton>(R.id.backspace).visibility = View.VISIBLE
        }
    }

    // 모든 데이터 정리
    fun clearAll() {
        setTopButtonState(false)
        candidates.clear()
        adapter.clear()
        handwriting?.clear()
    }

    // handwriting 엔진 해제
    fun destroy() {
        handwriting?.destroy()
        // Clearing the field turns later handwriting?. calls (clear, setLanguage) into no-ops.
        handwriting = null
    }

    /**
     * Uses the same rule as loadAvailableLanguages, but it queries the checked dictionaries each
     * time instead of using the cached set, and returns on the first match.
     */
    fun isAvailable(): Boolean {
        SearchUtils.getCheckedDictList().forEach {
            val sourceLang = DHWRLang.convert(
                DictDBManager.getSourceLanguage(DictDBManager.getOriginalDBType(it))
            )
            if (sourceLang != DHWRLang.NOT_SUPPORT && sourceLang != DHWRLang.ENGLISH) {
                return true
            }
        }
        return false
    }

    /**
     * Same test as isAvailable, but over installed dictionaries instead of checked ones.
     */
    fun isSupportedDictionaryInstalled(): Boolean {
        SearchUtils.getInstalledDictList().forEach {
            val sourceLang = DHWRLang.convert(
                DictDBManager.getSourceLanguage(DictDBManager.getOriginalDBType(it))
            )
            if (sourceLang != DHWRLang.NOT_SUPPORT && sourceLang != DHWRLang.ENGLISH) {
                return true
            }
        }
        return false
    }

    interface Callback {
        fun result(text: String)
        fun backspaceEventListener()
        fun closeClickListener()
        fun searchEventListener()
    }

    /**---------------------------------- listener ----------------------------------**/
    // language group listeners
    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        // The work is deferred to the view's message queue, so it runs after the radio group has
        // finished updating its checked state.
        handler.post {
            setLanguage(checkedId)
            clearAll()
        }
    }

    // candidate items listener
    override fun onItemClick(item: String, view: View) {
        callback?.result(item)
        clearAll()
    }
}
