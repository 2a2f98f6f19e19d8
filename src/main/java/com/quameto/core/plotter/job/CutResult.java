package com.quameto.core.plotter.job;

/** Resultado de un corte, con el mensaje para el usuario. */
public final class CutResult {
    private final boolean success;
    private final String message;

    public CutResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() { return success; }
    public String getMessage() { return message; }
}
