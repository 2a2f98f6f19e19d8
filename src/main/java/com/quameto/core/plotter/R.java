package com.quameto.core.plotter;

/** Placeholder de compilación: la librería no usa recursos Android. */
public final class R {
    private R() {
    }
}
