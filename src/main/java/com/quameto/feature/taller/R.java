package com.quameto.feature.taller;

/**
 * Placeholder for the Gradle-generated R class.
 */
public final class R {
    private R() {
    }
}
