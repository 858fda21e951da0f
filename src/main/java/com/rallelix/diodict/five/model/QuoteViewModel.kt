/*
 * Holds quote state in a ViewModel, so it survives configuration changes. The NotLemma lists can
 * only be mutated in place, while the Lemma lists may be reassigned.
 */
package com.rallelix.diodict.five.model

import androidx.lifecycle.ViewModel

class QuoteViewModel: ViewModel() {
    var isEnglishView = true
    var quote = HashMap<String, String>()
    val quoteNotLemmaWordEngList: ArrayList<String> = arrayListOf()
    val quoteNotLemmaWordKorList: ArrayList<String> = arrayListOf()
    var quoteLemmaWordEngList: ArrayList<String> = arrayListOf()
    var quoteLemmaWordKorList: ArrayList<String> = arrayListOf()
}
