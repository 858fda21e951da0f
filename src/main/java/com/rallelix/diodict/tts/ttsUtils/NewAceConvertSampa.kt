/*
 * Turns a dictionary pronunciation string into a stress-marked phoneme string of mostly ASCII
 * symbols such as "@", "{" and "dZ", with convertTTSPron as the entry point. It first checks a
 * table of fixed exceptions. It then loads the text into the shared convPron buffer and runs a
 * fixed chain of private passes over it: tag, bracket and separator stripping, removal of
 * punctuation, Hangul and digits, folding of letter variants, splitting accented vowels into a
 * mark placed before the vowel, i/u and e adjustments, diphthong and symbol replacement, and a
 * default primary stress. Each pass reads convPron and either edits it in place or replaces it, so
 * the passes depend on their order and on one conversion running at a time per instance.
 */
package com.rallelix.diodict.tts.ttsUtils

import android.util.SparseArray
import android.util.SparseIntArray
import com.rallelix.diodict.tts.wrapper.DictConvert

class NewAceConvertSampa : DictConvert {

    /**
     * Working buffer shared by every pass and assigned by convertTTSPron before any pass runs.
     * Several passes replace it with a new builder instead of editing it, so code must reread the
     * field rather than keep an earlier reference.
     */
    private lateinit var convPron: StringBuilder
    /**
     * Per-character table used by changeVowel. Besides vowels, it folds uppercase and alternate
     * letter forms to one lowercase letter (for example 'B' to 'b' and 'ã' to 'a') and turns ':'
     * into the length mark 'ː'.
     */
    private lateinit var vowelMap: SparseArray<Char>
    /**
     * Maps precomposed acute vowels to their base letter; changeTone then appends U+0301 after it,
     * and toneMapGrave does the same with U+0300.
     */
    private lateinit var toneMapAcute: SparseArray<Char>
    private lateinit var toneMapGrave: SparseArray<Char>
    /**
     * Maps each opening bracket to its closing bracket; removeSpecialChar uses it to decide which
     * characters lie inside brackets.
     */
    private lateinit var bracketMap: SparseIntArray
    /**
     * Single-character replacements applied by changeReplaceName; a character with no entry is
     * copied unchanged.
     */
    private lateinit var pronMap: SparseArray<String>
    /**
     * Whole pronunciation strings that convertTTSPron answers directly, returning the stored value
     * without running any pass.
     */
    private lateinit var ttsExceptionMap: HashMap<String, String>
    /**
     * Checked by endStress; with the single entry "@", a result that contains "@" gets no default
     * stress mark.
     */
    private lateinit var discardedWords: ArrayList<String>

    companion object {
        // Round and square pairs removed together with their contents by removeTagFromPron;
        // convertTTSPron also uses the square pair to strip enclosing brackets.
        private val bracketArray = arrayOf(
                arrayOf("(", ")"),
                arrayOf("[", "]")
        )

        // Holds the combining grave and acute marks followed by the five lowercase vowels;
        // isRhoticAhead returns false when the character after an 'r' is one of these.
        private val limitTone = String.format("%c%caeiou", 0x0300.toChar(), 0x0301.toChar())
    }

