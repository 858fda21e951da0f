package com.cylazo.diodict.sdk

import android.text.Spannable
import android.text.SpannableStringBuilder

import com.cylazo.diodict.sdk.verify.FileListManager
import com.rallelix.diodict.common.define.lang.LemmaLang
import com.rallelix.diodict.common.define.powersearch.DBType
import com.rallelix.diodict.common.define.powersearch.DictLanguage
import com.rallelix.diodict.common.setting.DictSettings
import com.rallelix.diodict.common.util.lang.CharacterInfo
import com.rallelix.diodict.common.util.lang.CodeBlockConverter
import com.rallelix.diodict.dbmanager.db.DBInfoBuilder
import com.rallelix.diodict.dbmanager.dictdb.DictDBManager
import com.rallelix.diodict.engine.EngineError
import com.rallelix.diodict.engine.EngineManager
import com.rallelix.diodict.engine.WordListItem
import com.rallelix.diodict.engine.utils.TagConverter
import com.rallelix.diodict.engine.utils.TagRemover
import com.rallelix.diodict.lemma.LemmaManager

import java.io.File
import java.util.ArrayList

/**
 * Sdk 에 dd 엔진 관련 함수들을 위임하여 전달하는 클래스 입니다
 * 1. 제공 기능
 * - 로마자 가져오기
 * - 검색 결과 지속 검색기능
 * - 전체 검색<-
 * - 스펠 체크
 * 
 */
object DioDictSDK {

    private val tagConverter = TagConverter()
    private val tagRemover = TagRemover()
    /**
     * While true, every engine-facing call returns early with a neutral value (null, "", false, an
     * empty list or the input char); nothing in these files ever sets it.
     */
    private var expired = false
    /**
     * Holds only the requested types whose DB file exists on disk, so it can be shorter than the
     * list given to initDictDBList; getDictListByLanguage filters against it.
     */
    private val dictTypes = ArrayList<DBType>()
    private val initSettings = DictSettings.Init()

    /**
     * WordListItem 형식의 변환을 SDKWordListItem 형식으로 변환 해주는 함수
     *
     * @param wordList
     * @return SDKWordListItem 형식으로 Item 이 채워진 ArrayList 로 반환
     */
    private fun toSdkItems(wordList: ArrayList<WordListItem>): ArrayList<SDKWordListItem> {
        fun create(item: WordListItem) = SDKWordListItem(item.dbType, item.keyword, item.suid)

        val sdkList = ArrayList<SDKWordListItem>()

        for (wordListItem in wordList) {
            sdkList.add(create(wordListItem))
        }

        return sdkList
    }

    /**
     * Dd 엔진 종료 호출 하는 함수
     */
    fun closeEngine() {
        // Once expired, the engine is not destroyed here, matching the other guarded calls.
        if (expired) return
        EngineManager.destroy()
    }

    /**
     * 해당 문자열의 첫번째 글자로 지원 가능한 dictLanguage 리스트를 반환 하는 함수
     *
     * @param word
     * @return 해당 문자열이 포함된 사전 DB 지원 언어를 반환
     */
    fun codePageToLanguageList(word: String): List<DictLanguage> {
        // Only the first character decides the code block, so a mixed-script word is classified by
        // its first letter alone.
        val codeBlock = CharacterInfo.getCodeBlockInFirstChar(word, false)
        return CodeBlockConverter.convertCodeBlockToDictLang(codeBlock)
    }

    /**
     * 검색을 위한 dict db list 의 파일 이름을 가져오는 함수
     *
     * @param dbType DB type
     * @return json 에 명시 된 파일 이름 반환
     */
    fun getDBFileName(dbType: DBType): ArrayList<String> {
        return FileListManager.getDBRequireFileList(dbType)
    }

    /**
     * 해당 문자열의 첫번째 글자로 지원 가능한 dbType 리스트를 반환 하는 함수
     *
     * @param word
     * @return 설치된 사전 DB 중지 지원 언어에 해당 하는 사전DB 타입을  반환
     */
    fun getDictListByLanguage(word: String): List<DBType> {
        val dictList = codePageToLanguageList(word)
        return DioDictSDK.dictTypes.filter { dbType ->
            dictList.contains(DictDBManager.getSourceLanguage(dbType))
        }
    }

