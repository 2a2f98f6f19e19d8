/*
 * Wraps a Bluetooth plotter client, an LS201 diagnostics reader and a cut job runner behind
 * checked entry points. Connecting, disconnecting and sending diagnostic commands run on one
 * worker thread, one task after another. Every listener callback is posted to the main looper.
 * connect, readDiagnostics and cut first check the closed flag, the connection and busy state, and
 * report refusals through onMessage. Diagnostics and cutting exclude each other through
 * isReadingDiagnostics and the runner's busy state.
 */
package com.quameto.feature.cutter

import android.os.Handler
import android.os.Looper
import com.quameto.core.plotter.connection.BluetoothPlotterClient
import com.quameto.core.plotter.diagnostics.LS201Diagnostics
import com.quameto.core.plotter.geometry.PltGenerator
import com.quameto.core.plotter.job.CutJob
import com.quameto.core.plotter.job.CutJobRunner
import com.quameto.core.plotter.job.CutResult
import com.quameto.core.plotter.profile.MachineProfile
import com.quameto.core.plotter.profile.PlotterCalibration
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Estado real del LS201.
 *
 * No guarda estado de interfaz; únicamente amarra sesión Bluetooth,
 * diagnóstico y trabajos de corte con notificaciones al listener
 * en el hilo principal.
 */
internal class CutterRuntime {

	interface Listener {

		fun onConnectionChanged(connected: Boolean, detail: String? = null)

		fun onDiagnosticsChanged(snapshot: LS201Diagnostics.Snapshot, reading: Boolean)

		fun onCutCompleted(result: CutResult)

		fun onMessage(title: String, message: String)
	}

	/**
	 * Posted callbacks read this field only when they run, so after close sets it to null, pending
	 * callbacks are dropped.
	 */
	var listener: Listener? = null

	val machine: MachineProfile = MachineProfile.validatedLensunLs201()

	val calibration: PlotterCalibration = PlotterCalibration.validatedLensunLs201()

	private val client = BluetoothPlotterClient()

	private val runner = CutJobRunner(client)

	private val diagnostics = LS201Diagnostics()

	/**
	 * A single thread, so a disconnect queued during a diagnostics read waits until that read
	 * finishes.
	 */
	private val worker: ExecutorService = Executors.newSingleThreadExecutor()

	private val main = Handler(Looper.getMainLooper())

	@Volatile
	private var closed = false

	@Volatile
	var isReadingDiagnostics = false
		private set

	init {
		client.setListener(
			object : BluetoothPlotterClient.Listener {
				override fun onFrame(frame: String) {
					// Frames that arrive outside a diagnostics read are ignored. During a read,
					// each frame publishes a fresh snapshot.
					if (isReadingDiagnostics) {
						diagnostics.acceptFrame(frame)
						publishDiagnostics(true)
					}
				}

				override fun onConnectionLost(reason: String) {
					runner.onConnectionLost(reason)
					// Clearing the flag makes a running read loop stop at its next check.
					isReadingDiagnostics = false
					main.post {
						listener?.onConnectionChanged(false, reason)
						listener?.onDiagnosticsChanged(diagnostics.snapshot(), false)
					}
				}
			},
		)
	}

	fun isBluetoothAvailable(): Boolean {
		return client.isBluetoothAvailable
	}

	fun isBluetoothEnabled(): Boolean {
		return client.isBluetoothEnabled
	}

	fun isConnected(): Boolean {
		return client.isConnected
	}

	fun isBusy(): Boolean {
		return runner.isBusy
	}

	fun connect() {
		if (closed) return
		if (!client.isBluetoothAvailable) {
			postMessage("Bluetooth", "Este equipo no dispone de Bluetooth.")
			return
		}
		if (!client.isBluetoothEnabled) {
			postMessage("Bluetooth apagado", "Activa Bluetooth y vuelve a intentar.")
			return
		}
		// An existing connection is reported as connected and is not opened again.
		if (client.isConnected) {
			main.post { listener?.onConnectionChanged(true) }
			return
		}

		worker.execute {
			try {
				client.connectBlocking(machine)
				main.post { listener?.onConnectionChanged(true, "LS201 conectado") }
			} catch (error: Exception) {
				// A null or blank error message leaves only the first sentence.
				val detail = error.message?.takeIf { it.isNotBlank() }
				val message = buildString {
					append("No se pudo conectar con el LS201.")
					if (detail != null) {
						append("\n\n")
						append(detail)
					}
				}
				main.post {
					listener?.onConnectionChanged(false)
					listener?.onMessage("Error de conexión", message)
				}
			}
		}
	}

