/*
 * Drives the sale screen with a weighed item, after a card login that reads the scales settings
 * from Conf_kas, and checks both outcomes. With no USB scales attached, the quantity is asked in
 * EditItemDialog. With scales attached and permission granted, their weight is billed. The Bta60
 * shadow stands in for every UsbDeviceConnection: it answers each IN transfer with a fixed weight
 * packet and logs each OUT byte in received, which the second test compares with the expected
 * bytes. loginWithScales must run before weigh, because weigh works on the ActivityPos it returns.
 */
package com.zenratra.pos_android;

import static com.zenratra.pos_android.TestDb.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.zenratra.pos_android.async.AsyncAction;
import com.zenratra.pos_android.async.AsyncAuth;
import com.zenratra.pos_android.async.AsyncListener;
import com.zenratra.pos_android.data.User;
import com.zenratra.pos_android.util.MyAsyncTaskResult;
import com.zenratra.pos_android.view.EditItemDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;

/** A weighed item in ActivityPos with BTA-60 scales configured (Conf_kas andr_v_*) and auto-weight on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ActivityPosScalesTest.Bta60.class)
public class ActivityPosScalesTest {

    /** The scales at the far end of the USB connection: they take what is written and answer a weight request. */
    @Implements(UsbDeviceConnection.class)
    public static class Bta60 extends ShadowUsbDeviceConnection {
        /**
         * Static, so it is shared by every connection the app opens in this class. Only OUT
         * transfers append to it, so after a weighing it holds everything the app sent to the
         * scales.
         */
        static final ByteArrayOutputStream received = new ByteArrayOutputStream();

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            // An IN transfer is the app reading. It gets the same packet whatever length it asked
            // for, and 18 is returned regardless of length.
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                // 18-byte packet, grams as digits least significant first: 125 g.
                System.arraycopy(new byte[]{5, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, 0, buffer, offset, 18);
                return 18;
            }
            // The bytes are logged exactly as written, starting at offset, and the full length is
            // reported as sent.
            received.write(buffer, offset, length);
            return length;
        }

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // The overload without offset goes through the one above, so writes made through
            // either variant land in received.
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }
    }

    /** Logs the cashier in by card (AsyncAuth reads the scales from Conf_kas) and opens ActivityPos with that user. */
    private ActivityPos loginWithScales() throws Exception {
        // Both static task fields are cleared first, so the awaits here and in weigh do not see a
        // task left by an earlier test.
        ActivityPos.mAsyncPos = null;
        ActivityPos.mAsyncCatalog = null;
        // Card 1234 logs the cashier in. Item 3001 has Ei 1, and the two Conf_kas rows for
        // register 1 set the scales model and auto-weight, which AsyncAuth reads into the user.
        try (Connection db = TestDb.fresh()) {
            TestDb.exec(db, "INSERT INTO Users (Nt, Card, Level, Kasx, Typex, Deleted) VALUES ('Олена','1234','K',1,'POS',0)");
            TestDb.exec(db, "INSERT INTO Main (Code, Nt, Price, Ei, Cat, C2) VALUES ('3001','Сир ваговий',250.00,1,1,1)");
            TestDb.exec(db, "INSERT INTO Conf_kas (Kasm, Nt, Val) VALUES (1,'andr_v_model','BTA-60'),(1,'andr_v_isAutoWeightDefault','1')");
        }
        MyAsyncTaskResult<?>[] login = new MyAsyncTaskResult<?>[1];
        new AsyncAuth(new AsyncListener() {
            public Context getContext() { return RuntimeEnvironment.getApplication(); }
            public void showProgress(AsyncAction action, boolean show) { }
            public void postResult(AsyncAction action, MyAsyncTaskResult result) { login[0] = result; }
        }, AsyncAction.AUTH).execute("1234");
        // AsyncAuth posts its result asynchronously, so the test polls until postResult has stored
        // it.
        await(() -> login[0] != null);
        // The auth result is an array whose first element is the logged-in User.
        User user = (User) ((Object[]) login[0].getResult())[0];
        assertEquals("BTA-60", user.scalesConf().model());
        assertEquals("POS", user.typex());
        assertEquals("1234", user.pass());
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ActivityPos.class).putExtra("User", user);
        return Robolectric.buildActivity(ActivityPos.class, i).setup().get();
    }

    private static void weigh(ActivityPos a) {
        EditText search = a.findViewById(R.id.edit_search);
        search.setText("3001");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The search has finished only when mAsyncCatalog is null again and a line exists.
        // Checking both keeps the tests from reading the bill mid-search.
        await(() -> ActivityPos.mAsyncCatalog == null && !a.mBillItemList.isEmpty());
    }

    @Test
    public void withoutScalesTheWeightIsAskedInTheQuantityDialog() throws Exception {
        ActivityPos a = loginWithScales();
        weigh(a);
        // With no scales found, the line goes in with qty 0 and the weight is left to the dialog.
        assertEquals(0, a.mBillItemList.get(0).qty(), 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof EditItemDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void attachedScalesAreOpenedAfterPermissionAndTheirWeightIsBilled() throws Exception {
        // The scales are attached around the login and the permission request is answered last.
        // So, as the test name says, the device is opened only after permission.
        ActivityUsbConnectTest.attachScales(false);
        ActivityPos a = loginWithScales();
        ActivityUsbConnectTest.attachScales(true);
        ActivityUsbConnectTest.answerPermission(a, true);
        weigh(a);
        // The 125 g packet from Bta60 becomes qty 0.125.
        assertEquals(0.125, a.mBillItemList.get(0).qty(), 0.0001);
        // No quantity dialog may be showing, because the weight came from the scales.
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        byte[] sent = Bta60.received.toByteArray();
        // Price 250.00 as kopeck digits least significant first, then the weight request.
        assertArrayEquals(new byte[]{0, 0, 2, 0, 0, 0, 5, 2, 0, 0, 0, 3}, sent);
    }
}
