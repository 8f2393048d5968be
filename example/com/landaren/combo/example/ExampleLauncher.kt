package com.landaren.combo.example

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.landaren.combo.TestSupport
import com.torvinor.module.ua.UserAgreementActivity
import com.torvinor.openapi.ComboApplication
import com.torvinor.standin.server.StandInServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Runs the example game under Robolectric: the server stand-in, the real ComboApplication and
 * GameActivity; opens the agreement page from its recorded intent and presses Accept.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ComboApplication::class)
class ExampleLauncher {

    @Test
    fun runTheExampleGame() {
        val server = StandInServer.start()
        val game = Robolectric.buildActivity(GameActivity::class.java).setup().get()
        val application = shadowOf(RuntimeEnvironment.getApplication())
        var pageIntent: android.content.Intent? = null
        // nextStartedActivity removes the intent from the shadow's queue as it returns it, so the
        // first non-null intent is saved in pageIntent; a second read would not see it.
        TestSupport.await("agreement page") { application.nextStartedActivity?.also { pageIntent = it } != null }
        val page = Robolectric.buildActivity(UserAgreementActivity::class.java, pageIntent).setup().get()
        findButton(page.window.decorView, "Accept").performClick()
        // The lock on game.results is the one step() takes to append, so the scan never overlaps a
        // write; both "exit success" and "exit failed" entries end the wait.
        TestSupport.await("exit", 15000) { synchronized(game.results) { game.results.any { it.startsWith("exit") } } }
        server.reports().forEach { println("[example] server received report: $it") }
    }

    /**
     * Depth-first search in child order: the first Button whose text equals text wins.
     */
    private fun findButton(view: View, text: String): Button {
        if (view is Button && view.text == text) return view
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                // A subtree with no match throws, and runCatching swallows that so the loop goes
                // on to the next child.
                runCatching { return findButton(view.getChildAt(i), text) }
            }
        }
        // Reached when neither this view nor any child subtree matched, so the caller one level up
        // moves on.
        throw NoSuchElementException(text)
    }
}
