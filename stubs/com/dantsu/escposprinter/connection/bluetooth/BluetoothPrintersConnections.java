// Stand-in for the DantSu ESC/POS printer library (com.dantsu.escposprinter), which no registry
// serves: finds the first paired Bluetooth imaging device and talks to it over a serial (SPP)
// socket. Without an adapter, permission or paired printer it finds none.
package com.dantsu.escposprinter.connection.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

import java.io.IOException;
import java.util.UUID;

public class BluetoothPrintersConnections {
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Returns null when there is no enabled adapter, no permission, or no paired printer.
     */
    public static DeviceConnection selectFirstPaired() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null || !adapter.isEnabled() || adapter.getBondedDevices() == null) {
                return null;
            }
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                BluetoothClass deviceClass = device.getBluetoothClass();
                if (deviceClass != null && deviceClass.getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING) {
                    return new BluetoothConnection(device);
                }
            }
        } catch (SecurityException ignored) {
            // Without the Bluetooth permission no paired printer can be seen.
        }
        return null;
    }

    private static class BluetoothConnection extends DeviceConnection {
        private final BluetoothDevice device;
        private BluetoothSocket socket;

        BluetoothConnection(BluetoothDevice device) {
            this.device = device;
        }

        @Override
        public void connect() throws EscPosConnectionException {
            if (isConnected()) {
                return;
            }
            try {
                socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
                socket.connect();
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();
            } catch (IOException | SecurityException e) {
                disconnect();
                throw new EscPosConnectionException("Unable to connect to the Bluetooth printer: " + e.getMessage());
            }
        }

        @Override
        public void disconnect() {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException ignored) {
                // Closing a broken socket has nothing left to report.
            }
            socket = null;
            inputStream = null;
            outputStream = null;
        }
    }
}