    /**
     * dbType 사전 명 국제화 된 id 를 반환 하는 함수
     *
     * @param dbType
     * @return 해당 사전 DB type 의 명을 반환한다.
     */
    fun getDictName(dbType: DBType): Int? {
        return DictDBManager.getDictNameRes(dbType)
    }

    /**
     * 가타카나 -> 히라가나로 변환
     *
     * @param c
     * @return
     */
    fun getKatakanaToHirakana(c: Char): Char {
        if (expired) return c
        return EngineManager.getInstance().getKatakanaToHirakana(c)
    }

    /**
     * dbType 에 해당 하는 로마자 추출 리스트를 반환하는 함수
     *
     * @param dbType
     * @param word   검색어
     * @return 로마자 추출 리스트를 반환
     */
    fun getLemmaWord(dbType: DBType, word: String): ArrayList<String>? {
        if (expired) return null
        if(word.isEmpty()) return null
        // DEL_MAX marks a type with no known source language; lemma lookup is skipped rather than
        // converting that sentinel.
        val lang = DictDBManager.getSourceLanguage(dbType).takeIf {
            it != DictLanguage.DEL_MAX
        } ?: return null
        return LemmaManager.getLemmaWord(word, LemmaLang.convert(lang))
    }

    /**
     * language 에 해당 하는 로마자 추출 리스트를 반환하는 함수
     *
     * @param language
     * @param word 검색어
     * @return 로마자 추출 리스트를 반환
     */
    fun getLemmaWord(language: DictLanguage, word: String): ArrayList<String>? {
        if (expired) return null
        if(word.isEmpty()) return null
        return LemmaManager.getLemmaWord(word, LemmaLang.convert(language))
    }

    /**
     * dbType 에 해당하는 뜻 common 영역 반환하는 함수
     *
     * @param dbType
     * @param suid      파라미터 값
     * @return html 태그 문자열 반환
     */
    fun getMeaningCommon(dbType: DBType, keyword: String, suid: Int): String? {
        if (expired) return null
        // A blank HTML result is reported as null so callers need only one check for "no meaning".
        return EngineManager.getInstance().getMeaningOutByHTML(keyword, suid, dbType)?.takeIf {
            it.isNotBlank()
        }
    }

    /**
     * dbType 에 해당하는 뜻 TextView 에 맞춰서 반환하는 함수
     *
     * @param dbType
     * @param suid      파라미터 값
     * @return 스팬 문자열 반환
     */
    fun getMeaningTextView(dbType: DBType, keyword: String, suid: Int): Spannable? {
        if (expired) return null
        var spanMeaning: CharSequence? = null
        val meaning = EngineManager.getInstance().getMeaning(keyword, suid, dbType)
        // The meaning must be loaded into tagConverter first; keyFieldSpan and meanFieldSpan are
        // read from that shared state, so calls are not independent across threads.
        if (meaning != null && tagConverter.loadMeaning(meaning, dbType)) {
            spanMeaning = tagConverter.meanFieldSpan
            if (spanMeaning!!.isNotEmpty()) {
                val spanKeyword = SpannableStringBuilder()
                val spanSplit = SpannableStringBuilder()
                val spanResult = SpannableStringBuilder()
                spanKeyword.append(tagConverter.keyFieldSpan)
                spanSplit.append(tagConverter.meanFieldSpan)
                // The result is the keyword span, a newline, then the meaning span.
                spanResult.append(spanKeyword).append("\n").append(spanSplit)
                return spanResult
            }
        }
        return null
    }

