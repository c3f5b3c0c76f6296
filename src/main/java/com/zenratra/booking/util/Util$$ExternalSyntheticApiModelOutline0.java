/*
 * Static helpers that forward runtime-permission checks and requests to MainActivity or
 * CodeScannerActivity, with one overload per activity type. The platform result is passed through
 * unchanged. A request's answer comes back later in that activity's permission callback, tagged
 * with the given request code.
 */
package com.zenratra.booking.util;

import com.zenratra.pos_android.MainActivity;
import com.zenratra.pos_android.barcode_reader.CodeScannerActivity;

public final class Util$$ExternalSyntheticApiModelOutline0 {
    public static int checkSelfPermission(MainActivity mainActivity, String str) {
        return mainActivity.checkSelfPermission(str);
    }

    public static int checkSelfPermission(CodeScannerActivity codeScannerActivity, String str) {
        return codeScannerActivity.checkSelfPermission(str);
    }

    public static void requestPermissions(MainActivity mainActivity, String[] strArr, int i) {
        mainActivity.requestPermissions(strArr, i);
    }

    public static void requestPermissions(CodeScannerActivity codeScannerActivity, String[] strArr, int i) {
        codeScannerActivity.requestPermissions(strArr, i);
    }
}