    /**
     * Fills the lookup tables once per instance. convPron is not set here, so a pass called before
     * convertTTSPron would hit an uninitialized lateinit property.
     */
    init {
        vowelMap = android.util.SparseArray<Char>()
        vowelMap.put('a'.toInt(), 'a')
        vowelMap.put('ã'.toInt(), 'a')
        vowelMap.put('\u0252'.toInt(), 'A')
        vowelMap.put('b'.toInt(), 'b')
        vowelMap.put('B'.toInt(), 'b')
        vowelMap.put('d'.toInt(), 'd')
        vowelMap.put('D'.toInt(), 'd')
        vowelMap.put('f'.toInt(), 'f')
        vowelMap.put('F'.toInt(), 'f')
        vowelMap.put('g'.toInt(), 'g')
        vowelMap.put('G'.toInt(), 'g')
        vowelMap.put('\u0261'.toInt(), 'g')
        vowelMap.put('h'.toInt(), 'h')
        vowelMap.put('H'.toInt(), 'h')
        vowelMap.put('i'.toInt(), 'i')
        vowelMap.put('I'.toInt(), 'i')
        vowelMap.put('y'.toInt(), 'i')
        vowelMap.put('\u028F'.toInt(), 'i')
        vowelMap.put('î'.toInt(), 'i')
        vowelMap.put('ĩ'.toInt(), 'i')
        vowelMap.put('j'.toInt(), 'j')
        vowelMap.put('J'.toInt(), 'j')
        vowelMap.put('k'.toInt(), 'k')
        vowelMap.put('K'.toInt(), 'k')
        vowelMap.put('C'.toInt(), 'k')
        vowelMap.put('c'.toInt(), 'k')
        vowelMap.put('l'.toInt(), 'l')
        vowelMap.put('m'.toInt(), 'm')
        vowelMap.put('n'.toInt(), 'n')
        vowelMap.put('ɲ'.toInt(), 'n')
        vowelMap.put('O'.toInt(), 'o')
        vowelMap.put('o'.toInt(), 'o')
        vowelMap.put('p'.toInt(), 'p')
        vowelMap.put('P'.toInt(), 'p')
        vowelMap.put('r'.toInt(), 'r')
        vowelMap.put('R'.toInt(), 'r')
        vowelMap.put('\u02B3'.toInt(), 'r')
        vowelMap.put('s'.toInt(), 's')
        vowelMap.put('S'.toInt(), 's')
        vowelMap.put('t'.toInt(), 't')
        vowelMap.put('θ'.toInt(), 'T')
        vowelMap.put('u'.toInt(), 'u')
        vowelMap.put('v'.toInt(), 'v')
        vowelMap.put('w'.toInt(), 'w')
        vowelMap.put('x'.toInt(), 'x')
        vowelMap.put('z'.toInt(), 'z')
        vowelMap.put('\u03B5'.toInt(), '\u025B')
        vowelMap.put(':'.toInt(), '\u02D0')
        vowelMap.put('\u02D0'.toInt(), '\u02D0')

        toneMapAcute = android.util.SparseArray<Char>()
        toneMapAcute.put('á'.toInt(), 'a')
        toneMapAcute.put('ǽ'.toInt(), 'æ')
        toneMapAcute.put('é'.toInt(), 'e')
        toneMapAcute.put('Í'.toInt(), 'I')
        toneMapAcute.put('í'.toInt(), 'i')
        toneMapAcute.put('ḿ'.toInt(), 'm')
        toneMapAcute.put('ó'.toInt(), 'o')
        toneMapAcute.put('ǿ'.toInt(), 'ø')
        toneMapAcute.put('ú'.toInt(), 'u')
        toneMapAcute.put('ý'.toInt(), 'y')

        toneMapGrave = android.util.SparseArray<Char>()
        toneMapGrave.put('à'.toInt(), 'a')
        toneMapGrave.put('è'.toInt(), 'e')
        toneMapGrave.put('Ì'.toInt(), 'I')
        toneMapGrave.put('ì'.toInt(), 'i')
        toneMapGrave.put('ò'.toInt(), 'o')
        toneMapGrave.put('ù'.toInt(), 'u')
        toneMapGrave.put('ỳ'.toInt(), 'i')

        bracketMap = android.util.SparseIntArray()
        bracketMap.put('('.toInt(), ')'.toInt())
        bracketMap.put('\u300A'.toInt(), '\u300B'.toInt())
        bracketMap.put('\u300E'.toInt(), '\u300F'.toInt())
        bracketMap.put('\u3014'.toInt(), '\u3015'.toInt())
        bracketMap.put('｛'.toInt(), '｝'.toInt())
        bracketMap.put('['.toInt(), ']'.toInt())

        pronMap = SparseArray<String>()
        pronMap.put('a'.toInt(), "A")
        pronMap.put('æ'.toInt(), "{")
        pronMap.put('ç'.toInt(), "k")
        pronMap.put('ɔ'.toInt(), "O")
        pronMap.put('ɪ'.toInt(), "I")
        pronMap.put('\u0250'.toInt(), "@`")
        pronMap.put('ð'.toInt(), "D")
        pronMap.put('ʤ'.toInt(), "dZ")
        pronMap.put('ɛ'.toInt(), "E")
        pronMap.put('ə'.toInt(), "@")
        pronMap.put('ɚ'.toInt(), "@`")
        pronMap.put('\u0265'.toInt(), "ui")
        pronMap.put('ŋ'.toInt(), "N")
        pronMap.put('\u0275'.toInt(), "T")
        pronMap.put('ø'.toInt(), "E")
        pronMap.put('œ'.toInt(), "E")
        pronMap.put('ʃ'.toInt(), "S")
        pronMap.put('ʧ'.toInt(), "tS")
        pronMap.put('ʊ'.toInt(), "U")
        pronMap.put('\u0169'.toInt(), "U")
        pronMap.put('ʌ'.toInt(), "V")
        pronMap.put('ʒ'.toInt(), "Z")
        pronMap.put('ɑ'.toInt(), "A")
        pronMap.put('y'.toInt(), "I")
        // The acute and grave marks that changeTone placed before a vowel become the stress
        // symbols '"' and '%' here.
        pronMap.put('\u0301'.toInt(), "\"")
        pronMap.put('\u0300'.toInt(), "%")

        // A key is found only when it equals the raw pron argument exactly, including brackets,
        // spacing and punctuation.
        ttsExceptionMap = HashMap<String, String>()
        ttsExceptionMap.put("t\u00f3umeind\u00f2umein[p\u00e6\u0300lis]", "t\u00f3umeind\u00f2umein")
        ttsExceptionMap.put(
                "werb\u0251\u0301\u02d0tim \u0251\u02d0k[et] l\u00ect\u0259r\u0251\u0301\u02d0tim\", ni",
                "werb\u0251\u0301\u02d0tim \u0251\u02d0k"
        )
        ttsExceptionMap.put("[z\u02d0, z\u00ed\u02d0z\u00ed\u02d0z\u00ed\u02d0]", "z\u00ed\u02d0z\u00ed\u02d0z\u00ed\u02d0")

        discardedWords = ArrayList<String>()
        discardedWords.add("@") // ***** Only Discarded word
    }

