/*
 * Gives each dictionary content vendor a display string in value; DECV_MAX is the only entry whose
 * value is empty.
 */
package com.rallelix.diodict.common.define.powersearch

/**
 * 컨텐츠 제공사 Vendor begin ~ end
 */
enum class ContentsVendor(val value: String) {
    /**
     * Ordinals follow declaration order, so inserting an entry here shifts the ordinal of every
     * later entry.
     */
    DECV_YBM("YBM"),
    DECV_DOOSAN_DONGA("DONG-A"),
    DECV_COLLINS("Collins"),
    DECV_OXFORD("Oxford"),
    DECV_MACMILLAN("Macmillan"),
    DECV_BRITANNICA("Britannica"),
    DECV_LINGVO("ABBYY Lingvo"),
    DECV_KSSP("KSSP"),
    DECV_WYS("FLTRP"),
    DECV_LDSOFT("LDSoft"),
    DECV_OBUNSHA("Obunsha"),
    DECV_LANGENSCHEIDT("Mondadori"),
    DECV_VOX("VOX"),
    DECV_BERLITZ("Berlitz"),
    DECV_MALAYIN("AL MAWRID"),
    DECV_GRAMEDIA("Penerbit"),
    DECV_LACVIET("Lacviet"),
    DECV_PAIBOON("Paiboon"),
    DECV_STARPUBLICATIONS("Star Publication"),
    DECV_MOTECH("Motech"),
    DECV_FORAS_NA_GAEILGE("Foras Na Gaeilg"),
    DECV_NEWACE("NEW-ACE"),
    /**
     * This value is Korean text, unlike the Latin-script values around it.
     */
    DECV_NATION_KOREAN("국립국어원"),
    DECV_MANTOU("Mantou"),
    DECV_DRWIT("Dr.Wit"),
    DECV_NORSTEDTS("Norstedts"),
    DECV_GUMMERUS("Gummerus"),
    DECV_VEGAFORLAG("Vega"),
    DECV_GYLDENDAL("Gyldendal"),
    DECV_VANDALE("Van Dale"),
    DECV_MAX("")
}
