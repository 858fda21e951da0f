package com.rallelix.diodict.dbmanager.db

import com.cylazo.diodict.diodictsearchengine.R
import com.rallelix.diodict.common.define.powersearch.ContentsVendor
import com.rallelix.diodict.common.define.powersearch.DBType
import com.rallelix.diodict.common.define.powersearch.DictLanguage
import com.rallelix.diodict.dbmanager.dictdb.DBInfo
import com.rallelix.diodict.dbmanager.dictdb.DBInfo.DBInfoExtra
import com.rallelix.diodict.dbmanager.dictdb.DBInfo.DBInfoMain
import com.rallelix.diodict.dbmanager.dictdb.ExtraType

/**
 * Holds no state of its own. Each makeDBInfo call builds a new registry, so the returned map and
 * its DBInfo objects are new on every call and are never shared with an earlier result.
 */
class DBInfoBuilder {

    /**
     * Changes dbInfo in place and returns that same instance, so a caller can cast the result back
     * to the subtype it passed in. The when picks resources and languages from dbInfo.dbType, and
     * each branch yields the vendor as its value. A type with no branch yields null and keeps its
     * existing names, languages and vendor. Main and extra descriptors both come through here,
     * which is why extra types such as the kanji and pinyin variants share branches with their
     * mains.
     */
    private fun configureDbInfo(dbInfo: DBInfo): DBInfo {
        // contentVendor takes the value of the last expression in the matched branch, not the
        // value of apply; apply only runs for its assignments to dbInfo.
        val contentVendor = when (dbInfo.dbType) {
            DBType.DEDT_COLLINS_ENGTOENG -> {
                // apply runs the block with dbInfo as receiver, so the bare property names below
                // assign dbInfo's own fields.
                dbInfo.apply {
                    dbNameRes = R.string.collins_engeng_dict_name
                    copyrightStrRes = R.string.collins_engeng_product_name
                    sourceLang = DictLanguage.DEL_ENGLISH
                    targetLang = DictLanguage.DEL_ENGLISH
                }
                ContentsVendor.DECV_COLLINS
            }

            // targetLang here is the combined DEL_ENGCHNJPNKOR value rather than a single
            // language, while sourceLang stays DEL_ENGLISH.
            DBType.DEDT_COLLINS_ENGTOENGCHNJPNKOR -> {
                dbInfo.apply {
                    dbNameRes = R.string.collins_engchnjpnkor_dict_name
                    copyrightStrRes = R.string.collins_engchnjpnkor_product_name
                    sourceLang = DictLanguage.DEL_ENGLISH
                    targetLang = DictLanguage.DEL_ENGCHNJPNKOR
                }
                ContentsVendor.DECV_COLLINS
            }

            DBType.DEDT_LACVIET_ENGTOVIE -> {
                dbInfo.apply {
                    dbNameRes = R.string.lacviet_engvie_dict_name
                    copyrightStrRes = R.string.lacviet_engvie_product_name
                    sourceLang = DictLanguage.DEL_ENGLISH
                    targetLang = DictLanguage.DEL_VIETNAMESE
                }
                ContentsVendor.DECV_LACVIET
            }

            DBType.DEDT_LACVIET_VIETOENG -> {
                dbInfo.apply {
                    dbNameRes = R.string.lacviet_vieeng_dict_name
                    copyrightStrRes = R.string.lacviet_engvie_product_name
                    sourceLang = DictLanguage.DEL_VIETNAMESE
                    targetLang = DictLanguage.DEL_ENGLISH
                }
                ContentsVendor.DECV_LACVIET
            }

            DBType.DEDT_LACVIET_KORTOVIE -> {
                dbInfo.apply {
                    dbNameRes = R.string.lacviet_korvie_dict_name
                    copyrightStrRes = R.string.lacviet_viekor_product_name
                    sourceLang = DictLanguage.DEL_KOREAN
                    targetLang = DictLanguage.DEL_VIETNAMESE
                }
                ContentsVendor.DECV_LACVIET
            }

            DBType.DEDT_LACVIET_VIETOKOR -> {
                dbInfo.apply {
                    dbNameRes = R.string.lacviet_viekor_dict_name
                    copyrightStrRes = R.string.lacviet_viekor_product_name
                    sourceLang = DictLanguage.DEL_VIETNAMESE
                    targetLang = DictLanguage.DEL_KOREAN
                }
                ContentsVendor.DECV_LACVIET
            }

            DBType.DEDT_MANTOU_KORTOSIMP -> {
                dbInfo.apply {
                    dbNameRes = R.string.mantou_korchn_dict_name
                    copyrightStrRes = R.string.mantou_korchn_product_name
                    sourceLang = DictLanguage.DEL_KOREAN
                    targetLang = DictLanguage.DEL_CHINESE_SIMP
                }
                ContentsVendor.DECV_MANTOU
            }

            DBType.DEDT_MANTOU_SIMPTOKOR, DBType.DEDT_MANTOU_PINYIN_SIMPTOKOR -> {
                dbInfo.apply {
                    dbNameRes = R.string.mantou_chnkor_dict_name
                    copyrightStrRes = R.string.mantou_chnkor_product_name
                    // Inside apply the bare dbType resolves to dbInfo.dbType. The outer when has
                    // already narrowed the type to this branch's two constants, so the else arm is
                    // reached only by the pinyin variant and gives DEL_CHINESE_PINYIN.
                    sourceLang = if (dbType == DBType.DEDT_MANTOU_SIMPTOKOR) {
                        DictLanguage.DEL_CHINESE_SIMP
                    } else {
                        DictLanguage.DEL_CHINESE_PINYIN
                    }
                    targetLang = DictLanguage.DEL_KOREAN
                }
                ContentsVendor.DECV_MANTOU
            }

            DBType.DEDT_NEWACE_ENGTOKOR -> {
                dbInfo.apply {
                    dbNameRes = R.string.newace_engkor_dict_name
                    copyrightStrRes = R.string.newace_engkor_product_name
                    sourceLang = DictLanguage.DEL_ENGLISH
                    targetLang = DictLanguage.DEL_KOREAN
                }
                ContentsVendor.DECV_NEWACE
            }

            DBType.DEDT_NEWACE_KORTOENG -> {
                dbInfo.apply {
                    dbNameRes = R.string.newace_koreng_dict_name
                    copyrightStrRes = R.string.newace_koreng_product_name
                    sourceLang = DictLanguage.DEL_KOREAN
                    targetLang = DictLanguage.DEL_ENGLISH
                }
                ContentsVendor.DECV_NEWACE
            }

            // The Japanese-to-Korean main and its kanji extra share this branch. The extra gets
            // DEL_JAPANESE_KANJI as sourceLang and otherwise the same labels as the main.
            DBType.DEDT_NEWACE_JPNTOKOR, DBType.DEDT_NEWACE_KANJITOKOR -> {
                dbInfo.apply {
                    dbNameRes = R.string.newace_jpnkor_dict_name
                    copyrightStrRes = R.string.newace_jpnkor_product_name
                    sourceLang = if (dbType == DBType.DEDT_NEWACE_JPNTOKOR) {
                        DictLanguage.DEL_JAPANESE
                    } else {
                        DictLanguage.DEL_JAPANESE_KANJI
                    }
                    targetLang = DictLanguage.DEL_KOREAN
                }
                ContentsVendor.DECV_NEWACE
            }

            DBType.DEDT_NEWACE_KORTOJPN -> {
                dbInfo.apply {
                    dbNameRes = R.string.newace_korjpn_dict_name
                    copyrightStrRes = R.string.newace_korjpn_product_name
                    sourceLang = DictLanguage.DEL_KOREAN
                    targetLang = DictLanguage.DEL_JAPANESE
                }
                ContentsVendor.DECV_NEWACE
            }

            // Same-language dictionary: source and target are both DEL_KOREAN, and the registry
            // adds it as its own pair.
            DBType.DEDT_NEWACE_KORTOKOR -> {
                dbInfo.apply {
                    dbNameRes = R.string.newace_korean_dict_name
                    copyrightStrRes = R.string.newace_korean_product_name
                    sourceLang = DictLanguage.DEL_KOREAN
                    targetLang = DictLanguage.DEL_KOREAN
                }
                ContentsVendor.DECV_NEWACE
            }

            DBType.DEDT_OBUNSHA_ENGTOJPN -> {
                dbInfo.apply {
                    dbNameRes = R.string.obunsha_engjpn_dict_name
                    copyrightStrRes = R.string.obunsha_engjpn_product_name
                    sourceLang = DictLanguage.DEL_ENGLISH
                    targetLang = DictLanguage.DEL_JAPANESE
                }
                ContentsVendor.DECV_OBUNSHA
            }

            // Mirrors the Japanese-to-Korean branch. The plain type gives DEL_JAPANESE, and its
            // kanji extra gives DEL_JAPANESE_KANJI.
            DBType.DEDT_OBUNSHA_JPNTOENG, DBType.DEDT_OBUNSHA_KANJITOENG -> {
                dbInfo.apply {
                    dbNameRes = R.string.obunsha_jpneng_dict_name
                    copyrightStrRes = R.string.obunsha_jpneng_product_name
                    sourceLang = if (dbType == DBType.DEDT_OBUNSHA_JPNTOENG) {
                        DictLanguage.DEL_JAPANESE
                    } else {
                        DictLanguage.DEL_JAPANESE_KANJI
                    }
                    targetLang = DictLanguage.DEL_ENGLISH
                }
                ContentsVendor.DECV_OBUNSHA
            }

            // Another same-language dictionary that the registry adds as its own pair.
            DBType.DEDT_OXFORD_OALD -> {
                dbInfo.apply {
                    dbNameRes = R.string.oxford_engeng_dict_name
                    copyrightStrRes = R.string.oxford_engeng_product_name
                    sourceLang = DictLanguage.DEL_ENGLISH
                    targetLang = DictLanguage.DEL_ENGLISH
                }
                ContentsVendor.DECV_OXFORD
            }

            DBType.DEDT_VOX_ENGTOSPN -> {
                dbInfo.apply {
                    dbNameRes = R.string.vox_engspn_dict_name
                    copyrightStrRes = R.string.vox_engspn_product_name
                    sourceLang = DictLanguage.DEL_ENGLISH
                    targetLang = DictLanguage.DEL_ESPANOL
                }
                ContentsVendor.DECV_VOX
            }

            DBType.DEDT_VOX_SPNTOENG -> {
                dbInfo.apply {
                    dbNameRes = R.string.vox_spneng_dict_name
                    copyrightStrRes = R.string.vox_engspn_product_name
                    sourceLang = DictLanguage.DEL_ESPANOL
                    targetLang = DictLanguage.DEL_ENGLISH
                }
                ContentsVendor.DECV_VOX
            }

            DBType.DEDT_WYS_ENGTOSIMP -> {
                dbInfo.apply {
                    dbNameRes = R.string.fltrp_engchn_dict_name
                    copyrightStrRes = R.string.fltrp_engchn_product_name
                    sourceLang = DictLanguage.DEL_ENGLISH
                    targetLang = DictLanguage.DEL_CHINESE_SIMP
                }
                ContentsVendor.DECV_WYS
            }

            DBType.DEDT_WYS_SIMPTOENG, DBType.DEDT_WYS_PINYIN_SIMPTOENG -> {
                dbInfo.apply {
                    dbNameRes = R.string.fltrp_chneng_dict_name
                    copyrightStrRes = R.string.fltrp_engchn_product_name
                    sourceLang = if (dbType == DBType.DEDT_WYS_SIMPTOENG) {
                        DictLanguage.DEL_CHINESE_SIMP
                    } else {
                        DictLanguage.DEL_CHINESE_PINYIN
                    }
                    targetLang = DictLanguage.DEL_ENGLISH
                }
                ContentsVendor.DECV_WYS
            }

            DBType.DEDT_OXFORD_FLTRP_ENG_CHN -> {
                dbInfo.apply {
                    dbNameRes = R.string.oxford_eng_chn_simp_dict_name
                    copyrightStrRes = R.string.oxford_eng_chn_simp_product_name
                    sourceLang = DictLanguage.DEL_ENGLISH
                    targetLang = DictLanguage.DEL_CHINESE_SIMP
                }
                ContentsVendor.DECV_OXFORD
            }

            // Only sourceLang separates this main from its pinyin extra. The main, and not the
            // extra, also receives an icuFileName after the when.
            DBType.DEDT_OXFORD_FLTRP_CHN_ENG, DBType.DEDT_OXFORD_FLTRP_PINYIN_CHN_ENG -> {
                dbInfo.apply {
                    dbNameRes = R.string.oxford_chn_eng_simp_dict_name
                    copyrightStrRes = R.string.oxford_eng_chn_simp_product_name
                    sourceLang = if (dbType == DBType.DEDT_OXFORD_FLTRP_CHN_ENG) {
                        DictLanguage.DEL_CHINESE_SIMP
                    } else {
                        DictLanguage.DEL_CHINESE_PINYIN
                    }
                    targetLang = DictLanguage.DEL_ENGLISH
                }
                ContentsVendor.DECV_OXFORD
            }

            // The target is DEL_CHINESE_TRAD, distinct from the DEL_CHINESE_SIMP targets of the
            // other English-to-Chinese branches.
            DBType.DEDT_OXFORD_ENGTOTRAD -> {
                dbInfo.apply {
                    dbNameRes = R.string.oxford_eng_chn_dic_trad_dict_name
                    copyrightStrRes = R.string.oxford_eng_chn_trad_product_name
                    sourceLang = DictLanguage.DEL_ENGLISH
                    targetLang = DictLanguage.DEL_CHINESE_TRAD
                }
                ContentsVendor.DECV_OXFORD
            }

            // Three types share this branch: the traditional-Chinese main and its pinyin and
            // zhuyin extras, which the registry attaches to the same main instance. The main also
            // receives an icuFileName after the when.
            DBType.DEDT_OXFORD_TRADTOENG,
            DBType.DEDT_OXFORD_PINYIN_TRADTOENG,
            DBType.DEDT_OXFORD_ZHUYIN_TRADTOENG -> {
                dbInfo.apply {
                    dbNameRes = R.string.oxford_chn_eng_dic_trad_dict_name
                    copyrightStrRes = R.string.oxford_eng_chn_trad_product_name
                    // The nested when reads dbInfo.dbType explicitly. Because the outer branch
                    // admits only three constants, the else arm means the zhuyin type. For
                    // example, the pinyin extra gets DEL_CHINESE_PINYIN and the zhuyin extra gets
                    // DEL_CHINESE_ZHUYIN.
                    sourceLang = when (dbInfo.dbType) {
                        DBType.DEDT_OXFORD_TRADTOENG -> DictLanguage.DEL_CHINESE_TRAD
                        DBType.DEDT_OXFORD_PINYIN_TRADTOENG -> DictLanguage.DEL_CHINESE_PINYIN
                        else -> DictLanguage.DEL_CHINESE_ZHUYIN
                    }
                    targetLang = DictLanguage.DEL_ENGLISH
                }
                ContentsVendor.DECV_OXFORD
            }

            DBType.DEDT_COLLINS_ENGTOFRA -> {
                dbInfo.apply {
                    dbNameRes = R.string.collins_eng_french_dict_name
                    copyrightStrRes = R.string.collins_eng_french_product_name
                    sourceLang = DictLanguage.DEL_ENGLISH
                    targetLang = DictLanguage.DEL_FRENCH
                }
                ContentsVendor.DECV_COLLINS
            }

            DBType.DEDT_COLLINS_FRATOENG -> {
                dbInfo.apply {
                    dbNameRes = R.string.collins_french_eng_dict_name
                    copyrightStrRes = R.string.collins_eng_french_product_name
                    sourceLang = DictLanguage.DEL_FRENCH
                    targetLang = DictLanguage.DEL_ENGLISH
                }
                ContentsVendor.DECV_COLLINS
            }

            DBType.DEDT_COLLINS_ENGTOITA -> {
                dbInfo.apply {
                    dbNameRes = R.string.collins_eng_italian_dict_name
                    copyrightStrRes = R.string.collins_eng_italian_product_name
                    sourceLang = DictLanguage.DEL_ENGLISH
                    targetLang = DictLanguage.DEL_ITALIAN
                }
                ContentsVendor.DECV_COLLINS
            }

            DBType.DEDT_COLLINS_ITATOENG -> {
                dbInfo.apply {
                    dbNameRes = R.string.collins_italian_eng_dict_name
                    copyrightStrRes = R.string.collins_eng_italian_product_name
                    sourceLang = DictLanguage.DEL_ITALIAN
                    targetLang = DictLanguage.DEL_ENGLISH
                }
                ContentsVendor.DECV_COLLINS
            }

            DBType.DEDT_COLLINS_ENGTOPOR -> {
                dbInfo.apply {
                    dbNameRes = R.string.collins_eng_portuguese_dict_name
                    copyrightStrRes = R.string.collins_eng_portuguese_product_name
                    sourceLang = DictLanguage.DEL_ENGLISH
                    targetLang = DictLanguage.DEL_PORTUGUESE
                }
                ContentsVendor.DECV_COLLINS
            }

            DBType.DEDT_COLLINS_PORTOENG -> {
                dbInfo.apply {
                    dbNameRes = R.string.collins_portuguese_eng_dict_name
                    copyrightStrRes = R.string.collins_eng_portuguese_product_name
                    sourceLang = DictLanguage.DEL_PORTUGUESE
                    targetLang = DictLanguage.DEL_ENGLISH
                }
                ContentsVendor.DECV_COLLINS
            }

            DBType.DEDT_COLLINS_ENGTOGRE -> {
                dbInfo.apply {
                    dbNameRes = R.string.collins_eng_greek_dict_name
                    copyrightStrRes = R.string.collins_eng_greek_product_name
                    sourceLang = DictLanguage.DEL_ENGLISH
                    targetLang = DictLanguage.DEL_GREEK
                }
                ContentsVendor.DECV_COLLINS
            }

            DBType.DEDT_COLLINS_GRETOENG -> {
                dbInfo.apply {
                    dbNameRes = R.string.collins_greek_eng_dict_name
                    copyrightStrRes = R.string.collins_greek_eng_product_name
                    sourceLang = DictLanguage.DEL_GREEK
                    targetLang = DictLanguage.DEL_ENGLISH
                }
                ContentsVendor.DECV_COLLINS
            }

            DBType.DEDT_COLLINS_ENGTOPOL -> {
                dbInfo.apply {
                    dbNameRes = R.string.collins_eng_polish_dict_name
                    copyrightStrRes = R.string.collins_eng_polish_product_name
                    sourceLang = DictLanguage.DEL_ENGLISH
                    targetLang = DictLanguage.DEL_POLISH
                }
                ContentsVendor.DECV_COLLINS
            }

            DBType.DEDT_COLLINS_POLTOENG -> {
                dbInfo.apply {
                    dbNameRes = R.string.collins_polish_eng_dict_name
                    copyrightStrRes = R.string.collins_eng_polish_product_name
                    sourceLang = DictLanguage.DEL_POLISH
                    targetLang = DictLanguage.DEL_ENGLISH
                }
                ContentsVendor.DECV_COLLINS
            }

            // An earlier branch also maps English to DEL_ESPANOL. The two are distinct DBTypes
            // with their own name resources and vendors, so the language pair alone does not
            // identify a dictionary.
            DBType.DEDT_COLLINS_UNABRIDGED_ENGTOSPA -> {
                dbInfo.apply {
                    dbNameRes = R.string.collins_eng_spanish_dict_name
                    copyrightStrRes = R.string.collins_eng_spanish_product_name
                    sourceLang = DictLanguage.DEL_ENGLISH
                    targetLang = DictLanguage.DEL_ESPANOL
                }
                ContentsVendor.DECV_COLLINS
            }

            DBType.DEDT_COLLINS_UNABRIDGED_SPATOENG -> {
                dbInfo.apply {
                    dbNameRes = R.string.collins_spanish_eng_dict_name
                    copyrightStrRes = R.string.collins_eng_spanish_product_name
                    sourceLang = DictLanguage.DEL_ESPANOL
                    targetLang = DictLanguage.DEL_ENGLISH
                }
                ContentsVendor.DECV_COLLINS
            }

            DBType.DEDT_COLLINS_UNA_ENGTOGER -> {
                dbInfo.apply {
                    dbNameRes = R.string.collins_eng_german_dict_name
                    copyrightStrRes = R.string.collins_eng_german_product_name
                    sourceLang = DictLanguage.DEL_ENGLISH
                    targetLang = DictLanguage.DEL_GERMAN
                }
                ContentsVendor.DECV_COLLINS
            }

            DBType.DEDT_COLLINS_UNA_GERTOENG -> {
                dbInfo.apply {
                    dbNameRes = R.string.collins_german_eng_dict_name
                    copyrightStrRes = R.string.collins_eng_german_product_name
                    sourceLang = DictLanguage.DEL_GERMAN
                    targetLang = DictLanguage.DEL_ENGLISH
                }
                ContentsVendor.DECV_COLLINS
            }

            DBType.DEDT_COLLINS_ENGTOARAB -> {
                dbInfo.apply {
                    dbNameRes = R.string.collins_eng_arab_dict_name
                    copyrightStrRes = R.string.collins_eng_arab_product_name
                    sourceLang = DictLanguage.DEL_ENGLISH
                    targetLang = DictLanguage.DEL_ARABIC
                }
                ContentsVendor.DECV_COLLINS
            }

            DBType.DEDT_COLLINS_ARABTOENG -> {
                dbInfo.apply {
                    dbNameRes = R.string.collins_arab_eng_dict_name
                    copyrightStrRes = R.string.collins_arab_eng_product_name
                    sourceLang = DictLanguage.DEL_ARABIC
                    targetLang = DictLanguage.DEL_ENGLISH
                }
                ContentsVendor.DECV_COLLINS
            }

            DBType.DEDT_OXFORD_ENG_MAL -> {
                dbInfo.apply {
                    dbNameRes = R.string.oxford_eng_malay_dict_name
                    copyrightStrRes = R.string.oxford_eng_malay_product_name
                    sourceLang = DictLanguage.DEL_ENGLISH
                    targetLang = DictLanguage.DEL_MALAYSIAN
                }
                ContentsVendor.DECV_OXFORD
            }

            DBType.DEDT_OXFORD_MINI_MAL_ENG -> {
                dbInfo.apply {
                    dbNameRes = R.string.oxford_malay_eng_small_dict_name
                    copyrightStrRes = R.string.oxford_eng_malay_small_product_name
                    sourceLang = DictLanguage.DEL_MALAYSIAN
                    targetLang = DictLanguage.DEL_ENGLISH
                }
                ContentsVendor.DECV_OXFORD
            }

            DBType.DEDT_LINGVO_ENGTORUS -> {
                dbInfo.apply {
                    dbNameRes = R.string.lingvo_eng_russian_dict_name
                    copyrightStrRes = R.string.lingvo_engrus_product_name
                    sourceLang = DictLanguage.DEL_ENGLISH
                    targetLang = DictLanguage.DEL_RUSSIAN
                }
                ContentsVendor.DECV_LINGVO
            }

            DBType.DEDT_LINGVO_RUSTOENG -> {
                dbInfo.apply {
                    dbNameRes = R.string.lingvo_russian_eng_dict_name
                    copyrightStrRes = R.string.lingvo_engrus_product_name
                    sourceLang = DictLanguage.DEL_RUSSIAN
                    targetLang = DictLanguage.DEL_ENGLISH
                }
                ContentsVendor.DECV_LINGVO
            }

            DBType.DEDT_LINGVO_ENGTOUKR -> {
                dbInfo.apply {
                    dbNameRes = R.string.lingvo_eng_ukrainian_dict_name
                    copyrightStrRes = R.string.lingvo_eng_ukrainian_product_name
                    sourceLang = DictLanguage.DEL_ENGLISH
                    targetLang = DictLanguage.DEL_UKRAINIAN
                }
                ContentsVendor.DECV_LINGVO
            }

            DBType.DEDT_LINGVO_UKRTOENG -> {
                dbInfo.apply {
                    dbNameRes = R.string.lingvo_ukrainian_eng_dict_name
                    copyrightStrRes = R.string.lingvo_eng_ukrainian_product_name
                    sourceLang = DictLanguage.DEL_UKRAINIAN
                    targetLang = DictLanguage.DEL_ENGLISH
                }
                ContentsVendor.DECV_LINGVO
            }

            DBType.DEDT_BERLITZ_STANDARD_ENGTUR -> {
                dbInfo.apply {
                    dbNameRes = R.string.berlitz_eng_turkish_dict_name
                    copyrightStrRes = R.string.berlitz_eng_turkish_product_name
                    sourceLang = DictLanguage.DEL_ENGLISH
                    targetLang = DictLanguage.DEL_TURKISH
                }
                ContentsVendor.DECV_BERLITZ
            }

            DBType.DEDT_BERLITZ_STANDARD_TURENG -> {
                dbInfo.apply {
                    dbNameRes = R.string.berlitz_turkish_eng_dict_name
                    copyrightStrRes = R.string.berlitz_eng_turkish_product_name
                    sourceLang = DictLanguage.DEL_TURKISH
                    targetLang = DictLanguage.DEL_ENGLISH
                }
                ContentsVendor.DECV_BERLITZ
            }

            DBType.DEDT_VANDALE_ENG_NETH -> {
                dbInfo.apply {
                    dbNameRes = R.string.van_dale_eng_dutch_dict_name
                    copyrightStrRes = R.string.van_dale_eng_dutch_product_name
                    sourceLang = DictLanguage.DEL_ENGLISH
                    targetLang = DictLanguage.DEL_DUTCH
                }
                ContentsVendor.DECV_VANDALE
            }

            DBType.DEDT_VANDALE_NETH_ENG -> {
                dbInfo.apply {
                    dbNameRes = R.string.van_dale_dutch_eng_dict_name
                    copyrightStrRes = R.string.van_dale_eng_dutch_product_name
                    sourceLang = DictLanguage.DEL_DUTCH
                    targetLang = DictLanguage.DEL_ENGLISH
                }
                ContentsVendor.DECV_VANDALE
            }

            DBType.DEDT_NORSTEDTS_ENG_SWE -> {
                dbInfo.apply {
                    dbNameRes = R.string.norstedts_eng_swedish_dict_name
                    copyrightStrRes = R.string.norstedts_eng_swedish_product_name
                    sourceLang = DictLanguage.DEL_ENGLISH
                    targetLang = DictLanguage.DEL_SWEDISH
                }
                ContentsVendor.DECV_NORSTEDTS
            }

            DBType.DEDT_NORSTEDTS_SWE_ENG -> {
                dbInfo.apply {
                    dbNameRes = R.string.norstedts_swedish_eng_dict_name
                    copyrightStrRes = R.string.norstedts_eng_swedish_product_name
                    sourceLang = DictLanguage.DEL_SWEDISH
                    targetLang = DictLanguage.DEL_ENGLISH
                }
                ContentsVendor.DECV_NORSTEDTS
            }

            DBType.DEDT_VEGA_FORLAG_ENGTONOR -> {
                dbInfo.apply {
                    dbNameRes = R.string.vega_eng_norwegian_dict_name
                    copyrightStrRes = R.string.vega_eng_norwegian_product_name
                    sourceLang = DictLanguage.DEL_ENGLISH
                    targetLang = DictLanguage.DEL_NORWEGIAN
                }
                ContentsVendor.DECV_VEGAFORLAG
            }

            DBType.DEDT_VEGA_FORLAG_NORTOENG -> {
                dbInfo.apply {
                    dbNameRes = R.string.vega_norwegian_eng_dict_name
                    copyrightStrRes = R.string.vega_eng_norwegian_product_name
                    sourceLang = DictLanguage.DEL_NORWEGIAN
                    targetLang = DictLanguage.DEL_ENGLISH
                }
                ContentsVendor.DECV_VEGAFORLAG
            }

            DBType.DEDT_GUMMERUS_ENG_FIN -> {
                dbInfo.apply {
                    dbNameRes = R.string.gummerus_eng_finnish_dict_name
                    copyrightStrRes = R.string.gummerus_eng_finnish_product_name
                    sourceLang = DictLanguage.DEL_ENGLISH
                    targetLang = DictLanguage.DEL_FINNISH
                }
                ContentsVendor.DECV_GUMMERUS
            }

            DBType.DEDT_GUMMERUS_FIN_ENG -> {
                dbInfo.apply {
                    dbNameRes = R.string.gummerus_finnish_eng_dict_name
                    copyrightStrRes = R.string.gummerus_eng_finnish_product_name
                    sourceLang = DictLanguage.DEL_FINNISH
                    targetLang = DictLanguage.DEL_ENGLISH
                }
                ContentsVendor.DECV_GUMMERUS
            }

            DBType.DEDT_GYLDENDAL_ENG_DEN -> {
                dbInfo.apply {
                    dbNameRes = R.string.gyldendal_eng_danish_dict_name
                    copyrightStrRes = R.string.gyldendal_eng_danish_product_name
                    sourceLang = DictLanguage.DEL_ENGLISH
                    targetLang = DictLanguage.DEL_DANISH
                }
                ContentsVendor.DECV_GYLDENDAL
            }

            DBType.DEDT_GYLDENDAL_DEN_ENG -> {
                dbInfo.apply {
                    dbNameRes = R.string.gyldendal_danish_eng_dict_name
                    copyrightStrRes = R.string.gyldendal_eng_danish_product_name
                    sourceLang = DictLanguage.DEL_DANISH
                    targetLang = DictLanguage.DEL_ENGLISH
                }
                ContentsVendor.DECV_GYLDENDAL
            }

            DBType.DEDT_FNAG_ENGTOGLE -> {
                dbInfo.apply {
                    dbNameRes = R.string.fnag_eng_irish_dict_name
                    copyrightStrRes = R.string.fnag_eng_irish_product_name
                    sourceLang = DictLanguage.DEL_ENGLISH
                    targetLang = DictLanguage.DEL_GAEILGE
                }
                ContentsVendor.DECV_FORAS_NA_GAEILGE
            }

            DBType.DEDT_FNAG_GLETOENG -> {
                dbInfo.apply {
                    dbNameRes = R.string.fnag_irish_eng_dict_name
                    copyrightStrRes = R.string.fnag_eng_irish_product_name
                    sourceLang = DictLanguage.DEL_GAEILGE
                    targetLang = DictLanguage.DEL_ENGLISH
                }
                ContentsVendor.DECV_FORAS_NA_GAEILGE
            }

            DBType.DEDT_GRAMEDIA_ENGTOIND -> {
                dbInfo.apply {
                    dbNameRes = R.string.gramedia_eng_indonesian_dict_name
                    copyrightStrRes = R.string.gramedia_eng_indonesian_product_name
                    sourceLang = DictLanguage.DEL_ENGLISH
                    targetLang = DictLanguage.DEL_INDONESIAN
                }
                ContentsVendor.DECV_GRAMEDIA
            }

            DBType.DEDT_GRAMEDIA_INDTOENG -> {
                dbInfo.apply {
                    dbNameRes = R.string.gramedia_indonesian_eng_dict_name
                    copyrightStrRes = R.string.gramedia_eng_indonesian_product_name
                    sourceLang = DictLanguage.DEL_INDONESIAN
                    targetLang = DictLanguage.DEL_ENGLISH
                }
                ContentsVendor.DECV_GRAMEDIA
            }

            DBType.DEDT_DRWIT_ENGTOTHA -> {
                dbInfo.apply {
                    dbNameRes = R.string.drwit_eng_thai_dict_name
                    copyrightStrRes = R.string.drwit_eng_thai_product_name
                    sourceLang = DictLanguage.DEL_ENGLISH
                    targetLang = DictLanguage.DEL_THAI
                }
                ContentsVendor.DECV_DRWIT
            }

            DBType.DEDT_DRWIT_THATOENG -> {
                dbInfo.apply {
                    dbNameRes = R.string.drwit_thai_eng_dict_name
                    copyrightStrRes = R.string.drwit_eng_thai_product_name
                    sourceLang = DictLanguage.DEL_THAI
                    targetLang = DictLanguage.DEL_ENGLISH
                }
                ContentsVendor.DECV_DRWIT
            }

            DBType.DEDT_STARPUBLICATIONS_ENGTOHIN -> {
                dbInfo.apply {
                    dbNameRes = R.string.starpublications_eng_hind_dict_name
                    copyrightStrRes = R.string.starpublications_eng_hind_product_name
                    sourceLang = DictLanguage.DEL_ENGLISH
                    targetLang = DictLanguage.DEL_HINDI
                }
                ContentsVendor.DECV_STARPUBLICATIONS
            }

            DBType.DEDT_STARPUBLICATIONS_HINTOENG -> {
                dbInfo.apply {
                    dbNameRes = R.string.starpublications_hind_eng_dict_name
                    copyrightStrRes = R.string.starpublications_eng_hind_product_name
                    sourceLang = DictLanguage.DEL_HINDI
                    targetLang = DictLanguage.DEL_ENGLISH
                }
                ContentsVendor.DECV_STARPUBLICATIONS
            }

            DBType.DEDT_STARPUBLICATIONS_ENGTOPER -> {
                dbInfo.apply {
                    dbNameRes = R.string.starpublications_eng_farsi_dict_name
                    copyrightStrRes = R.string.starpublications_eng_farsi_product_name
                    sourceLang = DictLanguage.DEL_ENGLISH
                    targetLang = DictLanguage.DEL_PERSIAN
                }
                ContentsVendor.DECV_STARPUBLICATIONS
            }

            DBType.DEDT_STARPUBLICATIONS_PERTOENG -> {
                dbInfo.apply {
                    dbNameRes = R.string.starpublications_farsi_eng_dict_name
                    copyrightStrRes = R.string.starpublications_eng_farsi_product_name
                    sourceLang = DictLanguage.DEL_PERSIAN
                    targetLang = DictLanguage.DEL_ENGLISH
                }
                ContentsVendor.DECV_STARPUBLICATIONS
            }

            DBType.DEDT_STARPUBLICATIONS_ENGTOURD -> {
                dbInfo.apply {
                    dbNameRes = R.string.starpublications_eng_urdu_dict_name
                    copyrightStrRes = R.string.starpublications_eng_urdu_product_name
                    sourceLang = DictLanguage.DEL_ENGLISH
                    targetLang = DictLanguage.DEL_URUD
                }
                ContentsVendor.DECV_STARPUBLICATIONS
            }

            // The source language is DEL_URUD_ARABIC rather than the DEL_URUD that the forward
            // type uses as its target.
            DBType.DEDT_STARPUBLICATIONS_URDARABICTOENG -> {
                dbInfo.apply {
                    dbNameRes = R.string.starpublications_urdu_eng_dict_name
                    copyrightStrRes = R.string.starpublications_eng_urdu_product_name
                    sourceLang = DictLanguage.DEL_URUD_ARABIC
                    targetLang = DictLanguage.DEL_ENGLISH
                }
                ContentsVendor.DECV_STARPUBLICATIONS
            }

            DBType.DEDT_DRWIT_ENGTOKHM -> {
                dbInfo.apply {
                    dbNameRes = R.string.drwit_eng_khmer_dict_name
                    copyrightStrRes = R.string.drwit_eng_khmer_product_name
                    sourceLang = DictLanguage.DEL_ENGLISH
                    targetLang = DictLanguage.DEL_KHMER
                }
                ContentsVendor.DECV_DRWIT
            }

            DBType.DEDT_DRWIT_KHMTOENG -> {
                dbInfo.apply {
                    dbNameRes = R.string.drwit_khmer_eng_dict_name
                    copyrightStrRes = R.string.drwit_eng_khmer_product_name
                    sourceLang = DictLanguage.DEL_KHMER
                    targetLang = DictLanguage.DEL_ENGLISH
                }
                ContentsVendor.DECV_DRWIT
            }

            else -> null
        }

        // Only a matched branch sets contentVonder. For a DBType with no branch the when yields
        // null, and the field keeps its prior value. A new DBType added to the registry without a
        // branch here therefore gets no name, languages or vendor from this method.
        contentVendor?.let { dbInfo.contentVonder = it }

        // icuFileName exists only on DBInfoMain, so extras skip this step even when they share a
        // branch above. The smart cast makes the field reachable inside the if.
        if (dbInfo is DBInfoMain) {
            // Only two main types receive a file name here; every other main keeps whatever
            // icuFileName it started with. The pinyin and zhuyin extras of these two mains are
            // DBInfoExtra objects and never reach this when.
            when (dbInfo.dbType) {
                DBType.DEDT_OXFORD_FLTRP_CHN_ENG -> {
                    dbInfo.icuFileName = "_PinStrOrder.dat"
                }
                DBType.DEDT_OXFORD_TRADTOENG -> {
                    dbInfo.icuFileName = "Oxford_CHT_ICU_Rule.dat"
                }
                else -> {}
            }
        }

        return dbInfo
    }

