/*
 * Sorts Unicode code points into the script categories of CodeBlock, and sorts a word into one
 * category by scanning its code points. getCodeBlock tries a fixed chain of private predicates in
 * order, so a code point that matches more than one gets the first category that fits. Most
 * predicates look up java.lang.Character.UnicodeBlock, while the Latin, Chinese and number checks
 * also consult fixed sets of extra code points. getCodeBlockInFirstChar walks a string and calls
 * getCodeBlock on each code point, while getFirstCharTextCodeBlockForTTS classifies only the
 * first. The object holds no mutable state, and its sets are built once when the object is
 * initialized.
 */
package com.rallelix.diodict.common.util.lang

import com.rallelix.diodict.common.define.CodeBlock
import java.lang.Character.UnicodeBlock.*

object CharacterInfo {
    // Matches only ASCII 'a'..'z' (97..122) and 'A'..'Z' (65..90), so accented or fullwidth
    // letters fall through to isLatin.
    private fun isAsciiLetter(codePoint: Int): Boolean {
        return codePoint >= 97 && codePoint <= 122 || codePoint >= 65 && codePoint <= 90
    }

    // The checks run in order and the first match wins, so two HANGUL_SYLLABLES code points that
    // isHangul rejects still reach isChinese, where chineseCodePoints lists them. Digits are
    // tested last and only when checkNumber is true. With the default false, '7' gives NONE, as do
    // punctuation, spaces and unlisted scripts.
    fun getCodeBlock(codePoint: Int, checkNumber: Boolean = false): CodeBlock {
        return if (isAsciiLetter(codePoint)) CodeBlock.ALPHABET
        else if (isLatin(codePoint)) CodeBlock.LATIN
        else if (isHangul(codePoint)) CodeBlock.HANGUL
        else if (isChinese(codePoint)) CodeBlock.CHINESE
        else if (isJapanese(codePoint)) CodeBlock.JAPANESE
        else if (isArabic(codePoint)) CodeBlock.ARABIC
        else if (isCyrillic(codePoint)) CodeBlock.CYRILLIC
        else if (isGreek(codePoint)) CodeBlock.GREEK
        else if (isDevanagari(codePoint)) CodeBlock.HINDI
        else if (isThai(codePoint)) CodeBlock.THAI
        else if (isKhmer(codePoint)) CodeBlock.KHMER
        else if (checkNumber && isNumber(codePoint)) CodeBlock.NUMBER
        else CodeBlock.NONE
    }

    /* Caution
        !! return's CodeBlock as first scanned character's successive CodeBlock
        < example >
        1) inputWord = 1234 => CodeBlock NUMBER (with checkNumber)
        2) inputWord = 가나123ABCD => CodeBLock HANGUL (not NUMBER)

        Except Number, others return example
        1-1) inputWord = abc가나다123 => CodeBlock Alphabet
        2-1) inputWord = 가나다abc => CodeBlock HANGUL (not Alphabet)

    */
    fun getCodeBlockInFirstChar(word: String, checkNumber: Boolean): CodeBlock {
        // Holds the low surrogate expected at the next index after a supplementary code point,
        // because codePointAt there returns that lone half, which must be skipped rather than
        // classified again.
        var joinHighLow: Char? = null
        var isChineseCharacter = false
        var isNumber = false
        var i = 0
        val length: Int = word.length
        while (i < length) {
            val codePoint: Int = word.codePointAt(i)
            // For example, a supplementary CJK character at index 0 is classified there, and index
            // 1 holds its low surrogate, which this branch consumes before clearing the marker.
            if (joinHighLow != null) {
                if (joinHighLow != codePoint.toChar()) {
                    return CodeBlock.NONE
                }
                joinHighLow = null
            } else {
                if (Character.isSupplementaryCodePoint(codePoint)) {
                    joinHighLow = Character.lowSurrogate(codePoint)
                }
                val codeBlock: CodeBlock = getCodeBlock(codePoint, checkNumber)
                // Records digits but keeps scanning, so '12a' still returns ALPHABET from the
                // letter. NUMBER is only the fallback after the loop.
                if (codeBlock == CodeBlock.NUMBER) {
                    isNumber = true
                }
                // After a Chinese code point, every later block except JAPANESE is ignored. '漢あ'
                // gives JAPANESE_KANJI, while '漢abc' or '漢가' finish the loop and return CHINESE.
                if (isChineseCharacter) {
                    if (codeBlock == CodeBlock.JAPANESE) {
                        return CodeBlock.JAPANESE_KANJI
                    }
                } else if (codeBlock == CodeBlock.CHINESE) {
                    isChineseCharacter = true
                } else if (codeBlock != CodeBlock.NONE && codeBlock != CodeBlock.NUMBER) {
                    return codeBlock
                }

            }
            i += 1
        }

        // Chinese takes precedence over number
        return if (isChineseCharacter) {
            CodeBlock.CHINESE
        } else if (isNumber) {
            CodeBlock.NUMBER
        } else {
            CodeBlock.NONE
        }
    }

