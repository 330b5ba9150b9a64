/*
 * Builds a JSON payload of device facts: build fields, system properties and the installed package
 * list. Properties come from one full getprop dump, and any priority key missing from it is then
 * fetched on its own. Every shell call goes through runCommand, which returns trimmed stdout or an
 * empty string on failure. So a command that cannot run leaves props or packages empty instead of
 * raising an error. previewText reads a built payload back into a fixed list of readable lines.
 */
package com.dalratix.androiddiagnostic.diagnostic

import android.os.Build
import org.json.JSONArray
import org.json.JSONObject

object DeviceCollector {
    /**
     * Written as helper_version into each payload that collectPayload builds.
     */
    private const val HELPER_VERSION = "android-app-v1.2-local-props"

    /**
     * These keys are queried one by one only when the full dump lacks them, and blank answers are
     * not stored.
     */
    private val priorityProps = listOf(
        "gsm.sim.state",
        "gsm.operator.alpha",
        "gsm.operator.numeric",
        "gsm.sim.operator.alpha",
        "gsm.sim.operator.numeric",
        "ssu.status",
        "ro.csc.sales_code",
        "ro.boot.carrierid",
        "persist.ril.sales_network_code",
        "sys.smf.mnoname0",
        "sys.vzw_sim_state",
        "ro.carrier",
        "ro.oem.key1",
        "ro.build.tf_modelnumber",
        "ro.board.platform",
        "ro.hardware",
        "ro.boot.hardware",
        "ro.soc.manufacturer",
        "ro.soc.model",
        "gsm.version.baseband",
        "ro.build.version.release",
        "ro.build.version.security_patch"
    )

    fun collectPayload(): JSONObject {
        val props = collectProps()
        val device = JSONObject().apply {
            putSafe("manufacturer", Build.MANUFACTURER)
            putSafe("brand", Build.BRAND)
            putSafe("model", Build.MODEL)
            putSafe("product", Build.PRODUCT)
            putSafe("device", Build.DEVICE)
            putSafe("android_version", Build.VERSION.RELEASE)
            putSafe("security_patch", Build.VERSION.SECURITY_PATCH)
            // SDK_INT is stored as a number; previewText's optString turns it back into text.
            putSafe("sdk", Build.VERSION.SDK_INT)
        }

        return JSONObject().apply {
            putSafe("helper_version", HELPER_VERSION)
            // The id comes from epoch milliseconds, so two payloads built in the same millisecond
            // share it.
            putSafe("session_id", "android_app_${System.currentTimeMillis()}")
            putSafe("device", device)
            putSafe("props", props)
            putSafe("packages", collectPackages())
            // The telephony and esim keys are always present, but telephony carries only its
            // source and esim is empty.
            putSafe("telephony", JSONObject().apply {
                putSafe("source", "android_app")
            })
            putSafe("esim", JSONObject())
        }
    }

    fun previewText(payload: JSONObject): String {
        val device = payload.optJSONObject("device") ?: JSONObject()
        val props = payload.optJSONObject("props") ?: JSONObject()
        return listOf(
            "Manufacturer: ${device.optString("manufacturer", "N/A")}",
            "Brand: ${device.optString("brand", "N/A")}",
            "Model: ${device.optString("model", "N/A")}",
            "Product: ${device.optString("product", "N/A")}",
            "Android: ${device.optString("android_version", "N/A")}",
            "SDK: ${device.optString("sdk", "N/A")}",
            "Security Patch: ${device.optString("security_patch", "N/A")}",
            "",
            "gsm.sim.state: ${props.optString("gsm.sim.state", "N/A")}",
            "ssu.status: ${props.optString("ssu.status", "N/A")}",
            "ro.csc.sales_code: ${props.optString("ro.csc.sales_code", "N/A")}",
            "ro.boot.carrierid: ${props.optString("ro.boot.carrierid", "N/A")}",
            "ro.carrier: ${props.optString("ro.carrier", "N/A")}",
            "ro.oem.key1: ${props.optString("ro.oem.key1", "N/A")}",
            "sys.smf.mnoname0: ${props.optString("sys.smf.mnoname0", "N/A")}",
            "sys.vzw_sim_state: ${props.optString("sys.vzw_sim_state", "N/A")}"
        ).joinToString("\n")
    }

    private fun collectProps(): JSONObject {
        val props = parseFullGetprop()

        priorityProps.forEach { key ->
            if (!props.has(key)) {
                val value = getProp(key)
                if (value.isNotBlank()) props.putSafe(key, value)
            }
        }

        return props
    }

    private fun parseFullGetprop(): JSONObject {
        val output = runCommand(arrayOf("getprop"))
        val props = JSONObject()
        // On "[ro.hardware]: [qcom]" this gives key ro.hardware and value qcom. The lazy key group
        // stops at the first "]", while the greedy value group runs to the last one.
        val regex = Regex("^\\[(.*?)]\\: \\[(.*)]$")

        // Lines that do not match, such as continuation lines of multi-line values, are dropped,
        // and a repeated key keeps its last value.
        output.lines().forEach { line ->
            val match = regex.find(line.trim())
            if (match != null) {
                val key = match.groupValues[1]
                val value = match.groupValues[2]
                props.putSafe(key, value)
            }
        }

        return props
    }

    private fun collectPackages(): JSONArray {
        val output = runCommand(arrayOf("pm", "list", "packages"))
        return JSONArray().apply {
            // A line such as "package:com.android.phone" becomes "com.android.phone"; blank lines
            // are skipped and output order is kept.
            output.lines()
                .map { it.trim().removePrefix("package:") }
                .filter { it.isNotBlank() }
                .forEach { put(it) }
        }
    }

    private fun getProp(key: String): String {
        return runCommand(arrayOf("getprop", key)).trim()
    }

    private fun runCommand(command: Array<String>): String {
        return try {
            val process = Runtime.getRuntime().exec(command)
            // Stdout is read to the end before waitFor, while stderr is not read at all.
            val text = process.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            process.waitFor()
            // Destroy closes the process's stdin and stderr too, so no descriptor is left open.
            process.destroy()
            text.trim()
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * In org.json, putting a null value removes the key, so null is stored as JSONObject.NULL to
     * keep the key in the output.
     */
    private fun JSONObject.putSafe(key: String, value: Any?): JSONObject {
        put(key, value ?: JSONObject.NULL)
        return this
    }
}