    /**
     * Returns a map from DBType to its configured descriptor, holding every supported main type
     * plus every extra attached to those mains. Extras are not checked against supportDictDBFiles:
     * they come in through their main and get no dbFileName here. Example: with one entry mapping
     * the simplified-Chinese-to-Korean type to a file name, the filter keeps that one main and
     * gives it the file name. Its single pinyin extra is then looked up and configured, and the
     * map ends with two keys. An empty supportDictDBFiles gives an empty map.
     */
    fun makeDBInfo(supportDictDBFiles: SupportDictDBFiles): HashMap<DBType, DBInfo> {
        // For each kept main, this map receives the main's extras first and then the main itself.
        val result = HashMap<DBType, DBInfo>()
        // A new registry per call means new DBInfoMain objects, so changes made by configureDbInfo
        // never reach a map returned by an earlier call.
        val registry = DBInfoRegistry()
        // Filtering keeps the registry's insertion order. A main whose pairDBType names an
        // unsupported type is still kept, and that pair type simply has no key in the result.
        val supportedMainDbInfos = registry.mainDbInfos.filter { dbInfo ->
            supportDictDBFiles.isSupportDBType(dbInfo.dbType)
        }

        supportedMainDbInfos.forEach { dbInfo ->
            val configuredMainDbInfo = configureDbInfo(dbInfo) as DBInfoMain
            // The filter already required a non-null file name for this type, so this lookup
            // returns one; the null check only guards the assignment.
            val fileName = supportDictDBFiles.getDBFileName(configuredMainDbInfo.dbType)
            if (fileName != null) {
                configuredMainDbInfo.dbFileName = fileName
            }

            // Each type listed in extraDBTypes is resolved through getExtra. A type with no
            // registered DBInfoExtra is skipped by the ?.let rather than causing a failure.
            configuredMainDbInfo.extraDBTypes.forEach { extraDBType ->
                registry.getExtra(extraDBType)?.let { extraDbInfo ->
                    result[extraDBType] = configureDbInfo(extraDbInfo)
                }
            }

            // The main is stored after its extras. Keys are DBTypes, so a later put with the same
            // type replaces the earlier value.
            result[configuredMainDbInfo.dbType] = configuredMainDbInfo
        }

        return result
    }

