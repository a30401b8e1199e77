/*
 * Converts a diagnostic report into a list of text frames and back again. create serializes the
 * report's JSON and wraps either the whole report or a compacted summary in an envelope. It gzips
 * the envelope, base45-encodes it and splits the text into frames, each tagged with the SHA-256 of
 * the uncompressed envelope. decode checks every frame header and collects the chunks by position,
 * then rejoins, decodes and inflates them under a size cap. It then compares the hash and checks
 * the envelope fields.
 */
package de.renranix.diagnostics

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.Locale
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import org.json.JSONArray
import org.json.JSONObject

object QrReportCodec {
    /**
     * Holds the frames in display order, the digest that every frame carries, and the mode, which
     * is "summary" or "full".
     */
    data class Pages(val frames: List<String>, val digest: String, val mode: String)
    /**
     * Mutable view state over both frame sets; selected returns full when fullMode is true and
     * summary otherwise.
     */
    data class Presentation(
        val summary: Pages,
        val full: Pages,
        var fullMode: Boolean = false,
        var page: Int = 0,
    ) {
        fun selected(): Pages = if (fullMode) full else summary
    }
    /**
     * Caps the raw report bytes and the envelope bytes in create, and the inflated output in
     * decode.
     */
    const val MAX_RAW_BYTES = 256 * 1024
    const val MAX_FRAMES = 64
    /**
     * The default and largest chunk size; decode rejects any frame payload longer than this.
     */
    const val CHUNK_CHARS = 1_500
    private const val ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ $%*+-./:"

    fun create(report: DiagnosticReport, summary: Boolean, chunkChars: Int = CHUNK_CHARS): Pages {
        // Chunk sizes outside 200 to 1500 inclusive throw IllegalArgumentException.
        require(chunkChars in 200..CHUNK_CHARS)
        val sourceText = report.json.toString()
        val source = sourceText.toByteArray(Charsets.UTF_8)
        // Checked before compaction, so an oversized report fails even in summary mode.
        if (source.size > MAX_RAW_BYTES) throw IllegalArgumentException("report_too_large")
        val envelope = JSONObject()
            .put("kind", "sealion-connect-diagnostic")
            .put("transportVersion", 1)
            .put("mode", if (summary) "summary" else "full")
            .put("sourceReportSha256", sha(source))
            .put("data", if (summary) compact(report.json) else JSONObject(sourceText))
            .toString()
        val envelopeBytes = envelope.toByteArray(Charsets.UTF_8)
        require(envelopeBytes.size <= MAX_RAW_BYTES)
        val compressed = ByteArrayOutputStream().also { output ->
            GZIPOutputStream(output).use { it.write(envelopeBytes) }
        }.toByteArray()
        // The digest covers the uncompressed envelope, so decode can compare it only after
        // inflating.
        val digest = sha(envelopeBytes)
        val text = base45Encode(compressed)
        // N compressed bytes give 3*(N/2)+2*(N%2) characters; with 4000 characters and chunks of
        // 1500 this yields chunks of 1500, 1500 and 1000.
        val chunks = text.chunked(chunkChars)
        // Text over 96000 characters, for example 96001 characters at 1500 per chunk, gives 65
        // chunks and fails.
        if (chunks.size !in 1..MAX_FRAMES) throw IllegalArgumentException("too_many_frames")
        // Each frame carries the "SCD" marker, the envelope digest, its 1-based position and the frame count.
        return Pages(chunks.mapIndexed { index, part -> "SCD:$digest:${index + 1}/${chunks.size}:$part" },
            digest, if (summary) "summary" else "full")
    }