    /**
     * Adds a default primary stress when the text has no stress symbol, then trims it. For
     * example, "kAt" becomes "\"kAt", while "k@t" stays without stress because it contains "@".
     */
    private fun endStress(): String {
        var ret = convPron.toString()
        if (ret != "" && !ret.contains("\"") and !ret.contains("%")) {
            for (iWord in 0 until discardedWords.size) {
                if (ret.contains(discardedWords[iWord])) continue
                ret = "\"" + ret
                break
            }
        }

        // Trims characters at or below a space from both ends, the same test String.trim uses. For
        // an all-blank string, first passes last and the result is empty.
        var first = 0
        var last = ret.length - 1
        var isLetter = false
        while (first <= last) {
            val c = ret[if (isLetter) last else first]
            if (isLetter) {
                if (c <= ' ') {
                    last--
                } else break
            } else {
                if (c <= ' ') {
                    first++
                } else {
                    isLetter = true
                }
            }
        }
        return ret.subSequence(first, last + 1).toString()
    }

    /**
     * Tries to read a multi-character sound at the start of word and appends its replacement to
     * convPron. It returns how many characters after the first the caller must skip, or 0 when
     * nothing was appended. Two-character matches such as "eɪ" to "eI" return 1. R-coloured forms
     * return 2 because they also consume the 'r' checked by isRhoticAhead; for example, "ɪərt"
     * yields "Ir`" and consumes "ɪər".
     */
    private fun convertDiphthong(word: String): Int {
        var retValue = 1

        val curLen = word.length
        val curCharCode = word.codePointAt(0)

        // A single remaining character can never start a match.
        if (1 < curLen) {
            val nextCharCode = word.codePointAt(1)
            if (curCharCode == 'e'.toInt() && nextCharCode == 'ɪ'.toInt()) {
                convPron.append("eI")
            } else if (curCharCode == 'a'.toInt() && nextCharCode == 'ɪ'.toInt()) {
                convPron.append("aI")
            } else if (curCharCode == 'ɔ'.toInt() && nextCharCode == 'ɪ'.toInt()) {
                convPron.append("OI")
            } else if (curCharCode == 'o'.toInt() && nextCharCode == 'ʊ'.toInt() || curCharCode == 'o'.toInt() && nextCharCode == 'u'.toInt()) {
                convPron.append("oU")
            } else if (curCharCode == 'a'.toInt() && nextCharCode == 'ʊ'.toInt()) {
                convPron.append("aU")
            } else if (curCharCode == 'ɪ'.toInt() && nextCharCode == 'ə'.toInt() || curCharCode == 'i'.toInt() && nextCharCode == 'ə'.toInt()) {
                // An r-coloured vowel needs a following 'r' that is itself followed by a character
                // outside limitTone. Otherwise 0 is returned and the caller maps each character on
                // its own.
                if (!isRhoticAhead(word, 1)) return 0
                convPron.append("Ir")
                if (curCharCode == 'ɪ'.toInt()) convPron.append("`")
                retValue = 2
            } else if (curCharCode == 'ə'.toInt() && nextCharCode == 'r'.toInt()) {
                if (limitTone.indexOf(nextCharCode.toChar()) != -1) return 0
                convPron.append("@`")
            } else if (curCharCode == 'a'.toInt() && nextCharCode == 'ː'.toInt()) {
                if (!isRhoticAhead(word, 1)) return 0
                convPron.append("Ar")
                retValue = 2
            } else if (curCharCode == 'ɛ'.toInt() && nextCharCode == 'ə'.toInt()) {
                if (!isRhoticAhead(word, 1)) return 0
                convPron.append("Er")
                retValue = 2
            } else if (curCharCode == 'u'.toInt() && nextCharCode == 'ə'.toInt()) {
                if (!isRhoticAhead(word, 1)) return 0
                convPron.append("Ur")
                retValue = 2
            } else if (curCharCode == 'ə'.toInt() && nextCharCode == 'ː'.toInt()) {
                if (!isRhoticAhead(word, 1)) return 0
                convPron.append("3`")
                retValue = 2
            } else if (curCharCode == 'ɜ'.toInt()) {
                if (nextCharCode == 'ː'.toInt()) {
                    // When "ɜː" ends the word there is no following "r", so nothing is appended.
                    if (2 < curLen && word.codePointAt(2) == 'r'.toInt()) {
                        convPron.append("3`")
                        retValue = 2
                    } else return 0
                } else convPron.append("3")
            } else return 0

        } else return 0

        return retValue

    }

