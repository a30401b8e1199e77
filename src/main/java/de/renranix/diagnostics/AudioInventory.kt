/*
 * Builds a passive JSON report of audio outputs. It lists up to 32 output devices from
 * AudioManager, then reads each candidate audio policy XML file under a size cap and parses its
 * declared ports and routes. The caller's checkpoint callback runs before each device, each file,
 * each read chunk and each parser event, and any CancellationException it throws is rethrown
 * rather than recorded as a status. Hints found by hasExteriorHint in device names and policy
 * attributes are summed into explicitExteriorHintCount, which chooses the topologyEvidence label.
 */
package de.renranix.diagnostics

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.util.Xml
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.StringReader
import java.util.Locale
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

class AudioInventory(private val context: Context) {
    /**
     * A failed device query becomes a status string instead of failing the report, and each policy
     * file gets its own status, so one unreadable file does not stop the others.
     */
    fun inspect(checkpoint: () -> Unit): JSONObject {
        val outputs = JSONArray()
        val status = try {
            // Only the first 32 devices in the returned order are kept. A null from
            // getSystemService would throw here and be reported as an error_ status.
            context.getSystemService(AudioManager::class.java)
                .getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                .take(MAX_OUTPUTS)
                .forEach {
                    checkpoint()
                    outputs.put(JSONObject()
                        .put("id", it.id)
                        .put("typeCode", it.type)
                        .put("type", typeName(it.type))
                        .put("isSink", it.isSink)
                        .put("sampleRates", JSONArray(it.sampleRates.take(32)))
                        .put("channelCounts", JSONArray(it.channelCounts.take(16)))
                        .put("encodings", JSONArray(it.encodings.take(32)))
                        .put("physicalPosition", "not_established")
                        .apply {
                            // Product names are only reported for built-in, bus and unknown devices.
                            val safeName = if (it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER ||
                                it.type == AudioDeviceInfo.TYPE_BUS ||
                                it.type == AudioDeviceInfo.TYPE_UNKNOWN
                            ) it.productName.toString().take(120) else null
                            // exteriorNameHint is only set when the name is reported, so omitted
                            // external devices read as false through optBoolean at the hint count.
                            if (safeName != null) put("reportedName", safeName).put("exteriorNameHint", hasExteriorHint(safeName))
                            else put("reportedName", "omitted_external_device_identity")
                        }.apply {
                            // AudioDeviceInfo.getAddress exists only from API 28, and the address
                            // is echoed only for bus devices that pass safeBusAddress.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                                it.type == AudioDeviceInfo.TYPE_BUS && safeBusAddress(it.address)
                            ) {
                                put("busRouteAddress", it.address.take(80))
                            }
                        })
                }
            "observed"
        } catch (e: CancellationException) {
            // This catch must come before the generic Exception catch, or cancellation would be
            // swallowed as an error_ status.
            throw e
        } catch (e: SecurityException) {
            "access_denied"
        } catch (e: Exception) {
            "error_${e.javaClass.simpleName}"
        }
        val policyFiles = JSONArray()
        for (path in POLICY_PATHS) {
            checkpoint()
            val item = JSONObject().put("path", path)
            try {
                // Reads one byte past the limit so oversized files can be detected.
                val bytes = File(path).inputStream().use { input ->
                    val buffer = ByteArray(MAX_POLICY_BYTES + 1)
                    // The loop fills the buffer until it is full or EOF. For example, a
                    // 70,000-byte file stops at 65,537 bytes and is skipped, while a file of
                    // exactly 65,536 bytes hits EOF and is accepted.
                    var read = 0
                    while (read < buffer.size) {
                        checkpoint()
                        val count = input.read(buffer, read, buffer.size - read)
                        if (count < 0) break
                        read += count
                    }
                    buffer.copyOf(read)
                }
                if (bytes.size > MAX_POLICY_BYTES) {
                    item.put("status", "skipped_size_limit")
                } else {
                    val xml = bytes.decodeToString()
                    item.put("status", "read").put("topology", parsePolicy(xml, checkpoint))
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: FileNotFoundException) {
                // FileInputStream also throws this when a file exists but cannot be opened, hence
                // the combined status.
                item.put("status", "not_readable_or_absent")
            } catch (e: SecurityException) {
                item.put("status", "access_denied")
            } catch (e: Exception) {
                // This also catches the IllegalArgumentException from parsePolicy's require checks
                // and XmlPullParserException, recording only the class name.
                item.put("status", "error").put("error", e.javaClass.simpleName)
            }
            policyFiles.put(item)
        }
        // Example: one device name hint plus a policy file with exteriorHintCount 3 gives 4, which
        // selects exterior_named_candidate_found. Files without a topology add 0.
        val hintCount = (0 until outputs.length()).count { outputs.getJSONObject(it).optBoolean("exteriorNameHint") } +
            (0 until policyFiles.length()).sumOf {
                policyFiles.getJSONObject(it).optJSONObject("topology")?.optInt("exteriorHintCount") ?: 0
            }
        return JSONObject().put("deviceQueryStatus", status).put("outputs", outputs)
            .put("policyFiles", policyFiles).put("explicitExteriorHintCount", hintCount)
            .put("physicalSpeakerPresence", "not_confirmed_by_passive_metadata")
            .put("topologyEvidence", if (hintCount > 0) "exterior_named_candidate_found" else "no_explicit_exterior_label_visible")
            .put("mountingLocation", "unknown_without_vehicle_documentation_or_inspection")
            .put("wiringAndAmplifier", "only_visible_policy_routes_are_reported_not_verified_physical_wiring")
            .put("playbackTest", "not_performed").put("routeChanges", false)
            .put("note", "An AVAS unit may be hidden behind an MCU; no Android output does not establish absence.")
    }

