package com.quameto.core.plotter.profile;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.UUID;

/** Perfil de conexión del plotter: dirección Bluetooth y servicio RFCOMM. */
public final class MachineProfile {
    /** Serial Port Profile, el servicio RFCOMM que expone el LS201. */
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final String LS201_NAME = "LS201";

    private final String deviceName;
    private final UUID serviceUuid;

    private MachineProfile(String deviceName, UUID serviceUuid) {
        this.deviceName = deviceName;
        this.serviceUuid = serviceUuid;
    }

    public static MachineProfile validatedLensunLs201() {
        return new MachineProfile(LS201_NAME, SERIAL_PORT);
    }

    /**
     * La dirección no se guarda en la app: es la del equipo emparejado que se anuncia como LS201.
     */
    @SuppressLint("MissingPermission")
    public String getBluetoothMac() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && adapter.getBondedDevices() != null) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                String name = device.getName();
                if (name != null && name.toUpperCase().contains(deviceName)) return device.getAddress();
            }
        }
        throw new IllegalStateException("No hay un " + deviceName + " emparejado. Emparéjalo en los ajustes de Bluetooth.");
    }

    public UUID getServiceUuid() {
        return serviceUuid;
    }
}
