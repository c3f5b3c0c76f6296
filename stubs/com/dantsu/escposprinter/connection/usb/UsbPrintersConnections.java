// Stand-in for the DantSu ESC/POS printer library (com.dantsu.escposprinter), which no registry
// serves: lists the attached USB devices that UsbManager reports with a printer-class interface.
package com.dantsu.escposprinter.connection.usb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbPrintersConnections {
    private final Context context;

    public UsbPrintersConnections(Context context) {
        this.context = context;
    }

    public UsbConnection[] getList() {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        List<UsbConnection> printers = new ArrayList<>();
        if (usbManager == null) {
            return new UsbConnection[0];
        }
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                    printers.add(new UsbConnection(usbManager, device));
                    break;
                }
            }
        }
        return printers.toArray(new UsbConnection[0]);
    }
}