	fun disconnect() {
		isReadingDiagnostics = false
		// Cancels on the calling thread right away. The actual disconnect is queued on the worker.
		runner.cancelCurrent("Corte cancelado por desconexión.")
		worker.execute {
			client.disconnect()
			main.post { listener?.onConnectionChanged(false) }
		}
	}

	fun readDiagnostics() {
		if (closed) return
		if (!client.isConnected) {
			postMessage("Plotter desconectado", "Conecta el LS201 antes de leer la configuración.")
			return
		}
		if (runner.isBusy) {
			postMessage("LS201 ocupado", "Espera a que termine el corte antes de leer la configuración.")
			return
		}
		// A second request during a read is ignored without a message.
		if (isReadingDiagnostics) return

		// The flag is set before queueing, so a cut call made before the worker starts is already
		// refused.
		isReadingDiagnostics = true
		diagnostics.reset()
		// Publishes the emptied snapshot at once, with reading set to true.
		client.resetProtocol()
		publishDiagnostics(true)

		worker.execute {
			try {
				for (command in diagnostics.readOnlyCommands()) {
					// Stops early if the link drops or if disconnect, close or connection loss
					// clears the flag.
					if (!client.isConnected || !isReadingDiagnostics) break
					diagnostics.recordTx(command)
					client.sendAscii(command)
					publishDiagnostics(true)
					Thread.sleep(180)
				}
				// The flag stays true during this wait, so replies that arrive after the last
				// command are still accepted by onFrame.
				Thread.sleep(1800)
				isReadingDiagnostics = false
				publishDiagnostics(false)
			} catch (error: Exception) {
				isReadingDiagnostics = false
				publishDiagnostics(false)
				postMessage(
					"Diagnóstico LS201",
					"No se pudo completar la lectura: ${error.message ?: "error desconocido"}",
				)
			}
		}
	}

	fun cut(model: CutterModelData) {
		if (closed) return
		if (!client.isConnected) {
			postMessage("Plotter desconectado", "Conecta el LS201 antes de cortar.")
			return
		}
		if (isReadingDiagnostics) {
			postMessage("Diagnóstico en curso", "Espera a que termine la lectura antes de cortar.")
			return
		}
		if (runner.isBusy) {
			postMessage("LS201 ocupado", "Ya existe un corte en curso.")
			return
		}

		// Geometry is built on the calling thread. If it throws, no job is submitted.
		val commands = try {
			PltGenerator.roundedRectangle(
				model.widthMm,
				model.heightMm,
				model.radiusMm,
				calibration,
			)
		} catch (error: Exception) {
			postMessage(
				"Error de corte",
				"No se pudo preparar la geometría: ${error.message ?: "error desconocido"}",
			)
			return
		}

		val accepted = runner.submit(
			CutJob(model.displayName, commands),
			15_000L,
		) { result ->
			main.post { listener?.onCutCompleted(result) }
		}
		// Rechecks the connection to choose which refusal text to show.
		if (!accepted) {
			postMessage(
				"LS201 ocupado",
				if (!client.isConnected) {
					"El LS201 no está conectado."
				} else {
					"Ya existe un corte en curso."
				},
			)
		}
	}

	fun close() {
		// Repeated calls do nothing. Afterwards, connect, readDiagnostics and cut return at once.
		if (closed) return
		closed = true
		isReadingDiagnostics = false
		// Disconnects on the calling thread, because the worker is being shut down.
		client.disconnect()
		runner.close()
		worker.shutdownNow()
		listener = null
	}

	private fun publishDiagnostics(reading: Boolean) {
		// The snapshot is taken before posting, so the listener sees the state at publish time.
		val snapshot = diagnostics.snapshot()
		main.post { listener?.onDiagnosticsChanged(snapshot, reading) }
	}

	private fun postMessage(title: String, message: String) {
		main.post { listener?.onMessage(title, message) }
	}
}
