package com.zenratra.pos_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.sql.Connection;
import java.sql.ResultSet;

import static org.robolectric.Shadows.shadowOf;

/** The build: App starts, a first-commit screen inflates from the built resources, and the app reaches the schema's database. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsAndScreenFindsViewsByHandKeptIds() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityUsbConnect.class)
                .putExtra(UsbManager.EXTRA_DEVICE, device);
        try (ActivityController<ActivityUsbConnect> c = Robolectric.buildActivity(ActivityUsbConnect.class, intent).setup()) {
            assertEquals("activity_usb_connect", c.get().getResources().getResourceEntryName(R.layout.activity_usb_connect));
            TextView status = c.get().findViewById(R.id.tv_status);
            assertEquals(c.get().getString(R.string.app_has_permission_to_use), status.getText().toString());
        }
    }

    @Test
    public void appReadsARowThroughItsConnection() throws Exception {
        try (Connection test = TestDb.fresh()) {
            TestDb.exec(test, "INSERT INTO Users (Nt, Card, Level, Kasx, Typex, Deleted) VALUES ('Олена', '1234', 'K', 1, 'POS', 0)");
            try (ResultSet rs = App.getDatabaseConnection().createStatement().executeQuery("SELECT Nt FROM Users WHERE Card='1234'")) {
                assertTrue(rs.next());
                assertEquals("Олена", rs.getString(1));
            }
        }
    }
}
