// Stand-in for the code-scanner library (com.budiyev.android.codescanner), which no registry
// serves. The camera is a device that cannot be had here, so the preview shows nothing and
// decodes nothing by itself; decode(Result) plays the camera's part. Like a scanner, it hands one
// result per started preview to the decode callback and then waits for startPreview again.
package com.budiyev.android.codescanner;

import android.content.Context;

import com.google.zxing.Result;

public class CodeScanner {
    private DecodeCallback decodeCallback;
    private boolean flashEnabled;
    private boolean previewActive;

    public CodeScanner(Context context, CodeScannerView view) {
        // Without a camera there is no preview to draw into the view.
    }

    public void setTouchFocusEnabled(boolean enabled) {
        // Without a camera there is nothing to focus.
    }

    public void setDecodeCallback(DecodeCallback callback) {
        decodeCallback = callback;
    }

    public void setErrorCallback(ErrorCallback callback) {
        // Only a camera can fail, and there is none.
    }

    public void setFlashEnabled(boolean enabled) {
        flashEnabled = enabled;
    }

    public boolean isFlashEnabled() {
        return flashEnabled;
    }

    public void startPreview() {
        previewActive = true;
    }

    public void releaseResources() {
        previewActive = false;
    }

    /**
     * Hands a decoded barcode to the decode callback, as the camera would while the preview runs.
     * Returns false, handing nothing on, when the preview is stopped or no callback is set.
     */
    public boolean decode(Result result) {
        if (!previewActive || decodeCallback == null) {
            return false;
        }
        previewActive = false;
        decodeCallback.onDecoded(result);
        return true;
    }
}