    /**
     * Builds, once per instance, the full set of main descriptors and their extras. makeDBInfo
     * reads mainDbInfos directly, while extras are reachable only through getExtra by their own
     * DBType.
     */
    private class DBInfoRegistry {
        /**
         * Kept in the order of the addPair calls. Each call contributes its first argument and
         * then, if different, its second.
         */
        val mainDbInfos = ArrayList<DBInfoMain>()
        /**
         * Keyed by the extra's own DBType, not the main's. The extra records its main's type as
         * its second constructor argument.
         */
        private val extraDbInfos = HashMap<DBType, DBInfoExtra>()

        /**
         * Pairs link forward and reverse directions through pairDBType, and passing one object
         * twice marks a dictionary with no separate reverse. Extras are attached to a main before
         * it is handed to addPair, through helpers that return the main so they can be nested
         * inline.
         */
        init {
            val collinsEngEng = DBInfoMain(DBType.DEDT_COLLINS_ENGTOENG)
            // The same instance is passed for both arguments, so addPair adds it once and sets no
            // pairDBType.
            addPair(collinsEngEng, collinsEngEng)

            // Distinct instances for the two directions, so each ends up with the other's DBType
            // as pairDBType.
            addPair(DBInfoMain(DBType.DEDT_NEWACE_ENGTOKOR), DBInfoMain(DBType.DEDT_NEWACE_KORTOENG))

            val newAceKorKor = DBInfoMain(DBType.DEDT_NEWACE_KORTOKOR)
            addPair(newAceKorKor, newAceKorKor)

            // addKanjiExtra returns the same main, which then goes into addPair together with its
            // Korean-to-Japanese reverse.
            val newAceJpnKor = addKanjiExtra(DBInfoMain(DBType.DEDT_NEWACE_JPNTOKOR), DBType.DEDT_NEWACE_KANJITOKOR)
            addPair(newAceJpnKor, DBInfoMain(DBType.DEDT_NEWACE_KORTOJPN))

            val obunshaEngJpn = DBInfoMain(DBType.DEDT_OBUNSHA_ENGTOJPN)
            val obunshaJpnEng = addKanjiExtra(DBInfoMain(DBType.DEDT_OBUNSHA_JPNTOENG), DBType.DEDT_OBUNSHA_KANJITOENG)
            addPair(obunshaEngJpn, obunshaJpnEng)

            // The simplified-to-Korean main carries the pinyin extra; its Korean-to-simplified
            // reverse has none.
            val mantouChnKor = addPinyinExtra(DBInfoMain(DBType.DEDT_MANTOU_SIMPTOKOR), DBType.DEDT_MANTOU_PINYIN_SIMPTOKOR)
            addPair(mantouChnKor, DBInfoMain(DBType.DEDT_MANTOU_KORTOSIMP))

            val oxfordEngEng = DBInfoMain(DBType.DEDT_OXFORD_OALD)
            addPair(oxfordEngEng, oxfordEngEng)

            val collins4Lang = DBInfoMain(DBType.DEDT_COLLINS_ENGTOENGCHNJPNKOR)
            addPair(collins4Lang, collins4Lang)

            addPair(DBInfoMain(DBType.DEDT_LACVIET_ENGTOVIE), DBInfoMain(DBType.DEDT_LACVIET_VIETOENG))
            addPair(DBInfoMain(DBType.DEDT_LACVIET_KORTOVIE), DBInfoMain(DBType.DEDT_LACVIET_VIETOKOR))

            addPair(DBInfoMain(DBType.DEDT_VOX_ENGTOSPN), DBInfoMain(DBType.DEDT_VOX_SPNTOENG))

            val wysEngChn = DBInfoMain(DBType.DEDT_WYS_ENGTOSIMP)
            val wysChnEng = addPinyinExtra(DBInfoMain(DBType.DEDT_WYS_SIMPTOENG), DBType.DEDT_WYS_PINYIN_SIMPTOENG)
            addPair(wysEngChn, wysChnEng)

            addPair(DBInfoMain(DBType.DEDT_COLLINS_ENGTOFRA), DBInfoMain(DBType.DEDT_COLLINS_FRATOENG))
            addPair(DBInfoMain(DBType.DEDT_COLLINS_ENGTOITA), DBInfoMain(DBType.DEDT_COLLINS_ITATOENG))
            addPair(DBInfoMain(DBType.DEDT_COLLINS_ENGTOPOR), DBInfoMain(DBType.DEDT_COLLINS_PORTOENG))
            addPair(DBInfoMain(DBType.DEDT_COLLINS_ENGTOGRE), DBInfoMain(DBType.DEDT_COLLINS_GRETOENG))
            addPair(DBInfoMain(DBType.DEDT_COLLINS_ENGTOPOL), DBInfoMain(DBType.DEDT_COLLINS_POLTOENG))
            addPair(DBInfoMain(DBType.DEDT_COLLINS_UNABRIDGED_ENGTOSPA), DBInfoMain(DBType.DEDT_COLLINS_UNABRIDGED_SPATOENG))
            addPair(DBInfoMain(DBType.DEDT_COLLINS_UNA_ENGTOGER), DBInfoMain(DBType.DEDT_COLLINS_UNA_GERTOENG))
            addPair(DBInfoMain(DBType.DEDT_COLLINS_ENGTOARAB), DBInfoMain(DBType.DEDT_COLLINS_ARABTOENG))

            addPair(DBInfoMain(DBType.DEDT_OXFORD_ENG_MAL), DBInfoMain(DBType.DEDT_OXFORD_MINI_MAL_ENG))
            addPair(DBInfoMain(DBType.DEDT_LINGVO_ENGTORUS), DBInfoMain(DBType.DEDT_LINGVO_RUSTOENG))
            addPair(DBInfoMain(DBType.DEDT_LINGVO_ENGTOUKR), DBInfoMain(DBType.DEDT_LINGVO_UKRTOENG))
            addPair(DBInfoMain(DBType.DEDT_BERLITZ_STANDARD_ENGTUR), DBInfoMain(DBType.DEDT_BERLITZ_STANDARD_TURENG))
            addPair(DBInfoMain(DBType.DEDT_VANDALE_ENG_NETH), DBInfoMain(DBType.DEDT_VANDALE_NETH_ENG))
            addPair(DBInfoMain(DBType.DEDT_NORSTEDTS_ENG_SWE), DBInfoMain(DBType.DEDT_NORSTEDTS_SWE_ENG))
            addPair(DBInfoMain(DBType.DEDT_VEGA_FORLAG_ENGTONOR), DBInfoMain(DBType.DEDT_VEGA_FORLAG_NORTOENG))
            addPair(DBInfoMain(DBType.DEDT_GUMMERUS_ENG_FIN), DBInfoMain(DBType.DEDT_GUMMERUS_FIN_ENG))
            addPair(DBInfoMain(DBType.DEDT_GYLDENDAL_ENG_DEN), DBInfoMain(DBType.DEDT_GYLDENDAL_DEN_ENG))
            addPair(DBInfoMain(DBType.DEDT_FNAG_ENGTOGLE), DBInfoMain(DBType.DEDT_FNAG_GLETOENG))
            addPair(DBInfoMain(DBType.DEDT_GRAMEDIA_ENGTOIND), DBInfoMain(DBType.DEDT_GRAMEDIA_INDTOENG))
            addPair(DBInfoMain(DBType.DEDT_DRWIT_ENGTOTHA), DBInfoMain(DBType.DEDT_DRWIT_THATOENG))
            addPair(DBInfoMain(DBType.DEDT_LACVIET_ENGTOVIE), DBInfoMain(DBType.DEDT_LACVIET_VIETOENG))
            addPair(DBInfoMain(DBType.DEDT_STARPUBLICATIONS_ENGTOHIN), DBInfoMain(DBType.DEDT_STARPUBLICATIONS_HINTOENG))
            addPair(DBInfoMain(DBType.DEDT_STARPUBLICATIONS_ENGTOPER), DBInfoMain(DBType.DEDT_STARPUBLICATIONS_PERTOENG))
            addPair(DBInfoMain(DBType.DEDT_STARPUBLICATIONS_ENGTOURD), DBInfoMain(DBType.DEDT_STARPUBLICATIONS_URDARABICTOENG))

            val oxfordFltrpEngChn = DBInfoMain(DBType.DEDT_OXFORD_FLTRP_ENG_CHN)
            // This main receives a pinyin extra here, and configureDbInfo later gives it an
            // icuFileName.
            val oxfordFltrpChnEng = addPinyinExtra(DBInfoMain(DBType.DEDT_OXFORD_FLTRP_CHN_ENG), DBType.DEDT_OXFORD_FLTRP_PINYIN_CHN_ENG)
            addPair(oxfordFltrpEngChn, oxfordFltrpChnEng)

            val oxfordEngTrad = DBInfoMain(DBType.DEDT_OXFORD_ENGTOTRAD)
            val oxfordTradEng = DBInfoMain(DBType.DEDT_OXFORD_TRADTOENG)
            // Two extras go on one main here, so the helpers are called as statements and their
            // return values are dropped. The main then goes into addPair with both extras already
            // attached.
            addPinyinExtra(oxfordTradEng, DBType.DEDT_OXFORD_PINYIN_TRADTOENG)
            addZhuyinExtra(oxfordTradEng, DBType.DEDT_OXFORD_ZHUYIN_TRADTOENG)
            addPair(oxfordEngTrad, oxfordTradEng)

            addPair(DBInfoMain(DBType.DEDT_DRWIT_ENGTOKHM), DBInfoMain(DBType.DEDT_DRWIT_KHMTOENG))
        }

