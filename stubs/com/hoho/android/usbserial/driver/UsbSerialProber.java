// Stand-in for the usb-serial-for-android library (com.hoho.android.usbserial), which no registry
// serves: finds the attached USB devices whose vendor and product ids are known serial chips.
// Only the CH34x chip of the scales is known. With no device attached it finds none.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {
    private static final int CH34X_VENDOR_ID = 0x1a86;
    private static final int[] CH34X_PRODUCT_IDS = {0x7523, 0x5523};

    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber();
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        if (usbManager == null) {
            return drivers;
        }
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() != CH34X_VENDOR_ID) {
                continue;
            }
            for (int productId : CH34X_PRODUCT_IDS) {
                if (device.getProductId() == productId) {
                    drivers.add(new UsbSerialDriver(device));
                }
            }
        }
        return drivers;
    }
}
