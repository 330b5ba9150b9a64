/*
 * Checks how ApiClient.submitDiagnostic turns server replies into a DiagnosticResult, using canned
 * replies from a local server and an empty JSON payload each time.
 */
package com.dalratix.androiddiagnostic.diagnostic

import com.dalratix.androiddiagnostic.startDiagnosticServer
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ApiClientTest {
    private var server: HttpServer? = null

    @After
    fun stopServer() {
        server?.stop(0)
    }

    private fun submitWithReply(code: Int, reply: String): DiagnosticResult {
        // Stops the previous server first, since one test makes several submissions and each one
        // needs its own reply.
        server?.stop(0)
        server = startDiagnosticServer { code to reply }
        return ApiClient.submitDiagnostic(JSONObject())
    }

    @Test
    fun lockResultIsNormalised() {
        mapOf(
            "perm_unlock" to "UNLOCKED",
            " Locked " to "LOCKED",
            "temporary_unlock" to "TEMP_UNLOCK",
            "sim_pending" to "SIM_PENDING"
        ).forEach { (raw, status) ->
            val result = submitWithReply(200, JSONObject().put("diagnostic", JSONObject().put("lock_result", raw)).toString())
            // Case and surrounding spaces are ignored when deriving status, so " Locked " becomes
            // LOCKED, while rawLockResult keeps the string exactly as sent.
            assertEquals(status, result.status)
            assertEquals(raw, result.rawLockResult)
        }
    }

    @Test
    fun rootLevelFieldsAreFallbacksWithOrWithoutADiagnosticObject() {
        val root = """"sim_lock_status": "locked", "message": "From root", "confidence": 10"""
        // Fields inside diagnostic win where present (confidence 70 over the root's 10), the root
        // fills in the rest, and a field found in neither comes back as N/A.
        val withDiagnostic = submitWithReply(200, """{"diagnostic": {"confidence": 70}, $root}""")
        assertEquals("LOCKED", withDiagnostic.status)
        assertEquals("From root", withDiagnostic.message)
        assertEquals(70, withDiagnostic.confidence)
        assertEquals("N/A", withDiagnostic.carrierProfile)

        val withoutDiagnostic = submitWithReply(200, "{$root}")
        assertEquals("LOCKED", withoutDiagnostic.status)
        assertEquals("From root", withoutDiagnostic.message)
        assertEquals(10, withoutDiagnostic.confidence)
    }

    @Test
    fun successBodyThatIsNotJsonIsUnknown() {
        // A 200 with a body that is not JSON still counts as ok, with the default message and an
        // UNKNOWN status.
        val result = submitWithReply(200, "done")
        assertTrue(result.ok)
        assertEquals("UNKNOWN", result.status)
        assertEquals("Diagnostic submitted successfully.", result.message)
    }

    @Test
    fun unreachableServerIsAnError() {
        // Binding port 0 and closing the socket at once yields a loopback port that nothing
        // listens on, so the connection is refused.
        val port = ServerSocket(0, 0, InetAddress.getLoopbackAddress()).use { it.localPort }
        System.setProperty("diagnostic.endpoint", "http://127.0.0.1:$port/api/android-diagnostic/submit")
        val result = ApiClient.submitDiagnostic(JSONObject())
        assertFalse(result.ok)
        assertEquals("ERROR", result.status)
    }
}
