package com.rallelix.diodict.common.util

import com.rallelix.diodict.common.define.CodeBlock
import com.rallelix.diodict.common.util.lang.CharacterInfo
import java.text.Normalizer

object DictString {
    private val fullWidthQuestionMark: CharArray = charArrayOf('\uFF1F')
    private val fullWidthAsterisk: CharArray = charArrayOf('\uFF0A')
    private val wildcardChars = charArrayOf(
        '?',
        *fullWidthQuestionMark,
        '*',
        *fullWidthAsterisk
    )
    private val superscriptDigits: CharArray = charArrayOf(
        '\u2070', '\u2071', '\u2072', '\u2073', '\u2074',
        '\u2075', '\u2076', '\u2077', '\u2078', '\u2079',
        '\u00B9', '\u00B2', '\u00B3'
    )
    /**
     * These are the code points 9332 through 9351, taken as chars.
     */
    private val parenthesizedDigits: Array<Char> = (9332..9351).toList().map { it.toChar() }.toTypedArray()
    private val bracketPairs = hashMapOf(
        '(' to ')',
        '[' to ']'
    )
    private val exceptionCodePoints: Set<Int> = setOf(0x40, 0x2103, 0x2126)
    private val lengthMarks: Set<Char> = setOf('\u02D0')
    private val zeroWidthChars = charArrayOf('\u200B', '\u200D', '\uFEFF')
    private val separators = listOf(
        "[", "\u2027", "/", "|",
        ",", "[", "]", "\u00B7"
    )
    private val latinCharMap = hashMapOf(
        170 to 'a', 186 to 'o', 216 to 'O',
        223 to 's', 248 to 'o', 272 to 'D', 273 to 'd',
        295 to 'h', 305 to 'i', 321 to 'L', 322 to 'l',
        384 to 'b', 402 to 'f', 511 to 'o', 549 to 'z',
        593 to 'a', 609 to 'g', 648 to 't', 7263 to 'a',
        7264 to 'A', 7265 to 'o', 7266 to 'u', 7267 to 'U',
        7268 to 'O', 8319 to 'n', 57521 to 'r', 57530 to 'a',
        57531 to 'e', 57532 to 'o', 57533 to 't'
    )

    // 설명 : 입력 단어가 와일드카드 문자('?', '*', '？', '＊')를 포함하고 있는지 확인하고 그 위치를 반환한다.
    // 매개변수 :
    //  word : 와일드카드 위치를 찾을 대상 문자열
    // 반환값 :
    //  Int : 처음 발견된 와일드카드 문자의 인덱스 위치 또는 -1이 반환된다.
    fun getIndexOfWildcardCharacter(word: String): Int {
        if (word.isEmpty()) {
            return -1
        }

        val index = word.indexOfAny(wildcardChars)
        if (index >= 0) {
            return index
        }

        return -1
    }

    // 설명 : 입력 단어가 괄호로 끝나면 괄호 안의 발음표기 부분을 추출한다.
    // 매개변수 :
    //  word : 발음표기 형태로 변환할 단어
    // 반환값 :
    //  String : 추출된 발음표기 문자열이 반환된다. 추출할 수 없거나 공백이면 입력 단어가 그대로 반환된다.
    fun getPronWord(word: String): String {
        // An empty word is returned as it is.
        val lastChar = word.lastOrNull() ?: return word
        bracketPairs.keys.forEach {
            if (bracketPairs[it] == lastChar) {
                if (word.contains(it) && word.contains(bracketPairs[it]!!)) {
                    // The first opening bracket and the first closing bracket are used, so for
                    // nested or repeated pairs the extracted text can be cut short.
                    val pw = word.substring(word.indexOf(it) + 1, word.indexOf(bracketPairs[it]!!))
                    if (pw.isNotBlank()) {
                        return pw
                    }
                }

                return word
            }
        }

        return word
    }

    // 설명 : 입력 단어에서 전각 와일드카드문자('？', '＊')를 반각 문자(?, *)로 변환한다.
    // 매개변수 :
    //  word : 와일드카드 문자를 변환할 대상 문자열
    // 반환값 :
    //  String : 변환된 전각 와일드카드 문자가 있다면 반각 와일드카드 문자로 변환이된다. 없다면 입력 문자열이 그대로 반환된다.
    fun getWordForWildCharacter(word: String): String {
        fullWidthQuestionMark.forEach {
            if (word.contains(it)) {
                // This returns after the first kind of wildcard is replaced, so a word holding
                // both '？' and '＊' keeps its '＊'.
                return word.replace(it, '?')
            }
        }

        fullWidthAsterisk.forEach {
            if (word.contains(it)) {
                return word.replace(it, '*')
            }
        }

        return word
    }

