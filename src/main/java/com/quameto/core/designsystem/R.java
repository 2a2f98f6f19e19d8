package com.quameto.core.designsystem;

/** Placeholder de compilación de la librería. */
public final class R {
    private R() {
    }
}
