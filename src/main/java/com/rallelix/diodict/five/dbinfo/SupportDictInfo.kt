/*
 * Declares which dictionary databases are supported. It passes twenty DBType values to the
 * inherited add when the singleton is first initialized.
 */
package com.rallelix.diodict.five.dbinfo

import com.rallelix.diodict.common.define.powersearch.DBType
import com.rallelix.diodict.common.iadapter.AbstractSupportInfo

//사전 DB 정보.
object SupportDictInfo : AbstractSupportInfo<DBType>() {

    /**
     * Kotlin runs this init block once, on first access to the object. Every add below has
     * therefore finished before any caller can read the instance.
     */
    init {
        add(DBType.DEDT_COLLINS_ENGTOENG)
        add(DBType.DEDT_NEWACE_ENGTOKOR)
        add(DBType.DEDT_NEWACE_KORTOENG)
        add(DBType.DEDT_NEWACE_JPNTOKOR)
        add(DBType.DEDT_NEWACE_KORTOJPN)
        add(DBType.DEDT_OBUNSHA_ENGTOJPN)
        add(DBType.DEDT_OBUNSHA_JPNTOENG)
        add(DBType.DEDT_MANTOU_KORTOSIMP)
        add(DBType.DEDT_MANTOU_SIMPTOKOR)
        add(DBType.DEDT_NEWACE_KORTOKOR)
        add(DBType.DEDT_COLLINS_ENGTOENGCHNJPNKOR)
        add(DBType.DEDT_OXFORD_OALD)
        add(DBType.DEDT_WYS_ENGTOSIMP)
        add(DBType.DEDT_WYS_SIMPTOENG)
        add(DBType.DEDT_LACVIET_ENGTOVIE)
        add(DBType.DEDT_LACVIET_KORTOVIE)
        add(DBType.DEDT_LACVIET_VIETOENG)
        add(DBType.DEDT_LACVIET_VIETOKOR)
        add(DBType.DEDT_VOX_ENGTOSPN)
        add(DBType.DEDT_VOX_SPNTOENG)
    }

}
