/*
 * Prints the text of every semantics node that has text on MainActivity's first idle screen, so
 * the launch can be checked by reading the test output.
 */
package ru.miteren.driver

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The README's start: the host's part. Starts the stub server, launches MainActivity, prints the first screen. */
@RunWith(RobolectricTestRunner::class)
class Start {
    /**
     * Runs when the test class is constructed, before the rule launches the activity.
     */
    init { StubServer.start() }

    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @Test fun run() {
        app.waitForIdle()
        val texts = app.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        println("MainActivity shows: " + texts.joinToString(" | "))
    }
}
