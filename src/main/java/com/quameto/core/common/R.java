package com.quameto.core.common;

/** Placeholder de compilación de la librería. */
public final class R {
    private R() {
    }
}
