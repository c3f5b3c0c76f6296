// Stand-in for the tax service's fiscal server that PrroLocalClient posts to when a register signs
// locally (evpez with local_crypto=1): http://fs.tax.gov.ua:8609/fs/cmd and /fs/doc, POST of
// application/octet-stream carrying a signed blob. Runs and tests point fs.tax.gov.ua at 127.0.0.1
// (-Djdk.net.hosts.file) and bind this server on 127.0.0.1:8609. The blob is the envelope of the
// prro_local stand-in (stubs/native/prro_local.c: "PRRO-ENVELOPE\n" and the bytes); it takes the text
// out (commands UTF-8, documents windows-1251) and hands it to a FiscalLedger. A command's answer is
// plain UTF-8 JSON; a document's ticket XML (windows-1251) goes back in the same envelope. A refusal
// is HTTP 400 with its text.
package fiscalserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class TaxServer implements AutoCloseable {
    static final byte[] ENVELOPE = "PRRO-ENVELOPE\n".getBytes(StandardCharsets.US_ASCII);
    private final FiscalLedger ledger;
    private final HttpServer server;

    public TaxServer(FiscalLedger ledger, int port) throws IOException {
        this.ledger = ledger;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/fs/cmd", this::handle);
        server.createContext("/fs/doc", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] reply;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) throw new FiscalLedger.Refused("POST only");
            byte[] blob = exchange.getRequestBody().readAllBytes();
            if (blob.length < ENVELOPE.length || !Arrays.equals(ENVELOPE, Arrays.copyOf(blob, ENVELOPE.length))) {
                throw new FiscalLedger.Refused("Документ не підписано");
            }
            byte[] payload = Arrays.copyOfRange(blob, ENVELOPE.length, blob.length);
            if (exchange.getRequestURI().getPath().equals("/fs/cmd")) {
                reply = ledger.command(new String(payload, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            } else {
                byte[] ticket = ledger.document(new String(payload, FiscalLedger.CP1251)).getBytes(FiscalLedger.CP1251);
                reply = Arrays.copyOf(ENVELOPE, ENVELOPE.length + ticket.length);
                System.arraycopy(ticket, 0, reply, ENVELOPE.length, ticket.length);
            }
        } catch (FiscalLedger.Refused | RuntimeException e) {
            status = 400;
            reply = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
