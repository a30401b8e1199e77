package de.renranix.storage;

/**
 * Placeholder for the storage library namespace. The library currently exposes no
 * resources.
 */
public final class R {
    private R() {
    }
}
