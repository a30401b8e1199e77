/*
 * Uses reflection to check whether named classes are visible to a class loader and which of their
 * public methods carry requested names. It writes one JSON object per target and never initializes
 * classes, invokes methods or reads fields. A lookup failure becomes a status string instead of an
 * exception. checkpoint runs before each target, for every public method tested against the names,
 * and before each method entry is written. The companion supplies the fixed target list and its
 * method-name sets.
 */
package de.renranix.vehicle

import java.lang.reflect.Modifier
import org.json.JSONArray
import org.json.JSONObject

class InterfaceInventory(
    private val loader: ClassLoader,
    private val classLookup: (String) -> Class<*> = { Class.forName(it, false, loader) }
) {
    data class Target(val className: String, val groups: List<String>, val names: Set<String>)

    fun inspect(targets: List<Target>, checkpoint: () -> Unit): JSONArray {
        val classes = JSONArray()
        /**
         * At most 16 targets are processed.
         */
        targets.take(16).forEach { target ->
            checkpoint()
            val item = JSONObject()
                .put("class", target.className)
                .put("groups", JSONArray(target.groups))
                .put("initialized", false)
                .put("invoked", false)
                .put("fieldsRead", false)
                .put("functionalAccess", "not_tested")
                .put("methods", JSONArray())
            try {
                val type = classLookup(target.className)
                // Set before the method scan; if reading methods throws a LinkageError or
                // SecurityException, a catch branch overwrites this status.
                item.put("status", "visible_not_invoked")
                // Class.methods returns public members including inherited ones, so declaredBy can
                // name a superclass and each overload is a separate entry. The sort key is the
                // name plus comma-joined parameter types, e.g. setChannel(int) sorts before
                // setChannel(int, int) because its key is a prefix.
                val found = type.methods
                    .filter { checkpoint(); it.name in target.names }
                    .sortedBy { it.name + it.parameterTypes.joinToString { p -> p.name } }
                // Built from all matches, not just the 96 written, so truncation never adds names
                // to notFoundPublicNames.
                val foundNames = found.map { it.name }.toSet()
                val methods = item.getJSONArray("methods")
                found.take(96).forEach { method ->
                    checkpoint()
                    methods.put(JSONObject()
                        .put("name", method.name)
                        .put("declaredBy", method.declaringClass.name)
                        .put("parameters", JSONArray(method.parameterTypes.map { it.name }))
                        .put("returns", method.returnType.name)
                        .put("static", Modifier.isStatic(method.modifiers))
                        .put("invoked", false))
                }
                // True only when more than 96 public methods matched.
                item.put("matchingMethodsTruncated", found.size > 96)
                // Requested names with no public method of that name, in sorted order.
                item.put("notFoundPublicNames", JSONArray((target.names - foundNames).sorted()))
                item.put("methodCoverage", "public_surface_only")
            } catch (_: ClassNotFoundException) {
                item.put("status", "not_visible_to_app")
            } catch (error: LinkageError) {
                // Covers failures such as NoClassDefFoundError raised while resolving a class that
                // was found; only the error's simple class name is kept.
                item.put("status", "dependency_resolution_failed").put("error", error.javaClass.simpleName)
            } catch (error: SecurityException) {
                item.put("status", "access_denied").put("error", error.javaClass.simpleName)
            }
            classes.put(item)
        }
        return classes
    }

    companion object {
        val AUDIO_METHODS = setOf("getExteriorSpeakerState", "setExteriorSpeakerState", "getAVASSoundSource", "setAVASSoundSource", "setChannel", "requestAudioNaviFocus", "abandonAudioNaviFocus")
        val CABIN_METHODS = setOf("getInsideLightDoorState", "setInsideLightDoorState", "setInsideLightState", "turnOffInsideLight", "getInsideLightState", "getLeftFrontReadingLampStatus", "getRightFrontReadingLampStatus", "setLeftFrontReadingLampSwitchState", "setRightFrontReadingLampSwitchState", "setLeftMiddleRowSideRLightSwitchState", "setRightMiddleRowRLightSwitchState", "setLeftRearRLightSwitchState", "setRightRearRLightSwitchState")
        val AMBIENT_METHODS = setOf("getAmbientState", "setAmbientState", "getIALColor", "setIALColor", "getIALBrightness", "setIALBrightness", "getAmbientLightColorSupport", "getAmbientColorsSupport", "getAmbientColors", "getAmbientAreaSupport", "getAmbientMusicModeState", "getAmbientMusicMode")
        /**
         * Targets share name sets; the light and setting devices get the union of the cabin and
         * ambient sets, so one item lists names from both groups.
         */
        val TARGETS = listOf(
            Target("android.media.AudioManager", listOf("exterior_audio"), AUDIO_METHODS),
            Target("android.hardware.bydauto.audio.BYDAutoAudioDevice", listOf("exterior_audio"), AUDIO_METHODS),
            Target("android.hardware.bydauto.multimedia.BYDAutoMultimediaDevice", listOf("exterior_audio"), AUDIO_METHODS),
            Target("android.hardware.bydauto.special.BYDAutoSpecialDevice", listOf("exterior_audio"), setOf("postEvent")),
            Target("android.hardware.bydauto.light.BYDAutoLightDevice", listOf("cabin_lighting", "ambient_lighting"), CABIN_METHODS + AMBIENT_METHODS),
            Target("android.hardware.bydauto.setting.BYDAutoSettingDevice", listOf("cabin_lighting", "ambient_lighting"), CABIN_METHODS + AMBIENT_METHODS)
        )
    }
}
