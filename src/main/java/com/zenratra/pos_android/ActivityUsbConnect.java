/*
 * Shows a dialog-sized screen for the USB device passed in the launching intent and makes sure the
 * app may use it. onCreate sizes the window, binds the views and asks UsbManager whether
 * permission is already held. If it is, the device details are shown and the continue button
 * closes the screen. If not, the broadcast receiver is registered before a permission request is
 * sent, and the system's reply, delivered as the custom action, drives the same status, details
 * and button updates.
 */
package com.zenratra.pos_android;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class ActivityUsbConnect extends AppCompatActivity {
    private static final String TAG = "ActivityUsbConnect";
    /**
     * Shared by the receiver's IntentFilter and the PendingIntent given to requestPermission, so
     * both must use the same string or the reply is never received.
     */
    private static final String INTENT_ACTION_GRANT_USB = "com.android.example.USB_PERMISSION";

    View viewRoot;
    TextView tvInfo;
    TextView tvStatus;
    Button btnContinue;

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads EXTRA_PERMISSION_GRANTED with a default of false, so a reply without that
            // extra is treated as a refusal; the device shown is taken from the activity's own
            // launching intent, not from the broadcast.
            if (intent.getAction().equals(INTENT_ACTION_GRANT_USB)) {
                boolean permissionGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                if (permissionGranted) {
                    tvStatus.setText(R.string.app_has_permission_to_use);
                    UsbDevice device = getIntent().getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    tvInfo.setText(device.getProductName() + "\n" + device.getDeviceName() + "\n"
                            + device.getProductId() + ", " + device.getVendorId());
                    btnContinue.setOnClickListener(v -> finish());
                } else {
                    // On refusal no click listener is attached, so the continue button does
                    // nothing on this screen.
                    tvStatus.setText(R.string.reconnect_device_to_request_permission_again);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usb_connect);

        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        Point outSize = new Point();
        defaultDisplay.getSize(outSize);

        // In landscape the window takes 60% of the display width, e.g. a 1920 px wide display
        // gives 1920 * 60 / 100 = 1152 px; in portrait it spans the full width, and height always
        // wraps the content.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().setLayout(outSize.x * 60 / 100, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        viewRoot = findViewById(R.id.view_root);

        tvInfo = findViewById(R.id.tv_info);
        tvStatus = findViewById(R.id.tv_status);
        btnContinue = findViewById(R.id.btn_continue);

        UsbDevice device = getIntent().getParcelableExtra(UsbManager.EXTRA_DEVICE);
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

        if (!usbManager.hasPermission(device)) {
            tvStatus.setText(R.string.request_permission_to_use);

            // From Android 13 the receiver is registered as not exported so only this app's
            // broadcast reaches it; older versions use the overload without that flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(broadcastReceiver, new IntentFilter(INTENT_ACTION_GRANT_USB), Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(broadcastReceiver, new IntentFilter(INTENT_ACTION_GRANT_USB));
            }
            // The receiver is registered first so the reply cannot arrive before anyone listens;
            // setPackage limits the broadcast to this app, FLAG_MUTABLE lets the system add the
            // grant and device extras, and FLAG_UPDATE_CURRENT with request code 0 reuses any
            // matching pending intent.
            usbManager.requestPermission(device, PendingIntent.getBroadcast(this, 0,
                    new Intent(INTENT_ACTION_GRANT_USB).setPackage(getPackageName()),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
        } else {
            tvStatus.setText(R.string.app_has_permission_to_use);

            // The null check keeps the screen usable when the intent carried no device; status and
            // button are still set.
            if (device != null) {
                tvInfo.setText(
                        device.getProductName() + "\n"
                        + device.getDeviceName() + "\n"
                        + device.getProductId() + ", " + device.getVendorId()
                );
            }

            btnContinue.setOnClickListener(v ->
                    finish());
        }
    }
}