    /**
     * @param keyword
     * @param suid
     * @param dbType
     * @return Preview 스트링 반환
     */
    fun getPreview(keyword: String, suid: Int, dbType: DBType): String {
        if (expired) return ""
        var meaning = EngineManager.getInstance().getMeaning(keyword, suid, dbType)
        if (meaning == null || meaning.isEmpty()) {
            return ""
        }

        val spanKeyword = "%M"
        // Text before the first "%M" marker is dropped; if there is no marker the whole meaning is
        // kept.
        val firstIndex = meaning.indexOf(spanKeyword)

        if (firstIndex >= 0) {
            meaning = meaning.substring(firstIndex)
        }

        if (meaning == null || meaning.isEmpty()) {
            return ""
        }

        // The preview is cut at the first whitespace at or after index 500 so no word is split;
        // e.g. a 900-char text whose char 500 is mid-word and whose next space is at 507 becomes
        // 507 chars. Text of 500 chars or fewer is kept whole.
        var previewIndex = 500
        if (meaning.length > previewIndex) {
            while (previewIndex < meaning.length && !Character.isWhitespace(meaning[previewIndex])) previewIndex++
            meaning = meaning.substring(0, previewIndex)
        }

        // Tags are removed after cutting, so the final length may be under 500 and a cut tag may
        // be left partial.
        meaning = tagRemover!!.convertTags(meaning, true)


        return meaning!!
    }

    /**
     * dbType/suid 에 해당하는 발음 문자열 반환하는 함수
     *
     * @param dbType
     * @param suid      파라미터 값
     * @return 검색어와 발음기호가 동일할 경우 "" 반환
     */
    fun getPronounce(keyword: String, suid: Int, dbType: DBType): String? {
        if (expired) return null
        var pronounceData: String? = null
        pronounceData = EngineManager.getInstance().getMeaningData(keyword, suid, dbType, false)
        if (pronounceData != null) {
            pronounceData = tagRemover!!.convertTags(pronounceData, true)
            // A pronunciation already contained in the keyword adds nothing, so "" is returned;
            // null still means the engine had no data.
            if (keyword.contains(pronounceData!!)) {
                pronounceData = ""
            }
        }
        return pronounceData
    }

    /**
     * DD 엔진에서 검색결과 리스트를 반환 하는 함수
     * SDKWordListItem 의 dbType 별로 추가한 리스트 형식으로 반환
     */
    fun getSearchResultList(): ArrayList<SDKWordListItem> {
        if (expired) return ArrayList()
        val wordResultList = EngineManager.getInstance().getWordResultList()
        return toSdkItems(wordResultList)
    }

    /**
     * dbType에 해당하는 출발 언어를 반환
     *
     * @param dbType
     * @return dbType 에 해당하는 출발 언어를 반환
     */
    fun getSourceLanguage(dbType: DBType): DictLanguage? {
        val lang = DictDBManager.getSourceLanguage(dbType)
        return if (lang == DictLanguage.DEL_MAX) {
            null
        } else lang
    }

    /**
     * @param dbType
     * @param word
     * @return 동일 언어에서 spell check (오타수정) 키워드 추출 리스트를 반환하는 함수
     */
    fun getSpellCheckKeywords(dbType: DBType, word: String): ArrayList<String>? {
        if (expired) return null
        val lang = DictDBManager.getSourceLanguage(dbType)
        // DEL_MAX is passed through and rejected by the overload below.
        return DioDictSDK.getSpellCheckKeywords(lang, word)
    }

    /**
     * @param language
     * @param word
     * @return 동일 언어에서 spell check (오타수정) 키워드 추출 리스트를 반환하는 함수
     */
    fun getSpellCheckKeywords(language: DictLanguage, word: String): ArrayList<String>? {
        if (expired) return null
        if (language == DictLanguage.DEL_MAX) {
            return null
        }

        // The result list is read only after searchSpellCheck succeeds; on failure null is
        // returned, not an empty list.
        return if (EngineManager.getInstance().searchSpellCheck(word, language)) {
            EngineManager.getInstance().getSpellCheckResultList()
        } else null
    }

    /**
     * dbType에 해당하는 대상 언어를 반환
     *
     * @param dbType
     * @return dbType 에 해당하는 대상 언어를 반환
     */
    fun getTargetLanguage(dbType: DBType): DictLanguage? {
        val lang = DictDBManager.getTargetLanguage(dbType)
        return if (lang == DictLanguage.DEL_MAX) {
            null
        } else lang
    }

