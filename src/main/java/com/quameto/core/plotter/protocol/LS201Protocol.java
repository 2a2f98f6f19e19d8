package com.quameto.core.plotter.protocol;

import java.util.ArrayList;
import java.util.List;

/** Tramas ASCII del LS201: cada trama termina en ';' y CR/LF solo separan tramas. */
public final class LS201Protocol {
    private final StringBuilder pending = new StringBuilder();

    /** Devuelve las tramas completas recibidas hasta ahora y guarda el resto para el siguiente trozo. */
    public synchronized List<String> feed(String chunk) {
        List<String> frames = new ArrayList<>();
        if (chunk == null) return frames;
        for (int i = 0; i < chunk.length(); i++) {
            char c = chunk.charAt(i);
            if (c == '\r' || c == '\n') {
                // A line break ends an unterminated frame too; empty ones are dropped.
                flush(frames);
                continue;
            }
            pending.append(c);
            if (c == ';') flush(frames);
        }
        return frames;
    }

    private void flush(List<String> frames) {
        String frame = pending.toString().trim();
        pending.setLength(0);
        if (!frame.isEmpty()) frames.add(frame);
    }

    public synchronized void reset() {
        pending.setLength(0);
    }

    /** El texto tras la clave (p. ej. "VER:") hasta su ';', o null si la trama no la trae. */
    public static String value(String frame, String key) {
        if (frame == null || key == null) return null;
        int start = frame.indexOf(key);
        if (start < 0) return null;
        start += key.length();
        int end = frame.indexOf(';', start);
        return (end < 0 ? frame.substring(start) : frame.substring(start, end)).trim();
    }
}
