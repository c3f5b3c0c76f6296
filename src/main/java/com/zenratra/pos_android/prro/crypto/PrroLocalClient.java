/*
 * Signs a command or an XML document with the PRRO key through PrroNative, posts the signed bytes
 * to the tax server and returns the response as text. Documents also pass the response through
 * extractSignedPayload before it is decoded with the caller's charset. Both entry points decode
 * the base64 key and the optional certificate from PrroConf. They zero the key, certificate and
 * signed buffers in finally blocks, whether the call succeeds or throws.
 */
package com.zenratra.pos_android.prro.crypto;

import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenratra.pos_android.App;
import com.zenratra.pos_android.R;
import com.zenratra.pos_android.prro.PrroConf;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public final class PrroLocalClient {
    private static final String TAG = "PrroLocalClient";
    /**
     * Timeouts are in milliseconds: 20 seconds to connect and 60 seconds for each read.
     */
    private static final int CONNECT_TIMEOUT_MS = 20_000;
    private static final int READ_TIMEOUT_MS = 60_000;
    private static final String TAX_SERVER_CMD_URL = "http://fs.tax.gov.ua:8609/fs/cmd";
    private static final String TAX_SERVER_DOC_URL = "http://fs.tax.gov.ua:8609/fs/doc";

    private PrroLocalClient() {
    }

    /**
     * The key must be non-blank or this throws before any signing starts. A blank certificate
     * reaches the signer as a zero-length array.
     */
    public static String sendCommand(PrroConf conf, String command) throws Exception {
        byte[] keyDataOrNull = decodeRequiredBase64(conf.key, "Порожній ключ ПРРО.");
        byte[] certDataOrNull = decodeOptionalBase64(conf.cer);
        byte[] commandBytes = command.getBytes(StandardCharsets.UTF_8);
        // It is declared null outside the try so the finally block can tell whether signing
        // produced a buffer to wipe.
        byte[] signedCommand = null;

        try {
            signedCommand = PrroNative.sign(commandBytes, keyDataOrNull, certDataOrNull, conf.keyPassword);
            return postSignedCommand(signedCommand);
        } finally {
            // Zeroing runs even when signing or posting throws, so the decoded key does not stay
            // in memory past this call.
            Arrays.fill(keyDataOrNull, (byte) 0);
            if (certDataOrNull != null) {
                Arrays.fill(certDataOrNull, (byte) 0);
            }
            if (signedCommand != null) {
                Arrays.fill(signedCommand, (byte) 0);
            }
        }
    }

    public static String sendDocument(PrroConf conf, String xml, Charset charset) throws Exception {
        byte[] keyDataOrNull = decodeRequiredBase64(conf.key, "Порожній ключ ПРРО.");
        byte[] certDataOrNull = decodeOptionalBase64(conf.cer);
        // The caller's charset encodes the document and also decodes the returned payload, so both
        // directions must agree on it.
        byte[] xmlBytes = xml.getBytes(charset);
        byte[] signedDocument = null;
        byte[] responseData = null;
        byte[] payload = null;
        try {
            signedDocument = PrroNative.sign(xmlBytes, keyDataOrNull, certDataOrNull, conf.keyPassword);
            // Only the bytes returned by extractSignedPayload are decoded into the result. The raw
            // response body is kept only so it can be wiped.
            responseData = postSignedBinary(TAX_SERVER_DOC_URL, signedDocument, "/fs/doc");
            payload = PrroNative.extractSignedPayload(responseData);
            return new String(payload, charset);
        } finally {
            Arrays.fill(keyDataOrNull, (byte) 0);
            if (certDataOrNull != null) {
                Arrays.fill(certDataOrNull, (byte) 0);
            }
            // Every intermediate buffer that was assigned before a failure is wiped here, along
            // with the document bytes.
            Arrays.fill(xmlBytes, (byte) 0);
            if (signedDocument != null) {
                Arrays.fill(signedDocument, (byte) 0);
            }
            if (responseData != null) {
                Arrays.fill(responseData, (byte) 0);
            }
            if (payload != null) {
                Arrays.fill(payload, (byte) 0);
            }
        }
    }

    @NonNull
    private static byte[] decodeRequiredBase64(@Nullable String value, @NonNull String emptyMessage) throws Exception {
        if (StringUtils.isBlank(value)) {
            throw new Exception(emptyMessage);
        }
        try {
            return Base64.decode(value, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new Exception("Некоректний base64 контейнера ключа ПРРО.", e);
        }
    }

    @NonNull
    private static byte[] decodeOptionalBase64(@Nullable String value) throws Exception {
        if (StringUtils.isBlank(value)) {
            return new byte[0];
        }
        try {
            return Base64.decode(value, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new Exception("Некоректний base64 сертифіката ПРРО.", e);
        }
    }

    /**
     * Posts to the command endpoint and decodes the whole response body as UTF-8, with no payload
     * extraction.
     */
    @NonNull
    private static String postSignedCommand(@NonNull byte[] signedCommand) throws Exception {
        byte[] data = postSignedBinary(TAX_SERVER_CMD_URL, signedCommand, "/fs/cmd");
        return new String(data, StandardCharsets.UTF_8);
    }

    /**
     * Sends signedBlob as an octet-stream POST and returns the body bytes on HTTP 200. logName
     * only labels the debug log line. The connection is disconnected in finally on every path.
     */
    @NonNull
    private static byte[] postSignedBinary(@NonNull String url, @NonNull byte[] signedBlob, @NonNull String logName) throws Exception {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setRequestProperty("Accept", "application/json");
            connection.setDoOutput(true);
            connection.setDoInput(true);

            // Writing and closing the body must come before getResponseCode, which waits for the
            // server's status.
            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            out.write(signedBlob);
            out.flush();
            out.close();

            int code = connection.getResponseCode();
            Log.d(TAG, "Local PRRO " + logName + " response: " + code + " " + connection.getResponseMessage());
            // Non-200 responses carry their body on the error stream. getErrorStream can return
            // null, and an empty array is used in that case.
            InputStream inputStream = code == HttpURLConnection.HTTP_OK
                    ? connection.getInputStream()
                    : connection.getErrorStream();
            byte[] responseBytes = inputStream != null ? IOUtils.toByteArray(inputStream) : new byte[0];

            // A 500 with an empty or blank body throws with the localized unexpected_error text. A
            // 400 with a text body throws with that text as the message.
            if (code != HttpURLConnection.HTTP_OK) {
                String errorText = responseBytes.length > 0 ? new String(responseBytes, StandardCharsets.UTF_8) : "";
                throw new Exception(StringUtils.defaultIfBlank(
                        errorText,
                        App.getContext().getString(R.string.unexpected_error)
                ));
            }
            return responseBytes;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