    /**
     * Final symbol pass. It rebuilds convPron from a copy, so the appends made by convertDiphthong
     * land in the new buffer. At each position it first tries a diphthong; failing that, a lone
     * 'ː' is dropped and any other character goes through pronMap. For example, "ɛə" yields "E@"
     * because the r-check fails and each character is mapped separately.
     */
    private fun changeReplaceName() {
        val orgPron = convPron.toString()
        convPron = StringBuilder()

        val curLen = orgPron.length
        var idx = 0
        while (idx < curLen) {
            val charCode = orgPron.codePointAt(idx)
            val skip = convertDiphthong(orgPron.substring(idx))

            when {
                // skip counts only the characters after the first, and the ++idx below moves past
                // the first, so a return of 2 advances three positions in total.
                skip > 0 -> idx += (skip)
                charCode == 'ː'.toInt() -> {
                }
                else -> {
                    val ret = pronMap.get(charCode)
                    if (ret != null) convPron.append(ret)
                    else convPron.append(charCode.toChar())
                }
            }
            ++idx
        }
    }

    /**
     * Returns true when the character after idx is 'r' and another character outside limitTone
     * follows it. An 'r' at the very end of word never counts.
     */
    private fun isRhoticAhead(word: String, idx: Int): Boolean {
        val strLen = word.length
        if (idx + 2 >= strLen) {
            return false
        }
        return if (word.codePointAt(idx + 1) == 'r'.toInt() && limitTone.indexOf(word.codePointAt(idx + 2).toChar()) == -1) {
            true
        } else {
            false
        }

    }