    /**
     * Return First Char CodeBlock for Supporting TTS word
     */
    fun getFirstCharTextCodeBlockForTTS(word: String): CodeBlock {
        // Requires a non-empty word, since codePointAt(0) throws StringIndexOutOfBoundsException
        // on an empty string. checkNumber keeps its default false, so a leading digit or space
        // yields NONE and later characters are never examined.
        val codePoint: Int = word.codePointAt(0)
        return getCodeBlock(codePoint)
    }

    // The set is consulted before the block lookup, so listed code points count as Chinese
    // whatever block they sit in. BOPOMOFO blocks are excluded here and added only by isChinese.
    fun isChineseWithoutBopomofo(codePoint: Int): Boolean {
        return if (chineseCodePoints.contains(codePoint)) {
            true
        } else {
            when (Character.UnicodeBlock.of(codePoint)) {
                Character.UnicodeBlock.KANGXI_RADICALS, Character.UnicodeBlock.CJK_COMPATIBILITY_FORMS, Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS, Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS_SUPPLEMENT, Character.UnicodeBlock.CJK_RADICALS_SUPPLEMENT, Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS, Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A, Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B, Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_C, Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_D -> true
                else -> false
            }
        }
    }

    // Extra code points treated as Chinese beyond the CJK blocks. A set gives hashed contains
    // lookups, and the order of entries has no effect.
    private val chineseCodePoints = setOf(
        6173, 6265, 6338, 6360, 6374, 6379, 6384, 6465, 6527, 6618, 6675, 6709, 6722, 6753, 6797, 6807, 6811, 6963, 7093, 7221, 7222, 7238, 7291, 41901, 41902, 41903, 41904, 41905, 41906, 41907, 41908, 41909, 41910, 41911, 41912, 41913, 41914, 41915, 41916, 41917, 41918, 41920, 42898, 42995, 42996, 42997, 42998, 42999, 43000, 43001, 43002, 43003, 43004, 43005, 43006, 43007, 43008, 43009, 43011, 43012, 43013, 43015, 43016, 43017, 43018, 43020, 43021, 43022, 43023, 43024, 55204, 55205, 6838, 6886, 6894, 7352, 61441, 61442, 61466, 61472, 61481, 61490, 61491, 61492, 61495, 61496, 61498, 61499, 61500, 61501, 61504, 61505, 61506, 61507, 61508, 61509, 61510, 61511, 61512, 61513, 61514, 61515, 61516, 61517, 61518, 61519, 61520, 61521, 61522, 61523, 61524, 61525, 61526, 61527, 61528, 61529, 61530, 61531, 61532, 61533, 61534, 61535, 61536, 61537, 61538, 61539, 61540, 61541, 61542, 61543, 61544, 61545, 61546, 61547, 61548, 61549, 61550, 61551, 61557, 61568, 61569, 61570, 61571, 61572, 61573, 61574, 61575, 61576, 61577, 61578, 61579, 61580, 61581, 61582, 61583, 61584, 61585, 61586, 61587, 61588, 61589, 61590, 61591, 61592, 61593, 61594, 61595, 61596, 61597, 61598, 61599, 61600, 61601, 61602, 61603, 61604, 61605, 61606, 61607, 61608, 61609, 61610, 61611, 61612, 61613, 61614, 61615, 61616, 61617, 61618, 61619, 61620, 61621, 61622, 61623, 61624, 61625, 61626, 61627, 61628, 61629, 61630, 61631, 61636, 61644, 61648, 61649, 61650, 61651, 61652, 61653, 61654, 61655, 61656, 61657, 61658, 61659, 61660, 61661, 61662, 61663, 61664, 61665, 61666, 61667, 61668, 61669, 61670, 61671, 61672, 61673, 61674, 61675, 61676, 61677, 61678, 61679, 61712, 61713, 61714, 61715, 61716, 61717, 61718, 61719, 61720, 61721, 61722, 61723, 61724, 61725, 61726, 61727, 61744, 61745, 61746, 61747, 61748, 61749, 61750, 61751, 61752, 61753, 61754, 61755, 61756, 61757, 61758, 61759, 61824, 61825, 61826, 61827, 61828, 61829, 61830, 61831, 61832, 61833, 61834, 61835, 61836, 61837, 61838, 61839, 61872, 61873, 61874, 61875, 61876, 61877, 61878, 61879, 61880, 61881, 61882, 61883, 63126, 63138, 63491, 63492, 63493, 63496, 63542, 63685, 65482, 65487, 65489, 65491, 65492, 65498
    )

