/*
 * Lets callers run a vehicle inspection with a per-step checkpoint, returning JSON.
 */
package de.renranix.vehicle

import org.json.JSONObject

interface VehicleProbe {
    fun inspect(checkpoint: () -> Unit): JSONObject
}
