package com.quameto.core.plotter.job;

import com.quameto.core.plotter.connection.BluetoothPlotterClient;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Ejecuta un corte a la vez en su propio hilo. El trabajo termina cuando el LS201 responde tras
 * recibirlo; el resultado se entrega una sola vez (enviado, error de escritura, tiempo agotado,
 * conexión perdida o cancelado).
 */
public final class CutJobRunner {
    public interface Callback {
        void onResult(CutResult result);
    }

    private final class Running implements BluetoothPlotterClient.FrameListener {
        final CutJob job;
        final Callback callback;
        final CountDownLatch answered = new CountDownLatch(1);
        final AtomicReference<CutResult> result = new AtomicReference<>();
        volatile boolean written;

        Running(CutJob job, Callback callback) {
            this.job = job;
            this.callback = callback;
        }

        @Override
        public void onFrame(String frame) {
            if (written) answered.countDown();
        }

        /** Only the first outcome counts. */
        void finish(CutResult outcome) {
            if (result.compareAndSet(null, outcome)) {
                answered.countDown();
                client.removeFrameListener(this);
                synchronized (CutJobRunner.this) {
                    if (current == this) current = null;
                }
                callback.onResult(outcome);
            }
        }
    }

    private final BluetoothPlotterClient client;
    private Running current;
    private boolean closed;

    public CutJobRunner(BluetoothPlotterClient client) {
        this.client = client;
    }

    public synchronized boolean isBusy() {
        return current != null;
    }

    /** false, sin llamar al callback, si el runner está cerrado, ocupado o sin conexión. */
    public boolean submit(CutJob job, long timeoutMs, Callback callback) {
        Running running;
        synchronized (this) {
            if (closed || current != null || !client.isConnected()) return false;
            running = new Running(job, callback);
            current = running;
        }
        client.addFrameListener(running);
        new Thread(() -> run(running, timeoutMs), "LS201CutJob").start();
        return true;
    }

    private void run(Running running, long timeoutMs) {
        try {
            // Set before writing: the plotter may answer before the write call returns.
            running.written = true;
            int bytes = client.sendCutJob(running.job.getCommands());
            if (running.answered.await(timeoutMs, TimeUnit.MILLISECONDS)) {
                running.finish(new CutResult(true, "Corte enviado: " + running.job.getName() + " (" + bytes + " bytes)."));
            } else {
                running.finish(new CutResult(false, "El LS201 no respondió al corte en " + (timeoutMs / 1000) + " s."));
            }
        } catch (InterruptedException e) {
            running.finish(new CutResult(false, "Corte interrumpido."));
        } catch (Exception e) {
            running.finish(new CutResult(false, "No se pudo enviar el corte: " + e.getMessage()));
        }
    }

    public void cancelCurrent(String reason) {
        Running running;
        synchronized (this) {
            running = current;
        }
        if (running != null) running.finish(new CutResult(false, reason));
    }

    public void onConnectionLost(String reason) {
        cancelCurrent("Se perdió la conexión durante el corte: " + reason);
    }

    public void close() {
        synchronized (this) {
            closed = true;
        }
        cancelCurrent("Corte cancelado.");
    }
}