    private fun isArabic(codePoint: Int) : Boolean {
        return when(Character.UnicodeBlock.of(codePoint)) {
            ARABIC, ARABIC_PRESENTATION_FORMS_A, ARABIC_PRESENTATION_FORMS_B, ARABIC_SUPPLEMENT -> true
            else -> false
        }
    }

    // Used only by isChinese, so BOPOMOFO code points map to CHINESE in getCodeBlock but fail
    // isChineseWithoutBopomofo.
    private fun isBopomofo(codePoint: Int) : Boolean {
        return when(Character.UnicodeBlock.of(codePoint)) {
            BOPOMOFO, BOPOMOFO_EXTENDED -> true
            else -> false
        }
    }

    private fun isChinese(codePoint: Int) : Boolean {
        return isChineseWithoutBopomofo(codePoint) || isBopomofo(codePoint)
    }

    private fun isCyrillic(codePoint: Int) : Boolean {
        return when(Character.UnicodeBlock.of(codePoint)) {
            CYRILLIC, CYRILLIC_SUPPLEMENTARY, CYRILLIC_EXTENDED_A, CYRILLIC_EXTENDED_B -> true
            else -> false
        }
    }

    private fun isDevanagari(codePoint: Int) : Boolean {
        return when(Character.UnicodeBlock.of(codePoint)) {
            DEVANAGARI -> true
            else -> false
        }
    }

    private fun isGreek(codePoint: Int) : Boolean {
        return when(Character.UnicodeBlock.of(codePoint)) {
            GREEK, GREEK_EXTENDED, ANCIENT_GREEK_MUSICAL_NOTATION, ANCIENT_GREEK_NUMBERS -> true
            else -> false
        }
    }

    private fun isHangul(codePoint: Int) : Boolean {
        return when(Character.UnicodeBlock.of(codePoint)) {
            HANGUL_JAMO, HANGUL_COMPATIBILITY_JAMO, HANGUL_JAMO_EXTENDED_A, HANGUL_JAMO_EXTENDED_B -> true
            // These two syllable-block code points are kept out of HANGUL. Because getCodeBlock
            // runs isHangul before isChinese, they are then caught by chineseCodePoints.
            HANGUL_SYLLABLES -> (codePoint != 55204 && codePoint != 55205)
            else -> false
        }
    }

    private fun isHiragana(codePoint: Int) : Boolean {
        return when(Character.UnicodeBlock.of(codePoint)) {
            HIRAGANA -> true
            else -> false
        }
    }


    // Only kana count as JAPANESE, and kanji are classified as CHINESE. JAPANESE_KANJI comes only
    // from getCodeBlockInFirstChar, when kana follows a Chinese code point.
    private fun isJapanese(codePoint: Int) : Boolean {
        return isHiragana(codePoint) || isKatakana(codePoint)
    }

    fun isKatakana(codePoint: Int) : Boolean {
        // The range 0xFF65..0xFF9F is tested first because those halfwidth forms lie in the
        // HALFWIDTH_AND_FULLWIDTH_FORMS block, which the when does not list.
        return if (IntRange(0xff65, 0xff9f).contains(codePoint)) true else when(Character.UnicodeBlock.of(codePoint)) {
            KATAKANA, KATAKANA_PHONETIC_EXTENSIONS, KANA_SUPPLEMENT, KATAKANA_PHONETIC_EXTENSIONS -> true
            else -> false
        }
    }

    private fun isKhmer(codePoint: Int) : Boolean {
        return when(Character.UnicodeBlock.of(codePoint)) {
            KHMER, ARABIC_SUPPLEMENT -> true
            else -> false
        }
    }

