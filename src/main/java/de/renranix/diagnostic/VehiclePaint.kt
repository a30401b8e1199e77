/*
 * Lists the paint options, each pairing an asset key, a display label and an ARGB swatch color;
 * fromKey maps a stored key back to an option.
 */
package de.renranix.diagnostic

/**
 * BYD Sealion 7 exterior colors.
 * Swatches are picker accents.
 */
enum class VehiclePaint(val key: String, val label: String, val swatch: Int) {
    POLAR_WHITE("polar_white", "Polar White", 0xFFE6E8E8.toInt()),
    ATLANTIS_GREY("atlantis_grey", "Atlantis Grey", 0xFF617887.toInt()),
    INDIGO_GREY("indigo_grey", "Indigo Grey", 0xFF8C919A.toInt()),
    SPACE_BLACK("space_black", "Space Black", 0xFF202329.toInt());

    companion object {
        /**
         * Unknown or null keys fall back to POLAR_WHITE.
         */
        fun fromKey(key: String?): VehiclePaint = entries.firstOrNull { it.key == key } ?: POLAR_WHITE
    }
}
