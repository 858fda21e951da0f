/*
 * Starts TTSManager on a temporary voice folder and completes the shadowed TextToSpeech's
 * initialisation by hand. It then checks that a Spanish word goes to Android's TextToSpeech and
 * that the status callback hears exactly one onFinish.
 */
package com.rallelix.diodict.tts

import android.os.Looper
import android.speech.tts.TextToSpeech
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.File
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class TTSManagerTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private class Status : TTSManager.TTSStatusCallback {
        // Counts onFinish calls; onError and googleTTSStatus are ignored.
        val finishes = AtomicInteger()
        override fun onFinish() {
            finishes.incrementAndGet()
        }
        override fun onError() {}
        override fun googleTTSStatus(ret: Int, lang: Locale) {}
    }

    /** Starts the B2C engines on a voice folder with Korean in it, as the app does. */
    private fun start(): Status {
        val ttsPath = tmp.newFolder("TTS_30")
        File(ttsPath, "ko_kr").mkdir()
        TTSManager.initTTS(RuntimeEnvironment.getApplication(), ttsPath.path, true)
        // The system's TTS service answers: the engine is ready.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        return Status().also { TTSManager.setTTSStatusCallback(it) }
    }

    @Test
    fun spanishWordIsSpokenByAndroidTTS() {
        val spanish = Locale("es", "ES")
        // Registers Spanish with the shadow before TTSManager starts; the shadow otherwise reports
        // the locale as not supported.
        ShadowTextToSpeech.addLanguageAvailability(spanish)
        val status = start()
        TTSManager.play("hola", "", spanish, 0, 1)

        assertEquals("hola", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
        // Lets callbacks posted to the main looper run before the finish count is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, status.finishes.get())
    }
}