    private fun existDash(): Boolean {
        val index = convPron.indexOf("-")

        return index >= 0
    }

    /**
     * Trims blanks from both ends, then rebuilds convPron one UTF-16 unit at a time through
     * vowelMap. For example, "Ba:d" becomes "baːd".
     */
    private fun changeVowel() {
        var orgPron = convPron.toString()

        var len = orgPron.length

        var startFound = false
        var start = 0
        var end = len - 1

        while (start <= end) {
            val ch = orgPron[if (startFound) end else start]
            if (startFound) {
                if (ch > ' ') {
                    break
                }
                --end
            } else {
                if (ch <= ' ') {
                    ++start
                } else {
                    startFound = true
                }
            }
        }
        orgPron = orgPron.subSequence(start, end + 1).toString()

        convPron = StringBuilder()

        len = orgPron.length
        var i = 0
        while (i < len) {
            val charCode = orgPron.codePointAt(i)
            val ret = vowelMap.get(charCode)
            if (ret != null)
                convPron.append(ret.toChar())
            else
                convPron.append(charCode.toChar())

            ++i
        }
    }

    /**
     * Trims blanks like changeVowel, then splits each precomposed acute or grave vowel into its
     * base letter followed by U+0301 or U+0300. The second loop moves each of these marks, and any
     * already present in the input, one place left.
     */
    private fun changeTone() {
        var orgPron = convPron.toString()

        var len = orgPron.length

        var startFound = false
        var start = 0
        var end = len - 1

        while (start <= end) {
            val ch = orgPron[if (startFound) end else start]
            if (startFound) {
                if (ch > ' ') {
                    break
                }
                --end
            } else {
                if (ch <= ' ') {
                    ++start
                } else {
                    startFound = true
                }
            }
        }
        orgPron = orgPron.subSequence(start, end + 1).toString()

        convPron = StringBuilder()

        len = orgPron.length
        var i = 0
        while (i < len) {
            val charCode = orgPron.codePointAt(i)
            val ret = toneMapAcute.get(charCode)
            if (ret != null) {
                convPron.append(ret.toChar())
                convPron.append(0x0301.toChar())
            } else {
                val ret2 = toneMapGrave.get(charCode)
                if (null != ret2) {
                    convPron.append(ret2.toChar())
                    convPron.append(0x0300.toChar())
                } else {
                    convPron.append(charCode.toChar())
                }
            }
            ++i
        }

        // move each tone mark in front of the letter it belongs to
        len = convPron.length
        i = 1
        while (i < len) {
            val c1 = convPron.codePointAt(i)
            if (c1 == 0x0301 || c1 == 0x0300) {
                // Delete and insert keep the length unchanged, so len stays valid. For example,
                // "bá" is first expanded to 'b', 'a', U+0301; at i = 2 the mark moves to index 1,
                // giving 'b', mark, 'a', and i then steps past the letter.
                convPron.deleteCharAt(i)
                convPron.insert(i - 1, c1.toChar())
            }
            i++

        }
    }

