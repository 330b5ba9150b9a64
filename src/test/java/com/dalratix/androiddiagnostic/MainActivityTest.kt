/*
 * Drives MainActivity under Robolectric through its compose rule and checks what the screen shows
 * before and after a run. Tests that need a verdict start a local server with
 * startDiagnosticServer, which points the app at it through a system property. The @After hook
 * stops that server and does nothing when a test started none. runAndWaitFor clicks the button and
 * polls for up to 30 seconds until a node with exactly the given text exists.
 */
package com.dalratix.androiddiagnostic

import android.os.Build
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private var server: HttpServer? = null

    @After
    fun stopServer() {
        server?.stop(0)
    }

    private fun runAndWaitFor(text: String) {
        rule.onNodeWithText("Run Diagnostic").performClick()
        rule.waitUntil(30_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun homeScreenShowsAppNameAndRunButton() {
        // Matches the rendered app_name string resource exactly.
        rule.onNodeWithText("Acme Diagnostics").assertExists()
        rule.onNodeWithText("Run Diagnostic").assertIsEnabled()
    }

    @Test
    fun runShowsTheVerdictTheServerComputedFromThePayload() {
        server = startDiagnosticServer { body ->
            val model = JSONObject(body).getJSONObject("device").getString("model")
            val diagnostic = JSONObject().put("lock_result", "unlock").put("carrier_profile", model).put("confidence", 90)
            200 to JSONObject().put("ok", true).put("diagnostic", diagnostic).toString()
        }
        runAndWaitFor("Status: UNLOCKED")
        rule.onNodeWithText("Carrier Profile: ${Build.MODEL}").assertExists()
        rule.onNodeWithText("Confidence: 90%").assertExists()
        rule.onNodeWithText("Model: ${Build.MODEL}").assertExists()
        rule.onNodeWithText("Run Again").assertIsEnabled()
    }

    @Test
    fun serverErrorShowsItsMessageAndTheButtonWorksAgain() {
        // An empty body is sent with no content at all, so the client gets only the status code to
        // work from.
        server = startDiagnosticServer { 500 to "" }
        runAndWaitFor("Message: Server error: HTTP 500")
        rule.onNodeWithText("Status: UNKNOWN").assertExists()
        rule.onNodeWithText("Run Again").assertIsEnabled()
    }
}
