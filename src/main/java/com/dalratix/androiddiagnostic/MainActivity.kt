/*
 * Shows a single Compose screen that runs a carrier lock diagnostic on demand and renders the
 * verdict and the device's build details as labelled cards. DiagnosticScreen owns four remembered
 * state holders and hands all of them to runDiagnostic from a coroutine, so the screen itself only
 * reads them. The loading flag disables the button and shows the progress content, and a non-null
 * result or snapshot makes its card appear. InfoCard turns label and value pairs into plain
 * "label: value" lines, which is the exact text the UI tests look for.
 */
package com.dalratix.androiddiagnostic

import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalratix.androiddiagnostic.diagnostic.DiagnosticResult
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Colours shared by the header, the button and the cards, kept in the companion so every
     * composable in the activity uses the same values.
     */
    companion object {
        val Blue = Color(0xFF1565C0)
        val DarkText = Color(0xFF1B1B1F)
        val MutedText = Color(0xFF5F6368)
    }

    /**
     * Plain copy of the build fields shown in the Device card; sdk is the only numeric field and
     * is turned into text only when rendered.
     */
    data class DeviceSnapshot(
        val manufacturer: String,
        val brand: String,
        val model: String,
        val androidVersion: String,
        val sdk: Int,
        val securityPatch: String
    )

    /**
     * Reads the android.os.Build constants at call time; they do not change while the process
     * runs, so repeated calls give equal snapshots.
     */
    fun createDeviceSnapshot() = DeviceSnapshot(
        Build.MANUFACTURER, Build.BRAND, Build.MODEL,
        Build.VERSION.RELEASE, Build.VERSION.SDK_INT, Build.VERSION.SECURITY_PATCH
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                DiagnosticScreen()
            }
        }
    }

    @Composable
    private fun DiagnosticScreen() {
        // remember keeps these holders across recompositions but not across activity recreation,
        // so a rotation clears the result and the Run Again label.
        val isLoading = remember { mutableStateOf(false) }
        val diagnosticResult = remember { mutableStateOf<DiagnosticResult?>(null) }
        // Only selects the button label; it starts false, so the first tap is always on Run
        // Diagnostic.
        val hasRun = remember { mutableStateOf(false) }
        val deviceSnapshot = remember { mutableStateOf<DeviceSnapshot?>(null) }
        // This scope is tied to the composition, so a diagnostic still running is cancelled if the
        // screen leaves the composition.
        val scope = rememberCoroutineScope()

        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Image(
                    painter = painterResource(R.drawable.dalratix_icon),
                    contentDescription = null,
                    modifier = Modifier.size(48.dp)
                )
                Spacer(modifier = Modifier.width(12.dp))
                Text(
                    text = stringResource(R.string.app_name),
                    color = DarkText,
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold
                )
            }
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = "Checks this phone's carrier lock status from its build data, system properties and packages.",
                color = MutedText,
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(modifier = Modifier.height(16.dp))
            // The launched coroutine passes every holder to runDiagnostic, and nothing else in the
            // screen writes them; enabled follows isLoading, so a tap cannot start an overlapping
            // run while the flag is set.
            Button(
                onClick = {
                    scope.launch { runDiagnostic(isLoading, diagnosticResult, hasRun, deviceSnapshot) }
                },
                enabled = !isLoading.value,
                colors = ButtonDefaults.buttonColors(containerColor = Blue),
                modifier = Modifier.fillMaxWidth()
            ) {
                // The tests wait for Run Again to confirm that the run finished and that the
                // button is enabled again.
                Text(if (hasRun.value) "Run Again" else "Run Diagnostic")
            }
            // Shown only while isLoading is true, above any earlier result, which stays visible
            // until its holder changes.
            if (isLoading.value) {
                AnalyzingContent()
            }
            // Confidence gets a percent sign appended, so 90 reads "Confidence: 90%"; the order of
            // the pairs here is the order of the lines on screen.
            diagnosticResult.value?.let { result ->
                InfoCard(
                    "Result",
                    "Status" to result.status,
                    "Confidence" to "${result.confidence}%",
                    "Message" to result.message,
                    "Carrier Profile" to result.carrierProfile,
                    "SIM State" to result.simState,
                    "Method Used" to result.methodUsed,
                    "Raw Lock Result" to result.rawLockResult
                )
            }
            // The device card appears only once a snapshot has been stored, and it always sits
            // below the result card.
            deviceSnapshot.value?.let { device ->
                InfoCard(
                    "Device",
                    "Manufacturer" to device.manufacturer,
                    "Brand" to device.brand,
                    "Model" to device.model,
                    "Android" to device.androidVersion,
                    "SDK" to device.sdk.toString(),
                    "Security Patch" to device.securityPatch
                )
            }
        }
    }

    @Composable
    private fun InfoCard(title: String, vararg lines: Pair<String, String>) {
        Card(modifier = Modifier.fillMaxWidth().padding(top = 16.dp)) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text(text = title, color = Blue, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                lines.forEach { (label, value) ->
                    Text(text = "$label: $value", color = DarkText, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}
