// Stand-in for the code-scanner library (com.budiyev.android.codescanner), which no registry
// serves: receives a scanner failure.
package com.budiyev.android.codescanner;

public interface ErrorCallback {
    void onError(Throwable error);
}
