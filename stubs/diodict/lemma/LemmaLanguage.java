/*
 * Stand-in for LemmaLanguage of the DioDict lemmatiser (package diodict.lemma), a proprietary library
 * that is not available here. One constant per language LemmaManager asks for (same names as
 * LemmaLang); folderName is the prefix of that language's data files (see DioDictLemma).
 */
package diodict.lemma;

import java.util.Locale;

public enum LemmaLanguage {
    KOREAN, JAPANESE, CHINESE, DANISH, DUTCH, ENGLISH, FINNISH, FRENCH, GERMAN, GREEK, INDONESIAN,
    ITALIAN, NORWEGIAN, POLISH, PORTUGUESE, RUSSIAN, SPANISH, SWEDISH, TURKISH, UKRAINIAN;

    public String folderName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
