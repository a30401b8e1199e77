/*
 * Builds a JSON diagnostic report by running a fixed list of read-only inventory sections one
 * after another and recording each outcome. collect() first sets the shared deadline field, then
 * takes a memory snapshot; if the system reports low memory, it stops there. Otherwise each
 * section runs inside its own try block. checkpoint() reads the deadline and the thread's
 * interrupt flag, and it is also passed as a callback into the external probes. A checkpoint
 * failure ends the whole report as incomplete, while any other failure is recorded on that section
 * and the scan continues.
 */
package de.renranix.diagnostics

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.camera2.CameraManager
import android.media.MediaCodecList
import android.os.Build
import android.os.Debug
import android.os.Process
import android.os.SystemClock
import de.renranix.storage.StorageProbe
import de.renranix.vehicle.ReadOnlyVehicleProbe
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

class DiagnosticCollector(private val context: Context) {

    /**
     * Absolute SystemClock.elapsedRealtime() value in milliseconds, set at the start of each
     * collect(). While it is still 0, any checkpoint() call throws "time_budget", because
     * elapsedRealtime is never below 0.
     */
    private var deadline = 0L
    /**
     * Interruption is checked before the deadline, so an interrupted thread reports "cancelled"
     * even when the budget is also spent. collect() treats both messages the same way.
     */
    private fun checkpoint() { if (Thread.currentThread().isInterrupted) throw CancellationException("cancelled"); if (SystemClock.elapsedRealtime() >= deadline) throw CancellationException("time_budget") }

    fun collect(): DiagnosticReport {
        val report = DiagnosticReport.create()
        val start = SystemClock.elapsedRealtime()
        val cpuStart = Process.getElapsedCpuTime()
        // For example, a start of 50_000 ms gives a deadline of 60_000 ms, and any checkpoint at
        // 60_000 ms or later throws.
        deadline = start + REQUIRED_INVENTORY_DEADLINE_MS
        val sections = report.json.getJSONArray("sections")
        val resources = resources()
        // On low memory, only this snapshot is stored. The report is returned with complete=false,
        // no durationMs, and none of the other sections.
        if (resources.optBoolean("systemLowMemory")) {
            sections.put(JSONObject().put("id", "resources").put("status", "observed").put("data", resources))
            report.json.put("complete", false).put("stoppedReason", "system_low_memory")
            return report
        }
        // List order is the order of the sections in the report. "resources" runs a second time at
        // the end, so it reflects memory after the other sections have run. The probes receive
        // checkpoint as a lambda so they can stop partway through their work.
        val tasks = listOf<Pair<String, () -> JSONObject>>(
            "device" to { device() },
            "firmware" to { firmware() },
            "camera2" to { cameras() },
            "vehicleDiscovery" to { ReadOnlyVehicleProbe(context).inspect { checkpoint() } },
            "audioTopology" to { AudioInventory(context).inspect { checkpoint() } },
            "comfortInterfaces" to { ComfortInventory(context).inspect { checkpoint() } },
            "permissions" to { permissions() },
            "storage" to { StorageProbe(context).inspect { checkpoint() } },
            "encoders" to { encoders() },
            "resources" to { resources() }
        )
        for ((id, collect) in tasks) {
            val section = JSONObject().put("id", id)
            // The catch blocks give four outcomes: observed, cancelled (which ends the scan),
            // access_denied or error for any Exception, and dependency_resolution_failed for a
            // LinkageError.
            try {
                // This stops a section from starting after the budget is spent. A section that
                // never calls checkpoint itself can still run past the deadline.
                checkpoint()
                val sectionStart = SystemClock.elapsedRealtime()
                val data = collect()
                // durationMs is recorded only for sections that finish. Failed sections carry just
                // the exception's simple class name.
                section.put("data", data).put("status", "observed").put("durationMs", SystemClock.elapsedRealtime() - sectionStart)
            } catch (cancelled: CancellationException) { section.put("status", "cancelled_or_budget_exceeded"); sections.put(section); report.json.put("complete", false); return report
            } catch (exception: Exception) { section.put("status", if (exception is SecurityException) "access_denied" else "error").put("error", exception.javaClass.simpleName)
            } catch (linkage: LinkageError) { section.put("status", "dependency_resolution_failed").put("error", linkage.javaClass.simpleName) }
            // Reached for observed, error and linkage outcomes. The cancellation branch adds its
            // own section and returns before this line.
            sections.put(section)
        }
        // complete=true means all ten sections were attempted, even if some of them ended in
        // error. scanProcessCpuMs is the difference in the whole process's CPU time across the
        // scan.
        report.json.put("complete", true).put("durationMs", SystemClock.elapsedRealtime() - start)
            .put("scanProcessCpuMs", Process.getElapsedCpuTime() - cpuStart)
            .put("cpuMeasurement", "Process CPU consumed during this one scan, not whole-vehicle CPU load.")
        return report
    }

