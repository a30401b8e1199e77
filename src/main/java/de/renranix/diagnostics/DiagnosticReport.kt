/*
 * Builds the JSON skeleton of a diagnostic report and renders it either as indented JSON or as the
 * same JSON under a short text header. create() fills in fixed metadata, a creation timestamp and
 * a sideEffects object whose flags are all false. It leaves sections as an empty array for other
 * code to fill through json.
 */
package de.renranix.diagnostics

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

data class DiagnosticReport(val json: JSONObject) {
    /**
     * The argument 2 indents each nesting level by two spaces.
     */
    fun encoded(): String = json.toString(2)
    /**
     * Emits three header lines and a blank line, then exactly what encoded() returns.
     */
    fun text(): String = buildString {
        appendLine("Sealion Connect — Diagnostic v${BuildConfig.APP_VERSION}")
        appendLine("Phase 1 · READ ONLY · schema 2")
        appendLine("Presence does not establish functional compatibility.")
        appendLine()
        append(encoded())
    }

    companion object {
        /**
         * Each call stamps generatedAtUtc from Instant.toString(), an ISO-8601 UTC text, so
         * reports made at different moments differ in that field.
         */
        fun create() = DiagnosticReport(JSONObject()
            .put("schemaVersion", 2)
            .put("appVersion", BuildConfig.APP_VERSION)
            .put("generatedAtUtc", Instant.now().toString())
            .put("scope", "one_shot_read_only")
            .put("vehicleValidation", "pending_owner_test")
            .put("privacy", "No VIN, serial, Android ID, location, accounts, network addresses or Bluetooth devices collected.")
            .put("sideEffects", JSONObject()
                .put("cameraOpened", false)
                .put("vehicleCommands", false)
                .put("nativeLibrariesLoaded", false)
                .put("vendorServicesBound", false)
                .put("backgroundServices", false)
                .put("network", false)
                .put("audioPlayback", false)
                .put("audioRouteChanges", false)
                .put("lightingCommands", false))
            .put("sections", JSONArray()))
    }
}
