/*
 * Turns a dictionary headword and an optional pronunciation string into text for a speech engine.
 * convertTTS first checks specialWordMap for the whole word. Otherwise convertWord cleans the
 * word: it folds accents, cuts at commas and brackets, reads numbers as words and sets the casing
 * of abbreviations. Unless only the keyword is wanted, attachPronunciation then walks the
 * pronunciation symbols through phonemeMap and appends the resulting phoneme tokens after "//".
 * appendLiquidOrNasal and appendVowelCombination merge neighbouring sounds along the way. All
 * state is static in the companion: lookup tables filled once by its init block, and one
 * StringBuilder reused by every attachPronunciation call.
 */
package com.rallelix.diodict.tts.samsungTTS

import android.content.ContentValues.TAG
import android.util.Log
import android.util.SparseArray
import java.util.Locale

/**
 * Holds no instance state; every member lives in the companion object, so callers use
 * SamsungPronConverter.convertTTS directly.
 */
class SamsungPronConverter {

    /**
     * The init block at the bottom runs once when the companion is initialized, before any
     * converter method can run. This is why the many !! reads of the tables below do not meet
     * null.
     */
    companion object {
        /**
         * Three tables, tried by normalizeAccents in the order acute, grave, other. Each maps a
         * UTF-16 code to the plain character that replaces it.
         */
        private var accentAcuteMap: SparseArray<Char>? = null
        private var accentGraveMap: SparseArray<Char>? = null
        private var accentOtherMap: SparseArray<Char>? = null
        /**
         * Maps a pronunciation symbol's code point to a phoneme token that ends in exactly one
         * space. attachPronunciation and its helpers rely on that trailing space when they trim
         * before it or insert in front of it.
         */
        private var phonemeMap: SparseArray<String>? = null
        /**
         * Only the keys matter: convertWord drops any character whose code is a key.
         */
        private var superscriptChars: SparseArray<Char?>? = null
        /**
         * Maps a numeric value to its spoken words padded with spaces. convertWord looks up either
         * a whole digit run or single digits.
         */
        private var numberMap: SparseArray<String>? = null

        /**
         * Filled by initExceptionWords. convertWord reads it to decide which period-separated
         * keyword parts keep their spelling as written.
         */
        @Volatile
        private var exceptionWords: ArrayList<String>? = null
        /**
         * Whole-word overrides. When the word equals a key exactly, convertTTS returns the mapped
         * text as it is and skips all other processing.
         */
        private var specialWordMap: HashMap<String, String>? = null

        /**
         * A single builder shared by every call. attachPronunciation empties it at the start and
         * the helper methods append to it directly. Its contents belong only to the call in
         * progress and are copied out with toString before returning.
         */
        private var sharedBuilder: StringBuilder? = null

        //========== Initialize ==========
        private fun initAccentMaps() {
            // Each map is built only if it is still null, so a repeated call leaves existing
            // entries alone. Keys are compared with char codes, so only characters in the Basic
            // Multilingual Plane can ever match.
            if (accentAcuteMap == null) {
                accentAcuteMap = SparseArray()
                accentAcuteMap!!.apply {
                    put(0x00E1, 'a')
                    put(0x01FD, 'æ')
                    put(0x00E9, 'e')
                    put(0x00CD, 'I')
                    put(0x00ED, 'i')
                    put(0x1E3F, 'm')
                    put(0x00F3, 'o')
                    put(0x01FF, 'ø')
                    put(0x00FA, 'u')
                    put(0x00FD, 'y')
                    put(0x00C1, 'A')
                    put(0x0106, 'C')
                    put(0x00D3, 'O')
                    put(0x015A, 'S')
                    put(0x00DA, 'U')
                    put(0x00C9, 'E')
                    put(0x1E54, 'P')
                    put(0x0139, 'L')
                    put(0x0143, 'N')
                    put(0x1E3E, 'M')
                    put(0x01F4, 'G')
                    put(0x0107, 'c')
                    put(0x0144, 'n')
                    put(0x1E82, 'W')
                    put(0x00DD, 'Y')
                    put(0x0154, 'R')
                    put(0x1E30, 'K')
                    put(0x1E55, 'P')
                    put(0x015B, 'S')
                    put(0x0179, 'Z')
                    put(0x017A, 'z')
                }
            }
            // Consulted only for characters that have no entry in the acute map.
            if (accentGraveMap == null) {
                accentGraveMap = SparseArray()
                accentGraveMap!!.apply {
                    put(0x00E0, 'a')
                    put(0x00E8, 'e')
                    put(0x00CC, 'I')
                    put(0x00EC, 'i')
                    put(0x00F2, 'o')
                    put(0x00F9, 'u')
                    put(0x1EF3, 'i')
                    put(0x00CC, 'I')
                    put(0x00C0, 'A')
                    put(0x00D9, 'U')
                    put(0x00D2, 'O')
                    put(0x01F8, 'N')
                    put(0x1E81, 'W')
                }
            }
            // Last fallback in normalizeAccents. Besides accented letters, it folds some symbols
            // to digits or letters. A character found in none of the three maps is kept unchanged.
            if (accentOtherMap == null) {
                accentOtherMap = SparseArray()
                accentOtherMap!!.apply {
                    put(0x00C5, 'A')
                    put(0x00E7, 's')
                    put(0x00E2, 'a')
                    put(0x00EA, 'e')
                    put(0xE008, 'X')
                    put(0x00FB, 'u')
                    put(0x00F1, 'n')
                    put(0x00F4, 'o')
                    put(0x00FC, 'u')
                    put(0x00F6, 'o')
                    put(0x2160, '1')
                    put(0x2161, '2')
                    put(0x2162, '3')
                    put(0x20A6, 'N')
                    put(0x0288, 'T')
                    put(0x2081, '1')
                    put(0x2082, '2')
                    put(0x2083, '3')
                    put(0x2086, '6')
                    put(0x2087, '7')
                }
            }
        }

        /**
         * Keys must match the word passed to convertTTS character for character, accents, dots and
         * spacing included, because the lookup happens before any normalization.
         */
        private fun initSpecialWordMap() {
            if (specialWordMap == null) {
                specialWordMap = HashMap()
                specialWordMap!!.apply {
                    put("2, 4-D", "two four D")
                    put("2, 4, 5-T", "two four five T")
                    put("gtt", "guttae")
                    // A value may already carry a phoneme part after "//". This is the same
                    // word//phonemes shape that attachPronunciation builds.
                    put("n" + 0x00F3.toChar() + "-bot" + 0x00B7.toChar() + "tom s" + 0x00F3.toChar() + "unding",
                        "no-bottom sounding//n oo1 uh b aa2 t ax m s aa1 uh n d ih ng")
                    put("A. & N.", "A & N")

                    put("$, \uE001", "dollar")
                    put("a\u2126", "æb" + 0x00F3.toChar() + "um")
                    put("￠", "sent")
                    put("ⓒ", "c")
                    put("Cr\$", "kru:z\u03ad\u0259rou")
                    put("fáctor Ⅴ", "factor five")

                    put("\u3008g\u3009", "G")
                    put("ħ", "h")
                    put("I￡", "israeli pound")
                    put("42nd Stréet, Fórty-Sécond Stréet", "Forty Second Street")
                    put("Ang.Sax.", "Anglo Saxon.")
                    put("no par.", "no paragraph")
                    put("Danl.", "Daniel")
                    put("Kor.", "Korea")
                    put("sog.", "sogenannt")
                    put("Que.", "Quebec")
                    put("ques.", "question")
                    put("St. Ánthony píg", "Saint. Anthony pig")
                    put("St. Áugustine", "Saint. Augustine")
                    put("St. Barthólomew's Dày Mássacre", "Saint. Bartholomew's Day Massacre")
                    put("St. Cláir", "Saint. Clair")
                    put("St. Dávid's", "Saint. David's")
                    put("St. Dénis", "Saint. Denis")
                    put("St. Elías Móuntains", "Saint. Elias Mountains")
                    put("St. Geórge's", "Saint. George's")
                    put("St. Géorge's Chánnel", "Saint. George's Channel")
                    put("St. Jámes's (Pálace)", "Saint. James's (Palace)")
                    put("St. Jámes's Párk", "Saint. James's Park")
                    put("S\u0300t. K\u00edtts and N\u00e9vis", "Saint. Kitts and Nevis")
                    put("St. Láwrence", "Saint. Lawrence")
                    put("St. Láwrence Séaway", "Saint. Lawrence Seaway")
                    put("St. Lég·er", "Saint. Leger")
                    put("St. Lúke's súmmer", "Saint. Luke's summer")
                    put("St. Mártin", "Saint. Martin")
                    put("St. Mártin's Dày", "Saint. Martin's Day")
                    put("St. Mártin's súmmer", "Saint. Martin's summer")
                    put("St. Míchael and St. Géorge", "Saint. Michael and St. George")
                    put("St. Mónday", "Saint. Monday")
                    put("St. Nícholas's clèrks", "Saint. Nicholas's clerks")
                    put("St. Pátrick's cròss", "Saint. Patrick's cross")
                    put("S\u0300t. P\u00e1trick's D\u00e0y", "Saint. Patrick's Day")
                    put("St. Pául", "Saint. Paul")
                    put("S\u0300t. P\u00e1ul's (Cath\u00e9dral)", "Saint. Paul's")
                    put("St. Pául's Schóol", "Saint. Paul's School")
                    put("S\u0300t. P\u00e9ter's (Ch\u00farch)", "Saint. Péter's (Church)")
                    put("St. Péter's cháir", "Saint. Peter's chair")
                    put("St. Péter's kéy", "Saint. Peter's key")
                    put("St. Piérre and Míquelon", "Saint. Pierre and Miquelon")
                    put("St. Sophía", "Saint. Sophia")
                    put("St. Stéphen's", "Saint. Stephen's")
                    put("St. Thómas", "Saint. Thomas")
                    put("St. Thómas's", "Saint. Thomas's")
                    put("St. Válentine Dày mássacre", "Saint. Válentine Day massacre")
                    put("St. V\u00e1lentine's D\u00e1y", "Saint. Válentine's Day")
                    put("St. V\u00edncent", "Saint. Vincent")
                    put("St. V\u00edncent and the Grenad\u00ednes", "Saint. Vincent and the Grenadines")
                    put("C\u00f3urt of St. J\u00e1mes('s)", "Court of Saint. James")

                    // The key is the single string "Gs or G's"; the concatenation only splits the
                    // literal.
                    put("Gs" + " or " + "G's", "GS or G's")
                }
            }
        }


        //========== Init Number Map ==========
        private fun initNumberMap() {
            // Keys are numeric values written in hex, so 0x0014 is 20 and 0x07D0 is 2000. Each
            // value has a leading and a trailing space so that consecutive lookups stay separated.
            if (numberMap == null) {
                numberMap = SparseArray()
                numberMap!!.apply {
                    put(0x0000, " zero ")
                    put(0x0001, " one ")
                    put(0x0002, " two ")
                    put(0x0003, " three ")
                    put(0x0004, " four ")
                    put(0x0005, " five ")
                    put(0x0006, " six ")
                    put(0x0007, " seven ")
                    put(0x0008, " eight ")
                    put(0x0009, " nighn ")
                    put(0x000A, " ten ")
                    put(0x000B, " eleven ")
                    put(0x000C, " twelve ")
                    put(0x000D, " thirteen ")
                    put(0x000E, " fourteen ")
                    put(0x000F, " fifteen ")
                    put(0x0010, " sixteen ")
                    put(0x0011, " seventeen ")
                    put(0x0012, " eightteen ")
                    put(0x0013, " nineteen ")
                    put(0x0014, " twenty ")
                    put(0x0016, " twenty two ")
                    put(0x001C, " twenty eight ")
                    put(0x001E, " thirty ")
                    put(0x0026, " thirty eight ")
                    // A four-digit run that ends the word, such as 1040 (0x0410), is looked up
                    // whole and read as this entry.
                    put(0x0410, " ten forty ")
                    put(0x0438, " ten eighty ")
                    put(0x044B, " ten naintin nain ")
                    put(0x07D0, " two thousand ")
                    put(0x0640, " sixteen hundred ")
                    put(0x0320, " eight hundred ")
                    put(0x0384, " nighn hundred ")
                }
            }
        }

        //========== Superscript Char Map ==========
        private fun initSuperscriptChars() {
            if (superscriptChars == null) {
                superscriptChars = SparseArray()
                superscriptChars!!.apply {
                    // Every value is null, so membership can be told only with indexOfKey; get
                    // returns null for present and absent keys alike.
                    put(0xB2, null)
                    put(0xB3, null)
                    put(0xB9, null)
                    put(0x2074, null)
                    put(0x2075, null)
                    put(0x2076, null)
                    put(0x2077, null)
                    put(0x2078, null)
                    put(0x2079, null)
                }
            }

        }

        //========== Phoneme Map ==========
        private fun initPhonemeMap() {
            // Both ASCII letters and private-use code points map here. A symbol with no entry
            // yields null, which attachPronunciation treats as a symbol that adds nothing.
            if (phonemeMap == null) {
                phonemeMap = SparseArray()
                phonemeMap!!.apply {
                    // ':' gives ": ", a token that attachPronunciation and appendVowelCombination
                    // glue onto the preceding phoneme by dropping that phoneme's trailing space.
                    put(0x003a, ": ")
                    put(0x0061, "aa ")
                    put(0x0062, "b ")
                    put(0x0063, "k ")
                    put(0x0064, "d ")
                    put(0x0065, "ee ")
                    put(0x0066, "f ")
                    put(0x0067, "g ")
                    put(0x0068, "hh ")
                    put(0x0069, "iy ")
                    put(0x006a, "y ")
                    put(0x006b, "k ")
                    put(0x006c, "l ")
                    put(0x006d, "m ")
                    put(0x006e, "n ")
                    put(0x006f, "oo ")
                    put(0x0070, "p ")
                    put(0x0071, "q ")
                    put(0x0072, "r ")
                    put(0x0073, "s ")
                    put(0x0074, "t ")
                    put(0x0075, "uw ")
                    put(0x0076, "v ")
                    put(0x0077, "w ")
                    put(0x0078, "hh ")
                    put(0x0079, "iy ")
                    put(0x007a, "z ")
                    // A value ending in 1 or 2 carries the stress digit that
                    // appendChangedPronunciation copies from a four-character token.
                    put(0x00cc, "ih2 ")
                    put(0x00cd, "ih1 ")
                    put(0x00e0, "aa2 ")
                    put(0x00e1, "aa1 ")
                    put(0x00e3, "aa ")
                    put(0x00e6, "ae ")
                    put(0x00e7, "k ")
                    put(0x00e8, "ee2 ")
                    put(0x00e9, "ee1 ")
                    put(0x00ec, "ih2 ")
                    put(0x00ed, "ih1 ")
                    put(0x00ee, "ih ")
                    put(0x00f0, "dh ")
                    put(0x00f2, "oo2 ")
                    put(0x00f3, "oo1 ")
                    put(0x00f8, "eh ")
                    put(0x00f9, "uw2 ")
                    put(0x00fa, "uw1 ")
                    put(0x00fd, "y1 ")
                    put(0x0129, "iy ")
                    put(0x014b, "ng ")
                    put(0x0153, "eh ")
                    put(0x0169, "uw ")
                    put(0x01fd, "ae1 ")
                    put(0x01ff, "eh ")
                    put(0x0250, "ax2 ")
                    put(0x0251, "aa ")
                    put(0x0252, "aa ")
                    put(0x0254, "oo ")
                    put(0x0259, "ax ")
                    put(0x025a, "ax ")
                    put(0x025b, "eh ")
                    put(0x0261, "g ")
                    put(0x0265, "uw iy ")
                    put(0x026a, "ih ")
                    put(0x0272, "n ")
                    put(0x0283, "sh ")
                    put(0x028a, "uh ")
                    put(0x028c, "ah ")
                    put(0x0292, "zh ")
                    put(0x02a4, "jh ")
                    put(0x02a7, "ch ")
                    // attachPronunciation intercepts 0x2D0 whenever the builder already ends in a
                    // space. Every appended token ends in one, so this entry is used only when
                    // 0x2D0 is the first symbol read.
                    put(0x02d0, ": ")
                    put(0x03b5, "eh ")
                    put(0x03b8, "th ")
                    put(0x1e3f, "m ")
                    put(0xe006, "ah ")
                    put(0xe007, "ah1 ")
                    put(0xe008, "ah2 ")
                    put(0xe009, "aa1 ")
                    put(0xe00a, "aa2 ")
                    put(0xe00b, "aa ")
                    put(0xe00c, "aa ")
                    put(0xe00f, "aa ")
                    put(0xe010, "aa1 ")
                    put(0xe011, "aa2 ")
                    put(0xe012, "aa ")
                    put(0xe015, "ae ")
                    put(0xe016, "ae1 ")
                    put(0xe017, "ae2 ")
                    put(0xe018, "ax ")
                    put(0xe019, "ax ")
                    put(0xe01a, "ax1 ")
                    put(0xe01b, "ax2 ")
                    put(0xe024, "d ")
                    put(0xe02a, "ee1 ")
                    put(0xe02b, "ee2 ")
                    put(0xe02c, "ee ")
                    put(0xe02f, "eh ")
                    put(0xe030, "eh1 ")
                    put(0xe031, "eh2 ")
                    put(0xe033, "sh ")
                    put(0xe034, "sh ")
                    put(0xe035, "g ")
                    put(0xe036, "g ")
                    put(0xe037, "g ")
                    put(0xe038, "hh ")
                    put(0xe03a, "ng ")
                    put(0xe03b, "ih ")
                    put(0xe03c, "ih1 ")
                    put(0xe03d, "ih2 ")
                    put(0xe041, "ih1 ")
                    put(0xe042, "ih2 ")
                    put(0xe043, "ih ")
                    put(0xe044, "iy ")
                    put(0xe048, "y ")
                    put(0xe04a, "m ")
                    put(0xe04d, "n ")
                    put(0xe054, "oo1 ")
                    put(0xe055, "oo2 ")
                    put(0xe056, "oo ")
                    put(0xe060, "ao ")
                    put(0xe061, "ao1 ")
                    put(0xe062, "ao2 ")
                    put(0xe064, "ao ")
                    put(0xe065, "dh ")
                    put(0xe066, "th ")
                    put(0xe067, "ng ")
                    put(0xe068, "r ")
                    put(0xe06e, "uw1 ")
                    put(0xe06f, "uw2 ")
                    put(0xe073, "uw ")
                    put(0xe074, "v ")
                    put(0xe076, "w ")
                    put(0xe077, "iy1 ")
                    put(0xe079, "zh ")
                    put(0xe07a, "zh ")
                    // 0xe080 is treated like ':' by attachPronunciation and
                    // appendVowelCombination, which both test for this code by value.
                    put(0xe080, ": ")
                }
            }
        }

        /**
         * Builds the list only when the field is null, checking again after taking a lock on the
         * companion object.
         */
        private fun initExceptionWords() {
            if (exceptionWords == null) {
                synchronized(this) {
                    if (exceptionWords == null) {
                        exceptionWords = ArrayList()
                        exceptionWords!!.apply {
                            // Entries are matched with ArrayList.contains, so case and spelling
                            // must equal the split keyword part exactly. A part such as "Brit"
                            // then keeps its spelling instead of going through formatKeyword.
                            add("in")
                            add("of")
                            add("Inst")
                            add("ex")
                            add("and")
                            add("arch")
                            add("oz")
                            add("Coll")
                            add("long")
                            add("int")
                            add("hist")
                            add("part")
                            add("phys")
                            add("pres")
                            add("inf")
                            add("app")
                            add("Pharm")
                            add("capt")
                            add("comb")
                            add("corr")
                            add("Surg")
                            add("Gael")
                            add("grad")
                            add("imp")
                            add("trans")
                            add("Prod")
                            add("Brit")
                            add("Test")
                            add("Pros")
                            add("suff")
                            add("act")
                            add("Loco")
                            add("crit")
                            add("biol")
                            add("Litt")
                            add("Brig")
                            add("Econ")
                            add("buck")
                            add("cant")
                            add("caps")
                            add("chron")
                            add("cons")
                            add("const")
                            add("cont")
                            add("corp")
                            add("crim")
                            add("dram")
                            add("pers")
                            add("gall")
                            add("ox")
                            add("Rept")
                            add("Struct")
                            add("Just")
                            add("lect")
                            add("Plen")
                            add("miss")
                            add("ord")
                            add("diss")
                            add("numb")
                            add("Teut")
                            add("pent")
                            add("an")
                            add("perf")
                            add("Phar")
                            add("geog")
                            add("port")
                            add("priv")
                            add("pron")
                            add("prov")
                            add("prox")
                            add("quant")
                            add("art")
                            add("sept")
                            add("surv")
                            add("qual")
                            add("add")
                            add("Air")
                            add("alky")
                            add("ann")
                            add("anom")
                            add("Ark")
                            add("Arty")
                            add("assy")
                            add("billd")
                            add("bro")
                            add("burg")
                            add("Chi")
                            add("Chlin")
                            add("clo")
                            add("crystal")
                            add("to")
                            add("cyclo")
                            add("cytol")
                            add("dely")
                            add("east")
                            add("Ecclus")
                            add("efflor")
                            add("eve")
                            add("exclam")
                            add("Fred")
                            add("Fri")
                            add("Glam")
                            add("Glas")
                            add("Glos")
                            add("gloss")
                            add("gram")
                            add("hypoth")
                            add("Ice")
                            add("ichthyol")
                            add("intro")
                            add("primo")
                            add("Univ")
                            add("Aero")
                            add("Right")
                            add("mythol")
                            add("obstet")
                            add("Ofris")
                            add("Old")
                            add("Phren")
                            add("plat")
                            add("plur")
                            add("poytech")
                            add("pre")
                            add("preb")
                            add("prec")
                            add("pred")
                            add("pref")
                            add("prem")
                            add("prep")
                            add("Presbyt")
                            add("pret")
                            add("prev")
                            add("prim")
                            add("prin")
                            add("Pro")
                            add("Prot")
                            add("Prus")
                            add("psychol")
                            add("Reaum")
                            add("Scan")
                            add("scil")
                            add("Scot")
                            add("secy")
                            add("Span")
                            add("spec")
                            add("Sres")
                            add("stat")
                            add("sten")
                            add("ster")
                            add("stip")
                            add("Stir")
                            add("stor")
                            add("Swab")
                            add("Swed")
                            add("Swit")
                            add("Theo")
                            add("stip")
                        }
                    }
                }
            }
        }

        /**
         * Reads the pronunciation one UTF-16 unit at a time and turns symbols into phoneme tokens
         * in sharedBuilder. It returns word + "//" + tokens, or the word alone when no token
         * survives. Scanning stops at the first separator, so only the leading pronunciation is
         * used. Upper-case letters open a stretch that is skipped up to the next separator.
         * Parentheses and their contents are skipped, and some two-symbol sequences are merged
         * before lookup.
         */
        private fun attachPronunciation(word: String, pronounce: String?): String {
            if (sharedBuilder == null)
                sharedBuilder = StringBuilder()
            else
                sharedBuilder!!.delete(0, sharedBuilder!!.length)

            var curIndex: Int
            var nextIndex: Int
            var curPronounce: String?
            var letter: Int
            var letterIndex: Int
            // True while inside a stretch opened by an upper-case letter, '@' or '['. Such a
            // stretch adds no phonemes and is closed by the next separator.
            var isInsidePron = false
            // Must not be null. convertTTS only calls this with extractLastPronunciation of a
            // non-empty string, which is never null or empty.
            val pron = pronounce!!
            val sb = sharedBuilder!!

            val length = pron.length
            // A leading '[' is stepped over rather than opening a skipped stretch. codePointAt(0)
            // also requires a non-empty string.
            curIndex = if (pron.codePointAt(0) == '['.code) 1 else 0
            // nextIndex starts one unit ahead. Branches that consume a following symbol raise it,
            // and a helper that merged symbols sets curIndex itself.
            while (curIndex < length) {
                nextIndex = curIndex + 1
                letter = pron.codePointAt(curIndex)
                // Inside a skipped stretch, a separator only closes the stretch and then falls
                // through; it has no phonemeMap entry, so it adds nothing. Outside a stretch it
                // ends the scan, so for "ab, cd" only "ab" is read.
                if (letter == 0x002C || letter == 0x201A || letter == 0x002F || letter == 0x003B || letter == 0x005D || letter == 0x2503 || letter == 0x300A || letter == 0x002E) { // ",‚/;]┃《."
                    if (isInsidePron) {
                        isInsidePron = false
                    } else {
                        break
                    }
                }
                // These end the scan. Every appended token ends in a space, so deleting all but
                // the builder's last character leaves one space. The trailing trim then removes
                // it, and the word comes back without a pronunciation.
                if ((letter == 0x002D) || (letter == 0x2011) || (letter in 57473..57517)) {
                    if (sb.length > 0)
                        sb.delete(0, sb.length - 1)
                    break
                }
                if (!isInsidePron) {
                    // Once such a stretch is open, every symbol up to the next separator is
                    // ignored, lower-case letters included.
                    if (letter in 0x0040..0x005B) {    // '@'..'['
                        isInsidePron = true
                    } else if (letter == 0x0028) {
                        // skip up to the closing parenthesis
                        letterIndex = nextIndex
                        // Stops on ')' or at the end of the string. curIndex then points at ')',
                        // which finds no phoneme entry on the next pass and adds nothing. An
                        // unclosed '(' skips the rest of the string.
                        while (letterIndex < length && pron.codePointAt(letterIndex) != 0x0029)
                            letterIndex++
                        curIndex = letterIndex
                        continue
                    } else {
                        // Stays "ch " only in the first branch: 'c' followed by 'h', or 't'
                        // followed by 57395 or 57396. Those are 0xE033 and 0xE034, which
                        // phonemeMap reads as "sh ". Every other branch replaces this value or
                        // skips the symbol.
                        curPronounce = "ch "
                        if (((letter == 0x0063) && (nextIndex < length) &&
                                    (pron.codePointAt(nextIndex) == 0x0068)) ||
                            ((letter == 0x0074) && (nextIndex < length) &&
                                    (pron.codePointAt(nextIndex) == 57395 ||
                                            pron.codePointAt(nextIndex) == 57396))
                        ) {
                            // Consumes the second symbol, so the pair yields a single "ch " token.
                            nextIndex++
                        } else if (((letter == 0x0064) || (letter == 0xE024)) && (nextIndex < length) &&
                            (pron.codePointAt(nextIndex) == 57465 ||
                                    pron.codePointAt(nextIndex) == 57466)
                        ) {
                            // 'd' followed by 'zh' is read as 'jh'
                            nextIndex++
                            curPronounce = "jh "
                        } else if (((letter == 0x0068) || (letter == 0xE038)) &&
                            (nextIndex < length) &&
                            (pron.codePointAt(nextIndex) == 0x0077)
                        ) {
                            // An 'h', or 0xE038 which also maps to "hh ", adds nothing before 'w'.
                            // The loop moves on to the 'w', which is then looked up normally.
                            curIndex = nextIndex
                            continue
                        } else if (letter == 0x2D0 && sb.length > 0 && ' ' == sb.get(sb.length - 1)) {        //':'
                            sb.insert(sb.length - 1, ':')
                            curIndex = nextIndex
                            continue
                        } else {
                            // A symbol with no entry gives null and is skipped by the check below.
                            curPronounce = phonemeMap!![letter]
                        }

                        // Order matters. appendLiquidOrNasal gets the first chance at l, m and n
                        // tokens. Only when it declines does appendVowelCombination try to merge
                        // with the next symbol, and only when that returns 0 is the token appended
                        // here.
                        if (curPronounce != null && !appendLiquidOrNasal(pron, nextIndex, curPronounce)) {
                            // merge with the following vowel where possible
                            letterIndex = appendVowelCombination(pron, nextIndex, curPronounce)
                            // A positive result means the helper has already appended the tokens.
                            // The value is the index to resume from, past any symbol it merged.
                            if (letterIndex > 0) {
                                curIndex = letterIndex
                                continue
                            }
                            // A ':' token is glued to the previous phoneme: "aa " followed by ": "
                            // becomes "aa: ".
                            if (letter == 0x003A || letter == 0xE080) {
                                if (sb.length > 0) {
                                    if (sb.codePointAt(sb.length - 1) == 0x20) {
                                        sb.delete(sb.length - 1, sb.length)
                                    }
                                }
                            }
                            sb.append(curPronounce)
                        }
                    }
                }
                curIndex = nextIndex
            }

            // Trailing '.', spaces and no-break spaces are trimmed. If the builder ends up empty,
            // no pronunciation is attached.
            var lastChar: Char
            while (sb.length > 0) {
                lastChar = sb.codePointAt(sb.length - 1).toChar()
                if (lastChar == '.' || lastChar == 0x0020.toChar() || lastChar == 0xA0.toChar()) // trailing '.', space or NBSP
                    sb.delete(sb.length - 1, sb.length)
                else
                    break
            }
            // Example: word "cab" with pronunciation "kæb" appends "k ", "ae " and "b ", which
            // trims to "cab//k ae b".
            return if (sb.length > 0) word + "//" + sb.toString() else word
        }

        /**
         * Splits a keyword into parts. A '.' is inserted before every upper-case letter after the
         * first character, then the text is split on '.' and whitespace. For example, "Ang.Sax."
         * gives ["Ang", "Sax"]. A '(' and the characters after it, up to the next ')', are not
         * copied.
         */
        private fun splitSyllables(word: String): Array<String> {
            // '(' sets inBracket and ')' clears it before the copy check. So '(' and what follows
            // it are dropped, but the closing ')' itself is copied.
            var cur: Char
            var inBracket = false
            // The lower-cased copy is compared with the original at the same index to spot
            // upper-case letters. This relies on lowercasing keeping the string length.
            val lowerWord = word.lowercase(Locale.getDefault())
            val strBuilder = StringBuilder()
            for ((i, c) in lowerWord.toCharArray().withIndex()) {
                cur = c
                if (isBracket(cur)) {
                    inBracket = true
                } else if (isParenthesis(cur)) {
                    inBracket = false
                }
                if (!inBracket) {
                    // an upper-case letter starts a new part
                    if (cur != word[i] && i > 0) {
                        strBuilder.append('.')
                    }
                    strBuilder.append(word[i])
                }
            }
            println("$word ## $strBuilder")
            // Trailing empty parts are dropped, but inner ones stay. "Ang.Sax." becomes
            // "Ang..Sax." and splits into "Ang", "" and "Sax".
            return strBuilder.toString().split("\\.|\\s".toRegex()).dropLastWhile { it.isEmpty() }
                .toTypedArray()
        }

        // Appends changePronounce, keeping the stress digit of a 4-character curPronounce.
        private fun appendChangedPronunciation(curPronounce: String, changePronounce: String) {
            // Example: "ih1 " with "iy" gives "iy1 ". A three-character token such as "iy " has no
            // stress digit, so "iy" is followed only by a space.
            if (curPronounce.length == 4) {
                sharedBuilder!!.append(changePronounce)
                sharedBuilder!!.appendCodePoint(curPronounce.codePointAt(2))
                sharedBuilder!!.appendCodePoint(0x20)
            } else {
                sharedBuilder!!.append("$changePronounce ")
            }
        }

        /**
         * Acts only on a token whose first character is l, m or n, so "ng " counts too. It returns
         * false, leaving the token to the caller, when the builder is empty or the token starts
         * otherwise. In every other case it appends the token and returns true. If the next symbol
         * maps to a vowel-initial token, the token is appended directly. Otherwise "ax " is
         * inserted first, unless the previous token begins with a vowel.
         */
        private fun appendLiquidOrNasal(
            pronounce: String,
            nextSymbolIndex: Int,
            curPronounce: String?
        ): Boolean {
            // 도입부음이 'l, m, n' 일때의 처리
            if (sharedBuilder != null && sharedBuilder!!.length == 0) {
                // A first phoneme gets no inserted "ax ", since nothing precedes it.
                return false // exception case.
            }
            // Matches by first character only; curPronounce is the token the caller just looked
            // up, never null here.
            when (curPronounce!!.codePointAt(0)) {
                0x006C, 0x006D, 0x006E ->
                    // 'lmn'
                    if ((pronounce.length != nextSymbolIndex)
                        && startsWithVowel(phonemeMap!![pronounce.codePointAt(nextSymbolIndex)])
                    ) {
                        sharedBuilder!!.append(curPronounce)
                        return true
                    } else {
                        // start of the last appended phoneme
                        var i = sharedBuilder!!.length - 2
                        // Walks back from the character before the trailing space to the previous
                        // space, and i ends one past it. With a single token in the builder, i
                        // ends at 0. Either way, substring(i) is the last token.
                        while (i > 0) {
                            if (sharedBuilder!!.codePointAt(i) == 0x20) {
                                i++
                                break
                            }
                            i--
                        }
                        // Example: pronunciation "bl" gives "b ax l ", while "al" gives "aa l "
                        // because the previous token starts with a vowel.
                        if (!startsWithVowel(sharedBuilder!!.substring(i))) {
                            sharedBuilder!!.append("ax ")
                        }
                        sharedBuilder!!.append(curPronounce)
                        return true
                    }
            }
            return false
        }

        /**
         * Keeps the word if it holds any lower-case letter that isVowel accepts. Otherwise it
         * upper-cases the word: "gtt" becomes "GTT", "Ang" becomes "ANG", and "Kor" stays. Null
         * gives an empty string.
         */
        private fun normalizeAbbreviation(word: String?): String {
            var isFirstVowel = false
            if (word == null) {
                return ""
            }
            for (value in word) {
                if (isVowel(value)) {
                    isFirstVowel = true
                    break
                }
            }
            return if (isFirstVowel) {
                word
            } else {
                word.uppercase(Locale.getDefault())
            }
        }


        /**
         * Called with the token about to be appended and the index of the next symbol. It returns
         * 0 without touching the builder when at the end, when the next symbol has no entry, or
         * when the token is not one of the vowels below. Otherwise it appends the token, possibly
         * respelled, plus any merged next token, and returns the index where scanning resumes.
         */
        private fun appendVowelCombination(
            pronounce: String,
            start: Int,
            curPronounce: String?
        ): Int {
            if (pronounce.length == start) {
                return 0
            }
            var curCompare: Int
            var nextIsEmphasis: Boolean
            val lastVowelCompare: Int
            var start = start
            var nextPronounce = phonemeMap!![pronounce.codePointAt(start)]
            if (nextPronounce == null) {
                return 0
            }
            // The first two characters are packed into one Int for the when, so "aa " gives 0x0061
            // shl 16 or 0x0061 = 0x00610061. Every token has at least two characters, so
            // codePointAt(1) exists.
            lastVowelCompare = curPronounce!!.codePointAt(0) shl 16 or curPronounce.codePointAt(1)
            when (lastVowelCompare) {
                0x00610061 ->         // 'aa'
                {
                    sharedBuilder?.append(curPronounce)
                    // A following ':' or 0xE080 lengthens the vowel. The trailing space is
                    // replaced by ": ", giving "aa: ", and the checks below then look at the
                    // symbol after it.
                    nextIsEmphasis = (':'.code == pronounce.codePointAt(start)) || (0xE080 == pronounce.codePointAt(start))
                    if (nextIsEmphasis) {
                        if ((sharedBuilder?.length ?: 0) > 0 && sharedBuilder!!.codePointAt(sharedBuilder!!.length - 1) == 0x20) {
                            sharedBuilder?.delete(sharedBuilder!!.length - 1, sharedBuilder!!.length)
                            sharedBuilder?.append(nextPronounce)
                            start++
                            if (start >= pronounce.length) {
                                // Returning start here means the colon was consumed; the caller
                                // continues with the symbol that follows it.
                                return start
                            }

                            val codePoint = pronounce.codePointAt(start)
                            nextPronounce = phonemeMap!![codePoint]
                            if (nextPronounce == null) {
                                return start
                            }
                        }
                    }
                    curCompare = nextPronounce.codePointAt(0) shl 16 or nextPronounce.codePointAt(1)

                    when (curCompare) {
                        0x00690079 ->    // 'iy'
                            appendChangedPronunciation(nextPronounce, "ih")

                        0x00750077 ->    // 'uw'
                            appendChangedPronunciation(nextPronounce, "uh")

                        else -> return start
                    }
                    // Consumes the merged symbol. For example, "ai" gives "aa ih ", and scanning
                    // resumes after the 'i'.
                    return ++start
                }

                // "ao" before "iy" turns the latter into "ih". Otherwise only "ao" is appended,
                // and start, still pointing at the next symbol, is returned.
                0x0061006F -> {    // 'ao'
                    sharedBuilder!!.append(curPronounce)

                    curCompare = nextPronounce.codePointAt(0) shl 16 or nextPronounce.codePointAt(1)
                    if (curCompare == 0x00690079) {    // 'iy'
                        appendChangedPronunciation(nextPronounce, "ih")
                        ++start
                    }
                    return start
                }

                // Same pattern as "ao", but here a following "uw" becomes "uh"; "ee" and "oo"
                // below work the same way.
                0x00610078 -> {    // 'ax'
                    sharedBuilder!!.append(curPronounce)

                    curCompare = nextPronounce.codePointAt(0) shl 16 or nextPronounce.codePointAt(1)
                    if (curCompare == 0x00750077) {    // 'uw'
                        appendChangedPronunciation(nextPronounce, "uh")
                        ++start
                    }
                    return start
                }

                0x00650065 -> {    // 'ee'
                    sharedBuilder!!.append(curPronounce)

                    curCompare = nextPronounce.codePointAt(0) shl 16 or nextPronounce.codePointAt(1)
                    if (curCompare == 0x00690079) {    // 'iy'
                        appendChangedPronunciation(nextPronounce, "ih")
                        ++start
                    }
                    return start
                }

                // Here the current token is the one respelled. "eh" before "ax" becomes "ee" with
                // its stress digit, and then the "ax" token is appended and consumed: "eh1 "
                // followed by "ax " gives "ee1 ax ".
                0x00650068 -> {    // 'eh'
                    curCompare = nextPronounce.codePointAt(0) shl 16 or nextPronounce.codePointAt(1)
                    if (curCompare == 0x00610078) {    // 'ax'
                        appendChangedPronunciation(curPronounce, "ee")
                        sharedBuilder!!.append(nextPronounce)
                        ++start
                    } else {
                        sharedBuilder!!.append(curPronounce)
                    }
                    return start
                }

                0x00690068 -> {                //'ih'
                    curCompare = nextPronounce.codePointAt(0) shl 16 or nextPronounce.codePointAt(1)

                    // A following ": " turns "ih" into "iy" and glues the colon on, so "ih "
                    // becomes "iy: " and the colon symbol is consumed.
                    if (curCompare == 0x003A0020) {    // ": "
                        appendChangedPronunciation(curPronounce, "iy")
                        sharedBuilder!!.deleteCharAt(sharedBuilder!!.length - 1)
                        sharedBuilder!!.append(nextPronounce)
                        ++start

                    } else {
                        sharedBuilder!!.append(curPronounce)
                    }
                    return start
                }

                0x006F006F -> {    // 'oo'
                    sharedBuilder!!.append(curPronounce)
                    curCompare = nextPronounce.codePointAt(0) shl 16 or nextPronounce.codePointAt(1)
                    if (curCompare == 0x00750077) {    // 'uw'
                        appendChangedPronunciation(nextPronounce, "uh")
                        ++start
                    }
                    return start
                }

                // "uw" before "ax" becomes "uh", so "uw " followed by "ax " gives "uh ax ".
                0x00750077 -> {    // 'uw'
                    curCompare = nextPronounce.codePointAt(0) shl 16 or nextPronounce.codePointAt(1)
                    if (curCompare == 0x00610078) {    // 'ax'
                        appendChangedPronunciation(curPronounce, "uh")
                        sharedBuilder!!.append(nextPronounce)
                        ++start
                    } else {
                        sharedBuilder!!.append(curPronounce)
                    }
                    return start
                }

                else -> return 0
            }
        }

        private fun containsPeriod(word: String): Boolean {
            return word.contains(".")
        }

        /**
         * splitSyllables tests isBracket first, so in practice this branch ends a bracket only on
         * ')'.
         */
        private fun isParenthesis(c: Char): Boolean {
            return '(' == c || ')' == c
        }

        private fun isBracket(c: Char): Boolean {
            return '(' == c
        }

        /**
         * Looks only at the first character, so any token beginning with a, e, i, o, u, w or y
         * counts, "w " and "y " included. Null gives false.
         */
        private fun startsWithVowel(curPronounce: String?): Boolean {
            if (curPronounce == null) {
                return false
            }
            return isVowel(curPronounce[0])
        }

        private fun isVowel(curPronounce: Char): Boolean {
            return 'a' == curPronounce || 'e' == curPronounce || 'i' == curPronounce ||
                    'o' == curPronounce || 'u' == curPronounce || 'w' == curPronounce ||
                    'y' == curPronounce
        }

        /**
         * Unlike isVowel, this does not count 'w'. Only lower-case ASCII letters match, which is
         * why matchesVowelPattern lower-cases the word first.
         */
        private fun isVowelLetter(c: Char): Boolean {
            return 'a' == c || 'e' == c || 'i' == c || 'o' == c || 'u' == c || 'y' == c
        }

        /**
         * Lower-case ASCII consonants except 'y', which isVowelLetter covers. Any other character
         * is coded '2' by matchesVowelPattern.
         */
        private fun isConsonant(c: Char): Boolean {
            return c in 'b'..'d' || c in 'f'..'h' || c in 'j'..'n' || c in 'p'..'t' || c in 'v'..'z'
        }

        private fun isDigit(c: Char): Boolean {
            return c in '0'..'9'
        }

        /**
         * Uses plain equality, so a locale with a country, such as Locale.US, is not English here.
         * convertWord then copies digits instead of reading them.
         */
        private fun isEnglish(lang: Locale): Boolean {
            return lang == Locale.ENGLISH
        }

        /**
         * Decides whether a keyword part looks like a readable word by coding vowels and
         * consonants as digits and searching for consonant-vowel-consonant shapes. Null or empty
         * gives false.
         */
        private fun matchesVowelPattern(keyword: String?, bToken: Boolean): Boolean {
            if (keyword == null || keyword.isEmpty()) {
                return false
            }

            // 'ch', 'sh', 'th' and 'ph' count as a single consonant
            var simpleWord = "Ch|ch|Sh|sh|Th|th|Ph|ph".toRegex().replace(keyword, "c")
            simpleWord = simpleWord.lowercase(Locale.getDefault())
            val sb = StringBuilder()
            var VorCLetter: Char
            var isMatch: Boolean

            // vowel -> '1', consonant -> '0', other -> '2'
            for (element in simpleWord.toCharArray()) {
                VorCLetter = element
                // Example: "sax" gives "010" and "ang" gives "100".
                sb.append(if (isVowelLetter(VorCLetter)) '1' else if (isConsonant(VorCLetter)) '0' else '2')
            }
            val letterPattern = sb.toString()

            if (bToken) {
                // Runs of vowels collapse to one '1', so "book" ("0110") becomes "010" and
                // matches. Without bToken, the raw pattern is searched instead.
                val tokenPattern = "[1]+".toRegex().replace(letterPattern, "1")
                isMatch = tokenPattern.contains("1001") || tokenPattern.contains("101")
                        || tokenPattern == "010"
            } else {
                isMatch = letterPattern.contains("0100") || letterPattern.contains("0110")
                        || letterPattern == "010"
            }

            // Example: "ample" gives "10001", which matches neither rule above. Its "le" sits at
            // index 3 right after a consonant, and a vowel occurs before that, so it still
            // matches.
            if (!isMatch && simpleWord.contains("le")) {
                val index = simpleWord.indexOf("le")
                //For examples, babble, people...
                if (index > 0 && '0' == letterPattern[index - 1] && letterPattern.indexOf("1") < index - 1) {
                    isMatch = true
                }
            }
            return isMatch
        }

        /**
         * Keeps a keyword part as written only if it is longer than one character, has a vowel and
         * a consonant by the counters below, and matchesVowelPattern accepts it. Any other part,
         * such as "Ang" ("100"), is upper-cased. Null gives an empty string.
         */
        private fun formatKeyword(word: String?, bToken: Boolean): String {
            if (word == null) {
                return ""
            }

            val vowel_num = countVowels(word)
            val consonant_num = countConsonants(word)
            // With vowel_num 0 this holds for any longer part, but isNotCommonAbbreviation then
            // rejects the part whenever it has a consonant.
            val isEnglish = word.length > 1 && (vowel_num <= 0 || consonant_num != 0)
            val isNotCommonAbbreviation = vowel_num == 0 && consonant_num > 0
            return if (isEnglish && !isNotCommonAbbreviation && matchesVowelPattern(
                    word,
                    bToken
                )
            ) {
                word
            } else {
                word.uppercase(Locale.getDefault())
            }
        }

        /**
         * Splits on '|' or the fullwidth U+FF5C. With several variants it returns the first one
         * followed by " ]", whose ']' ends attachPronunciation's scan. With one variant it returns
         * the text unchanged. Null or empty gives null.
         */
        private fun extractLastPronunciation(pron: String?): String? {
            if ((pron == null) || (pron.isEmpty())) {
                return null
            }
            // Trailing empty pieces are dropped, so "ab|" counts as a single variant and is
            // returned whole, bar included.
            val prons = pron.split("[\uff5c|]".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            return if (1 < prons.size)
                prons[0] + " ]"
            else
                pron
        }

        /**
         * Counts characters in the consonant ranges of either case by deleting everything else;
         * 'y' and 'Y' are not counted.
         */
        private fun countConsonants(word: String?): Int {
            return if (word == null) {
                0
            } else "[^b-d|f-h|j-n|p-t|v-x|z|B-D|F-H|J-N|P-T|V-X|Z]".toRegex()
                .replace(word, "").length
        }

        /**
         * Counts a, e, i, o, u and y of either case by deleting everything else.
         */
        private fun countVowels(word: String?): Int {
            return if (word == null) {
                0
            } else "[^a|i|e|o|u|y|A|I|E|O|U|Y]".toRegex().replace(word, "").length
        }

        /**
         * Builds the speakable form of the word. Keywords are cut at the first comma and accents
         * are folded. A keyword containing a period is split into parts, each cased through
         * exceptionWords, formatKeyword or normalizeAbbreviation. Each part is then copied
         * character by character: digit runs become number words (English only), separators become
         * no-break spaces, and brackets with their contents, superscripts and U+00B7 are dropped.
         * A space follows every part.
         */
        private fun convertWord(word: String, isKeyword: Boolean, lang: Locale): String {
            var word = word
            var isBracket: Boolean
            var letter: Char
            var length: Int
            var end: Int
            var number: Int
            var i: Int
            var next: Int
            var str = ""
            val strBuilder = StringBuilder()
            val splitKeyword: ArrayList<String>

            if (isKeyword) {
                // A comma at index 0 is not a cut point; only in that case is the first U+201A
                // used instead. With no cut point after index 0, the keyword stays whole. Example:
                // "run, ran" becomes "run".
                var firstComma = word.indexOf(',')
                if (firstComma == 0) {
                    firstComma =
                        word.indexOf('\u201a')   // U+201A is also used as a comma
                }
                if (firstComma > 0) {
                    word = word.substring(0, firstComma)
                }
            }

            // Accents are folded before the period test and the split, so exceptionWords and
            // formatKeyword see plain letters.
            word = normalizeAccents(word)

            val hasPeriod = containsPeriod(word)
            // Only keywords containing '.' are split; anything else becomes a single part.
            if (hasPeriod && isKeyword) {
                val syllables = splitSyllables(word)
                splitKeyword = arrayListOf(*syllables)
            } else {
                splitKeyword = ArrayList()
                splitKeyword.add(word)
            }

            for (matchWord in splitKeyword) {
                // For non-keywords the word is used as it is.
                if (isKeyword) {
                    if (hasPeriod) {
                        // Parts found in exceptionWords are not formatted here. They are used as
                        // written.
                        if (!exceptionWords!!.contains(matchWord)) {
                            // bToken is true when the split gives two or more parts, empty ones
                            // included. It makes matchesVowelPattern collapse vowel runs.
                            str = formatKeyword(matchWord, splitKeyword.size >= 2)
                        } else {
                            str = matchWord
                        }
                    } else {
                        // A keyword without a period only gets the vowel check of
                        // normalizeAbbreviation.
                        str = normalizeAbbreviation(matchWord)
                    }
                } else {
                    str = matchWord
                }
                length = str.length
                i = 0
                end = -1
                isBracket = false
                number = 0
                while (i < length) {
                    next = i + 1
                    letter = str[i]
                    // A digit run is remembered by its start in end and spoken once it closes:
                    // here when it reaches the last character, or below at the next non-digit.
                    // Digits are spoken only when lang equals Locale.ENGLISH; otherwise they fall
                    // through and are copied as characters.
                    if (isDigit(letter) && isEnglish(lang)) {
                        if (end == -1) {
                            end = i
                        }
                        if (i == length - 1) {
                            val numStr = StringBuilder()
                            val segment = i - end
                            // segment is the run length minus one here. Runs of two or four digits
                            // are looked up whole, so "1040" gives " ten forty ". Other lengths
                            // are read digit by digit, so "123" gives " one  two  three ".
                            if (segment != 1 && segment != 3) {
                                // read digit by digit
                                while (end <= i) {
                                    number = Integer.parseInt(Character.toString(str[end]))
                                    numStr.append(numberMap!![number])
                                    end++
                                }
                            } else {
                                number = Integer.parseInt(str.substring(end, next))
                                numStr.append(numberMap!![number])
                            }
                            var numText = numStr.toString()
                            // StringBuilder.append of a null String adds "null", so this catches a
                            // whole-number lookup with no entry. The number is then rebuilt from
                            // its digits, prepending each from the lowest: 25 gives " five ", then
                            // " two  five ".
                            if (numText == "null") {
                                numText = ""
                                var div = 1
                                while (number / div != 0) {
                                    numText = "${numberMap!![number % (div * 10) / div]}$numText"
                                    div *= 10
                                }
                            }

                            strBuilder.append(numText)
                            end = -1
                        }
                        i = next
                        continue
                    }
                    // The character at i ends a digit run started earlier; after the run is
                    // spoken, that character is processed normally below.
                    if (end != -1) {
                        val numStr = StringBuilder()
                        var isDate = false
                        if (end > 0) {
                            val segment: Int = i - end
                            // Here segment is the full run length. After '-' or U+2011, runs other
                            // than two or four digits are read digit by digit, so the "555" in
                            // "tel-555x" is spoken digit by digit.
                            if ((str[end - 1] == '-' || str[end - 1] == '\u2011') && segment != 2 && segment != 4) {
                                isDate = true
                            }
                        }
                        if (isDate) {    // for tel. or number. using tel - , \u2011
                            while (end < i) {
                                number = Integer.parseInt(Character.toString(str[end]))
                                numStr.append(numberMap!![number])
                                end++
                            }
                        } else {
                            // Any length is parsed whole here; for example, "25th" gives " two
                            // five " through the fallback. A run beyond Int range makes parseInt
                            // throw NumberFormatException.
                            number = Integer.parseInt(str.substring(end, i))
                            numStr.append(numberMap!![number])
                        }
                        var numText = numStr.toString()
                        if (numText == "null") {
                            numText = ""
                            var div = 1
                            while (number / div != 0) {
                                numText = "${numberMap!![number % (div * 10) / div]}$numText"
                                div *= 10
                            }
                        }

                        strBuilder.append(numText)
                        end = -1
                    }

                    // '.', '/', '-' and U+201A become a no-break space. ']' and ')' close a
                    // bracket and are never copied. U+00B7 and superscripts are dropped. '[' or
                    // '(' opens a bracket whose contents are dropped, but digits inside it are
                    // still spoken because the digit test runs first.
                    if (letter != '.' && letter != '/' && letter != '-' && letter != '\u201a') {
                        if (letter != ']' && letter != ')') {
                            if (letter != '\u00b7') {
                                // indexOfKey returns a negative value for an absent key, so only
                                // non-superscript characters outside a bracket get past this test.
                                if (superscriptChars!!.indexOfKey(letter.code) <= -1 && !isBracket) {
                                    if (letter == '[' || letter == '(') {
                                        isBracket = true
                                        i = next
                                        continue
                                    }
                                    strBuilder.append(letter)
                                }
                            }
                        } else if (isBracket) {
                            isBracket = false
                        }
                    } else {
                        strBuilder.append('\u00a0')
                    }
                    i = next
                }
                // A space follows every part, including empty ones. A keyword that splits into no
                // parts at all, such as ".", yields an empty string.
                strBuilder.append(" ")
            }

            return strBuilder.toString()
        }

        /**
         * A word found in specialWordMap returns its mapped text and ignores pron, lang and both
         * flags. Otherwise convertWord produces the speakable word, and the pronunciation is
         * attached after "//" unless isUseOnlyKeyword is set or pron is null or empty.
         */
        fun convertTTS(
            word: String,
            pron: String?,
            lang: Locale,
            isKeyword: Boolean,
            isUseOnlyKeyword: Boolean
        ): String {
            val specialWord = specialWordMap!![word]
            return if (specialWord != null) {
                specialWord
            } else {
                var result = convertWord(word, isKeyword, lang)

                if (isUseOnlyKeyword || pron.isNullOrEmpty()) {
                    result
                } else {
                    // result still ends with the space convertWord adds after each part, so "cab"
                    // with "kæb" yields "cab //k ae b".
                    attachPronunciation(result, extractLastPronunciation(pron))
                }
            }
        }

        /**
         * Creates the shared builder, then fills every table; the order of the init calls does not
         * matter because no table reads another while being built.
         */
        init {
            if (sharedBuilder == null)
                sharedBuilder = StringBuilder()

            initNumberMap()
            initSuperscriptChars()
            initPhonemeMap()
            initExceptionWords()
            initSpecialWordMap()
            initAccentMaps()
        }

        /**
         * Replaces each UTF-16 unit through the acute, grave, then other map, where the first hit
         * wins, and keeps every other character, so the length is unchanged. If any map is
         * missing, it logs and returns the word as given.
         */
        private fun normalizeAccents(word: String): String {
            if (accentAcuteMap == null || accentGraveMap == null || accentOtherMap == null) {
                Log.i(
                    TAG,
                    "mAccentAcuteMap, mAccentGraveMap or mAccentOtherMap is not initialized."
                )
                return word
            }

            var retWord = ""
            val sb = StringBuilder()
            var letter: Char
            var cost: Int

            for (i in 0 until word.length) {
                letter = word[i]
                cost = letter.code
                // Example: "Stréet" becomes "Street", because the acute map holds code 0x00E9 with
                // 'e'.
                if (accentAcuteMap!![cost] != null)
                    letter = accentAcuteMap!![cost]!!
                else if (accentGraveMap!![cost] != null)
                    letter = accentGraveMap!![cost]!!
                else if (accentOtherMap!![cost] != null)
                    letter = accentOtherMap!![cost]!!

                sb.append(letter)
            }
            // An empty input leaves the builder empty, so the initial empty string is returned.
            if (sb.length != 0)
                retWord = sb.toString()
            return retWord
        }
    }
}
