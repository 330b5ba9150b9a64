/*
 * Checks that DeviceCollector builds its payload from shell output plus Build fields, and that
 * previewText renders the payload as one "label: value" line per entry. The expected strings come
 * from the fixture files named below, so changing those files means changing these assertions.
 */
package com.dalratix.androiddiagnostic.diagnostic

import android.os.Build
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// getprop and pm are the stand-ins in stubs/, put on PATH by the build, reading stubs/device.prop.
@RunWith(RobolectricTestRunner::class)
class DeviceCollectorTest {
    @Test
    fun collectPayloadReadsPropsAndPackagesFromTheShell() {
        val payload = DeviceCollector.collectPayload()
        val props = payload.getJSONObject("props")
        assertEquals("READY", props.getString("gsm.sim.state"))
        assertEquals("Acme [Roaming]", props.getString("gsm.operator.alpha"))
        // Compared as serialized JSON, so both the order of the packages and their exact spelling
        // matter.
        assertEquals("""["com.android.phone","com.acme.carrier.services","com.example.notes"]""", payload.getJSONArray("packages").toString())
        assertEquals(Build.MODEL, payload.getJSONObject("device").getString("model"))
    }

    @Test
    fun previewTextShowsValuesAndNotAvailableForMissingOnes() {
        // lines() with membership checks requires whole-line matches, so any extra spacing in
        // previewText fails them.
        val preview = DeviceCollector.previewText(DeviceCollector.collectPayload()).lines()
        assertTrue("gsm.sim.state: READY" in preview)
        assertTrue("SDK: ${Build.VERSION.SDK_INT}" in preview)

        // A payload that lacks props and brand still renders, with N/A in each missing slot.
        val partial = DeviceCollector.previewText(JSONObject().put("device", JSONObject().put("model", "X1"))).lines()
        assertTrue("Model: X1" in partial)
        assertTrue("Brand: N/A" in partial)
        assertTrue("gsm.sim.state: N/A" in partial)
    }
}
