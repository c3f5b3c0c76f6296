package com.zenratra.pos_android.barcode_reader;

import androidx.appcompat.app.AppCompatActivity;

/** The scanner screens' base activity. */
public class BaseActivity extends AppCompatActivity {
}
