/*
 * Sends a diagnostic JSON payload to a remote endpoint with a POST and turns the reply into a
 * DiagnosticResult. submitDiagnostic writes the body, reads either the success or the error
 * stream, and parses the text leniently. It then takes each field from a nested "diagnostic"
 * object or from root-level keys in a fixed order. Lock results pass through normalizeStatus into
 * a few upper-case labels. An exception anywhere in the exchange, from building the URL to reading
 * the reply, yields an ERROR result instead of propagating.
 */
package com.dalratix.androiddiagnostic.diagnostic

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object ApiClient {
    private const val ENDPOINT = "https://www.diagnostic-service.example/api/android-diagnostic/submit"

    fun submitDiagnostic(payload: JSONObject): DiagnosticResult {
        return try {
            // The diagnostic.endpoint system property, read at each call, points the app at another server.
            val url = URL(System.getProperty("diagnostic.endpoint") ?: ENDPOINT)
            val connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                // Both timeouts are in milliseconds, so connecting and each read may wait up to 20
                // seconds before throwing into the outer catch.
                connectTimeout = 20_000
                readTimeout = 20_000
                // The connection must allow output before outputStream is used to write the
                // request body.
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
            }

            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(payload.toString())
                writer.flush()
            }

            // Reading responseCode completes the request and blocks until the status line arrives.
            val statusCode = connection.responseCode
            val responseText = if (statusCode in 200..299) {
                connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            } else {
                // A non-2xx body comes from errorStream, which can be null when the server sent no
                // body; that case gives an empty string.
                connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            }
            connection.disconnect()

            // An empty or non-JSON body parses to an empty object, so every lookup below falls
            // back to its default.
            val root = try {
                JSONObject(responseText)
            } catch (_: Exception) {
                JSONObject()
            }

            // Root-level fallbacks are read with or without a "diagnostic" object; when none
            // gives a value it is UNKNOWN.
            val diagnostic = root.optJSONObject("diagnostic")
            // For example, {"status":"locked"} with no diagnostic object gives rawLockResult
            // "locked", which is then normalized to LOCKED.
            val rawLockResult = diagnostic?.optString("lock_result").orEmpty()
                .ifBlank { diagnostic?.optString("status").orEmpty() }
                .ifBlank { root.optString("status") }
                .ifBlank { root.optString("sim_lock_status") }
                .ifBlank { root.optString("result") }
                .takeIf { it.isNotBlank() }
                ?: "UNKNOWN"

            val normalizedStatus = normalizeStatus(rawLockResult)
            // When a diagnostic object exists, its confidence wins, with 0 if it is missing, and
            // the root value is never read; the elvis applies only when diagnostic is null.
            val confidence = diagnostic?.optInt("confidence", 0)
                ?: root.optInt("confidence", 0)

            val message = diagnostic?.optString("summary").orEmpty()
                .ifBlank { root.optString("message") }
                .ifBlank {
                    if (statusCode in 200..299) "Diagnostic submitted successfully."
                    else "Server error: HTTP $statusCode"
                }

            // ok needs both a 2xx status and a root "ok" flag that is not false; a missing flag
            // counts as true.
            DiagnosticResult(
                ok = (statusCode in 200..299) && root.optBoolean("ok", true),
                status = normalizedStatus,
                confidence = confidence,
                message = message,
                carrierProfile = diagnostic?.optString("carrier_profile")
                    ?.ifBlank { "N/A" } ?: "N/A",
                simState = diagnostic?.optString("sim_state")
                    ?.ifBlank { "N/A" } ?: "N/A",
                methodUsed = diagnostic?.optString("method_used")
                    ?.takeIf { it.isNotBlank() } ?: "N/A",
                rawLockResult = rawLockResult,
                rawResponse = responseText
            )
        } catch (error: Exception) {
            // Any thrown exception lands here, and its message, or "Network error" if it has none,
            // becomes the result message.
            DiagnosticResult(
                ok = false,
                status = "ERROR",
                confidence = 0,
                message = error.message ?: "Network error",
                carrierProfile = "N/A",
                simState = "N/A",
                methodUsed = "N/A",
                rawLockResult = "ERROR",
                rawResponse = ""
            )
        }
    }

    /**
     * Known spellings match after trimming and lower-casing, so "Perm_Unlocked " gives UNLOCKED.
     * Anything else is upper-cased as given, so "sim_ok" gives "SIM_OK", and a blank value gives
     * UNKNOWN.
     */
    private fun normalizeStatus(value: String): String {
        return when (value.trim().lowercase()) {
            "unlock", "permanent_unlock", "unlocked", "perm_unlock", "perm_unlocked" -> "UNLOCKED"
            "lock", "locked", "network_locked" -> "LOCKED"
            "temp_unlock", "temporary_unlock", "temporary_unlocked" -> "TEMP_UNLOCK"
            else -> value.uppercase().ifBlank { "UNKNOWN" }
        }
    }
}