    // 설명 : 단어의 시작과 끝에서 코드 블록이 없는 문자를 제거한다.
    fun normalizeHyperSearchWord(selectText: String): String {
        return stripTrailingNonCjk(stripLeadingNonCjk(selectText, false), false)
    }

    // 설명 : 기본 단어 정규화 로직을 처리한다.
    // 매개변수 :
    //  keyword : 정규화할 대상 문자열
    //  usePronWord : 괄호 안의 발음표기 부분을 사용할지 여부
    // 반환값 :
    //  String : 정규화된 문자열을 반환한다.
    fun normalizeKeyword(keyword: String, usePronWord: Boolean = false): String {
        if (usePronWord) {
            return normalizeLatin(removeOtherBracket(getPronWord(keyword)).trim())
        }

        var word = removeSuperscriptDigits(keyword.trim()).trim()
        word = removeOtherBracket(removePronBracket(removeParenthesizedDigits(word))).trim()
        // Each strip step falls back to the untrimmed word when it would leave only blanks, so a
        // word made only of characters with no code block survives the strip instead of turning
        // empty.
        word = stripLeadingNonCjk(word, true).trim().ifBlank { word.trim() }
        word = stripTrailingNonCjk(word, true).trim().ifBlank { word.trim() }

        return normalizeLatin(word.trim()).trim().ifBlank { word.trim() }.let {
            removeLengthMarks(it.trim())
        }
    }

    // 설명 : 특수 라틴 문자를 기본 라틴 문자로 변환한다.
    // 매개변수 :
    //  codePoint : 변환할 문자 코드
    // 반환값 :
    //  String : 변환할 수 있다면 변환한 문자를, 아니면 입력 코드를 문자열로 변환해서 반환한다.
    fun normalizeLatinChar(codePoint: Int): String {
        var c = StringBuffer().appendCodePoint(codePoint).toString()
        if (CharacterInfo.isLatin(codePoint)) {
            // Entries in the table are letters that NFD doesn't break into a base letter plus
            // marks, such as 'ø' (248) giving 'o'.
            c = if (latinCharMap.containsKey(codePoint)) {
                latinCharMap[codePoint].toString()
            } else if (Normalizer.isNormalized(c, Normalizer.Form.NFD)) {
                return c
            } else {
                // Only the first char of the NFD form is kept, which is the base letter without
                // its combining marks, as in 'é' giving "e".
                Normalizer.normalize(c, Normalizer.Form.NFD)[0].toString()
            }
        }

        return c
    }

    // 설명 : TTS용 문자열에서 폭 없는 문자와 구분 기호를 제거한다.
    // 매개변수 :
    //  keyword : 문자를 제거할 대상 문자열
    // 반환값 :
    //  String : 제거된 문자열이 반환된다. 결과가 공백이면 입력 문자열이 그대로 반환된다.
    fun normalizeTTSText(keyword: String): String {
        var text = keyword
        // The joined chars are placed inside a regex character class, so any one of them matches.
        val strippedText = keyword.replace("[${zeroWidthChars.joinToString("")}]".toRegex(), "")

        val str = StringBuffer()
        // Separators are compared as one-char strings because the list holds strings.
        val filteredList = strippedText.indices.map { strippedText[it] }.filter { !separators.contains(it.toString()) }

        filteredList.forEach {
            str.append(it)
        }

        if (str.isNotBlank()) {
            text = str.toString()
        }

        return text
    }

    private fun normalizeLatin(word: String) : String {
        val str = StringBuffer()
        word.indices.forEach {
            // The index is a char index, so the low half of a surrogate pair is skipped after the
            // full code point has been appended.
            if (it > 0 && Character.isLowSurrogate(word[it]) && Character.isHighSurrogate(word[it - 1])) return@forEach
            str.append(normalizeLatinChar(word.codePointAt(it)))
        }

        return str.toString()
    }

    fun removeOtherBracket(word: String): String {
        var wordBuffer = word
        val sb = StringBuffer(wordBuffer)

        removeBracketSpan('\uFF08', '\uFF09', sb)
        removeBracketPair('\u3008', '\u3009', sb)

        val codeBlock = CharacterInfo.getCodeBlockInFirstChar(word, false)

        // For a word that starts with Chinese, only the 《》 marks are dropped and the title inside
        // is kept. Otherwise the whole span is cut.
        if (codeBlock == CodeBlock.CHINESE) {
            removeBracketPair('\u300A', '\u300B', sb)
        } else {
            removeBracketSpan('\u300A', '\u300B', sb)
        }

        removeBracketSpan('\u300C', '\u300D', sb)

        // When removing brackets leaves nothing but blanks, the original word is returned.
        if (sb.isNotBlank()) {
            wordBuffer = sb.toString()
        }

        return wordBuffer
    }

