/*
 * Gathers the dictionary database descriptors into one process-wide list. The object is itself an
 * ArrayList, so callers iterate, index or search it directly, with no wrapper. Its init block
 * fills it once, on first access to the object. The 72 entries keep the order of the add calls,
 * and most entries sit next to their reverse-direction partner.
 */
package com.cylazo.diodict.sdk.verify.requireinfo

import com.cylazo.diodict.sdk.verify.fileinfo.DBFileInfo

/**
 * Because this singleton is a mutable ArrayList, an add or remove by any caller changes the one
 * list that every other caller sees for the rest of the process.
 */
object RequireDBFileList : ArrayList<DBFileInfo>() {
    init {
        // Each add appends at the end, so this entry lands at index 0 and DEDT_DRWIT_KHMTOENG at
        // index 71; inserting a line here shifts every later index by one.
        add(DEDT_COLLINS_ENGTOENG)
        add(DEDT_LACVIET_ENGTOVIE)
        add(DEDT_LACVIET_VIETOENG)
        add(DEDT_LACVIET_VIETOKOR)
        add(DEDT_LACVIET_KORTOVIE)
        add(DEDT_MANTOU_SIMPTOKOR)
        add(DEDT_MANTOU_KORTOSIMP)
        add(DEDT_NEWACE_ENGTOKOR)
        add(DEDT_NEWACE_KORTOENG)
        add(DEDT_NEWACE_JPNTOKOR)
        add(DEDT_NEWACE_KORTOJPN)
        add(DEDT_NEWACE_KORTOKOR)
        add(DEDT_OBUNSHA_ENGTOJPN)
        add(DEDT_OBUNSHA_JPNTOENG)
        add(DEDT_OXFORD_OALD)
        add(DEDT_VOX_ENGTOSPN)
        add(DEDT_VOX_SPNTOENG)
        add(DEDT_WYS_ENGTOSIMP)
        add(DEDT_WYS_SIMPTOENG)
        add(DEDT_COLLINS_ENGTOENGCHNJPNKOR)
        add(DEDT_OXFORD_FLTRP_ENG_CHN)
        add(DEDT_OXFORD_FLTRP_CHN_ENG)
        add(DEDT_OXFORD_ENGTOTRAD)
        add(DEDT_OXFORD_TRADTOENG)
        add(DEDT_COLLINS_ENGTOFRA)
        add(DEDT_COLLINS_FRATOENG)
        add(DEDT_COLLINS_ENGTOITA)
        add(DEDT_COLLINS_ITATOENG)
        add(DEDT_COLLINS_ENGTOPOR)
        add(DEDT_COLLINS_PORTOENG)
        add(DEDT_COLLINS_ENGTOGRE)
        add(DEDT_COLLINS_GRETOENG)
        add(DEDT_COLLINS_ENGTOPOL)
        add(DEDT_COLLINS_POLTOENG)
        add(DEDT_COLLINS_UNABRIDGED_ENGTOSPA)
        add(DEDT_COLLINS_UNABRIDGED_SPATOENG)
        add(DEDT_COLLINS_UNA_ENGTOGER)
        add(DEDT_COLLINS_UNA_GERTOENG)
        add(DEDT_COLLINS_ENGTOARAB)
        add(DEDT_COLLINS_ARABTOENG)
        add(DEDT_OXFORD_ENG_MAL)
        add(DEDT_OXFORD_MINI_MAL_ENG)
        add(DEDT_LINGVO_ENGTORUS)
        add(DEDT_LINGVO_RUSTOENG)
        add(DEDT_LINGVO_ENGTOUKR)
        add(DEDT_LINGVO_UKRTOENG)
        add(DEDT_BERLITZ_STANDARD_ENGTUR)
        add(DEDT_BERLITZ_STANDARD_TURENG)
        add(DEDT_VANDALE_ENG_NETH)
        add(DEDT_VANDALE_NETH_ENG)
        add(DEDT_NORSTEDTS_ENG_SWE)
        add(DEDT_NORSTEDTS_SWE_ENG)
        add(DEDT_VEGA_FORLAG_ENGTONOR)
        add(DEDT_VEGA_FORLAG_NORTOENG)
        add(DEDT_GUMMERUS_ENG_FIN)
        add(DEDT_GUMMERUS_FIN_ENG)
        add(DEDT_GYLDENDAL_ENG_DEN)
        add(DEDT_GYLDENDAL_DEN_ENG)
        add(DEDT_FNAG_ENGTOGLE)
        add(DEDT_FNAG_GLETOENG)
        add(DEDT_GRAMEDIA_ENGTOIND)
        add(DEDT_GRAMEDIA_INDTOENG)
        add(DEDT_DRWIT_ENGTOTHA)
        add(DEDT_DRWIT_THATOENG)
        add(DEDT_STARPUBLICATIONS_ENGTOHIN)
        add(DEDT_STARPUBLICATIONS_HINTOENG)
        add(DEDT_STARPUBLICATIONS_ENGTOPER)
        add(DEDT_STARPUBLICATIONS_PERTOENG)
        add(DEDT_STARPUBLICATIONS_ENGTOURD)
        add(DEDT_STARPUBLICATIONS_URDARABICTOENG)
        add(DEDT_DRWIT_ENGTOKHM)
        add(DEDT_DRWIT_KHMTOENG)
    }
}
