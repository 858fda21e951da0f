/*
 * Assigns each dictionary language, script variant or multi-language set a fixed integer code in
 * value. Codes run from 0 to 47 with no gaps, in declaration order, so each entry's value equals
 * its ordinal; inserting an entry anywhere but the end would break that match for every entry
 * after it.
 */
package com.rallelix.diodict.common.define.powersearch

enum class DictLanguage(val value: Int) {
    // Main Languages
    DEL_KOREAN(0),
    DEL_KOREAN_OLD(1),

    DEL_ENGLISH(2),

    DEL_CHINESE(3),
    DEL_CHINESE_SIMP(4),              // Simplified Chinese
    DEL_CHINESE_TRAD(5),              // Traditional Chinese
    DEL_CHINESE_SIMPTRAD(6),          // Simplified & Traditional Chinese
    DEL_CHINESE_PINYIN(7),
    DEL_CHINESE_PINYIN_INITIAL(8),

    DEL_JAPANESE(9),
    DEL_JAPANESE_KANJI(10),

    // European Languages
    DEL_FRENCH(11),
    DEL_GERMAN(12),
    DEL_ESPANOL(13),
    DEL_PORTUGUESE(14),
    DEL_ITALIAN(15),
    DEL_TURKISH(16),
    DEL_RUSSIAN(17),
    DEL_UKRAINIAN(18),
    DEL_DANISH(19),
    DEL_DUTCH(20),
    DEL_NORWEGIAN(21),
    DEL_SWEDISH(22),
    DEL_FINNISH(23),

    // Middle-East Languages
    DEL_ARABIC(24),

    // Asean Languages
    DEL_INDONESIAN(25),
    DEL_VIETNAMESE(26),
    DEL_THAI(27),
    DEL_THAI_PHONETIC(28),
    DEL_MALAYSIAN(29),

    // ETC
    DEL_HINDI(30),
    DEL_BENGALI(31),
    DEL_URUD(32),
    DEL_PERSIAN(33),
    DEL_TAGALOG(34),
    DEL_GREEK(35),
    DEL_POLISH(36),
    DEL_GAEILGE(37),

    DEL_WESTERN(38),
    DEL_EASTERN(39),
    DEL_WORLD(40),

    // Multi-Language Search
    DEL_ENGCHNJPNKOR(41),

    DEL_URUD_ARABIC(42),
    DEL_ENGLISH_UK(43),

    DEL_CHINESE_ZHUYIN(44),

    DEL_KHMER(45),
    /**
     * DEL_MAX is 46 but DEL_HANJA follows it with 47, so DEL_MAX is not the highest code here.
     */
    DEL_MAX(46),
    DEL_HANJA(47)
}
