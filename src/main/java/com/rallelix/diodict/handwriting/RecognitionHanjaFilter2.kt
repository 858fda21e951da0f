/*
 * Reports whether a string occurs in a hanja string built lazily by HanjaListProvider; a null
 * string means no.
 */
package com.rallelix.diodict.handwriting

class RecognitionHanjaFilter2 : Any() {

    private val hanjaSet: String? by lazy {
        HanjaListProvider()
    }

    @JvmName("hanjaSetOf") private fun getHanjaSet() = hanjaSet

    fun contains(ch: String): Boolean {
        return getHanjaSet()?.contains(ch) ?: false
    }
}
