/*
 * Declares the native signing and signed-payload extraction routines used by PrroLocalClient,
 * backed by the prro_local library.
 */
package com.zenratra.pos_android.prro.crypto;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

final class PrroNative {
    private PrroNative() {
    }

    @NonNull
    static native byte[] sign(@NonNull byte[] rawCommand, @NonNull byte[] key, @Nullable byte[] cert, @Nullable String keyPass) throws Exception;

    @NonNull
    static native byte[] extractSignedPayload(@NonNull byte[] signedBlob) throws Exception;

    static {
        // This runs once, when the class is first initialized. If the library cannot be found, it
        // throws UnsatisfiedLinkError.
        System.loadLibrary("prro_local");
    }
}
