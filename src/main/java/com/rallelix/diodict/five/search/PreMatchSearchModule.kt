package com.rallelix.diodict.five.search

import com.rallelix.diodict.common.define.CodeBlock
import com.rallelix.diodict.common.util.DictString
import com.rallelix.diodict.common.util.lang.CharacterInfo
import com.rallelix.diodict.engine.EngineManager

object PreMatchSearchModule {

    /**
     * 등록된 사전별로 사전단어 ∋ 검색어 여부를 판별한다.
     * 사용자가 입력한 검색어를 앞에서 부터 한글자씩 비교하면서 startWith와 유사하게 판단한다.
     * 1. 대소문자 구별하지 않고 비교하고
     * 2. 공백(\u0020|\u00A0|\u1680|\u2000|\u2001|\u2002|\u2003|\u2004|\u2005|\u2006|\u2007|\u2008|\u2009|\u200A|\u202F|\u205F|\u3000)은 비교를 건너뛴다.(단, 마지막 글자 제외)
     * @param resultKeyword   사전에 등록된 단어
     * @param searchWord   사용자가 입력한 검색어
     */
    fun startsWith(resultKeyword: String, searchWord: String): Boolean {
        var dictIdx = 0
        // Indexes step by UTF-16 unit, so a surrogate pair in either string is read twice, once
        // from each half.
        for (sIdx in 0 until searchWord.length) {
            //사전단어가 검색어보다 먼저 끝난 경우
            if(dictIdx >= resultKeyword.length) {
                // sIdx is always below the length inside the loop, so a dictionary word shorter
                // than the search word returns false.
                return sIdx == searchWord.length
            }

            val sCodePoint = searchWord.codePointAt(sIdx)
            var dCodePoint = resultKeyword.codePointAt(dictIdx)
            //사용자가 입력한 검색어에 포함된 공백은 무시한다.(단, 마지막 글자를 공백으로 입력한 경우 제외)
            if(sIdx < searchWord.length - 1 && sCodePoint.toChar().isWhitespace()) {
                continue
            }

            // 사전단어의 글자가 코드 블럭에 속하지 않고 검색어의 글자는 속하는 경우, 사전단어의 글자를 건너뛴다
            while(isNoBlock(dCodePoint)  && !isNoBlock(sCodePoint)) {
                dictIdx += 1
                if(dictIdx >= resultKeyword.length) {
                    return sIdx == searchWord.length
                }
                dCodePoint = resultKeyword.codePointAt(dictIdx)
            }

            // 대소문자 구별 없이 비교하고, 다르면 정규화한 글자로 비교한다
            when(compareChars(dCodePoint, sCodePoint)) {
                // Only equality moves on; any nonzero comparison ends the match.
                0 -> dictIdx += 1
                else -> return false
            }
        }

        // 검색어 전체가 사전단어의 앞부분과 일치한 경우
        return true
    }

    /**
     * codePoint1, codePoint2를 소문자로 바꾼 글자가 같으면 0 리턴,
     * 다른 경우 정규화한 문자열끼리 비교한 결과를 리턴.
     */
    private fun compareChars(codePoint1: Int, codePoint2: Int): Int {
        val char1 = Character.toLowerCase(codePoint1)
        val char2 = Character.toLowerCase(codePoint2)

        return if (char1 == char2) {
            0
        } else {
            // Falls back to normalized strings, so katakana matches hiragana, traditional Chinese
            // matches simplified, and accented Latin letters can match plain ones.
            char1.normalizeChar().compareTo(char2.normalizeChar())
        }
    }

    // 특정 글자가 어떤 코드 블럭에도 속하지 않는 경우
    private fun isNoBlock(codePoint: Int) =
        (CharacterInfo.getCodeBlock(codePoint, true) == CodeBlock.NONE)

    // 정규화: 가타카나는 히라가나로, 번체 한자는 간체로, 그 외는 라틴 문자 정규화
    private fun Int.normalizeChar(): String {
        return when {
            CharacterInfo.isKatakana(this) -> {
                // toChar keeps only the low 16 bits, so this assumes the code point is in the
                // Basic Multilingual Plane.
                EngineManager.getInstance().getKatakanaToHirakana(this.toChar()).toString()
            }
            CharacterInfo.isChineseWithoutBopomofo(this) -> {
                EngineManager.getInstance().getTraditionalToSimplified(this.toChar()).toString()
            }
            else -> {
                DictString.normalizeLatinChar(this)
            }
        }
    }


}