        /**
         * Always appends mainDbInfo. It appends pairMainDbInfo and cross-links both pairDBType
         * fields only when the two differ. Example: given distinct English-to-Korean and
         * Korean-to-English mains, each gets the other's DBType as pairDBType and the list grows
         * by two; given one object twice, the list grows by one.
         */
        private fun addPair(mainDbInfo: DBInfoMain, pairMainDbInfo: DBInfoMain) {
            mainDbInfos.add(mainDbInfo)
            if (mainDbInfo != pairMainDbInfo) {
                mainDbInfo.pairDBType = pairMainDbInfo.dbType
                pairMainDbInfo.pairDBType = mainDbInfo.dbType
                mainDbInfos.add(pairMainDbInfo)
            }
        }

        /**
         * Creates a DBInfoExtra of kind ExtraType.KANJI that carries the main's type, and stores
         * it under the extra type for getExtra. It then registers the extra type and kind on the
         * main with addExtraDBInfo. It returns the main unchanged in identity.
         */
        private fun addKanjiExtra(mainDbInfo: DBInfoMain, extraDBType: DBType): DBInfoMain {
            val extraDbInfo = DBInfoExtra(extraDBType, mainDbInfo.dbType, ExtraType.KANJI)
            extraDbInfos[extraDBType] = extraDbInfo
            mainDbInfo.addExtraDBInfo(extraDBType, extraDbInfo.extraType)
            return mainDbInfo
        }

