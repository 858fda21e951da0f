/*
 * Enumerates seventeen script and symbol categories, including NUMBER, with NONE as the final
 * constant.
 */
package com.rallelix.diodict.common.define

// CodeBlock  문자 언어별 코드 구분.
enum class CodeBlock {
    ALPHABET,
    LATIN,
    CHINESE,
    CHINESE_BOFOMOTO,
    HANGUL,
    JAPANESE,
    JAPANESE_KANJI,
    ARABIC,
    GREEK,
    HINDI,
    CYRILLIC,
    THAI,
    KHMER,
    ASCII_SYMBOL,
    FULL_WIDTH_SYMBOL,
    NUMBER,
    NONE
}
