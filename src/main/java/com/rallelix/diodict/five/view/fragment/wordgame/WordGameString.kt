/*
 * Cleans dictionary headwords into plain keywords for the word game. normalizeKeyword is the only
 * public entry point. With usePronWord, it takes the text inside a trailing bracket pair and
 * tidies CJK brackets. Otherwise it runs a fixed pipeline: trimming, superscript and
 * parenthesized-digit removal, bracket-segment removal, CJK bracket handling, leading and trailing
 * symbol stripping, and noise-symbol deletion. The helpers share only immutable character tables,
 * and most steps fall back to their input when they would leave a blank string.
 */
package com.rallelix.diodict.five.view.fragment.wordgame

import com.rallelix.diodict.common.define.CodeBlock
import com.rallelix.diodict.common.util.lang.CharacterInfo

object WordGameString {
    private val superscriptDigits =
        charArrayOf('\u2070', '\u2071', '\u2072', '\u2073', '\u2074', '\u2075', '\u2076', '\u2077',
            '\u2078', '\u2079', '\u00b9', '\u00b2', '\u00b3')
    /**
     * Characters U+2474 through U+2487 inclusive, joined into a regex character class by
     * removeParenthesizedDigits.
     */
    private val parenthesizedDigits = ('\u2474'..'\u2487').toList().toTypedArray()
    private val bracketPairs = hashMapOf('(' to ')', '[' to ']')
    /**
     * Code points that removeLeadingSymbols skips over instead of deleting while needException is
     * true.
     */
    private val exceptionCodePoints = setOf(64, 8451, 8486)
    /**
     * Mixes Char and String entries; removeNoiseSymbols calls toString on each before replacing.
     */
    private val noiseSymbols = setOf('ː', "[", "‧", "/", "|", ",", "[", "]", "·")

    /**
     * Picks the pair whose closer ends the word and returns the text between its first opener and
     * first closer, so "run (rʌn)" gives "rʌn". Blank content, a missing opener or no matching
     * closer returns the word unchanged. An empty word makes last() throw.
     */
    private fun extractBracketContent(word: String): String {
        val endBracket = word.last()
        bracketPairs.entries.forEach { (key, value) ->
            if (value == endBracket) {
                if (word.contains(key) && word.contains(value)) {
                    val result = word.substring(word.indexOf(key) + 1, word.indexOf(value))
                    if (result.isNotBlank()) {
                        return result
                    }
                }
                return word
            }
        }
        return word
    }

    /**
     * Removes the first opener, then the first closer, keeping the content between them. A space
     * goes where the opener was unless it sat at index 0, so "a(b)c" becomes "a bc".
     */
    private fun deleteBracketPair(startBracket: Char, endBracket: Char, buffer: StringBuffer) {
        if (buffer.indexOf(startBracket) >= 0 && buffer.indexOf(endBracket) >= 0) {
            val startIndex = buffer.indexOf(startBracket)
            buffer.deleteCharAt(startIndex)
            buffer.deleteCharAt(buffer.indexOf(endBracket))
            if (startIndex > 0) {
                buffer.insert(startIndex, ' ')
            }
        }
    }

    private fun deleteEnclosedSpan(startBracket: Char, endBracket: Char, buffer: StringBuffer) {
        if (buffer.contains(startBracket) && buffer.contains(endBracket)) {
            // When the brackets wrap the whole buffer, only the brackets are dropped so the
            // content survives. Otherwise the span from the first opener through the first closer
            // is deleted.
            if (buffer.indexOf(startBracket) == 0 && buffer.indexOf(endBracket) == buffer.length - 1) {
                deleteBracketPair(startBracket, endBracket, buffer)
            } else {
                buffer.delete(buffer.indexOf(startBracket), buffer.indexOf(endBracket) + 1)
            }
        }
    }

    private fun removeParenthesizedDigits(word: String): String {
        val regex = "[${parenthesizedDigits.joinToString("")}]".toRegex()
        val result = word.replace(regex, "")
        // Falls back to the input when the word held nothing but these digits.
        return result.ifBlank { word }
    }

    private fun removeNoiseSymbols(word: String): String {
        var result = word
        for (symbol in noiseSymbols) {
            result = result.replace(symbol.toString(), "")
        }
        return result
    }

