package com.rallelix.diodict.tts.samsungTTS

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SamsungPronConverterTest {
    private fun keyword(word: String, lang: Locale = Locale.ENGLISH) =
        SamsungPronConverter.convertTTS(word, null, lang, true, true)

    @Test
    fun keywordDigitsAreReadOutAndBracketsDropped() {
        // Three digits are read one by one, two as a number; '-' becomes a pause (NBSP).
        assertEquals("Boeing  seven  four  seven  ", keyword("Boeing 747"))
        assertEquals("catch\u00a0 twenty two  ", keyword("catch-22"))
        assertEquals("H two O ", keyword("H2O"))
        // In German, the digits stay as written.
        assertEquals("747 ", keyword("747", Locale.GERMAN))
        // The bracketed "(verb)" is dropped.
        assertEquals("run  ", keyword("run (verb)"))
        // A superscript is dropped; a word without vowels is spelt as capitals.
        assertEquals("X ", keyword("x²"))
    }

    @Test
    fun pronunciationAccentsBecomeStressedPhonemes() {
        // With false as the last flag, the pronunciation is converted and appended after "//".
        assertEquals("data //d ee1 ih t ax", SamsungPronConverter.convertTTS("data", "[déitə]", Locale.ENGLISH, true, false))
        // Of alternatives, only the first is used.
        assertEquals("record //r ee1 k ax r d",
            SamsungPronConverter.convertTTS("record", "[rékərd | rikɔ́ːrd]", Locale.ENGLISH, true, false))
    }
}
