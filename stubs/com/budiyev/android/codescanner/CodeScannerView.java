// Stand-in for the code-scanner library (com.budiyev.android.codescanner), which no registry
// serves: the view that would show the camera preview. Without a camera it stays an empty frame.
package com.budiyev.android.codescanner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CodeScannerView extends FrameLayout {
    public CodeScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
