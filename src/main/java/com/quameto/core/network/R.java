package com.quameto.core.network;

/** Placeholder de compilación de la librería. */
public final class R {
    private R() {
    }
}
