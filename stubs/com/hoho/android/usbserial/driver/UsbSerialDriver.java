// Stand-in for the usb-serial-for-android library (com.hoho.android.usbserial), which no registry
// serves: a found USB serial device and its ports (a CH34x chip has one).
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.Collections;
import java.util.List;

public class UsbSerialDriver {
    private final UsbDevice device;
    private final List<UsbSerialPort> ports;

    UsbSerialDriver(UsbDevice device) {
        this.device = device;
        this.ports = Collections.singletonList(new UsbSerialPort(device));
    }

    public UsbDevice getDevice() {
        return device;
    }

    public List<UsbSerialPort> getPorts() {
        return ports;
    }
}