        /**
         * Same steps as addKanjiExtra but with ExtraType.PINYIN. It keys the map and the main's
         * entry by extraDbInfo.dbType, where addKanjiExtra uses the parameter directly.
         */
        private fun addPinyinExtra(mainDbInfo: DBInfoMain, extraDBType: DBType): DBInfoMain {
            val extraDbInfo = DBInfoExtra(extraDBType, mainDbInfo.dbType, ExtraType.PINYIN)
            extraDbInfos[extraDbInfo.dbType] = extraDbInfo
            mainDbInfo.addExtraDBInfo(extraDbInfo.dbType, extraDbInfo.extraType)
            return mainDbInfo
        }

        /**
         * Called only for the traditional-Chinese main, which also gets a pinyin extra on the same
         * instance; ExtraType.ZHUYIN marks the kind.
         */
        private fun addZhuyinExtra(mainDbInfo: DBInfoMain, extraDBType: DBType): DBInfoMain {
            val extraDbInfo = DBInfoExtra(extraDBType, mainDbInfo.dbType, ExtraType.ZHUYIN)
            extraDbInfos[extraDbInfo.dbType] = extraDbInfo
            mainDbInfo.addExtraDBInfo(extraDbInfo.dbType, extraDbInfo.extraType)
            return mainDbInfo
        }

