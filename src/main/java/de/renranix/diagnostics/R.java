package de.renranix.diagnostics;

/**
 * Placeholder for the diagnostics library namespace. The library currently ships
 * no resources, so it intentionally exposes no resource identifiers.
 */
public final class R {
    private R() {
    }
}
