/*
 * Robolectric tests of the USB connect screen, started with the attached-device intent the system
 * would send. attachScales registers a serial device with the shadow UsbManager, with or without
 * permission, and attach builds the intent around it and runs the screen through setup. When
 * permission is missing, answerPermission finds the PendingIntent the screen created and sends it
 * with the grant extra. The status and info text views are then checked after a denial and after a
 * later grant.
 */
package com.zenratra.pos_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;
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
    /**
     * Used by attach; the static helpers fetch their own context because they cannot reach this
     * instance field.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** A CH34x (the scales' chip: vendor 6790, product 29987) with one interface holding bulk in and out endpoints. */
    static UsbDevice attachScales(boolean granted) {
        // newInstanceOf builds the device without running a constructor, so its path, product name
        // and ids are written straight into the framework's private fields, and the info text
        // later reads them back.
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
        ReflectionHelpers.setField(device, "mProductName", "USB Serial");
        ReflectionHelpers.setField(device, "mVendorId", 6790);
        ReflectionHelpers.setField(device, "mProductId", 29987);
        UsbInterface serial = new UsbInterface(0, 0, "serial", 255, 1, 2);
        // Endpoint address 0x82 has the direction bit set, making it the IN endpoint, and 0x02 is
        // OUT; both allow 32-byte packets.
        serial.setEndpoints(new Parcelable[]{new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 32, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 32, 0)});
        ReflectionHelpers.setField(device, "mInterfaces", new UsbInterface[]{serial});
        Context app = RuntimeEnvironment.getApplication();
        // The granted flag is what the shadow manager reports as this device's permission, and it
        // decides whether the screen has to ask.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, granted);
        return device;
    }

    /** Answers a permission request the way the system does: through the PendingIntent the screen handed in. */
    static void answerPermission(Context screen, boolean granted) throws Exception {
        // FLAG_NO_CREATE returns null instead of creating one, so the lookup only succeeds when
        // the screen already made a PendingIntent with this action, package and request code 0.
        // The assert below therefore proves a request was made.
        PendingIntent answer = PendingIntent.getBroadcast(screen, 0, new Intent("com.android.example.USB_PERMISSION").setPackage(screen.getPackageName()),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        assertNotNull("permission requested", answer);
        // The answer travels as an extra filled into the sent intent. Idling the main looper
        // delivers the broadcast to the screen before the caller reads its views.
        answer.send(screen, 0, new Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * setup runs create, start and resume, so the screen has already handled the device when the
     * test first sees it.
     */
    private ActivityUsbConnect attach(boolean granted) {
        Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).setClass(app, ActivityUsbConnect.class)
                .putExtra(UsbManager.EXTRA_DEVICE, attachScales(granted));
        return Robolectric.buildActivity(ActivityUsbConnect.class, attached).setup().get();
    }

    private static String text(ActivityUsbConnect a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void grantedDeviceIsDescribedAndContinueFinishes() {
        ActivityUsbConnect a = attach(true);
        // The info lines are product name, device path, then product id before vendor id.
        assertEquals("USB Serial\n/dev/bus/usb/001/002\n29987, 6790", text(a, R.id.tv_info));
        a.findViewById(R.id.btn_continue).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void notGrantedRequestsPermissionAndShowsTheAnswer() throws Exception {
        ActivityUsbConnect a = attach(false);
        assertEquals(a.getString(R.string.request_permission_to_use), text(a, R.id.tv_status));
        answerPermission(a, false);
        assertEquals(a.getString(R.string.reconnect_device_to_request_permission_again), text(a, R.id.tv_status));
        // The second answer looks up the same PendingIntent again, so it must still exist after
        // the denial or the lookup fails the assert.
        answerPermission(a, true);
        assertEquals(a.getString(R.string.app_has_permission_to_use), text(a, R.id.tv_status));
        assertEquals("USB Serial\n/dev/bus/usb/001/002\n29987, 6790", text(a, R.id.tv_info));
        a.findViewById(R.id.btn_continue).performClick();
        assertTrue(a.isFinishing());
    }
}
