package com.quameto.feature.shared;

/**
 * Placeholder for the Gradle-generated R class.
 */
public final class R {
    private R() {
    }
}