    /**
     * 전체 검색결과 리스트를 반환
     * SDKWordListItem 의 dbType 별로 추가한 리스트 형식으로 반환
     *
     * @return 전체 검색결과 리스트를 SDKWordListItem 형식으로 반환
     */
    fun getTotalSearchResultList(): ArrayList<SDKWordListItem> {
        if (expired) return ArrayList()
        val wordResultList = EngineManager.getInstance().getTotalResultList()
        return toSdkItems(wordResultList)
    }

    /**
     * 일본어 중국어 간체자 <-> 번체자 변환 고려(중국어 간체 <-> 번채, 일본어 신자체 <-> 구자체)
     *
     * @param c
     * @return
     */
    fun getTraditionalToSimplified(c: Char): Char {
        if (expired) return c
        return EngineManager.getInstance().getTraditionalToSimplified(c)
    }

    /**
     * @param dbType
     * @return 사전 DB 제작사 vendor String 값을 반환
     */
    fun getVendorName(dbType: DBType): String {
        val vendor = DictDBManager.getContentsVendor(dbType)
        return vendor.value
    }

    /**
     * 사전 DB 와 icu DB 경로를 초기화 하는 함수, 사전 DB 의 경우 json 파일의 path value 앞에 붙음.
     * JSON 과 DB 위치는 동일 경로에 위치 해야 함.
     *
     * @param rootPath
     * @param dbFolderName
     */
    fun initDBPath(rootPath: String, dbFolderName: String) {
        // Call order matters: the spell-check folder and ICU path are built from DictSettings full
        // paths, which depend on the root and folder names set just above.
        initSettings.apply {
            setRootPath(rootPath)
            setDBFolderName(dbFolderName)
            setIsB2C(false)
            setDictionaryDBFolderName(null)
            setSpellCheckDBFolderName(DictSettings.getDBFullPath())
            setIcuPath(DictSettings.getDownloadDBFullPath() + "icudt52l.dat")
        }
    }

    /**
     * 엔진에서 읽을 사전 DB List 를 초기화 하는 함수
     * json 으로 부터 DBType 에 해당하는 정보를 읽어와서 해당되는 DB 가 존재 할 경우에만 List 를 추가 함
     * 입력 받은 리스트의 size 와 실제 설치된 dict db 의 size 가 다를 수 있음. (db 가 없을 경우에는 xml 에서 읽어와도 db 가 없기 때문에 DBInfoBuilder 에서 파일이 없으면 skip 하기 때문)
     *
     * @param dbTypeList
     * @return
     */
    fun initDictDBList(dbTypeList: ArrayList<DBType>): Boolean {
        if (expired) return false
        // The old list is cleared first, so a call that returns false leaves dictTypes empty.
        dictTypes.clear()
        val supportDBList = DBInfoBuilder.SupportDictDBFiles()

        for (type in dbTypeList) {
            // Only the first required file name per type is registered; getDBRequireFileList must
            // return at least one entry or this throws.
            val name = FileListManager.getDBRequireFileList(type)[0]
            supportDBList.add(type, name)
        }

        val dbInfoBuilder = DBInfoBuilder()

        // Check json file & Create DBInfo
        val hashTempDBInfoHash = dbInfoBuilder.makeDBInfo(supportDBList)
        // An empty result means no DB info could be built; the manager is then left uninitialised.
        if (hashTempDBInfoHash.isEmpty()) {
            return false
        }

        DictDBManager.initDBManager(hashTempDBInfoHash)

        supportDBList.forEach {
            // A type is exposed only if its file exists under the dictionary DB path, since
            // DBInfoBuilder skips missing files.
            val path = DictSettings.getDictDBPath() + it.value
            // db 가 없을 경우에는 xml 에서 읽어와도 db 가 없기 때문에 DBInfoBuilder 에서 파일이 없으면 skip 함
            if (File(path).exists()) {
                dictTypes.add(it.key)
            }
        }

        return true
    }

    /**
     * 로마자 추출을 위한 초기화.
     * false 로 동작 시킬 경우에는 로마자 추출을 사용하지 않아야함
     */
    fun initLemma(useOriginSearch: Boolean) {
        initSettings.setUseLemma(useOriginSearch)
    }

