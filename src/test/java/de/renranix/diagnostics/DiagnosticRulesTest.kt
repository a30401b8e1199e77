/*
 * Checks the diagnostic rules under Robolectric: the collector's section order and interruption,
 * audio policy parsing and the exterior-hint matcher, the comfort-group summary, the reflective
 * interface inventory and statPath. MissingPathLinux replaces Robolectric's stat and access
 * shadows for statPath only, so missing and unreadable files fail as they would on a device.
 */
package de.renranix.diagnostics

import android.system.ErrnoException
import android.system.OsConstants
import android.system.StructStat
import de.renranix.vehicle.InterfaceInventory
import de.renranix.vehicle.statPath
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermission
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux

@RunWith(RobolectricTestRunner::class)
class DiagnosticRulesTest {
    /**
     * Lists the section ids in the order the report holds them.
     */
    private fun ids(report: DiagnosticReport) = report.json.getJSONArray("sections").let { s -> (0 until s.length()).map { s.getJSONObject(it).getString("id") } }

    @Test
    fun collectRunsEverySectionInOrderAndStopsWhenInterrupted() {
        val report = DiagnosticCollector(RuntimeEnvironment.getApplication()).collect()
        assertEquals(listOf("device", "firmware", "camera2", "vehicleDiscovery", "audioTopology", "comfortInterfaces",
            "permissions", "storage", "encoders", "resources"), ids(report))
        assertTrue(report.json.getBoolean("complete"))

        // The interrupt is set before collect, so the collector's first check already sees it. The
        // finally block clears the flag with Thread.interrupted so later code on this thread is
        // not interrupted.
        Thread.currentThread().interrupt()
        val stopped = try { DiagnosticCollector(RuntimeEnvironment.getApplication()).collect() } finally { Thread.interrupted() }
        assertFalse(stopped.json.getBoolean("complete"))
        // The first section already carries the stop status.
        assertEquals("cancelled_or_budget_exceeded", stopped.json.getJSONArray("sections").getJSONObject(0).getString("status"))
    }

    @Test
    fun parsePolicyReadsPortsAndRoutesCountsHintsAndRefusesDeclarations() {
        // The sample has one mix port and one device port. The device port's address comes back as
        // busRouteAddress, and the xi:include is counted rather than read.
        val topology = AudioInventory.parsePolicy("""
            <audioPolicyConfiguration xmlns:xi="http://www.w3.org/2001/XInclude">
              <mixPort name="avas_out" role="source" flags="AUDIO_OUTPUT_FLAG_PRIMARY"/>
              <devicePort tagName="bus0_media" type="AUDIO_DEVICE_OUT_BUS" role="sink" address="bus0_media_out"/>
              <route type="mix" sink="bus0_media" sources="avas_out"/>
              <xi:include href="/vendor/etc/other_policy.xml"/>
            </audioPolicyConfiguration>""")
        assertEquals(2, topology.getJSONArray("ports").length())
        assertEquals("bus0_media_out", topology.getJSONArray("ports").getJSONObject(1).getString("busRouteAddress"))
        assertEquals("bus0_media", topology.getJSONArray("routes").getJSONObject(0).getString("sink"))
        assertEquals(2, topology.getInt("exteriorHintCount"))
        assertEquals(1, topology.getInt("includesNotFollowed"))
        // A document that declares an entity is refused outright.
        assertThrows(IllegalArgumentException::class.java) { AudioInventory.parsePolicy("<!DOCTYPE a [<!ENTITY x \"y\">]><a>&x;</a>") }
    }

    @Test
    fun exteriorHintMatchesWordsAndTheGermanSubstring() {
        // Avas counts as a word inside camel case, but the same letters inside a longer lowercase
        // word do not.
        assertTrue(AudioInventory.hasExteriorHint("busAvasOut"))
        assertFalse(AudioInventory.hasExteriorHint("avast"))
        assertTrue(AudioInventory.hasExteriorHint("Außenlautsprecher"))
    }

    @Test
    fun summarizeMarksGroupsWithEvidenceAndLeavesTheRestUnresolved() {
        // One interface in the exterior_audio group exposes two methods, and only one of them
        // counts as evidence.
        val interfaces = JSONArray().put(JSONObject().put("class", "x.Audio").put("groups", JSONArray().put("exterior_audio"))
            .put("methods", JSONArray().put(JSONObject().put("name", "setChannel")).put(JSONObject().put("name", "getIALColor"))))
        val groups = ComfortInventory.summarize(interfaces).getJSONArray("groups")
        assertEquals("candidate_methods_visible", groups.getJSONObject(0).getString("discovery"))
        assertEquals(1, groups.getJSONObject(0).getJSONArray("evidence").length())
        // The summary lists more groups than the input names. The third has no evidence here and
        // stays unresolved.
        assertEquals("unresolved", groups.getJSONObject(2).getString("discovery"))
    }

    @Test
    fun interfaceInventoryListsFoundMethodsAndReportsHiddenClasses() {
        // The target names a JDK class, one public method it has (reverse) and one it lacks
        // (setChannel).
        val target = InterfaceInventory.Target("java.lang.StringBuilder", listOf("exterior_audio"), setOf("reverse", "setChannel"))
        // The lambda supplies the class instead of a lookup. The listener passed to inspect does
        // nothing here.
        val found = InterfaceInventory(javaClass.classLoader) { StringBuilder::class.java }.inspect(listOf(target)) {}.getJSONObject(0)
        assertEquals("visible_not_invoked", found.getString("status"))
        assertEquals("reverse", found.getJSONArray("methods").getJSONObject(0).getString("name"))
        assertEquals("[\"setChannel\"]", found.getJSONArray("notFoundPublicNames").toString())
        // A lookup that throws ClassNotFoundException is reported as a status, not propagated.
        val hidden = InterfaceInventory(javaClass.classLoader) { throw ClassNotFoundException(it) }.inspect(listOf(target)) {}.getJSONObject(0)
        assertEquals("not_visible_to_app", hidden.getString("status"))
    }

    @Test
    @Config(shadows = [MissingPathLinux::class])
    fun statPathReportsPresentAndMissingFiles() {
        val file = File.createTempFile("stat", ".bin").apply { writeBytes(ByteArray(5)); deleteOnExit() }
        val present = statPath(file.absolutePath)
        assertEquals("present", present.getString("status"))
        assertEquals(5L, present.getLong("bytes"))
        assertTrue(present.getBoolean("readableByApp"))
        // With owner read removed, the shadow's access throws EACCES, and readableByApp turns
        // false while the file still counts as present.
        file.setReadable(false)
        val unreadable = statPath(file.absolutePath)
        assertEquals("present", unreadable.getString("status"))
        assertFalse(unreadable.getBoolean("readableByApp"))
        // A missing path makes the shadow's stat throw ENOENT.
        assertEquals("not_found_in_visible_namespace", statPath(file.absolutePath + ".missing").getString("status"))
    }
}

/**
 * A device's stat fails with ENOENT for a missing path, and its access fails with EACCES for a file
 * this process may not read; Robolectric's own shadow reports every path present.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
class MissingPathLinux : ShadowLinux() {
    @Implementation
    override fun stat(path: String): StructStat =
        if (File(path).exists()) super.stat(path) else throw ErrnoException("stat", OsConstants.ENOENT)

    @Implementation
    fun access(path: String, mode: Int): Boolean =
        if (PosixFilePermission.OWNER_READ in Files.getPosixFilePermissions(Path.of(path))) true else throw ErrnoException("access", OsConstants.EACCES)
}
