/*
 * Holds a speaker code and a language code for one TTS voice.
 */
package com.rallelix.diodict.tts.selvyTTS

class SelvyTTSLanguageInfo (speaker: Int, language: Int){
    var mSpeaker : Int = 0
    var mLanguage : Int = 0

    init {
        mSpeaker = speaker
        mLanguage = language
    }
}