    private fun device(): JSONObject {
        val base = JSONObject().put("androidRelease", Build.VERSION.RELEASE).put("sdkInt", Build.VERSION.SDK_INT)
            .put("securityPatch", Build.VERSION.SECURITY_PATCH).put("supportedAbis", JSONArray(Build.SUPPORTED_ABIS.toList()))
            .put("process64Bit", Process.is64Bit()).put("manufacturer", Build.MANUFACTURER).put("brand", Build.BRAND)
            .put("model", Build.MODEL).put("device", Build.DEVICE).put("board", Build.BOARD)
            .put("hardware", Build.HARDWARE).put("socManufacturer", if (Build.VERSION.SDK_INT >= 31) Build.SOC_MANUFACTURER else "API_31_required")
            .put("socModel", if (Build.VERSION.SDK_INT >= 31) Build.SOC_MODEL else "API_31_required")
        val cpuEvidence = readLines("/proc/cpuinfo").filter { it.startsWith("Hardware") || it.startsWith("model name") || it.startsWith("CPU implementer") || it.startsWith("CPU architecture") || it.startsWith("CPU part") }
        return base.put("cpuHardwareEvidence", cpuEvidence.distinct().take(16).joinToString("\n"))
            .put("socMachine", readLines("/sys/devices/soc0/machine").take(1).joinToString())
            .put("socFamily", readLines("/sys/devices/soc0/family").take(1).joinToString())
            .put("processorConclusion", "Report raw evidence; SA8155P is not inferred from ABI or vehicle name.")
    }

    // Only the first read of at most 32768 chars is used, split into at most 256 lines.
    private fun readLines(path: String): List<String> = try {
        // Any exception, such as a missing file or a denied read, yields an empty list. Callers
        // cannot tell an unreadable file from an empty one.
        BufferedReader(InputStreamReader(FileInputStream(File(path)), Charsets.UTF_8), 8192).use { reader ->
            val buffer = CharArray(32768)
            // A single read may return fewer characters than the file holds. Anything after that
            // first chunk is ignored.
            val read = reader.read(buffer)
            if (read <= 0) emptyList() else String(buffer, 0, read).lineSequence().take(256).toList()
        }
    } catch (exception: Exception) { emptyList() }

    private fun firmware(): JSONObject {
        val properties = JSONArray()
        val names = setOf("ro.build.display.id", "ro.build.id", "ro.build.version.incremental",
            "ro.build.version.release", "ro.build.version.security_patch", "ro.board.platform",
            "ro.product.board", "ro.hardware", "ro.soc.model", "ro.soc.manufacturer",
            "ro.vendor.build.fingerprint", "ro.build.fingerprint")
        // Each file gets its own checkpoint, so a slow read can stop the section between files.
        for (path in listOf("/system/build.prop", "/vendor/build.prop", "/product/build.prop")) {
            checkpoint()
            val lines = readLines(path)
            // The key is the text before the first '=', trimmed, and the value is everything after
            // it, untrimmed and cut to 512 chars. For example, "ro.build.id = X1" gives the key
            // "ro.build.id" and the value " X1". A repeated key in the same file overwrites the
            // earlier value.
            val selected = JSONObject(); for (line in lines) { val key = line.substringBefore('=').trim(); if (key in names && '=' in line) selected.put(key, line.substringAfter('=').take(512)) }
            // A file counts as "read" when at least one line came back, even if none of its keys
            // matched.
            properties.put(JSONObject().put("path", path).put("status", if (lines.isEmpty()) "unreadable_or_empty" else "read").put("selectedProperties", selected))
        }
        return JSONObject().put("buildDisplay", Build.DISPLAY).put("buildId", Build.ID).put("fingerprint", Build.FINGERPRINT)
            .put("incremental", Build.VERSION.INCREMENTAL).put("buildType", Build.TYPE)
            .put("propertyFiles", properties).put("multimediaFirmware", "not_assumed: compare with BYD system version screen")
    }

