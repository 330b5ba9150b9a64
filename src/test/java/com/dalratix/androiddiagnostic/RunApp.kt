/*
 * Runs one scripted session and leaves its evidence on disk and in the test output, asserting
 * nothing beyond the wait for a verdict. NATIVE graphics mode is what lets draw fill the bitmap
 * with real pixels under Robolectric.
 */
package com.dalratix.androiddiagnostic

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app under Robolectric, its host here, and uses it as a person would: taps Run
 * Diagnostic, waits for the verdict, prints the screen's texts and saves screenshots in target/.
 * Run by name only (see README).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Renders the whole decor view into a bitmap of its current size and writes it as a lossless
     * PNG; the target directory must already exist, or opening the stream throws.
     */
    private fun screenshot(name: String) {
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun run() {
        rule.waitForIdle()
        screenshot("home")
        rule.onNodeWithText("Run Diagnostic").performClick()
        // A substring match on "Status:" accepts any verdict, whatever its value.
        rule.waitUntil(30_000) { rule.onAllNodesWithText("Status:", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // Prints every node that carries text, joining a node's several text segments with spaces.
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .forEach { node -> println(node.config[SemanticsProperties.Text].joinToString(" ")) }
        screenshot("result")
    }
}