    /**
     * Turns each 'e' that is not followed by 'ɪ' into 'ɛ', so only "eɪ" remains for
     * convertDiphthong to read as "eI". An 'e' in the last position is never examined because the
     * loop reads the character before i. For example, "bet" becomes "bɛt", while "beɪt" is
     * unchanged.
     */
    private fun changeEpsilon() {

        var prevCode: Int
        var curCode: Int

        var i = 1
        val iLen = convPron.length
        while (i < iLen) {
            prevCode = convPron.codePointBefore(i)
            curCode = convPron.codePointAt(i)

            if (prevCode == 'e'.toInt() && curCode != 'ɪ'.toInt()) convPron.setCharAt(i - 1, 'ɛ')

            ++i
        }
    }

    /**
     * Turns 'i' and 'u' into 'ɪ' and 'ʊ' unless 'ː' follows; in that case both characters are
     * skipped. For example, "bit" becomes "bɪt", while "biːt" is kept. The pass relies on
     * changeVowel having already folded ':' to 'ː'.
     */
    private fun adjustReservedLetter() {
        val iLen = convPron.length
        var i = 0
        while (i < iLen) {
            var charCode = convPron.codePointAt(i)
            val toChar: Char
            if (charCode == 'i'.toInt() || charCode == 'u'.toInt()) {
                toChar = if (charCode == 'i'.toInt()) 'ɪ' else 'ʊ'
                val nextIndex = i + 1

                if (nextIndex < iLen) {
                    charCode = convPron.codePointAt(nextIndex)
                    if (charCode == 'ː'.toInt()) {
                        i = nextIndex
                        ++i
                        continue
                    } else convPron.setCharAt(i, toChar)
                } else convPron.setCharAt(i, toChar)
            }
            ++i
        }
    }

    /**
     * Rebuilds convPron without the listed punctuation, the combining tilde and macron, Hangul
     * jamo and syllables, ASCII digits, every bracket in bracketMap, and all text between an
     * opening bracket and the next closing one.
     */
    private fun removeSpecialChar() {
        val orgPron = convPron.toString()

        convPron = StringBuilder()

        val iLen = orgPron.length

        var inBracket = 0

        for (i in 0 until iLen) {
            val charCode = orgPron.codePointAt(i)
            if (charCode == '.'.toInt() ||
                    charCode == '/'.toInt() ||
                    charCode == '?'.toInt() ||
                    charCode == '\\'.toInt() ||
                    charCode == '·'.toInt() ||
                    charCode == '\u2013'.toInt() ||
                    charCode == '\u203B'.toInt() ||
                    charCode == '\u0303'.toInt() ||
                    charCode == '\u0304'.toInt())
                continue
            // SparseIntArray.get returns 0 for a missing key, so 0 means the character is not an
            // opening bracket. An opener sets inBracket, and any closing bracket, matching or not,
            // clears it. Nesting is not counted: with the 《 》 pair, "《a《b》c》" keeps only "c", and
            // an unclosed opener drops the rest of the text.
            if (bracketMap.get(charCode) == 0) {
                if (bracketMap.indexOfValue(charCode) < 0) {
                    if (!(('\u3130'.toInt() <= charCode && '\u318F'.toInt() >= charCode) ||
                                    ('\u1100'.toInt() <= charCode && '\u11FF'.toInt() >= charCode) ||
                                    ('\uA960'.toInt() <= charCode && '\uA97F'.toInt() >= charCode) ||
                                    ('\uD7B0'.toInt() <= charCode && '\uD7FF'.toInt() >= charCode) ||
                                    ('\uAC00'.toInt() <= charCode && '\uD7AF'.toInt() >= charCode) ||
                                    ('0'.toInt() <= charCode && '9'.toInt() >= charCode))) {
                        if (inBracket == 0) convPron.append(charCode.toChar())
                    }
                } else inBracket = 0
            } else inBracket = 1
        }
    }

