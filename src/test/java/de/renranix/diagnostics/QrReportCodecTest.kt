/*
 * Tests QrReportCodec under Robolectric. Frames decode in any order and with exact repeats, in
 * both summary and full mode. Mixed, missing, conflicting or wrongly checksummed frame sets are
 * refused with a named reason, and base45 round-trips both odd and even byte counts.
 */
package de.renranix.diagnostics

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QrReportCodecTest {
    // Random bytes do not compress, so a few kilobytes make several frames at the smallest chunk size.
    private fun report() = DiagnosticReport.create().apply {
        // Sixty random UUID strings make the payload large.
        val noise = JSONArray(List(60) { UUID.randomUUID().toString() })
        json.getJSONArray("sections")
            .put(JSONObject().put("id", "resources").put("status", "observed").put("data", JSONObject().put("ownPssKiB", 512).put("ownThreadCount", 9).put("systemLowMemory", false)))
            .put(JSONObject().put("id", "encoders").put("status", "observed").put("data", JSONObject().put("advertisedEncoders", noise)))
    }

    /**
     * Returns the exception message, which carries the refusal reason being compared.
     */
    private fun refusal(frames: List<String>) = assertThrows(IllegalArgumentException::class.java) { QrReportCodec.decode(frames) }.message

    @Test
    fun framesInAnyOrderGiveBackTheEnvelopeInBothModes() {
        val report = report()
        // A chunk size of 200 forces more than two frames.
        val summary = QrReportCodec.create(report, true, 200)
        assertTrue(summary.frames.size > 2)
        assertTrue(Regex("[0-9a-f]{64}").matches(summary.digest))
        // Reversed order plus a repeat of the first frame must still decode.
        val compact = QrReportCodec.decode(summary.frames.reversed() + summary.frames[0]).getJSONObject("data")
        assertEquals("resources", compact.getJSONArray("sections").getJSONObject(0).getString("id"))
        assertEquals(512, compact.getJSONArray("sections").getJSONObject(0).getJSONObject("data").getInt("ownPssKiB"))
        assertEquals("encoders", compact.getJSONArray("sections").getJSONObject(1).getString("id"))

        val full = QrReportCodec.create(report, false, 200)
        val envelope = QrReportCodec.decode(full.frames.drop(1) + full.frames.first())
        assertEquals("full", envelope.getString("mode"))
        assertEquals(report.json.toString(), envelope.getJSONObject("data").toString())
    }

    @Test
    fun decodeRefusesMixedMissingConflictingAndMismatchedFrames() {
        val first = QrReportCodec.create(report(), false, 200).frames
        val second = QrReportCodec.create(report(), false, 200)
        assertEquals("mixed_reports", refusal(listOf(first[0], second.frames[1])))
        assertEquals("missing_frames", refusal(first.drop(1)))
        // Trimming two characters changes a frame's content without changing its position, so
        // decode sees two different frames for one index.
        assertEquals("conflicting_duplicate", refusal(first + first[0].dropLast(2)))
        // The digest is the second colon-separated field. Swapping in the other report's digest
        // keeps the frames consistent with each other, but the payload no longer matches.
        val digest = first[0].split(':')[1]
        assertEquals("checksum_mismatch", refusal(first.map { it.replace(digest, second.digest) }))
    }

    @Test
    fun base45RoundTripsOddAndEvenByteCounts() {
        // Three and four bytes cover both an odd and an even count. Values 0, -1 and -128 cover
        // the byte extremes.
        for (bytes in listOf(byteArrayOf(0, -1, 7), byteArrayOf(-128, 1, 44, 45))) {
            assertArrayEquals(bytes, QrReportCodec.base45Decode(QrReportCodec.base45Encode(bytes)))
        }
    }
}
