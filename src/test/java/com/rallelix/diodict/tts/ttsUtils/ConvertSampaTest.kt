package com.rallelix.diodict.tts.ttsUtils

import com.rallelix.diodict.tts.wrapper.DictConvert
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConvertSampaTest {
    private val oxford = OxfordConvertSampa()
    private val newAce = NewAceConvertSampa()

    /** Each pair: a dictionary pronunciation and the SAMPA expected for it. */
    private fun DictConvert.converts(vararg cases: Pair<String, String>) =
        cases.forEach { (pron, sampa) -> assertEquals(pron, sampa, convertTTSPron("word", pron)) }

    @Test
    fun oxfordIpaBecomesSampaWithStressMarks() {
        // Without a stress mark one is put in front; a bracketed optional sound is dropped.
        oxford.converts("əˈbaʊt" to "@\"baUt", "ˈnɜːrs" to "\"n3`s", "bɜːd" to "\"b3d", "ˈwɔːtə(r)" to "\"wOt@")
    }

    @Test
    fun oxfordAbbreviationsAreSpelledOut() {
        // "sth" and "sb" are spelled out inside a phrase; "conj." is spelled out on its own.
        assertEquals("to do something for somebody", oxford.convertTTSString("to do sth for sb"))
        assertEquals("conjunction", oxford.convertTTSString("conj."))
        assertEquals("North American English only", oxford.convertTTSString("NAmE only"))
    }

    @Test
    fun newAceAccentsBecomeStressMarks() {
        // Acute: primary stress ("), grave: secondary (%), both before the stressed vowel.
        newAce.converts("[déitə]" to "d\"eIt@", "[fóutəgræ̀f]" to "f\"oUt@gr%{f", "[bəːrd]" to "\"b3`d")
    }

    @Test
    fun newAceDropsLabelsBracketsDigitsAndPartialProns() {
        // "(2)" is dropped, only the first of the alternatives split by "/" counts, and "[priː-]",
        // ending in a hyphen, gives nothing.
        newAce.converts(
            "[rékərd / rikɔ́ːrd]" to "r\"Ek@`d", "[<i>US</i> éks]" to "\"Eks", "[wái(2)]" to "w\"aI", "[priː-]" to ""
        )
    }
}
