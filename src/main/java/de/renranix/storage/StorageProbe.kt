/*
 * Lists the storage volumes the system reports into one JSON object, along with facts about the
 * app's own storage. Each volume gets its flags and state, and on Android 11 and later also its
 * path and byte counts. The caller's checkpoint runs once before each volume is read. The
 * removable count is taken from the collected items afterwards, so it covers only the volumes that
 * were recorded.
 */
package de.renranix.storage

import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.os.storage.StorageManager
import org.json.JSONArray
import org.json.JSONObject

class StorageProbe(private val context: Context) {
    fun inspect(checkpoint: () -> Unit): JSONObject {
        val volumes = JSONArray()
        val manager = context.getSystemService(StorageManager::class.java)
        // Only the first 16 volumes are read; any beyond that are absent from volumes and from the
        // removable count.
        manager.storageVolumes.take(16).forEach { volume ->
            checkpoint()
            val item = JSONObject()
                .put("description", volume.getDescription(context))
                .put("primary", volume.isPrimary)
                .put("removable", volume.isRemovable)
                .put("emulated", volume.isEmulated)
                .put("state", volume.state)
                .put("type", if (volume.isRemovable) "removable_sd_or_usb_unverified" else "internal_or_emulated")
                .put("writeAccess", "not_tested")
            // StorageVolume.directory exists only from API 30; on older releases, or when
            // directory is null, the item has no path and no byte fields.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                volume.directory?.let { directory ->
                    item.put("path", directory.absolutePath)
                    try {
                        // If the path cannot be queried, StatFs throws a RuntimeException subtype;
                        // that volume then records capacity as unavailable instead of aborting the
                        // probe.
                        val stat = StatFs(directory.absolutePath)
                        item.put("totalBytes", stat.totalBytes).put("availableBytes", stat.availableBytes)
                    } catch (_: RuntimeException) {
                        item.put("capacity", "unavailable_to_app")
                    }
                }
            }
            volumes.put(item)
        }
        return JSONObject()
            .put("volumes", volumes)
            .put("internalAppFiles", context.filesDir.absolutePath)
            .put("sharedStorageState", Environment.getExternalStorageState())
            .put("removableVolumesDetected", (0 until volumes.length()).count { volumes.getJSONObject(it).optBoolean("removable") })
            .put("sdCardIdentity", "unverified: Android removable flag does not distinguish SD from USB")
            .put("note", "Scoped storage applies. No broad storage permission requested. Export uses the system document picker.")
    }
}
