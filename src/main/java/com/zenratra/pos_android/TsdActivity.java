package com.zenratra.pos_android;

import android.os.Bundle;

import com.zenratra.pos_android.barcode_reader.BaseActivity;
import com.zenratra.pos_android.barcode_reader.ScanFragment;

/**
 * Camera (TSD) barcode screen that ActivityPos starts for request AC.CARD_SCANNED_ADDQUANT. It
 * hosts ScanFragment, which sets RESULT_OK with the scanned code under "Code" and finishes this
 * activity.
 */
public class TsdActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tsd_activity);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new ScanFragment())
                    .commit();
        }
    }
}
