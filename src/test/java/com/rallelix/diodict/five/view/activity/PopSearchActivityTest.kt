/*
 * Opens PopSearchActivity as a system text-processing target with a word, and checks what the
 * floating window shows. MeaningScreens.start sets the app up with or without bought dictionaries.
 * With them, the window first starts IntroActivity for a result and stays invisible until
 * introDone answers it; the search result then appears as a fragment in popFragmentContainer.
 * Tests cover the list versus single-meaning result, where the logo leads, how the window is
 * dismissed, and recreation when the theme changes. MeaningScreens.stop runs after each test.
 */
package com.rallelix.diodict.five.view.activity

import android.app.Activity
import android.content.Intent
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.rallelix.diodict.five.R
import com.rallelix.diodict.five.preference.CorePreference
import com.rallelix.diodict.five.view.helper.DioTheme
import com.rallelix.diodict.five.view.activity.MeaningScreens.idle
import com.rallelix.diodict.five.view.fragment.MeanFragment
import com.rallelix.diodict.five.view.fragment.PreviewListFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class PopSearchActivityTest {
    @get:Rule
    val folder = TemporaryFolder()

    @After
    fun tearDown() = MeaningScreens.stop()

    private fun start(text: String): ActivityController<PopSearchActivity> {
        val intent = Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain")
            .setClassName("com.rallelix.diodict.five", PopSearchActivity::class.java.name)
            .putExtra(Intent.EXTRA_PROCESS_TEXT, text)
        // Idles after setup so the work the window posts while starting has run.
        return Robolectric.buildActivity(PopSearchActivity::class.java, intent).setup().also { idle() }
    }

    private fun open(text: String): PopSearchActivity = start(text).get()

    /** Answers the intro screen the window started on a fresh start, and waits for the search to show. */
    private fun introDone(pop: PopSearchActivity): Fragment {
        val intro = shadowOf(pop).nextStartedActivityForResult
        assertEquals(IntroActivity::class.java.name, intro.intent.component!!.className)
        assertEquals(5010, intro.requestCode)
        // The window stays invisible while the intro is pending.
        assertEquals(View.INVISIBLE, pop.findViewById<View>(R.id.popConstraintLayout).visibility)
        shadowOf(pop).receiveResult(intro.intent, Activity.RESULT_OK, null)
        // Up to 100 tries 50 ms apart, about five seconds, returning the first fragment found in
        // the container; if none appears, it throws.
        repeat(100) {
            idle()
            pop.supportFragmentManager.findFragmentById(R.id.popFragmentContainer)?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("no result shown")
    }

    @Test
    fun aWordInTwoDictionariesShowsTheListAndTheLogoOpensTheAppOnIt() {
        MeaningScreens.start(folder.root, bought = true)
        val pop = open("apple")
        // "apple" is in two dictionaries, so a preview list is shown instead of a meaning.
        assertTrue(introDone(pop) is PreviewListFragment)
        assertEquals(View.VISIBLE, pop.findViewById<View>(R.id.popConstraintLayout).visibility)

        pop.findViewById<View>(R.id.title_logo_layout).performClick()
        val home = shadowOf(pop).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, home.component!!.className)
        assertTrue(home.getBooleanExtra("EXTRA_KEY_IS_FROM_POP", false))
        // Opening the app from the logo also finishes the window.
        assertTrue(pop.isFinishing)
    }

    @Test
    fun aWordInOneDictionaryShowsItsMeaning() {
        MeaningScreens.start(folder.root, bought = true)
        val pop = open("about")
        val shown = introDone(pop)
        assertTrue(shown is MeanFragment)
        assertEquals("about", (shown as MeanFragment).searchResultWithMeaning.keyword)
    }

    @Test
    fun anIntroThatFailsClosesTheWindow() {
        MeaningScreens.start(folder.root, bought = true)
        val pop = open("apple")
        val intro = shadowOf(pop).nextStartedActivityForResult
        // A cancelled intro finishes the window.
        shadowOf(pop).receiveResult(intro.intent, Activity.RESULT_CANCELED, null)
        assertTrue(pop.isFinishing)
    }

    @Test
    fun withNothingBoughtItAsksForADictionaryAndTheLogoOpensTheStart() {
        MeaningScreens.start(folder.root, bought = false)
        val pop = open("apple")
        // Without dictionaries no intro is started; the window asks for a purchase instead.
        assertEquals(pop.getString(R.string.pop_purchase_dictionary), pop.findViewById<TextView>(R.id.popDescription).text.toString())
        assertEquals(View.VISIBLE, pop.findViewById<View>(R.id.popDescription).visibility)

        pop.findViewById<View>(R.id.title_logo_layout).performClick()
        val intro = shadowOf(pop).nextStartedActivity
        assertEquals(IntroActivity::class.java.name, intro.component!!.className)
        // The intro is started with FLAG_ACTIVITY_NEW_TASK.
        assertTrue(intro.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun theBackgroundAndCloseDismissIt() {
        MeaningScreens.start(folder.root, bought = false)
        val pop = open("apple")
        // A click on the content layout keeps the window open; only the background around it
        // closes it.
        pop.findViewById<View>(R.id.popConstraintLayout).performClick()
        assertTrue(!pop.isFinishing)
        pop.findViewById<View>(R.id.popBackgroundLayout).performClick()
        assertTrue(pop.isFinishing)

        val other = open("apple")
        // The option icon button closes the window too.
        other.findViewById<View>(R.id.option_icon_button).performClick()
        assertTrue(other.isFinishing)
    }

    @Test
    fun aThemeChangeRecreatesItInTheNewThemeOnTheSameResult() {
        MeaningScreens.start(folder.root, bought = true)
        val controller = start("apple")
        val first = controller.get()
        introDone(first)
        try {
            // Changing the theme preference alone recreates the open window.
            CorePreference.set(CorePreference.PreferenceKey.THEME, DioTheme.BLACK.ordinal)
            idle()
            val recreated = controller.get()
            assertTrue(recreated !== first)
            val background = TypedValue().also { recreated.theme.resolveAttribute(R.attr.dioBackgroundColor, it, true) }
            // The recreated window's background attribute resolves to the black theme's colour.
            assertEquals(recreated.getColor(R.color.dio_background_black), background.data)
            assertTrue(recreated.supportFragmentManager.findFragmentById(R.id.popFragmentContainer) is PreviewListFragment)
            // The recreated window keeps its result without starting the intro again.
            assertEquals(null, shadowOf(recreated).nextStartedActivityForResult)

            // Closed, neither window follows the theme any more.
            controller.pause().stop().destroy()
            CorePreference.set(CorePreference.PreferenceKey.THEME, DioTheme.WHITE.ordinal)
            idle()
            // After destroy, a theme change leaves the controller on the same instance, so no new
            // window was created.
            assertTrue(controller.get() === recreated)
        } finally {
            // The preference store outlives the test.
            CorePreference.set(CorePreference.PreferenceKey.THEME, DioTheme.WHITE.ordinal)
            idle()
        }
    }
}
