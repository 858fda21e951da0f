/*
 * Rewrites a dictionary pronunciation written in IPA symbols into ASCII SAMPA-style text for a
 * text-to-speech engine, and expands dictionary abbreviations in ordinary text. convertTTSPron
 * runs a fixed pipeline over the shared `output` builder: cleanPron, then replaceVowels,
 * convertSymbols, replaceStressMarks and finish, each working on what the previous step left
 * there. The order matters: vowel rewrites produce symbols that convertSymbols then maps, and the
 * length mark ː must still be present when convertSymbols looks for ɜːr. Because that builder is a
 * field, calls sharing one instance each overwrite it.
 */
package com.rallelix.diodict.tts.ttsUtils

import android.util.SparseArray
import com.rallelix.diodict.tts.wrapper.DictConvert

class OxfordConvertSampa : DictConvert {
    /**
     * Each entry is a short form followed by its expansion, and convertTTSString tries them in
     * this array order.
     */
    private val abbreviations = arrayOf(
        arrayOf("adv.", "adverb"), arrayOf("conj.", "conjunction"),
        arrayOf("det.", "determiner"), arrayOf("exclam.", "exclamation"),
        arrayOf("n.", "noun"), arrayOf("pl.", "plural"),
        arrayOf("pp", "past participle"), arrayOf("prep.", "preposition"),
        arrayOf("pron.", "pronoun"), arrayOf("pt", "past tense"),
        arrayOf("sb", "somebody"), arrayOf("sing.", "singular"),
        arrayOf("sth", "something"), arrayOf("symb.", "symbol"),
        arrayOf("v.", "verb"), arrayOf("AustralE", "Australian English"),
        arrayOf("BrE", "British English"), arrayOf("CanE", "Canadian English"),
        arrayOf("EAfrE", "East African English"), arrayOf("IndE", "Indian English"),
        arrayOf("IrishE", "Irish English"), arrayOf("NAmE", "North American English"),
        arrayOf("NEngE", "English from Northern England"), arrayOf("NZE", "New Zealand English"),
        arrayOf("SAfrE", "South African English"), arrayOf("ScotE", "Scottish English"),
        arrayOf("SEAsianE", "South-East Asian English"), arrayOf("WAfrE", "West African English"),
        arrayOf("WelshE", "Welsh English")
    )

    /**
     * Opening and closing pairs whose enclosed text, brackets included, cleanPron deletes.
     */
    private val brackets = arrayOf(arrayOf("(", ")"), arrayOf("[", "]"))

    /**
     * Applied before convertSymbols so the new symbols get mapped too, e.g. "aː" becomes "ɑː",
     * then "Aː", and finally "A" once the length mark is dropped.
     */
    private val vowelReplacements = arrayOf(
        arrayOf("an", "æn"), arrayOf("aː", "ɑː"),
        arrayOf("ɪː", "i"), arrayOf("ei", "eɪ")
    )

    /**
     * Keyed by code point; convertSymbols checks this before its lookahead cases, which is why ə,
     * ɜ and e are not keys here.
     */
    private val symbolMap = SparseArray<String>().apply {
        put(593, "A")   // ɑ
        put(594, "A")   // ɒ
        put(230, "{")   // æ
        put(240, "D")   // ð
        put(618, "I")   // ɪ
        put(331, "N")   // ŋ
        put(596, "O")   // ɔ
        put(643, "S")   // ʃ
        put(952, "T")   // θ
        put(650, "U")   // ʊ
        put(652, "V")   // ʌ
        put(658, "Z")   // ʒ
        put(609, "g")   // ɡ
    }

    /**
     * With only "@" in the list, finish adds a leading stress only to text that holds no "@".
     */
    private val accentMarkers = ArrayList<String>().apply {
        add("@")
    }

    /**
     * Working buffer for one convertTTSPron call; convertSymbols and replaceStressMarks replace it
     * with a fresh builder.
     */
    private var output: StringBuilder? = null

    /**
     * Adds a primary stress mark in front when the text has no stress and no schwa, e.g. "kat"
     * becomes "\"kat" while "k@t" stays as it is.
     */
    private fun finish(): String {
        var adjusted = output!!.toString().trim { it <= ' ' }
        if (adjusted.isNotEmpty()
            && !adjusted.contains("\"")
            && !adjusted.contains("%")
            && !accentMarkers.all { adjusted.contains(it) }
        ) {
            adjusted = "\"$adjusted"
        }
        return adjusted.trim { it <= ' ' }
    }

    /**
     * Maps one code point at a time; ə and e peek at the next one and step back with i-- when it
     * doesn't match, so that code point is handled on the next pass.
     */
    private fun convertSymbols() {
        val text = output!!.toString().trim { it <= ' ' }
        output = StringBuilder()
        var i = 0
        val cpCount = text.length

        while (i < cpCount) {
            val cp = text.codePointAt(i)
            val mapped = symbolMap[cp]
            if (mapped != null) {
                output!!.append(mapped)
            } else when (cp) {
                601 -> { // ə
                    i++
                    if (i < cpCount && text.codePointAt(i) == 114) { // 'r'
                        output!!.append("@`")
                    } else {
                        output!!.append("@")
                        i--
                    }
                }
                604 -> { // ɜ
                    // ɜːr becomes "3`", otherwise only the ɜ is converted
                    if (i + 2 < cpCount && text.codePointAt(i + 1) == 720 && text.codePointAt(i + 2) == 114) {
                        output!!.append("3`")
                        // Skips the ː and the r so they are not emitted a second time.
                        i += 2
                    } else {
                        output!!.append("3")
                    }
                }
                101 -> { // 'e'
                    i++
                    if (i < cpCount && text.codePointAt(i) == 618) { // ɪ
                        output!!.append("eI")
                    } else {
                        output!!.append("E")
                        i--
                    }
                }
                else -> output!!.append(cp.toChar())
            }
            i++
        }
    }

