/*
 * Maps twelve in-app items to string ids: six in dotted form like newace.eng_kor, six as one
 * lowercase word without separators.
 */
package com.rallelix.diodict.common.define

enum class InAppItem(val value: String) {
    NewaceEngToKor("newace.eng_kor"),
    NewaceJpnToKor("newace.jpn_kor"),
    NewaceKor("newace.kor"),
    MantouChnToKor("mantou.chn_kor"),
    OxfordEngToEng("oxford.eng_eng"),
    CollinsEngToEng("collins.eng_eng"),

    LacvietEngToVie("lacvietengtovie"),
    VoxEngToSpn("voxengtospn"),
    ObunshaEngToJpn("obunshaengtojpn"),
    CollinsEngToECJK("collinsengtoecjk"),
    WysEngToChn("wysengtochn"),
    LacvietKorToVie("lacvietkortovie")
}
