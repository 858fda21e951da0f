package com.rallelix.diodict.common.define.lang;

import com.rallelix.diodict.common.define.powersearch.DictLanguage;

import java.util.Locale;

/**
 * The voice a dictionary language is spoken with. The Selvy languages are language-only locales, since the
 * TTS code compares them with equals; Vietnamese and Spanish carry their country. Java, so that callers can
 * read the locale both as value and as getValue().
 */
public enum TTSLang {
    EN_US(Locale.ENGLISH),
    KO_KR(Locale.KOREAN),
    JA_JP(Locale.JAPANESE),
    ZH_CN(Locale.CHINESE),
    ES_ES(new Locale("es", "ES")),
    VI_VN(new Locale("vi", "VN")),
    /**
     * Locale.ROOT marks "no voice"; every language not listed in convert maps here.
     */
    NOT_SUPPORT(Locale.ROOT);

    private final Locale value;

    TTSLang(Locale value) {
        this.value = value;
    }

    public Locale getValue() {
        return value;
    }

    public static TTSLang convert(DictLanguage language) {
        // A null language throws NullPointerException here. Both English variants and all three
        // Chinese variants share one voice each.
        switch (language) {
            case DEL_KOREAN: return KO_KR;
            case DEL_ENGLISH:
            case DEL_ENGLISH_UK: return EN_US;
            case DEL_CHINESE:
            case DEL_CHINESE_SIMP:
            case DEL_CHINESE_TRAD: return ZH_CN;
            case DEL_JAPANESE: return JA_JP;
            case DEL_ESPANOL: return ES_ES;
            case DEL_VIETNAMESE: return VI_VN;
            default: return NOT_SUPPORT;
        }
    }
}