    fun decode(frames: List<String>): JSONObject {
        // Up to twice MAX_FRAMES is allowed, so repeated copies of the same frames can be passed
        // together.
        require(frames.isNotEmpty() && frames.size <= MAX_FRAMES * 2)
        val accepted = sortedMapOf<Int, String>()
        var digest: String? = null
        var total = 0
        for (frame in frames) {
            // The header "SCD:", 64 hex digits, ":", up to "64/64" and ":" takes at most 75
            // characters, which fits within the 90 extra.
            require(frame.length <= CHUNK_CHARS + 90)
            // The limit keeps the payload whole, because the base45 alphabet includes ':'.
            val fields = frame.split(':', limit = 4)
            require(fields.size == 4 && fields[0] == "SCD")
            require(Regex("[0-9a-f]{64}").matches(fields[1]))
            val progress = fields[2].split('/')
            require(progress.size == 2)
            // A non-numeric position throws NumberFormatException, which is itself an
            // IllegalArgumentException.
            val current = progress[0].toInt()
            val count = progress[1].toInt()
            require(count in 1..MAX_FRAMES && current in 1..count && fields[3].length <= CHUNK_CHARS)
            // The first frame fixes the digest and the total, and every later frame must match
            // both.
            if (digest == null) {
                digest = fields[1]
                total = count
            } else {
                if (digest != fields[1] || total != count) throw IllegalArgumentException("mixed_reports")
            }
            // An identical repeat is accepted silently; different content at the same position is
            // rejected.
            if (accepted[current] != null && accepted[current] != fields[3]) throw IllegalArgumentException("conflicting_duplicate")
            accepted[current] = fields[3]
        }
        // Positions are limited to 1..total, so a map of size total means every position is
        // present.
        if (accepted.size != total) throw IllegalArgumentException("missing_frames")
        val compressed = base45Decode((1..total).joinToString("") { accepted.getValue(it) })
        val output = ByteArrayOutputStream()
        GZIPInputStream(compressed.inputStream()).use { input ->
            val buffer = ByteArray(4096)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                // The size is checked before each write, so the buffer never grows past
                // MAX_RAW_BYTES however far the data would expand.
                if (output.size() + read > MAX_RAW_BYTES) throw IllegalArgumentException("decompression_limit")
                output.write(buffer, 0, read)
            }
        }
        val envelopeBytes = output.toByteArray()
        // digest is non-null here because at least one frame was processed.
        if (sha(envelopeBytes) != digest) throw IllegalArgumentException("checksum_mismatch")
        val envelope = JSONObject(String(envelopeBytes, Charsets.UTF_8))
        // optInt returns 0 for a missing version, so an envelope without one fails.
        require(envelope.optString("kind") == "sealion-connect-diagnostic" && envelope.optInt("transportVersion") == 1)
        require(envelope.optString("mode") in setOf("summary", "full"))
        return envelope
    }

    /**
     * Keeps a fixed list of top-level keys and adds a detailScope marker. Each section keeps id,
     * status and error plus a per-id list of data keys, and unknown ids get a "see_full_report"
     * placeholder. A report without "sections" makes getJSONArray throw.
     */
    private fun compact(report: JSONObject): JSONObject {
        val root = JSONObject()
        val topLevel = listOf("schemaVersion", "appVersion", "generatedAtUtc", "complete", "stoppedReason",
            "durationMs", "scanProcessCpuMs", "sideEffects")
        topLevel.forEach { name -> if (report.has(name)) root.put(name, report.get(name)) }
        root.put("detailScope", "summary_only_full_signatures_policy_routes_and_long_notes_omitted")
        val sections = JSONArray()
        val source = report.getJSONArray("sections")
        for (index in 0 until source.length()) {
            val item = source.getJSONObject(index)
            // Sections without a data object are copied without a data key.
            val section = item.subset("id", "status", "error")
            item.optJSONObject("data")?.let { data ->
                val compactData = when (item.getString("id")) {
                    "device" -> data.subset("androidRelease", "sdkInt", "supportedAbis", "board", "hardware",
                        "socModel", "socManufacturer", "model", "cpuHardwareEvidence", "socMachine", "socFamily")
                    "comfortInterfaces" -> JSONObject().put("groups",
                        data.array("groups").subsetArray("id", "discovery", "hardwareFitted", "writeAccess"))
                        .put("classes", JSONArray().also { out ->
                            val interfaces = data.optJSONArray("interfaces") ?: JSONArray()
                            // Each interface becomes its class and status plus its method names,
                            // deduplicated with distinct in order of first occurrence.
                            for (idx in 0 until interfaces.length()) {
                                val entry = interfaces.getJSONObject(idx)
                                val methods = entry.optJSONArray("methods") ?: JSONArray()
                                out.put(entry.subset("class", "status").put("methodNames",
                                    JSONArray((0 until methods.length()).map { methods.getJSONObject(it).getString("name") }.distinct())))
                            }
                        })
                    "vehicleDiscovery" -> JSONObject()
                        .put("classes", data.array("classes").subsetArray("class", "status"))
                        .put("files", data.array("files").subsetArray("path", "status", "readableByApp"))
                        .put("packages", data.array("packages").subsetArray("package", "status", "version"))
                    "firmware" -> data.subset("buildDisplay", "buildId", "incremental")
                    "permissions" -> JSONObject().put("declaredKnownPermissions", JSONArray().also { out ->
                        val checks = data.optJSONArray("knownPermissionChecks") ?: JSONArray()
                        for (index2 in 0 until checks.length()) {
                            val check = checks.getJSONObject(index2)
                            // Only permission checks whose declarationVisible is true are kept.
                            if (check.optBoolean("declarationVisible")) out.put(
                                check.subset("name", "grantedToThisApp", "protectionLevelRaw"))
                        }
                    }).put("requestedPermissions", data.optJSONArray("requestedPermissions") ?: JSONArray())
                    "camera2" -> data.subset("idsVisibleToThisUid", "cameraFeature")
                    "encoders" -> data.subset("advertisedEncoders")
                    "audioTopology" -> data.subset("deviceQueryStatus", "outputs", "physicalSpeakerPresence",
                        "topologyEvidence", "explicitExteriorHintCount")
                        .put("policyFiles", data.array("policyFiles").subsetArray("path", "status"))
                    "resources" -> data.subset("ownPssKiB", "ownThreadCount", "systemLowMemory")
                    "storage" -> data.subset("volumes", "removableVolumesDetected", "sdCardIdentity")
                    else -> JSONObject().put("details", "see_full_report")
                }
                section.put("data", compactData)
            }
            sections.put(section)
        }
        root.put("sections", sections)
        return root
    }

    /**
     * A missing or non-array value becomes an empty array.
     */
    private fun JSONObject.array(name: String) = optJSONArray(name) ?: JSONArray()
    // Copies only the listed keys that are present.
    private fun JSONObject.subset(vararg names: String) = JSONObject().also { out ->
        names.forEach { name -> if (has(name)) out.put(name, get(name)) }
    }
    /**
     * A null receiver gives an empty array, and each row must be a JSON object or getJSONObject
     * throws.
     */
    private fun JSONArray?.subsetArray(vararg names: String) = JSONArray().also { out ->
        this?.let { rows ->
            for (index in 0 until rows.length()) out.put(rows.getJSONObject(index).subset(*names))
        }
    }

    /**
     * Produces 64 lowercase hex digits, the form that decode's regex expects.
     */
    private fun sha(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)
        .joinToString("") { "%02x".format(Locale.ROOT, it.toInt() and 255) }

    // Two bytes become three characters, a trailing single byte becomes two (least significant first).
    fun base45Encode(bytes: ByteArray): String = buildString {
        var index = 0
        while (index < bytes.size) {
            if (index + 1 < bytes.size) {
                // Bytes 0x41 and 0x42 give 16706; 16706 % 45 = 11 gives 'B', 371 % 45 = 11 gives
                // 'B' and 16706 / 2025 = 8 gives '8', so the output is "BB8".
                val value = (bytes[index].toInt() and 255) * 256 + (bytes[index + 1].toInt() and 255)
                append(ALPHABET[value % 45]); append(ALPHABET[(value / 45) % 45]); append(ALPHABET[value / 45 / 45])
                index += 2
            } else {
                val value = bytes[index].toInt() and 255
                // Byte 255 gives 255 % 45 = 30, which is 'U', and 255 / 45 = 5, which is '5', so
                // the output is "U5".
                append(ALPHABET[value % 45]); append(ALPHABET[value / 45])
                index += 1
            }
        }
    }

    fun base45Decode(text: String): ByteArray {
        // The encoder never produces a length of 3k+1, and 96000 is MAX_FRAMES times CHUNK_CHARS.
        require(text.length <= 96_000 && text.length % 3 != 1)
        val output = ByteArrayOutputStream()
        var index = 0
        while (index < text.length) {
            val remaining = text.length - index
            val value = base45Value(text, index) + base45Value(text, index + 1) * 45 +
                if (remaining >= 3) base45Value(text, index + 2) * 2025 else 0
            // Rejects groups the encoder cannot produce, for example ":::" = 44 + 44*45 + 44*2025
            // = 91124.
            require(value <= if (remaining >= 3) 65535 else 255)
            // The high byte is written first, which undoes the encoder's value = first*256 +
            // second.
            if (remaining >= 3) output.write(value / 256)
            output.write(value % 256)
            index += if (remaining >= 3) 3 else 2
        }
        return output.toByteArray()
    }

    private fun base45Value(text: String, index: Int): Int {
        val position = ALPHABET.indexOf(text[index])
        // Characters outside the alphabet, lowercase letters included, are rejected.
        require(position >= 0)
        return position
    }
}
