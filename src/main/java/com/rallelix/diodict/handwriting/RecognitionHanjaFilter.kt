/*
 * Reports whether a string occurs in a hanja string built lazily by HanjaCharacterListProvider; a
 * null string means no.
 */
package com.rallelix.diodict.handwriting

class RecognitionHanjaFilter : Any() {

    private val hanjaSet: String? by lazy {
        HanjaCharacterListProvider()
    }

    @JvmName("hanjaSetOf") private fun getHanjaSet() = hanjaSet

    fun contains(ch: String): Boolean {
        return getHanjaSet()?.contains(ch) ?: false
    }
}
