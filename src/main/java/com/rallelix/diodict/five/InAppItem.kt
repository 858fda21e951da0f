/*
 * Holds twelve mutable string keys, each a lowercase prefix, a dot and a language-pair suffix;
 * being var, any caller can reassign them at run time.
 */
package com.rallelix.diodict.five

object InAppItem {
    var newaceEngToKor = "newace.eng_kor"
    var newaceJpnToKor = "newace.jpn_kor"
    var newaceKor = "newace.kor"
    var mantouChnToKor = "mantou.chn_kor"
    var oxfordEngToEng = "oxford.eng_eng"
    var collinsEngToEng = "collins.eng_eng"

    var lacvietEngToVie = "lacviet.eng_vie"
    var voxEngToSpn = "vox.eng_spn"
    var obunshaEngToJpn = "obunsha.eng_jpn"
    var collinsEngToECJK = "collins.eng_ecjk"
    var wysEngToChn = "wys.eng_chn"
    var lacvietKorToVie = "lacviet.kor_vie"

}
