/*
 * Opens an RFCOMM link to the device named by a MachineProfile, then runs a background reader
 * thread. The reader passes received ASCII to LS201Protocol and hands each resulting frame to one
 * main Listener and to any FrameListeners. Writes from any thread are serialized under writeLock.
 * The socket, the streams and the reading flag are volatile because connect and disconnect threads
 * share them with the reader. connectBlocking must succeed before sendAscii or sendCutJob, which
 * otherwise throw IllegalStateException. disconnect stops the reader quietly, while an unexpected
 * end of the link closes the transport and fires onConnectionLost.
 */
package com.quameto.core.plotter.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.quameto.core.plotter.profile.MachineProfile;
import com.quameto.core.plotter.protocol.LS201Protocol;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CopyOnWriteArrayList;

/** Cliente Bluetooth RFCOMM para plotters/cortadoras compatibles. */
public final class BluetoothPlotterClient {
    private static final String TAG = "FenixPlotterClient";

    /**
     * Called on the reader thread, and before the FrameListeners for each frame; onConnectionLost
     * fires only when the link ends without disconnect or a newer connection.
     */
    public interface Listener {
        void onFrame(String frame);
        void onConnectionLost(String reason);
    }

    /** Observadores secundarios de tramas RX; no toman ownership del socket. */
    public interface FrameListener {
        void onFrame(String frame);
    }

    /**
     * Shared by the reader thread, which feeds it, and by connect, disconnect and resetProtocol,
     * which reset it.
     */
    private final LS201Protocol protocol = new LS201Protocol();
    /**
     * Holding one lock for a whole write keeps a cut job's prefix and payload from being
     * interleaved with bytes of another command.
     */
    private final Object writeLock = new Object();
    /**
     * Copy-on-write lets the reader iterate while other threads add or remove observers;
     * addIfAbsent means a listener registered twice still gets each frame once.
     */
    private final CopyOnWriteArrayList<FrameListener> frameListeners = new CopyOnWriteArrayList<>();

    private volatile Listener listener;
    private volatile BluetoothSocket socket;
    private volatile InputStream inputStream;
    private volatile OutputStream outputStream;
    private volatile boolean reading;

    /**
     * Null when the device has no Bluetooth adapter; the availability checks and connectBlocking
     * test for this.
     */
    private final BluetoothAdapter bluetoothAdapter;

    public BluetoothPlotterClient() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void addFrameListener(FrameListener frameListener) {
        if (frameListener != null) {
            frameListeners.addIfAbsent(frameListener);
        }
    }

    public void removeFrameListener(FrameListener frameListener) {
        if (frameListener != null) {
            frameListeners.remove(frameListener);
        }
    }

    public boolean isBluetoothAvailable() {
        return bluetoothAdapter != null;
    }

    public boolean isBluetoothEnabled() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    public boolean isConnected() {
        // The socket is read once into a local so a concurrent closeTransportOnly that clears the
        // field cannot null it between the check and the call.
        BluetoothSocket currentSocket = socket;
        return currentSocket != null
                && currentSocket.isConnected()
                && inputStream != null
                && outputStream != null;
    }

    /** Conexión bloqueante. UI debe llamarla en un hilo de trabajo. Hace hasta dos intentos. */
    public void connectBlocking(MachineProfile machine) throws Exception {
        if (bluetoothAdapter == null) {
            throw new IllegalStateException("Bluetooth no disponible en este equipo.");
        }
        if (machine == null) {
            throw new IllegalArgumentException("Perfil de máquina no informado.");
        }

        Exception lastError = null;
        BluetoothSocket newSocket = null;
        // Each failed attempt is followed by a 900 ms pause, the second one too, so two failures
        // cost at least 1.8 s plus both connect timeouts.
        for (int attempt = 1; attempt <= 2; attempt++) {
            try {
                // Tearing down first clears reading, so a reader left from an earlier connection
                // stops before a new one starts.
                disconnectInternal();
                BluetoothDevice device = bluetoothAdapter.getRemoteDevice(machine.getBluetoothMac());
                newSocket = device.createInsecureRfcommSocketToServiceRecord(machine.getServiceUuid());
                newSocket.connect();

                // The socket and streams are published before reading is set and the reader
                // starts, because the reader captures inputStream at start and runs only while
                // that stream is still current.
                socket = newSocket;
                inputStream = newSocket.getInputStream();
                outputStream = newSocket.getOutputStream();
                protocol.reset();
                reading = true;
                startReader();
                Log.i(TAG, "RFCOMM conectado a " + machine.getBluetoothMac());
                return;
            } catch (Exception e) {
                lastError = e;
                Log.e(TAG, "Fallo RFCOMM intento " + attempt, e);
                disconnectInternal();
                // A socket whose connect() failed was never published, so it is closed here.
                if (newSocket != null) try { newSocket.close(); } catch (Exception ignored) {}
                // An interrupt restores the thread's flag and rethrows, abandoning any remaining
                // attempt.
                try {
                    Thread.sleep(900L);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    throw interrupted;
                }
            }
        }
        if (lastError != null) {
            throw lastError;
        }
        throw new IllegalStateException("No se pudo conectar con el plotter.");
    }

    public void resetProtocol() {
        protocol.reset();
    }

