/*
 * Runs one diagnostic pass and reports it through the caller's Compose state. It sets loading,
 * clears the old result and records a device snapshot, then collects and submits the payload on
 * the IO dispatcher. Finally it publishes the result and clears loading.
 */
package com.dalratix.androiddiagnostic

import androidx.compose.runtime.MutableState
import com.dalratix.androiddiagnostic.diagnostic.ApiClient
import com.dalratix.androiddiagnostic.diagnostic.DeviceCollector
import com.dalratix.androiddiagnostic.diagnostic.DiagnosticResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.runDiagnostic(
    isLoading: MutableState<Boolean>,
    diagnosticResult: MutableState<DiagnosticResult?>,
    hasRun: MutableState<Boolean>,
    deviceSnapshot: MutableState<MainActivity.DeviceSnapshot?>
) {
    isLoading.value = true
    diagnosticResult.value = null
    hasRun.value = true
    deviceSnapshot.value = createDeviceSnapshot()

    val payload = withContext(Dispatchers.IO) {
        DeviceCollector.collectPayload()
    }

    // This step waits for the payload from the step above, so the two IO calls run one after the
    // other.
    val result = withContext(Dispatchers.IO) {
        ApiClient.submitDiagnostic(payload)
    }

    diagnosticResult.value = result
    isLoading.value = false
}