    private fun normalizeBrackets(word: String): String {
        val buffer = StringBuffer(word)
        deleteEnclosedSpan('（', '）', buffer)
        deleteBracketPair('〈', '〉', buffer)
        // Words starting with a Chinese character keep the text inside 《》, while other words lose
        // the whole enclosed span.
        if (CharacterInfo.getCodeBlockInFirstChar(word, false) == CodeBlock.CHINESE) {
            deleteBracketPair('《', '》', buffer)
        } else {
            deleteEnclosedSpan('《', '》', buffer)
        }
        deleteEnclosedSpan('「', '」', buffer)
        return if (buffer.isBlank()) word else buffer.toString()
    }

    private fun removeTrailingSymbols(word: String, needException: Boolean = true): String {
        // Reverses the word so the leading-symbol scan works inward from the end, then reverses
        // the result back.
        return removeLeadingSymbols(word.reversed(), needException).reversed()
    }

    private fun removeLeadingSymbols(word: String, needException: Boolean = true): String {
        val buffer = StringBuffer(word)
        // Scanning stops at the first character with a known code block. Each earlier symbol is
        // deleted at its first occurrence in the buffer, except exception code points, which stay.
        for (index in word.indices) {
            val codePoint = word.codePointAt(index)
            if (CharacterInfo.getCodeBlock(codePoint, true) != CodeBlock.NONE) {
                break
            }
            if (needException && exceptionCodePoints.contains(codePoint)) {
                continue
            }
            val target = StringBuffer().append(Character.toChars(codePoint)).toString()
            buffer.deleteCharAt(buffer.indexOf(target))
        }
        return buffer.toString()
    }

    // Removes each balanced bracket pair together with its content.
    private fun removeMatchedBracketSegments(word: String): String {
        val buffer = StringBuffer(word)
        bracketPairs.entries.forEach { (startBracket, endBracket) ->
            if (buffer.indexOf(startBracket) == 0) {
                deleteBracketPair(startBracket, endBracket, buffer)
            }
            if (buffer.contains(startBracket)) {
                val startCount = buffer.count { it == startBracket }
                val endCount = buffer.count { it == endBracket }
                // Only balanced counts are stripped. Each pass deletes the innermost segment
                // ending at the first closer, so "x(a(b)c)" becomes "x(ac)" and then "x".
                if (startCount == endCount) {
                    while (buffer.count { it == endBracket } > 0) {
                        val matchedEndIndex = buffer.indexOf(endBracket)
                        val matchedBefore = buffer.substring(0, matchedEndIndex)
                        val matchedStartIndex = matchedBefore.lastIndexOf(startBracket)
                        buffer.delete(matchedStartIndex, matchedEndIndex + 1)
                    }
                }
            }
        }

        if (!buffer.isBlank()) {
            return buffer.toString()
        }
        return word
    }

    private fun removeSuperscriptDigits(word: String): String {
        val regex = "[${superscriptDigits.joinToString("")}]".toRegex()
        val result = word.replace(regex, "")
        return result.ifBlank { word }
    }

    fun normalizeKeyword(keyword: String, usePronWord: Boolean = false): String {
        // The pronunciation path skips trimming and every symbol pass.
        return if (usePronWord) {
            val extracted = extractBracketContent(keyword)
            normalizeBrackets(extracted)
        } else {
            val trimmed = keyword.trim()
            val removedSuperscript = removeSuperscriptDigits(trimmed)
            val afterBrackets = removeMatchedBracketSegments(
                removeParenthesizedDigits(removedSuperscript.trim())
            )
            val normalizedBrackets = normalizeBrackets(afterBrackets)
            // Each symbol strip reverts to its trimmed input if it would empty the word.
            val cleanedLead = removeLeadingSymbols(normalizedBrackets.trim()).ifBlank {
                normalizedBrackets.trim()
            }
            val cleanedBack = removeTrailingSymbols(cleanedLead.trim()).ifBlank {
                cleanedLead.trim()
            }
            // Noise symbols are deleted anywhere in the word, with no blank fallback.
            removeNoiseSymbols(cleanedBack.trim())
        }
    }
}