    /**
     * A null command is ignored; characters outside ASCII are encoded as '?' by String.getBytes.
     */
    public void sendAscii(String command) throws Exception {
        if (command == null) {
            return;
        }
        sendBytes(command.getBytes(StandardCharsets.US_ASCII));
    }

    /** Para trabajos PLT en bloque: KZD; + payload ASCII sin líneas nuevas extra. */
    public int sendCutJob(String pltPayload) throws Exception {
        // An empty payload is accepted and sends only the prefix.
        if (pltPayload == null) {
            throw new IllegalArgumentException("PLT vacío");
        }
        byte[] prefix = "KZD;".getBytes(StandardCharsets.US_ASCII);
        byte[] payload = pltPayload.getBytes(StandardCharsets.US_ASCII);
        synchronized (writeLock) {
            OutputStream out = requireOutputStream();
            out.write(prefix);
            out.write(payload);
            out.flush();
        }
        // Only payload bytes are counted: for "U0,0;" nine bytes are written but 5 is returned.
        return payload.length;
    }

    public void disconnect() {
        disconnectInternal();
    }

    private void sendBytes(byte[] bytes) throws Exception {
        synchronized (writeLock) {
            OutputStream out = requireOutputStream();
            out.write(bytes);
            out.flush();
        }
    }

    private OutputStream requireOutputStream() {
        OutputStream out = outputStream;
        // Both the field and isConnected must pass, so a socket that reports itself disconnected
        // also blocks writes.
        if (out == null || !isConnected()) {
            throw new IllegalStateException("Sin canal Bluetooth");
        }
        return out;
    }

    private void startReader() {
        // This reader stops once a later connection has replaced the stream it started on.
        final InputStream own = inputStream;
        Thread reader = new Thread(() -> {
            // A single read may hold part of a frame or several frames; grouping bytes into frames
            // is left to protocol.feed, which receives every chunk in order.
            byte[] buffer = new byte[512];
            Log.i(TAG, "Reader RX iniciado");
            boolean unexpectedClose = false;
            String closeReason = "Conexión Bluetooth finalizada.";
            while (reading && inputStream == own) {
                try {
                    InputStream in = inputStream;
                    if (in == null) {
                        // unexpectedClose copies reading while this reader's stream is current: when
                        // disconnectInternal() cleared reading first, the stop is deliberate and
                        // onConnectionLost is not fired.
                        unexpectedClose = reading && inputStream == own;
                        closeReason = "Canal de lectura no disponible.";
                        break;
                    }
                    int count = in.read(buffer);
                    if (count == -1) {
                        unexpectedClose = reading && inputStream == own;
                        closeReason = "El LS201 cerró la conexión.";
                        break;
                    }
                    if (count <= 0) {
                        continue;
                    }
                    String received = new String(buffer, 0, count, StandardCharsets.US_ASCII);
                    Log.i(TAG, "RX < " + received.replace("\r", "\\r").replace("\n", "\\n"));
                    // The main listener and each observer run in their own try, so a throwing
                    // callback is logged and neither stops the reader nor skips the other
                    // receivers.
                    for (String frame : protocol.feed(received)) {
                        Listener currentListener = listener;
                        if (currentListener != null) {
                            try {
                                currentListener.onFrame(frame);
                            } catch (Exception callbackError) {
                                Log.e(TAG, "Error en listener principal RX", callbackError);
                            }
                        }
                        for (FrameListener frameListener : frameListeners) {
                            try {
                                frameListener.onFrame(frame);
                            } catch (Exception callbackError) {
                                Log.e(TAG, "Error en observador RX", callbackError);
                            }
                        }
                    }
                } catch (Exception e) {
                    unexpectedClose = reading && inputStream == own;
                    // A null exception message falls back to a fixed text so onConnectionLost
                    // always gets a reason.
                    closeReason = e.getMessage() == null
                            ? "Se perdió la conexión con el LS201."
                            : e.getMessage();
                    // When disconnect closed the stream, reading is already false, so the
                    // resulting exception is not logged as an error.
                    if (reading) {
                        Log.e(TAG, "Reader RX finalizado", e);
                    }
                    break;
                }
            }
            Log.i(TAG, "Reader RX detenido");
            if (unexpectedClose) {
                // The transport is closed without resetting the protocol, and reading is cleared
                // before the listener is told.
                reading = false;
                closeTransportOnly();
                Listener currentListener = listener;
                if (currentListener != null) {
                    currentListener.onConnectionLost(closeReason);
                }
            }
        }, "LensunReader");
        reader.start();
    }

    private void disconnectInternal() {
        // reading is cleared before the streams close, so a reader woken by the close treats the
        // stop as deliberate.
        reading = false;
        protocol.reset();
        closeTransportOnly();
    }

    private void closeTransportOnly() {
        // The fields are copied and cleared before any close call, so isConnected turns false and
        // writes are refused before the streams shut; close errors are ignored.
        InputStream in = inputStream;
        OutputStream out = outputStream;
        BluetoothSocket currentSocket = socket;

        inputStream = null;
        outputStream = null;
        socket = null;

        if (in != null) try { in.close(); } catch (Exception ignored) {}
        if (out != null) try { out.close(); } catch (Exception ignored) {}
        if (currentSocket != null) try { currentSocket.close(); } catch (Exception ignored) {}
    }
}
