package de.renranix.vehicle;

/**
 * Placeholder for the vehicle library namespace. The library currently exposes no
 * resources.
 */
public final class R {
    private R() {
    }
}