    /**
     * Strips <i> markup, then round and square bracket groups, then cuts the text at the first
     * separator. For each <i> with a </i>, a capital letter right after <i> removes the whole
     * span; otherwise only the two tags go and the inner text stays. For example, "a<i>ju</i>"
     * becomes "aju", but "a<i>Ju</i>" becomes "a".
     */
    private fun removeTagFromPron() {
        var findStart: Int

        var findEnd = convPron.indexOf("<i>")

        while (true) {
            findStart = findEnd

            findEnd = convPron.indexOf("</i>")

            if (findStart >= 0 && (findStart + 3 <= convPron.length)) {
                if (findEnd >= 0)
                    if ((findStart + 4) <= convPron.length) {
                        if (Character.isUpperCase(convPron[findStart + 3])) {
                            convPron.delete(findStart, findEnd + 4)
                            findEnd = convPron.indexOf("<i>")
                            continue
                        }

                        if (findEnd >= 0)
                            if ((findEnd + 4) <= convPron.length)
                                // The closing tag is deleted first so that findStart still points
                                // at the opening tag when it is deleted.
                                convPron.delete(findEnd, findEnd + 4)
                        if (findStart >= 0)
                            if ((findStart + 3) <= convPron.length)
                                convPron.delete(findStart, findStart + 3)
                        findEnd = convPron.indexOf("<i>")
                        continue
                    }
            }
            break
        }

        // Each pass removes from the first opening bracket to the next closing bracket after it.
        // A closing bracket with no opener before it is left in place.
        for (tag in bracketArray) {
            findEnd = convPron.indexOf(tag[0])
            while (true) {
                if (findEnd < 0) break
                findStart = convPron.indexOf(tag[1], findEnd)
                if (findStart < 0) break

                convPron.delete(findEnd, findStart + tag[1].length)

                findEnd = convPron.indexOf(tag[0])
            }
        }
        val tmpStr = convPron.toString()
        convPron = StringBuilder()
        val sLen = tmpStr.length
        // keep only the part before the first separator
        for (i in 0 until sLen) {
            val charCode = tmpStr.codePointAt(i)
            if (charCode == ','.toInt() || charCode == '/'.toInt() || charCode == ';'.toInt() || charCode == '|'.toInt() || charCode == '\u2503'.toInt() || charCode == '｜'.toInt()) return
            convPron.append(charCode.toChar())
        }
    }

    /**
     * Apart from the null and empty checks, word is not used; the result depends only on pron.
     */
    override fun convertTTSPron(word: String?, pron: String?): String {
        if (word == null || pron == null) return ""
        if (pron == "" || word + pron == "") return ""

        // An exception match is returned as stored, without passing through any step below.
        val ttsExptStr = ttsExceptionMap[pron]
        if (ttsExptStr != null) return ttsExptStr

        // When pron starts with '[', the first character is dropped, and the last character too
        // when the first ']' is at the end. For example, "[kat]" becomes "kat", but "[ka]t]"
        // becomes "ka]t]", and later passes handle the leftover brackets.
        val startFlag = pron.indexOf(bracketArray[1][0]) == 0
        val endFlag = pron.indexOf(bracketArray[1][1]) == pron.length - 1
        convPron = if (startFlag) {
            if (endFlag) StringBuilder(pron.subSequence(1, pron.length - 1)) else StringBuilder(pron.subSequence(1, pron.length))
        } else StringBuilder(pron)

        // Tags and bracket groups are removed first so that their contents are gone before the
        // dash check and the character filtering.
        removeTagFromPron()

        // Any '-' left after tag and bracket removal makes the whole conversion return an empty
        // string.
        if (existDash()) return ""

        // Keep this order: changeVowel folds ':' to 'ː' before adjustReservedLetter looks for it,
        // changeTone places the marks that pronMap later turns into stress symbols, and
        // changeEpsilon and adjustReservedLetter shape the vowels that changeReplaceName matches.
        removeSpecialChar()
        changeVowel()
        changeTone()
        adjustReservedLetter()

        changeEpsilon()

        changeReplaceName()

        return endStress()
    }

    /**
     * Returns the text unchanged, or an empty string for null.
     */
    override fun convertTTSString(text: String?): String {
        return text ?: ""
    }


}
