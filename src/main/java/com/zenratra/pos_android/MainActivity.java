package com.zenratra.pos_android;

import androidx.appcompat.app.AppCompatActivity;

/** The launcher (login); issue 6 writes it. */
public class MainActivity extends AppCompatActivity {
}
