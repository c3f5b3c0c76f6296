/*
 * Runs one card purchase on a network payment terminal over a TCP socket, exchanging UTF-8 JSON
 * frames that each end in a zero byte. purchase opens the socket, sends a ping, and then reads
 * frames until a 120-second deadline passes. The first frame mentioning "Ping" triggers the
 * purchase request. A frame mentioning both "Purchase" and "amount" ends the call with a text
 * receipt block and an XML payment block. The socket field is shared by purchase, sendJson,
 * readFrame and close, and it stays open after purchase returns until close is called.
 */
package com.zenratra.pos_android.terminal;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivatTerminalClient implements Closeable {
    private static final int CONNECT_TIMEOUT_MS = 5_000;
    /**
     * Applies to every single blocking read; if one read hits it, the SocketTimeoutException
     * propagates out of purchase uncaught.
     */
    private static final int READ_TIMEOUT_MS = 60_000;
    /**
     * Checked only between frames, so a read that starts just before the deadline can keep
     * purchase running up to 60 seconds past it.
     */
    private static final int TOTAL_TIMEOUT_MS = 120_000;

    private final String host;
    private final int port;
    private final String merchantId;
    /**
     * Assigned by purchase; sendJson and readFrame rely on it being connected first.
     */
    private Socket socket;

    /**
     * Reported in declaration order during a successful purchase; RESPONSE_RECEIVED fires only on
     * the success path.
     */
    public enum Status {
        CONNECTING,
        PINGING,
        SENDING_PURCHASE,
        WAITING_FOR_RESPONSE,
        RESPONSE_RECEIVED
    }

    public interface StatusListener {
        void onStatusChanged(Status status);
    }

    public PrivatTerminalClient(String host, int port, String merchantId) {
        this.host = host;
        this.port = port;
        this.merchantId = merchantId;
    }

    public PrivatTerminalResult purchase(String amount) throws IOException, JSONException {
        return purchase(amount, null);
    }

    public PrivatTerminalResult purchase(String amount, StatusListener statusListener) throws IOException, JSONException {
        notifyStatus(statusListener, Status.CONNECTING);
        // Each purchase call builds a fresh socket and stores it in the field, which is then used
        // by the read/write helpers and by close.
        socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
        socket.setSoTimeout(READ_TIMEOUT_MS);

        notifyStatus(statusListener, Status.PINGING);
        sendJson("{\"method\":\"PingDevice\",\"step\":0}");
        boolean isPurchaseSent = false;
        // The deadline starts after the connect and the ping are sent, so connect time does not
        // count against it.
        long deadline = System.currentTimeMillis() + TOTAL_TIMEOUT_MS;
        String errorMessage = null;

        while (System.currentTimeMillis() < deadline) {
            String frame = readFrame();
            // A null frame means a bare zero byte (an empty frame), which is skipped without
            // ending the loop.
            if (frame == null) {
                continue;
            }
            JSONObject json = new JSONObject(frame);
            JSONObject params = json.optJSONObject("params");
            String errorDescription = json.optString("errorDescription", "");

            // Either an "error" flag or any non-empty errorDescription stops the exchange; the raw
            // frame becomes the message when no description is given.
            if (json.optBoolean("error") || !errorDescription.isEmpty()) {
                errorMessage = errorDescription.isEmpty() ? frame : errorDescription;
                break;
            }

            // The match is a plain substring test on the raw text. Once isPurchaseSent is true,
            // later ping frames fall through and are ignored unless they also match the purchase
            // test.
            if (!isPurchaseSent && frame.contains("Ping")) {
                notifyStatus(statusListener, Status.SENDING_PURCHASE);
                sendJson(buildPurchaseRequest(amount));
                notifyStatus(statusListener, Status.WAITING_FOR_RESPONSE);
                isPurchaseSent = true;
                continue;
            }

            // Frames that match neither test, such as progress messages, are ignored and reading
            // continues. The receipt fields are read from "params" when present, else from the
            // top-level object.
            if (frame.contains("Purchase") && frame.contains("amount")) {
                notifyStatus(statusListener, Status.RESPONSE_RECEIVED);
                return PrivatTerminalResult.success(
                        buildCardBlock(params != null ? params : json),
                        buildPaySystemBlock(params != null ? params : json)
                );
            }
        }
        // A null errorMessage here means the deadline expired without an error frame, which is
        // reported as a timeout exception rather than as an error result.
        if (errorMessage == null) {
            throw new SocketTimeoutException("Не получили ответ от терминала в отведённое время");
        }
        return PrivatTerminalResult.error(errorMessage);
    }

    private void notifyStatus(StatusListener statusListener, Status status) {
        if (statusListener != null) {
            statusListener.onStatusChanged(status);
        }
    }

    @Override
    public void close() throws IOException {
        if (socket != null && !socket.isClosed()) {
            socket.close();
        }
    }

    private String buildPurchaseRequest(String amount) {
        return String.format(
                "{\"method\":\"Purchase\",\"step\":0,\"params\":{\"amount\":\"%s\",\"discount\":\"\",\"facepay\":\"false\",\"merchantId\":\"%s\"}}",
                amount,
                merchantId
        );
    }

    // Frames are null-terminated UTF-8 JSON
    private void sendJson(String json) throws IOException {
        // Guards direct calls before purchase has connected.
        if (socket == null) {
            throw new IOException("Сокет ещё не инициализирован");
        }
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(body);
        // The zero terminator is appended to the body so that both go out in one write.
        out.write(0);
        socket.getOutputStream().write(out.toByteArray());
        socket.getOutputStream().flush();
    }

    private String readFrame() throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int ch;
        // Reads one byte at a time until the zero terminator and decodes the whole buffer at the
        // end, so multi-byte UTF-8 characters stay intact.
        while ((ch = socket.getInputStream().read()) != -1) {
            if (ch == 0) {
                break;
            }
            buffer.write(ch);
            // Caps a frame at about 8 KB; the bytes read so far are returned, and the rest is read
            // as the next frame.
            if (buffer.size() > 8192) {
                break;
            }
        }
        // End of stream with nothing buffered means the terminal closed the connection; a partial
        // frame before end of stream is still returned.
        if (ch == -1 && buffer.size() == 0) {
            throw new IOException("Терминал закрыл соединение");
        }
        if (buffer.size() == 0) {
            return null;
        }
        return buffer.toString(StandardCharsets.UTF_8.name());
    }

    private String buildCardBlock(JSONObject params) {
        String bankAcquirer = extractParam(params, "bankAcquirer");
        String terminalId = extractParam(params, "terminalId");
        // Falls back to "merchant" when "terminalId" is missing, and to "issuerName" when
        // "paymentSystem" is missing.
        if (terminalId.isEmpty()) {
            terminalId = extractParam(params, "merchant");
        }
        String paySystem = extractParam(params, "paymentSystem");
        if (paySystem.isEmpty()) {
            paySystem = extractParam(params, "issuerName");
        }
        String epz = extractParam(params, "pan");
        String approvalCode = extractParam(params, "approvalCode");
        String rrn = extractParam(params, "rrn");
        String invoiceNumber = extractParam(params, "invoiceNumber");
        String amount = extractParam(params, "amount");

        // Receipt lines end in CRLF. The commission is always printed as 0.00, and the reference
        // line uses "rrnExt" when "rrn" is empty.
        return "---------------\r\n" +
                "#Банк: " + bankAcquirer + "\r\n" +
                "#Термінал: " + terminalId + "\r\n" +
                "#ІД еквайра: " + extractParam(params, "merchant") + "\r\n" +
                "#Платіжна система: " + paySystem + "\r\n" +
                "#Комісія: 0.00 грн.\r\n" +
                "#Вид операції: оплата\r\n" +
                "#ЕПЗ: " + epz + "\r\n" +
                "#Код авторизації: " + approvalCode + "\r\n" +
                "#ПРН: " + (rrn.isEmpty() ? extractParam(params, "rrnExt") : rrn) + "\r\n" +
                "#Номер транзакції: " + invoiceNumber + "\r\n" +
                "#Сума: " + amount + "\r\n" +
                "---------------\r\n";
    }

    private String buildPaySystemBlock(JSONObject params) {
        String bankAcquirer = extractParam(params, "bankAcquirer");
        String terminalId = extractParam(params, "terminalId");
        if (terminalId.isEmpty()) {
            terminalId = extractParam(params, "merchant");
        }
        String paySystem = extractParam(params, "paymentSystem");
        if (paySystem.isEmpty()) {
            paySystem = extractParam(params, "issuerName");
        }
        String epz = extractParam(params, "pan");
        // A missing or too-short card number yields an empty string instead of an XML block.
        if (epz.length() < 4) {
            return "";
        }
        String authCode = extractParam(params, "approvalCode");
        String invoiceNumber = extractParam(params, "invoiceNumber");
        // Uses the device's current clock, not a time from the terminal. Locale.US keeps the
        // digits ASCII.
        SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyyHHmmss", Locale.US);
        String postransdate = sdf.format(new Date());

        // The SUM element keeps the literal %sum% token; this method never fills in the amount.
        return "<PAYSYS>\n" +
                "<ROW ROWNUM=\"1\">\n" +
                "<NAME>" + escapeXml(paySystem) + "</NAME>\n" +
                "<ACQUIRENM>" + escapeXml(bankAcquirer) + "</ACQUIRENM>\n" +
                "<POSTRANSDATE>" + postransdate + "</POSTRANSDATE>\n" +
                "<POSTRANSNUM>" + escapeXml(invoiceNumber) + "</POSTRANSNUM>\n" +
                "<DEVICEID>" + escapeXml(terminalId) + "</DEVICEID>\n" +
                "<EPZDETAILS>" + escapeXml(epz) + "</EPZDETAILS>\n" +
                "<AUTHCD>" + escapeXml(authCode) + "</AUTHCD>\n" +
                "<SUM>%sum%</SUM>\n" +
                "</ROW>\n" +
                "</PAYSYS>";
    }

    private String escapeXml(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        // "&" is replaced first so the entities added by the later replacements are not escaped
        // again; for example, A&B<C becomes A&amp;B&lt;C.
        return value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    /**
     * Looks up the key on the given object first, then inside its nested "params" object when the
     * top-level value is empty. It returns "" when the key is missing or params is null.
     */
    private String extractParam(JSONObject params, String key) {
        if (params == null) {
            return "";
        }
        String value = params.optString(key, "");
        if (value.isEmpty() && params.has("params")) {
            return params.optJSONObject("params").optString(key, "");
        }
        return value;
    }

    /**
     * A success result carries the receipt text and XML with a null error; an error result carries
     * only the message, with null card fields.
     */
    public static class PrivatTerminalResult {
        private final boolean success;
        private final String cardInfo;
        private final String cardPaySysXml;
        private final String error;

        private PrivatTerminalResult(boolean success, String cardInfo, String cardPaySysXml, String error) {
            this.success = success;
            this.cardInfo = cardInfo;
            this.cardPaySysXml = cardPaySysXml;
            this.error = error;
        }

        public static PrivatTerminalResult success(String cardInfo, String cardPaySysXml) {
            return new PrivatTerminalResult(true, cardInfo, cardPaySysXml, null);
        }

        public static PrivatTerminalResult error(String error) {
            return new PrivatTerminalResult(false, null, null, error);
        }

        public boolean isSuccess() {
            return success;
        }

        public String getCardInfo() {
            return cardInfo;
        }

        public String getCardPaySysXml() {
            return cardPaySysXml;
        }

        public String getError() {
            return error;
        }
    }
}
