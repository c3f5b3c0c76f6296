/*
 * Drives CodeScannerActivity's scanner by hand: a fixed ZXing Result goes straight to the
 * CodeScanner read from the activity's private mCodeScanner field, so no camera frames are needed.
 * With the camera permission granted, decoding must finish the activity with RESULT_OK, the text
 * under BARCODE_DATA and a playing beep_good player; with the permission refused, the scanner
 * decodes nothing and the activity stays open.
 */
package com.zenratra.pos_android.barcode_reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;

import com.budiyev.android.codescanner.CodeScanner;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.zenratra.pos_android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** The camera scanner returns the decoded code under BARCODE_DATA with a beep; without the camera it decodes nothing. */
@RunWith(RobolectricTestRunner.class)
public class CodeScannerActivityTest {
    /**
     * An EAN-13 result with no raw bytes and no result points, handed to decode as if the camera
     * had read it.
     */
    private static final Result CODE = new Result("4820000000017", null, null, BarcodeFormat.EAN_13);

    private static CodeScanner scanner(CodeScannerActivity a) {
        // Read by reflection, so renaming mCodeScanner breaks these tests only when they run, not
        // when they compile.
        return ReflectionHelpers.getField(a, "mCodeScanner");
    }

    @Test
    public void decodedCodeIsBeepedAndReturned() {
        // Granting before setup lets the activity start the scanner without asking; every media
        // source gets a 50 ms length and no preparation delay, so the shadow player can load and
        // play the beep.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(50, 0));
        CodeScannerActivity a = Robolectric.buildActivity(CodeScannerActivity.class).setup().get();
        assertTrue(scanner(a).decode(CODE));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("4820000000017", shadowOf(a).getResultIntent().getStringExtra(CodeScannerActivity.BARCODE_DATA));
        assertTrue(a.isFinishing());
        MediaPlayer beep = ReflectionHelpers.getField(a.mAudioPlayer, "mMediaPlayer");
        assertEquals(R.raw.beep_good, shadowOf(beep).getSourceResId());
        assertTrue(beep.isPlaying());
    }

    @Test
    public void refusedCameraKeepsThePreviewStopped() {
        CodeScannerActivity a = Robolectric.buildActivity(CodeScannerActivity.class).setup().get();
        assertEquals(Manifest.permission.CAMERA, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // Answers the recorded request as denied, under request code 10.
        a.onRequestPermissionsResult(10, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(scanner(a).decode(CODE));
        assertFalse(a.isFinishing());
    }
}