        /**
         * Returns null for any DBType that is not a registered extra, main types included;
         * makeDBInfo relies on that null to skip the entry.
         */
        fun getExtra(dbType: DBType) = extraDbInfos[dbType]
    }

    /**
     * A mutable set of the database types that are available, each with its file name. It is both
     * the filter and the file-name source for makeDBInfo, and iterating it walks the map's
     * entries.
     */
    class SupportDictDBFiles : Iterable<Map.Entry<DBType, String>> {
        /**
         * Holds one file name per DBType; HashMap gives no iteration order.
         */
        private val supportDBTypesToFileNames = HashMap<DBType, String>()

        /**
         * A second add for the same dbType overwrites the earlier file name.
         */
        fun add(dbType: DBType, fileName: String) {
            supportDBTypesToFileNames[dbType] = fileName
        }

        /**
         * Returns the map's live entry view, not a copy, so later add calls show up in it.
         */
        fun get(): Set<Map.Entry<DBType, String>> = supportDBTypesToFileNames.entries

        fun getDBFileName(dbType: DBType): String? = supportDBTypesToFileNames[dbType]

        /**
         * Values are non-null Strings, so a null lookup can only mean the type was never added;
         * this works the same as a containsKey check.
         */
        fun isSupportDBType(dbType: DBType): Boolean = supportDBTypesToFileNames[dbType] != null

        /**
         * Delegates to get(), so a for loop over this object visits the same entries, in the same
         * unspecified order, as the entry view.
         */
        override fun iterator(): Iterator<Map.Entry<DBType, String>> = get().iterator()
    }
}
