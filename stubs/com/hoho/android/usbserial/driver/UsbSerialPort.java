// Stand-in for the usb-serial-for-android library (com.hoho.android.usbserial), which no registry
// serves: a CH34x serial port. Data goes by bulk transfers on the device's first interface; the
// line settings go by the chip's vendor control requests (init, baud register, line control).
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

public class UsbSerialPort {
    private static final int CONTROL_TIMEOUT_MILLIS = 5000;

    private final UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint endpointIn;
    private UsbEndpoint endpointOut;

    UsbSerialPort(UsbDevice device) {
        this.device = device;
    }

    public void open(UsbDeviceConnection connection) throws IOException {
        if (this.connection != null) {
            throw new IOException("Port already open.");
        }
        if (connection == null || device.getInterfaceCount() == 0) {
            throw new IOException("No USB connection to the device.");
        }
        usbInterface = device.getInterface(0);
        if (!connection.claimInterface(usbInterface, true)) {
            throw new IOException("Unable to claim the USB interface.");
        }
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    endpointIn = endpoint;
                } else {
                    endpointOut = endpoint;
                }
            }
        }
        if (endpointIn == null || endpointOut == null) {
            connection.releaseInterface(usbInterface);
            throw new IOException("The USB interface has no bulk endpoints.");
        }
        this.connection = connection;
    }

    /**
     * parity: 0 none, 1 odd, 2 even, 3 mark, 4 space. stopBits: 1 or 2.
     */
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        checkOpen();
        if (baudRate <= 0 || dataBits < 5 || dataBits > 8 || parity < 0 || parity > 4) {
            throw new IOException("Unsupported serial parameters.");
        }
        // The chip divides 12 MHz by a prescaler (1, 8, 64 or 512) and by (256 - divisor).
        int prescalerCode = 3;
        long count = Math.round(12_000_000d / baudRate);
        while (count > 256 && prescalerCode > 0) {
            prescalerCode--;
            count = Math.round(12_000_000d / ((long) baudRate << (3 * (3 - prescalerCode))));
        }
        if (count > 256 || count < 2) {
            throw new IOException("Unsupported baud rate " + baudRate + ".");
        }
        // Any stopBits value other than 2 gives one stop bit here, including the library's code 3
        // for 1.5 stop bits. The library's CH34x driver instead rejects 1.5 stop bits with an
        // UnsupportedOperationException.
        int lineControl = 0xC0 | (dataBits - 5) | (stopBits == 2 ? 0x04 : 0)
                | new int[]{0, 0x08, 0x18, 0x28, 0x38}[parity];
        control(0xA1, 0, 0);
        control(0x9A, 0x1312, (int) ((256 - count) << 8) | 0x80 | prescalerCode);
        control(0x9A, 0x2518, lineControl);
    }

    public void write(byte[] src, int timeoutMillis) throws IOException {
        checkOpen();
        int offset = 0;
        while (offset < src.length) {
            int sent = connection.bulkTransfer(endpointOut, src, offset, src.length - offset, timeoutMillis);
            if (sent <= 0) {
                throw new IOException("Write failed after " + offset + " of " + src.length + " bytes.");
            }
            offset += sent;
        }
    }

    /**
     * Returns the number of bytes read, 0 when nothing came within the timeout.
     */
    public int read(byte[] dest, int timeoutMillis) throws IOException {
        checkOpen();
        return Math.max(0, connection.bulkTransfer(endpointIn, dest, dest.length, timeoutMillis));
    }

    public void close() throws IOException {
        checkOpen();
        connection.releaseInterface(usbInterface);
        connection.close();
        connection = null;
    }

    private void checkOpen() throws IOException {
        if (connection == null) {
            throw new IOException("Port not open.");
        }
    }

    private void control(int request, int value, int index) throws IOException {
        int vendorOut = UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT;
        if (connection.controlTransfer(vendorOut, request, value, index, null, 0, CONTROL_TIMEOUT_MILLIS) < 0) {
            throw new IOException("CH34x control request 0x" + Integer.toHexString(request) + " failed.");
        }
    }
}
