package com.quameto.feature.pos;

/**
 * Placeholder for the Gradle-generated R class.
 */
public final class R {
    private R() {
    }
}
