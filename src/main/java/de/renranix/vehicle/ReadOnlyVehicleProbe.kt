/*
 * Reports which vendor classes, packages and files the app can see, without using any of them.
 * inspect walks three fixed lists in order and calls the caller's checkpoint before each item. It
 * records one JSON entry per item: classes are loaded without initialization, packages are read
 * from PackageManager metadata, and paths go through statPath. The three arrays are returned with
 * two fixed notes saying nothing was contacted or run.
 */
package de.renranix.vehicle

import android.content.Context
import android.content.pm.PackageManager
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import org.json.JSONArray
import org.json.JSONObject

class ReadOnlyVehicleProbe(private val context: Context) : VehicleProbe {
    /**
     * checkpoint runs outside every try block, so anything it throws leaves inspect at once and
     * discards the partial result.
     */
    override fun inspect(checkpoint: () -> Unit): JSONObject {
        val classes = JSONArray()
        listOf(
            "android.hardware.IBYDAutoDevice",
            "android.hardware.IBYDAutoListener",
            "android.hardware.BYDAutoManager",
            "android.hardware.AVMCamera",
            "android.hardware.bydauto.bodywork.BYDAutoBodyworkDevice",
            "android.hardware.bydauto.ac.BYDAutoAcDevice",
            "android.hardware.bydauto.setting.BYDAutoSettingDevice",
            "android.hardware.bydauto.energy.BYDAutoEnergyDevice",
            "android.hardware.bydauto.power.BYDAutoPowerDevice",
            "com.ts.lib.caradapter.CarAdapterManager",
        ).forEach { name ->
            checkpoint()
            // initialized is fixed to false because forName below is told not to initialize;
            // status is added only by the branches that follow.
            val entry = JSONObject().put("class", name).put("initialized", false)
            try {
                // Only resolves the class; static initializers are not run.
                Class.forName(name, false, context.classLoader)
                entry.put("status", "visible_not_invoked")
            } catch (_: ClassNotFoundException) {
                entry.put("status", "not_visible_to_app")
            } catch (error: LinkageError) {
                // The name resolved but linking failed, for example because a class it refers to
                // is missing; only the error's simple class name is kept, not its message.
                entry.put("status", "dependency_resolution_failed").put("error", error.javaClass.simpleName)
            } catch (error: SecurityException) {
                entry.put("status", "access_denied").put("error", error.javaClass.simpleName)
            }
            classes.put(entry)
        }
        val packages = JSONArray()
        listOf(
            "com.byd.avm",
            "com.ts.avm",
            "com.ts.appservice.caradapter",
            "com.byd.appstartup",
            "com.byd.car.server",
            "com.byd.auto.permission",
            "com.overdrive.app",
        ).forEach { name ->
            checkpoint()
            val entry = JSONObject().put("package", name)
            try {
                // The flags request declared services and providers along with the basic package
                // info; the suppression covers the deprecated int-flags overload.
                @Suppress("DEPRECATION")
                val info = context.packageManager.getPackageInfo(
                    name,
                    PackageManager.GET_SERVICES or PackageManager.GET_PROVIDERS,
                )
                // versionName may be null, and put with null drops the key, so such entries have
                // no version field.
                entry.put("status", "visible_not_contacted").put("version", info.versionName)
                val services = JSONArray()
                // services is null when the manifest declares none; orEmpty turns that into an
                // empty JSON array instead of a missing key.
                info.services.orEmpty().forEach { service ->
                    services.put(
                        JSONObject()
                            .put("name", service.name)
                            .put("exported", service.exported)
                            .put("enabled", service.enabled)
                            .put("permission", service.permission ?: JSONObject.NULL),
                    )
                }
                entry.put("services", services)
                val providers = JSONArray()
                // Null permissions become JSONObject.NULL so the key stays present, since put with
                // a Kotlin null would remove it.
                info.providers.orEmpty().forEach { provider ->
                    providers.put(
                        JSONObject()
                            .put("authority", provider.authority)
                            .put("exported", provider.exported)
                            .put("readPermission", provider.readPermission ?: JSONObject.NULL)
                            .put("writePermission", provider.writePermission ?: JSONObject.NULL),
                    )
                }
                entry.put("providers", providers)
            } catch (_: PackageManager.NameNotFoundException) {
                // Raised both for a missing package and for one hidden from this app by package
                // visibility filtering, and the code cannot tell these apart.
                entry.put("status", "not_visible_or_absent")
            } catch (_: SecurityException) {
                entry.put("status", "access_denied")
            }
            packages.put(entry)
        }
        val files = JSONArray()
        listOf(
            "/vendor/lib64/libais_client.so",
            "/vendor/lib/libais_client.so",
            "/vendor/lib64/libqcarcam.so",
            "/vendor/lib64/libais.so",
            "/vendor/bin/qcarcam_test",
            "/vendor/bin/1cam.xml",
            "/vendor/bin/fast_cam_capture",
            "/system/framework/ts-framework.jar",
            "/system/framework/bydauto.jar",
            "/system/framework/bmmcamera.jar",
        ).forEach { path ->
            checkpoint()
            files.put(statPath(path))
        }
        return JSONObject()
            .put("classes", classes)
            .put("packages", packages)
            .put("files", files)
            .put("functionalReachability", "NOT_TESTED: no instance creation, Binder binding, JNI, native load or commands")
            .put("warning", "Presence is not permission, ABI compatibility, safe camera sharing or working vehicle control.")
    }

}

/**
 * Stats one path and reports its size and readability, or the errno and a status mapped from it;
 * for a missing file the errno is ENOENT and the status is not_found_in_visible_namespace.
 */
fun statPath(path: String): JSONObject {
    val entry = JSONObject().put("path", path)
    try {
        val stat = Os.stat(path)
        // The access check covers read permission for this process only; a refusal throws rather than returning false.
        val readable = try { Os.access(path, OsConstants.R_OK) } catch (_: ErrnoException) { false }
        entry.put("status", "present").put("bytes", stat.st_size).put("readableByApp", readable)
    } catch (error: ErrnoException) {
        // errno is stored for every stat failure, so codes reported as unknown can still be
        // identified.
        entry.put("errno", error.errno)
        entry.put(
            "status",
            when (error.errno) {
                OsConstants.ENOENT -> "not_found_in_visible_namespace"
                OsConstants.EACCES, OsConstants.EPERM -> "access_denied"
                else -> "unknown"
            },
        )
    } catch (_: SecurityException) {
        // No errno is recorded here because the refusal came as a Java exception rather than from
        // the system call.
        entry.put("status", "access_denied")
    }
    return entry
}