    private fun Char.isAsciiLetter(): Boolean =
        (this in 'a'..'z') || (this in 'A'..'Z')

    /**
     * Covers the Latin-1 letters without × and ÷, which fall in the gaps between the ranges, plus
     * the Latin Extended-A, -B, -C, -D and Additional ranges.
     */
    private fun Char.isLatinLetter(): Boolean {
        val block = Character.UnicodeBlock.of(this)
        return block == Character.UnicodeBlock.LATIN_EXTENDED_ADDITIONAL ||
                this in 'À'..'Ö' ||
                this in 'Ø'..'ö' ||
                this in 'ø'..'ÿ' ||
                block == Character.UnicodeBlock.LATIN_EXTENDED_A ||
                block == Character.UnicodeBlock.LATIN_EXTENDED_B ||
                this in 'Ⱡ'..'Ɀ' ||
                this in '\ua720'..'\ua78e' ||
                this in '\ua790'..'\ua793' ||
                this in '\ua7a0'..'\ua7aa' ||
                this in '\ua7f8'..'\ua7ff'
    }

    /**
     * Searches from the start again after each replacement, so every occurrence of a pair is
     * rewritten before the next pair is tried, e.g. "ei" becomes "eɪ", which convertSymbols later
     * turns into "eI".
     */
    private fun replaceVowels() {
        for (pair in vowelReplacements) {
            var idx = output!!.indexOf(pair[0])
            while (idx >= 0) {
                output!!.replace(idx, idx + pair[0].length, pair[1])
                idx = output!!.indexOf(pair[0])
            }
        }
    }

    /**
     * Runs after convertSymbols because the ɜːr case there needs ː, which this step removes.
     */
    private fun replaceStressMarks() {
        val text = output!!.toString().trim { it <= ' ' }
        output = StringBuilder()
        for (i in text.indices) {
            when (val cp = text.codePointAt(i)) {
                712 -> output!!.append("\"") // ˈ primary stress
                716 -> output!!.append("%")  // ˌ secondary stress
                720 -> { /* length mark ː is dropped */ }
                else -> output!!.append(cp.toChar())
            }
        }
    }

    /**
     * The loop walks backwards so a deletion doesn't shift positions it has yet to visit. The
     * bracket loop removes the first opening bracket through the first closing bracket after it,
     * so "ˈkæt(ə)" becomes "ˈkæt". It stops once the first closing bracket comes before the first
     * opening one.
     */
    private fun cleanPron(pron: String): StringBuilder {
        val clean = StringBuilder(pron)
        // Remove combining tildes and non-breaking hyphens
        for (i in clean.length - 1 downTo 0) {
            val cp = clean.codePointAt(i)
            if (cp == 771 || cp == 8209) {
                clean.delete(i, i + 1)
            }
        }
        for (bracket in brackets) {
            var start = clean.indexOf(bracket[0])
            var end = clean.indexOf(bracket[1])
            while (start >= 0 && end > start) {
                clean.delete(start, end + bracket[1].length)
                start = clean.indexOf(bracket[0])
                end = clean.indexOf(bracket[1])
            }
        }
        return clean
    }

    override fun convertTTSPron(word: String?, pron: String?): String {
        // A null word, a null pron or an empty pron gives "".
        return if (word != null && pron != null && pron != "" && word + pron != "") {
            output = cleanPron(pron.trim { it <= ' ' })
            replaceVowels()
            convertSymbols()
            replaceStressMarks()
            finish()
        } else ""
    }

    /**
     * Only the neighbours of an abbreviation's first occurrence are checked, but a passing check
     * replaces every occurrence. For example, "the pl. form" becomes "the plural form", while
     * "apl." is left alone because a letter comes before it. A null text gives "".
     */
    override fun convertTTSString(text: String?): String {
        var result = text
        for (abbr in abbreviations) {
            if (result != null && result.contains(abbr[0])) {
                val pos = result.indexOf(abbr[0])
                val end = pos + abbr[0].length - 1
                var prevIsLatinOrAscii = false
                var nextIsLatinOrAscii = false

                if (pos > 0) {
                    val c = result[pos - 1]
                    prevIsLatinOrAscii = c.isLatinLetter() || c.isAsciiLetter()
                }

                if (end + 1 < result.length) {
                    val c = result[end + 1]
                    nextIsLatinOrAscii = c.isLatinLetter() || c.isAsciiLetter()
                }

                if (!prevIsLatinOrAscii && !nextIsLatinOrAscii) {
                    result = result.replace(abbr[0], abbr[1])
                }
            }
        }
        return result ?: ""
    }
}
