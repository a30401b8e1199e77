/*
 * Sorts interface metadata from InterfaceInventory into three feature groups by matching each
 * tagged interface's method names against that group's name list. inspect runs the scan with the
 * shared TARGETS and checkpoint and passes the result to summarize, which can also be applied
 * directly to any array of the same shape.
 */
package de.renranix.diagnostics

import android.content.Context
import de.renranix.vehicle.InterfaceInventory
import org.json.JSONArray
import org.json.JSONObject

class ComfortInventory(private val context: Context) {
    fun inspect(checkpoint: () -> Unit): JSONObject =
        summarize(InterfaceInventory(context.classLoader).inspect(InterfaceInventory.TARGETS, checkpoint))

    companion object {
        // Each interface must have a groups string array, a class string and a methods array of
        // objects with a name, or the get calls throw JSONException.
        fun summarize(interfaces: JSONArray): JSONObject {
            val groups = JSONArray().apply {
                listOf("exterior_audio", "cabin_lighting", "ambient_lighting").forEach { id ->
                    val evidence = JSONArray()
                    for (i in 0 until interfaces.length()) {
                        val item = interfaces.getJSONObject(i)
                        val categories = item.getJSONArray("groups")
                        if ((0 until categories.length()).any { categories.getString(it) == id }) {
                            val methods = item.getJSONArray("methods")
                            // Any id not listed falls back to AUDIO_METHODS, which covers
                            // exterior_audio here.
                            val names = when (id) {
                                "cabin_lighting" -> InterfaceInventory.CABIN_METHODS
                                "ambient_lighting" -> InterfaceInventory.AMBIENT_METHODS
                                else -> InterfaceInventory.AUDIO_METHODS
                            }
                            for (j in 0 until methods.length()) {
                                val method = methods.getJSONObject(j)
                                // A method counts only if its interface is tagged with the group
                                // and its name is in that group's list, so an interface tagged
                                // with two groups can add evidence to both.
                                if (names.contains(method.getString("name"))) evidence.put(
                                    JSONObject().put("class", item.getString("class"))
                                        .put("method", method.getString("name")),
                                )
                            }
                        }
                    }
                    // discovery becomes candidate_methods_visible only when at least one evidence
                    // entry exists, and controlEnabled is false for every group.
                    put(JSONObject().put("id", id)
                        .put("discovery", if (evidence.length() > 0) "candidate_methods_visible" else "unresolved")
                        .put("evidence", evidence).put("hardwareFitted", "not_verified")
                        .put("readAccess", "not_tested").put("writeAccess", "not_tested")
                        .put("controlEnabled", false))
                }
            }
            return JSONObject().put("groups", groups).put("interfaces", interfaces)
                .put("scanScope", "public_method_metadata_only_no_fields_no_initialization_no_invocation")
                .put("lightingZones", JSONArray(listOf(
                    "front_left_reading", "front_right_reading", "rear_reading_candidates",
                    "cabin_door_coupled", "ambient_color", "ambient_brightness")))
                .put("lightingZoneMeaning", "requested_research_targets_not_detected_hardware")
                .put("externalAudioAccessPath", "OEM audio routing candidate; ordinary app UID vs authorized shell helper must be tested separately")
                .put("note", "Method presence and declared permissions do not prove working control or fitted lamps/speakers.")
        }
    }
}
