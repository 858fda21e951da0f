package com.rallelix.diodict.five

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * README's start command (not one of the tests):
 * `mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false`.
 * Starts the launcher activity from the launch intent, allows the permissions when asked, follows
 * the screens to the one the start reaches and prints that screen's visible texts.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        // Clearing the helpers before the launch makes them open this run's data folder.
        AppDriver.freshData()
        // follow() returns the first app screen that starts nothing further.
        val screen = AppDriver.follow(AppDriver.launch(AppDriver.launcherIntent()))
        println("Reached ${screen.javaClass.simpleName}:")
        AppDriver.visibleTexts(screen).forEach { println("  $it") }
    }
}
