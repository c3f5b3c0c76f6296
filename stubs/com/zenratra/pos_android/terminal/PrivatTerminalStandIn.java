// Stand-in for the PrivatBank Wi-Fi card terminal (a device), for PrivatTerminalClient: a TCP
// server on 127.0.0.1 (ephemeral port) that reads 0-terminated JSON frames and answers each with
// a 0-terminated JSON frame. PingDevice is answered at once. Purchase is approved while its amount
// fits the card balance given to the constructor (the balance then goes down by it), and declined
// with "error":true and an errorDescription when the amount is more than the balance.
package com.zenratra.pos_android.terminal;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class PrivatTerminalStandIn implements AutoCloseable {
    private final ServerSocket server;
    private BigDecimal balance;
    private int invoiceNumber;
    private String lastAmount;

    public PrivatTerminalStandIn(BigDecimal cardBalance) throws IOException {
        balance = cardBalance;
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::serve, "privat-terminal-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public synchronized BigDecimal getBalance() {
        return balance;
    }

    /** The amount of the last Purchase frame received, approved or not. */
    public synchronized String getLastAmount() {
        return lastAmount;
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                InputStream in = socket.getInputStream();
                OutputStream out = socket.getOutputStream();
                String frame;
                while ((frame = readFrame(in)) != null) {
                    out.write(answer(new JSONObject(frame)).toString().getBytes(StandardCharsets.UTF_8));
                    out.write(0);
                    out.flush();
                }
            } catch (Exception ignored) {
                // the client closed the connection, or the stand-in was closed
            }
        }
    }

    private synchronized JSONObject answer(JSONObject request) throws Exception {
        String method = request.optString("method");
        JSONObject reply = new JSONObject().put("method", method).put("step", 0);
        if ("PingDevice".equals(method)) {
            return reply.put("error", false).put("errorDescription", "")
                    .put("params", new JSONObject().put("code", "00").put("responseCode", "0000"));
        }
        if (!"Purchase".equals(method)) {
            return reply.put("error", true).put("errorDescription", "Unknown method " + method);
        }
        JSONObject params = request.optJSONObject("params");
        lastAmount = params != null ? params.optString("amount") : "";
        BigDecimal amount = new BigDecimal(lastAmount);
        if (amount.compareTo(balance) > 0) {
            return reply.put("error", true).put("errorDescription", "Недостатньо коштів на картці");
        }
        balance = balance.subtract(amount);
        invoiceNumber++;
        return reply.put("error", false).put("errorDescription", "").put("params", new JSONObject()
                .put("amount", lastAmount)
                .put("approvalCode", String.format("%06d", (invoiceNumber * 7919) % 1000000))
                .put("bankAcquirer", "ПриватБанк")
                .put("terminalId", "S1TS0001")
                .put("merchant", params.optString("merchantId"))
                .put("paymentSystem", "MasterCard")
                .put("pan", "5168XXXXXXXX1234")
                .put("rrn", String.format("%012d", System.currentTimeMillis() % 1000000000000L))
                .put("invoiceNumber", String.valueOf(invoiceNumber)));
    }

    private static String readFrame(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int ch;
        while ((ch = in.read()) != -1 && ch != 0) {
            buffer.write(ch);
        }
        if (ch == -1 && buffer.size() == 0) {
            return null;
        }
        return buffer.toString(StandardCharsets.UTF_8.name());
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