    fun removePronBracket(word: String): String {
        var pronBoxBuffer = word
        val sb = StringBuffer(word)

        bracketPairs.keys.forEach { startChar ->
            val endChar = bracketPairs[startChar]!!

            // A bracket at the very start keeps its content: only the two bracket chars are
            // removed, so "(abc)" becomes "abc" rather than empty.
            if (sb.indexOf(startChar) == 0) {
                removeBracketPair(startChar, endChar, sb)
            }

            if (!sb.contains(startChar)) {
                return@forEach
            }

            val startBracketCount = sb.filter { it == startChar }.count()
            val endBracketCount = sb.filter { it == endChar }.count()

            // When the counts differ, the brackets of this kind are left alone, because matching
            // them could delete unbalanced text.
            if (startBracketCount != endBracketCount) {
                return@forEach
            }

            // 짝이 맞는 괄호는 괄호 안의 내용까지 함께 제거한다.
            while (sb.filter { it == endChar }.count() > 0) {
                val end = sb.indexOf(endChar) + 1
                val begin = sb.substring(0, end).lastIndexOf(startChar)
                if (begin < 0) break
                sb.delete(begin, end)
            }
        }

        if (sb.isNotBlank()) {
            pronBoxBuffer = sb.toString()
        }

        return pronBoxBuffer
    }


    private fun removeLengthMarks(word: String): String {
        var str = word
        lengthMarks.forEach {
            str = str.replace(it.toString(), "")
        }

        return str
    }

    /**
     * This strips from the end by reversing, running the leading strip and reversing back.
     * Reversing splits surrogate pairs, so astral characters at the end are tested by their
     * halves.
     */
    private fun stripTrailingNonCjk(word: String, hasException: Boolean): String = stripLeadingNonCjk(word.reversed(), hasException).reversed()

    // 코드 블록이 있는 첫 문자가 나올 때까지 앞쪽 문자를 제거한다.
    private fun stripLeadingNonCjk(word: String, hasException: Boolean): String {
        val result = StringBuffer(word)

        for (index in word.indices) {
            // The index moves one char at a time, so for a surrogate pair the low half is also
            // read on its own and tested as a separate code point.
            val codePoint = word.codePointAt(index)
            if (CharacterInfo.getCodeBlock(codePoint, true) != CodeBlock.NONE) break

            if (!(hasException && exceptionCodePoints.contains(codePoint))) {
                // This deletes the first matching character in the buffer, not the one at this
                // index. The result is the same because every earlier character was also a leading
                // one or was kept as an exception.
                result.deleteCharAt(result.indexOf(StringBuffer().appendCodePoint(codePoint).toString()))
            }
        }

        return result.toString()
    }

    // 괄호가 단어 전체를 감싸면 괄호만, 아니면 괄호와 그 안의 내용을 제거한다.
    private fun removeBracketSpan(startBracket: Char, endBracket: Char, buffer: StringBuffer) {
        if (!buffer.contains(startBracket) || !buffer.contains(endBracket)) {
            return
        }

        if (buffer.indexOf(startBracket) == 0 && buffer.indexOf(endBracket) == buffer.length - 1) {
            removeBracketPair(startBracket, endBracket, buffer)
        } else {
            // Everything from the first opening bracket through the first closing bracket is cut.
            // If the closing bracket comes first, delete throws.
            buffer.delete(buffer.indexOf(startBracket), buffer.indexOf(endBracket) + 1)
        }
    }

    // 괄호 문자만 제거하고, 여는 괄호가 맨 앞이 아니면 그 자리에 공백을 넣는다.
    private fun removeBracketPair(startBracket: Char, endBracket: Char, buffer: StringBuffer) {
        val startIndex = buffer.indexOf(startBracket)
        if (startIndex < 0) return

        val endIndex = buffer.indexOf(endBracket)
        if (endIndex < 0) return

        buffer.deleteCharAt(startIndex)
        // The end index is looked up again because deleting the start bracket moved every later
        // char left by one.
        buffer.deleteCharAt(buffer.indexOf(endBracket))

        if (startIndex > 0) {
            // A space takes the opening bracket's place so the words on either side don't run
            // together, as in "ab(c)" giving "ab c".
            buffer.insert(startIndex, ' ')
        }
    }


    private fun removeParenthesizedDigits(word: String): String {
        val str = word.replace("[${parenthesizedDigits.joinToString("")}]".toRegex(), "")
        if (str.isNotBlank()) {
            return str
        }

        return word
    }

    private fun removeSuperscriptDigits(word: String): String {
        val str = word.replace("[${superscriptDigits.joinToString("")}]".toRegex(), "")
        if (str.isNotBlank()) {
            return str
        }

        return word
    }
}
