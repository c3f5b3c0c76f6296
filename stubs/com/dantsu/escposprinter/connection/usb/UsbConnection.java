// Stand-in for the DantSu ESC/POS printer library (com.dantsu.escposprinter), which no registry
// serves: a USB printer driven by bulk transfers through Android's UsbManager.
package com.dantsu.escposprinter.connection.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

public class UsbConnection extends DeviceConnection {
    private static final int TRANSFER_TIMEOUT_MILLIS = 5000;

    private final UsbManager usbManager;
    private final UsbDevice usbDevice;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint endpointOut;
    private UsbEndpoint endpointIn;

    public UsbConnection(UsbManager usbManager, UsbDevice usbDevice) {
        this.usbManager = usbManager;
        this.usbDevice = usbDevice;
    }

    public UsbDevice getDevice() {
        return usbDevice;
    }

    @Override
    public boolean isConnected() {
        return connection != null;
    }

    @Override
    public void connect() throws EscPosConnectionException {
        if (isConnected()) {
            return;
        }
        if (usbManager == null || usbDevice == null) {
            throw new EscPosConnectionException("USB printer is not available.");
        }
        for (int i = 0; i < usbDevice.getInterfaceCount() && endpointOut == null; i++) {
            usbInterface = usbDevice.getInterface(i);
            endpointIn = null;
            for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    endpointOut = endpoint;
                } else {
                    endpointIn = endpoint;
                }
            }
        }
        if (endpointOut == null) {
            throw new EscPosConnectionException("USB printer has no bulk output endpoint.");
        }
        connection = usbManager.openDevice(usbDevice);
        if (connection == null || !connection.claimInterface(usbInterface, true)) {
            disconnect();
            throw new EscPosConnectionException("Unable to open the USB printer.");
        }
    }

    @Override
    public void disconnect() {
        if (connection != null) {
            connection.releaseInterface(usbInterface);
            connection.close();
        }
        connection = null;
        endpointOut = null;
        endpointIn = null;
    }

    @Override
    public void write(byte[] bytes) throws EscPosConnectionException {
        if (!isConnected()) {
            throw new EscPosConnectionException("Printer is not connected.");
        }
        // This stub sends each write at once by bulk transfers, whereas DantSu's connections
        // collect written bytes and send them only when send() is called.
        int offset = 0;
        while (offset < bytes.length) {
            int sent = connection.bulkTransfer(endpointOut, bytes, offset, bytes.length - offset, TRANSFER_TIMEOUT_MILLIS);
            if (sent <= 0) {
                throw new EscPosConnectionException("Unable to send data to the USB printer.");
            }
            offset += sent;
        }
    }

    @Override
    public int read(byte[] buffer, int timeoutMs) throws EscPosConnectionException {
        if (!isConnected()) {
            throw new EscPosConnectionException("Printer is not connected.");
        }
        if (endpointIn == null) {
            return 0;
        }
        return Math.max(0, connection.bulkTransfer(endpointIn, buffer, buffer.length, timeoutMs));
    }
}
