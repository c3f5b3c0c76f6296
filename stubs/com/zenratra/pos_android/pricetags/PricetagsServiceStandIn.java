// Stand-in for the price-tag PDF service that AsyncPos POSTs to (https://pricetags-api.example/api.php),
// which can't be had: an HTTPS server on 127.0.0.1 (the port the URL names, 443; the JVM's hosts
// file points the name here) with the key in the given key store. It takes the form the app sends
// (task=getPricetagsPdfCashier, filters[products], template, paper_size, symbols, isforw, isquant,
// pref_ves, ...) and answers with a one-page PDF that lists those fields and one line per product
// code; any other task gets a 400 with a plain-text error, as the app shows such a body.
package com.zenratra.pos_android.pricetags;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PricetagsServiceStandIn implements AutoCloseable {
    private final HttpsServer server;
    private volatile Map<String, String> lastForm;

    public PricetagsServiceStandIn(int port, String keyStorePath, char[] password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStorePath)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api.php", this::handle);
        server.start();
    }

    /** The form of the last request, decoded. */
    public Map<String, String> getLastForm() {
        return lastForm;
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        Map<String, String> form = new LinkedHashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        lastForm = form;
        byte[] answer;
        int status;
        if ("POST".equals(exchange.getRequestMethod()) && "getPricetagsPdfCashier".equals(form.get("task"))) {
            List<String> lines = new ArrayList<>();
            lines.add("Pricetags: template " + form.get("template") + ", paper " + form.get("paper_size")
                    + ", symbols " + form.get("symbols") + ", isforw " + form.get("isforw") + ", isquant " + form.get("isquant"));
            for (String code : String.valueOf(form.get("filters[products]")).split(",")) {
                lines.add("Product " + code);
            }
            answer = pdf(lines);
            status = 200;
            exchange.getResponseHeaders().set("Content-Type", "application/pdf");
        } else {
            answer = ("Unknown task: " + form.get("task")).getBytes(StandardCharsets.UTF_8);
            status = 400;
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        }
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /** A one-page PDF (Helvetica, ASCII text) with one text line per entry. */
    static byte[] pdf(List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 12 Tf 40 800 Td 16 TL\n");
        for (String line : lines) {
            text.append('(').append(line.replaceAll("[^\\x20-\\x7E]", "?").replace("\\", "\\\\")
                    .replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
        }
        text.append("ET");
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        write(out, "%PDF-1.4\n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", out.size()));
            write(out, (i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n");
        }
        int xrefAt = out.size();
        write(out, xref + "trailer\n<< /Size " + (objects.length + 1) + " /Root 1 0 R >>\nstartxref\n" + xrefAt + "\n%%EOF\n");
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        out.write(b, 0, b.length);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