    fun isLatin(codePoint: Int) : Boolean {
        // The explicit set and Latin-1 letters are tried before the block lookup. The block branch
        // covers extended Latin and phonetic letters but not Basic Latin, whose letters
        // getCodeBlock has already taken as ALPHABET.
        return when {
            latinCodePoints.contains(codePoint) -> true
            isLatin1Letter(codePoint) -> true
            else -> when (Character.UnicodeBlock.of(codePoint)) {
                LATIN_EXTENDED_A, LATIN_EXTENDED_B,
                LATIN_EXTENDED_C, LATIN_EXTENDED_ADDITIONAL,
                IPA_EXTENSIONS, PHONETIC_EXTENSIONS, PHONETIC_EXTENSIONS_SUPPLEMENT -> true
                else -> false
            }
        }
    }

    private fun isLatin1Letter(codePoint: Int) : Boolean {
        // Latin-1 letters only. 0xD7 and 0xF7, the multiplication and division signs, are left out
        // by splitting the ranges around them, and 0xAA and 0xBA are the ordinal indicators.
        return when(codePoint) {
            0xaa, 0xba -> true
            in 0xc0..0xd6 -> true
            in 0xd8..0xf6 -> true
            in 0xf8..0xff -> true
            else -> false
        }
    }

    private fun isNumber(codePoint: Int): Boolean {
        // ASCII '0'..'9' are 48..57, and other digits come only from numberCodePoints.
        // getCodeBlock reaches this only when checkNumber is set and no script matched.
        return IntRange(48, 57).contains(codePoint) || numberCodePoints.contains(codePoint)
    }

    private fun isThai(codePoint: Int) : Boolean {
        // The subject is the fixed THAI constant and the branch condition is the code point's
        // block, so this is true exactly when that block equals THAI.
        return when(Character.UnicodeBlock.THAI) {
            Character.UnicodeBlock.of(codePoint) -> true
            else -> false
        }
    }

    // Extra code points accepted as LATIN by isLatin, checked before any block lookup, so entries
    // here need not fall in a Latin block.
    private val latinCodePoints = setOf(688, 690, 691, 695, 738, 7263, 7264, 7265, 7266, 7267,
        7268, 8319, 8336, 8337, 8338, 8339, 8491, 8495, 57350, 57351, 57352, 57353, 57354,
        57356, 57359, 57360, 57361, 57362, 57363, 57364, 57365, 57366, 57367, 57368, 57369,
        57370, 57371, 57374, 57379, 57380, 57383, 57386, 57387, 57391, 57392,
        57393, 57394, 57395, 57396, 57397, 57400, 57401, 57402, 57409, 57410,
        57411, 57416, 57421, 57428, 57429, 57431, 57437, 57438, 57439, 57440,
        57441, 57442, 57443, 57444, 57445, 57446, 57447, 57448, 57454, 57455,
        57459, 57462, 57463, 57465, 57521, 57522, 57523, 57530, 57531, 57532,
        57533, 57534, 57535, 57536, 57537, 57544, 57547, 57548, 57553, 61692,
        63556, 63561, 63564, 63682, 65041, 65042, 65043, 65044, 65046, 65047,
        65048, 65050, 65051, 65052, 65313, 65314, 65315, 65316, 65317, 65318,
        65319, 65320, 65321, 65322, 65323, 65324, 65325, 65326, 65327, 65328,
        65329, 65330, 65331, 65332, 65333, 65334, 65335, 65336, 65337, 65338,
        65345, 65346, 65347, 65348, 65349, 65350, 65351, 65352, 65353, 65354,
        65355, 65356, 65357, 65358, 65359, 65360, 65361, 65362, 65363, 65364,
        65365, 65366, 65367, 65368, 65369, 65370, 65411, 65413, 65414, 65415,
        65416, 65417, 65418, 65419, 65420, 65421, 65422, 65423, 65427,
        65428, 41740, 41741, 41742, 41743, 41744, 41745, 41746, 41747,
        41749, 41750, 41751, 41752, 41753, 41754, 
        41762, 41763,
        41764, 41765, 41872, 41891, 41892, 41893, 41894, 41895, 41896, 41897,
        41898, 41899, 41900, 42073, 42074, 7349, 7351, 41731,
        41733, 41734, 41735, 41736, 41737, 41738, 41739, 65441, 65452, 65453,
        65469, 65470
    )

    // Extra code points accepted by isNumber besides the ASCII digits.
    private val numberCodePoints = setOf(63697,63727,63719,63720,63722,63725)
}