    private fun cameras(): JSONObject {
        val manager = context.getSystemService(CameraManager::class.java)
        // At most 16 IDs are listed. Only the ID list is queried: no camera is opened and no
        // characteristics are fetched, as the fixed fields record.
        val ids = JSONArray(); for (id in manager.cameraIdList.take(16)) { checkpoint(); ids.put(JSONObject().put("id", id).put("opened", false).put("physicalPosition", "not_verified").put("characteristics", "not_queried")) }
        return JSONObject().put("cameraServicePresent", true)
            .put("cameraFeature", context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY))
            .put("idsVisibleToThisUid", ids).put("note", "An empty or denied Camera2 list does not exclude an AIS camera. No camera characteristics or streams requested.")
    }

    private fun permissions(): JSONObject {
        val requested = JSONArray()
        val packageManager = context.packageManager
        val permissions = listOf("android.permission.CAMERA", "android.permission.SYSTEM_CAMERA",
            "android.permission.RECORD_AUDIO", "android.permission.INTERNET",
            "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.MANAGE_EXTERNAL_STORAGE", "android.permission.WAKE_LOCK",
            "android.permission.BYDAUTO_BODYWORK_GET", "android.permission.BYDAUTO_BODYWORK_SET",
            "android.permission.BYDAUTO_AC_GET", "android.permission.BYDAUTO_AC_SET",
            "android.permission.BYDAUTO_SETTING_GET", "android.permission.BYDAUTO_SETTING_SET",
            "android.permission.BYDAUTO_LIGHT_GET", "android.permission.BYDAUTO_LIGHT_SET",
            "android.permission.BYDAUTO_AUDIO_GET", "android.permission.BYDAUTO_AUDIO_SET",
            "android.permission.BYDAUTO_MULTIMEDIA_GET", "android.permission.BYDAUTO_MULTIMEDIA_SET")
        for (permission in permissions) {
            checkpoint()
            // checkSelfPermission reports the grant for this app only. getPermissionInfo
            // separately shows whether a declaration is visible at all.
            val item = JSONObject().put("name", permission).put("grantedToThisApp", context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)
            // protectionLevel is stored as the raw integer, without splitting out its base level
            // or flags.
            try { val info = packageManager.getPermissionInfo(permission, 0); item.put("declarationVisible", true).put("declaringPackage", info.packageName).put("protectionLevelRaw", info.protectionLevel) }
            catch (missing: PackageManager.NameNotFoundException) { item.put("declarationVisible", false).put("status", "not_visible_or_absent") }
            requested.put(item)
        }
        return JSONObject().put("requestedPermissions", JSONArray()).put("knownPermissionChecks", requested)
            .put("runtimePermissionRequests", false)
    }

    private fun encoders(): JSONObject {
        val codecs = JSONArray()
        val codecList = MediaCodecList(MediaCodecList.REGULAR_CODECS)
        // take(256) runs before the encoder filter, so at most 256 codecs of any kind are
        // examined.
        for (codec in codecList.codecInfos.take(256).filter { it.isEncoder }) {
            checkpoint()
            // Only the exact AVC and HEVC MIME types are kept, and encoders that support neither
            // are skipped.
            val h264Hevc = codec.supportedTypes.filter { it == "video/avc" || it == "video/hevc" }
            if (h264Hevc.isEmpty()) continue
            val item = JSONObject().put("name", codec.name).put("types", JSONArray(h264Hevc)).put("instantiated", false)
            // These capability flags exist only from API 29, so on older releases the entries lack
            // them.
            if (Build.VERSION.SDK_INT >= 29) {
                item.put("hardwareAccelerated", codec.isHardwareAccelerated)
                    .put("softwareOnly", codec.isSoftwareOnly).put("vendor", codec.isVendor)
            }
            codecs.put(item)
        }
        return JSONObject().put("advertisedEncoders", codecs).put("functionalEncoding", "not_tested; advertised codecs do not prove successful encoding")
    }

    private fun resources(): JSONObject {
        // totalPss is the process's proportional set size in KiB. ActivityManager supplies the
        // system-wide figures, including the lowMemory flag that collect() checks.
        val memory = Debug.MemoryInfo(); Debug.getMemoryInfo(memory)
        val systemMemory = ActivityManager.MemoryInfo(); context.getSystemService(ActivityManager::class.java).getMemoryInfo(systemMemory)
        return JSONObject().put("ownPid", Process.myPid()).put("ownPssKiB", memory.totalPss)
            .put("ownJavaHeapUsedBytes", Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())
            .put("ownThreadCount", File("/proc/self/task").list()?.size ?: JSONObject.NULL)
            .put("systemAvailableMemoryBytes", systemMemory.availMem).put("systemLowMemory", systemMemory.lowMemory)
            .put("ownServices", 0).put("cameraErrors", "not_applicable_no_camera_session")
            .put("encoderErrors", "not_applicable_no_encoder_session")
            .put("recordingErrors", "not_applicable_no_recording")
            .put("systemCrashes", "not_read_no_READ_LOGS_or_DropBox_access")
    }

    private companion object {
        /**
         * A single budget shared by all sections together, measured from the start of collect().
         */
        const val REQUIRED_INVENTORY_DEADLINE_MS = 10_000L
    }
}
