package com.zenratra.pos_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/** The system starts ActivityUsbConnect on USB_DEVICE_ATTACHED; it asks for permission when it has none. */
@RunWith(RobolectricTestRunner.class)
public class ActivityUsbConnectTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private ActivityUsbConnect attach(boolean granted) {
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
        ReflectionHelpers.setField(device, "mProductName", "USB Serial");
        ReflectionHelpers.setField(device, "mVendorId", 6790);
        ReflectionHelpers.setField(device, "mProductId", 29987);
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, granted);
        Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .setClass(app, ActivityUsbConnect.class).putExtra(UsbManager.EXTRA_DEVICE, device);
        return Robolectric.buildActivity(ActivityUsbConnect.class, attached).setup().get();
    }

    private static String text(ActivityUsbConnect a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void grantedDeviceIsDescribedAndContinueFinishes() {
        ActivityUsbConnect a = attach(true);
        assertEquals("USB Serial\n/dev/bus/usb/001/002\n29987, 6790", text(a, R.id.tv_info));
        a.findViewById(R.id.btn_continue).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void notGrantedRequestsPermissionAndShowsTheAnswer() throws Exception {
        ActivityUsbConnect a = attach(false);
        assertEquals(a.getString(R.string.request_permission_to_use), text(a, R.id.tv_status));
        // The system answers through the PendingIntent the screen handed to requestPermission.
        PendingIntent answer = PendingIntent.getBroadcast(a, 0, new Intent("com.android.example.USB_PERMISSION"),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        assertNotNull(answer);
        answer.send(a, 0, new Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.reconnect_device_to_request_permission_again), text(a, R.id.tv_status));
        answer.send(a, 0, new Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.app_has_permission_to_use), text(a, R.id.tv_status));
    }
}