    /**
     * 로마자 추출을 위한 각 언어별 DB 등록.
     * 입력 받은 리스트의 size 가 0 일 경우 false 를 넘김
     * 해당 언어의 DB 가 없거나 이상할 경우에는 추출이 제대로 동작하지 않음
     */
    fun initLemmaDBList(languages: ArrayList<LemmaLang>): Boolean {
        if (languages.isEmpty()) {
            return false
        }

        // Languages with no known path are skipped silently and still count toward the true
        // result.
        languages.forEach { lang ->
            FileListManager.getLemmaLanguagePath(lang)?.let { path ->
                initSettings.setLemmaPath(lang, DictSettings.getLemmaDBFullPath() + path)
            }
        }

        // This overwrites any ICU path set by initDBPath, so the later of the two calls wins.
        initSettings.setIcuPath(DictSettings.getLemmaDBFullPath() + "icudt52l.dat")
        return true
    }


    fun isExpired(): Boolean {
        return expired
    }

    /**
     * code block 이 지원 가능한 언어인지 확인하는 함수
     *
     * @param word
     * @return code block 이 지원 가능할 경우 true 반환, 불가능할 경우 false 반환
     */
    fun isSupportCodeBlockLanguage(word: String): Boolean {
        val list = codePageToLanguageList(word)
        return list.isNotEmpty()
    }

    /**
     * DD 엔진 loadLibrary 호출 하는 함수
     * 엔진 DB 초기화
     *
     * @return 엔진 등록(사전 DB, icu등)이 에러 없이 등록 된 경우 true 반환
     */
    fun loadLibrary(): Boolean {
        val nError = EngineManager.getInstance().loadLibrary()

        // Native engine init runs only after the library loaded without error.
        if (nError != EngineError.NONE)
            return false    // Return error!

        return EngineManager.getInstance().initNativeEngine() == EngineError.NONE
    }

    /**
     * if (isNext == true) call searchWordNext(),
     * else call searchWord()
     *
     * @param dbType
     * @param word
     * @param resultSize
     * @param isNext
     * @return
     */
    fun searchWord(dbType: DBType, word: String, resultSize: Int, isNext: Boolean): Boolean {
        if (expired) return false
        // searchWordNext continues the previous result list, so it should follow a searchWord on
        // the same word and dbType.
        return if (isNext)
            EngineManager.getInstance().searchWordNext(word, dbType, resultSize)
        else
            EngineManager.getInstance().searchWord(word, dbType, resultSize)
    }

    /**
     * dd 엔진에서 tag convert 해주는 클래스는 사용자가 모듈만 import 해서 사용 할 시
     * 별도 theme color 가 없이 사용 되기 때문에, R.color.xxxx 가 아닌 직접 color 값을 주어 줌
     * format : 0xffd5d2cb
     */
    fun setThemeTextView(colorKeyword: Int, colorPronoun: Int, colorPart: Int, colorFrequency: Int,
                         colorNumbering1: Int, colorNumbering2: Int, colorNumbering3: Int, colorNumbering4: Int, colorExample: Int,
                         colorIdiom: Int) {
        if (expired) return
        tagConverter.setTheme(colorKeyword, colorPronoun, colorPart, colorFrequency,
            colorNumbering1, colorNumbering2, colorNumbering3, colorNumbering4, colorExample, colorIdiom)
    }

    /**
     * @param dbType
     * @param word
     * @param maxResultSize
     * @return
     */
    fun totalSearchWord(dbType: DBType, word: String, maxResultSize: Int): Boolean {
        if (expired) return false

        // If the direct search finds nothing, only the first lemma form is tried as a fallback.
        val searchTotal = EngineManager.getInstance().searchTotal(word, dbType, maxResultSize)
        if (searchTotal) {
            return searchTotal
        }

        val lemmaWords = getLemmaWord(DictDBManager.getSourceLanguage(dbType), word)
        if (lemmaWords != null && lemmaWords.size > 0) {
            // 로마자 제거된 keyword 로 재 검색
            return EngineManager.getInstance().searchTotal(lemmaWords[0], dbType, maxResultSize)
        }
        return false
    }
}