    companion object {
        private const val MAX_OUTPUTS = 32
        private const val MAX_POLICY_BYTES = 64 * 1024
        private val POLICY_PATHS = listOf(
            "/vendor/etc/audio_policy_configuration.xml",
            "/odm/etc/audio_policy_configuration.xml",
            "/system/etc/audio_policy_configuration.xml",
            "/vendor/etc/audio/audio_policy_configuration.xml",
        )

        @Throws(IOException::class, JSONException::class, XmlPullParserException::class)
        fun parsePolicy(xml: String, checkpoint: () -> Unit = {}): JSONObject {
            require(xml.length <= MAX_POLICY_BYTES) { "policy_size_limit" }
            // Declarations are rejected so no external entities can be resolved.
            require(!xml.contains("<!DOCTYPE", ignoreCase = true) &&
                !xml.contains("<!ENTITY", ignoreCase = true)) { "policy_declarations_not_allowed" }
            val parser = Xml.newPullParser()
            // With namespaces enabled, getAttributeValue(null, key) matches only unprefixed
            // attributes.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
            parser.setInput(StringReader(xml))
            val ports = JSONArray()
            val routes = JSONArray()
            var event = parser.eventType
            var steps = 0
            var includes = 0
            var hints = 0
            var truncated = false
            while (event != XmlPullParser.END_DOCUMENT) {
                checkpoint()
                // Stops after a fixed event budget and reports the result as truncated.
                if (++steps > 4096) {
                    truncated = true
                    break
                }
                if (event == XmlPullParser.START_TAG) {
                    // Only these three elements are recorded. include elements are counted, but
                    // their targets are never read.
                    val attrs = when (parser.name) {
                        "mixPort" -> listOf("name", "role", "flags")
                        "devicePort" -> listOf("tagName", "type", "role")
                        "route" -> listOf("type", "sink", "sources")
                        else -> emptyList()
                    }
                    if (parser.name == "include") includes++
                    if (attrs.isNotEmpty()) {
                        val item = JSONObject().put("element", parser.name)
                        attrs.forEach { key ->
                            parser.getAttributeValue(null, key)?.take(200)?.let { value ->
                                item.put(key, value)
                                // Hints are counted per attribute value, so one element can add
                                // more than one.
                                if (hasExteriorHint(value)) hints++
                            }
                        }
                        if (parser.name == "devicePort" &&
                            parser.getAttributeValue(null, "type") == "AUDIO_DEVICE_OUT_BUS"
                        ) {
                            // A bus address that fails safeBusAddress is left out without any
                            // marker.
                            parser.getAttributeValue(null, "address")?.takeIf(::safeBusAddress)?.let {
                                item.put("busRouteAddress", it.take(80))
                            }
                        }
                        val target = if (parser.name == "route") routes else ports
                        // Each list holds at most 64 items. Extra items set truncated, but parsing
                        // continues, unlike the event budget, which stops it.
                        if (target.length() < 64) target.put(item) else truncated = true
                    }
                }
                event = parser.next()
            }
            return JSONObject().put("ports", ports).put("routes", routes)
                .put("exteriorHintCount", hints).put("includesNotFollowed", includes)
                .put("truncated", truncated).put("meaning", "declared_routes_not_live_routing_or_physical_wiring")
        }

        fun hasExteriorHint(value: String): Boolean {
            // Splits camelCase boundaries, lowercases, then splits on non-alphanumerics so only
            // whole tokens match. Example: "frontExteriorSpeaker" gives front, exterior and
            // speaker and returns true, while "exteriorlight" stays one token and does not match.
            val normalized = value.replace(Regex("([a-z])([A-Z])"), "$1 $2")
                .lowercase(Locale.ROOT)
                .split(Regex("[^a-z0-9]+"))
            if (normalized.any { it in setOf("avas", "avah", "exterior", "pedestrian", "megaphone") }) {
                return true
            }
            // These fixed escaped substrings match anywhere in the raw value, the last one
            // case-insensitively.
            return value.contains("\u8f66\u5916") || value.contains("\u8eca\u5916") ||
                value.contains("au\u00dfen", ignoreCase = true)
        }

        private fun safeBusAddress(value: String): Boolean =
            value.matches(Regex("(?i)(bus|pcm|speaker|avas|nav)[a-z0-9_./-]{0,75}"))

        /**
         * Unlisted types map to other_or_unknown, and the raw code is still kept in typeCode.
         */
        private fun typeName(type: Int): String = when (type) {
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "built_in_speaker_position_unspecified"
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_WIRED_HEADSET -> "wired"
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "bluetooth_sco"
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "bluetooth_a2dp"
            AudioDeviceInfo.TYPE_BUS -> "automotive_audio_bus_position_unspecified"
            AudioDeviceInfo.TYPE_USB_DEVICE,
            AudioDeviceInfo.TYPE_USB_HEADSET -> "usb_audio"
            else -> "other_or_unknown"
        }
    }
}
