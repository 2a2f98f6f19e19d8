/*
 * Keeps the LS201's latest answers to status queries, plus a bounded log of sent and received
 * lines. Callers log each command with recordTx and pass each received frame to acceptFrame.
 * snapshot copies the current state into an immutable Snapshot for display. Every method that
 * touches state is synchronized on the instance, so the reader thread and the UI can call them
 * concurrently.
 */
package com.quameto.core.plotter.diagnostics;

import com.quameto.core.plotter.protocol.LS201Protocol;

/** Estado de diagnóstico de solo lectura del LS201. */
public final class LS201Diagnostics {
    /**
     * Immutable copy built only by snapshot(), so later frames never change an instance already
     * handed out.
     */
    public static final class Snapshot {
        private final String online;
        private final String version;
        private final String type;
        private final String speed;
        private final String leftForce;
        private final String rightForce;
        private final String psc;
        private final String traffic;

        private Snapshot(String online, String version, String type, String speed,
                         String leftForce, String rightForce, String psc, String traffic) {
            this.online = online; this.version = version; this.type = type; this.speed = speed;
            this.leftForce = leftForce; this.rightForce = rightForce; this.psc = psc; this.traffic = traffic;
        }

        public String getOnline() { return online; }
        public String getVersion() { return version; }
        public String getType() { return type; }
        public String getSpeed() { return speed; }
        public String getLeftForce() { return leftForce; }
        public String getRightForce() { return rightForce; }
        public String getPsc() { return psc; }
        public String getTraffic() { return traffic; }
    }

    /**
     * Cloned on each call so callers cannot alter the shared static array.
     */
    private static final String[] READ_ONLY_COMMANDS = {
            "EHLO;", "GETVER;", "GETTYPE;", "GETSPEED;", "GETLFORCE;", "GETRFORCE;", "GETPSC;"
    };
    private static final int MAX_TRAFFIC = 8192;
    private final StringBuilder traffic = new StringBuilder();
    /**
     * "—" marks a value not yet reported; reset restores it to every field.
     */
    private String online = "—";
    private String version = "—";
    private String type = "—";
    private String speed = "—";
    private String leftForce = "—";
    private String rightForce = "—";
    private String psc = "—";

    public synchronized void reset() {
        online = version = type = speed = leftForce = rightForce = psc = "—";
        traffic.setLength(0);
    }

    public String[] readOnlyCommands() { return READ_ONLY_COMMANDS.clone(); }

    public synchronized void recordTx(String command) {
        appendTraffic("TX > " + command);
    }

    public synchronized void acceptFrame(String frame) {
        if (frame == null || frame.isEmpty()) {
            return;
        }
        appendTraffic("RX < " + frame);
        // Only an exact "ONLINE;" frame sets the flag, and nothing clears it except reset.
        if ("ONLINE;".equals(frame)) online = "ONLINE";
        // Each prefix is tried separately, and a field changes only when LS201Protocol.value
        // returns non-null, so earlier values persist until a frame carries a new one.
        String value = LS201Protocol.value(frame, "VER:"); if (value != null) version = value;
        value = LS201Protocol.value(frame, "TYPE:"); if (value != null) type = value;
        value = LS201Protocol.value(frame, "V:"); if (value != null) speed = value;
        value = LS201Protocol.value(frame, "LF:"); if (value != null) leftForce = value;
        value = LS201Protocol.value(frame, "RF:"); if (value != null) rightForce = value;
        value = LS201Protocol.value(frame, "PSC:"); if (value != null) psc = value;
    }

    public synchronized Snapshot snapshot() {
        // Removing carriage returns and trimming also drops the trailing newline that
        // appendTraffic adds after the last line.
        String raw = traffic.toString().replace("\r", "").trim();
        return new Snapshot(online, version, type, speed, leftForce, rightForce, psc, raw);
    }

    private void appendTraffic(String line) {
        traffic.append(line).append('\n');
        // The log keeps its newest half once it passes the limit: at 8200 characters the first
        // 4104 are deleted, leaving 4096, and the cut can fall mid-line.
        if (traffic.length() > MAX_TRAFFIC) traffic.delete(0, traffic.length() - (MAX_TRAFFIC / 2));
    }
}
