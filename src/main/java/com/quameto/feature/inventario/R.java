package com.quameto.feature.inventario;

/**
 * Placeholder for the Gradle-generated R class.
 */
public final class R {
    private R() {
    }
}
