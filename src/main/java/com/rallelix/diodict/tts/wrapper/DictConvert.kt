package com.rallelix.diodict.tts.wrapper

/**
 * Turns a dictionary's pronunciation and text into what a TTS engine reads.
 */
interface DictConvert {
    /**
     * Both inputs may be null, but the result must never be.
     */
    fun convertTTSPron(word: String?, pron: String?): String
    fun convertTTSString(text: String?): String
}
