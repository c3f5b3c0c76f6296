// Stand-in for the PRRO signing server (evpez with local_crypto=0, PrroConf.serverUrl): HTTP POST of
// {"type":"cmd"|"doc","data":base64 of windows-1251 text,"key","cer","pass","role","tsp"} as
// AsyncPrro.sendCmd/sendDoc write it. It signs nothing: it checks that a key and its password came
// with the request, hands the decoded text to a FiscalLedger and answers
// {"statusCode","statusMessage","data","error"}: a command's answer JSON as is, a document's ticket
// XML as base64 of windows-1251. Binds 127.0.0.1 on an ephemeral port.
package fiscalserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class SigningServer implements AutoCloseable {
    private final FiscalLedger ledger;
    private final HttpServer server;

    public SigningServer(FiscalLedger ledger) throws IOException {
        this.ledger = ledger;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The URL to put in prro_serverUrl. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        JsonObject reply = new JsonObject();
        int status = 200;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
                throw new FiscalLedger.Refused("POST only");
            }
            JsonObject req = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            if (!req.has("key") || req.get("key").getAsString().isEmpty() || !req.has("pass") || req.get("pass").getAsString().isEmpty()) {
                throw new FiscalLedger.Refused("Не вказано ключ або пароль ключа для підпису");
            }
            String text = new String(Base64.getMimeDecoder().decode(req.get("data").getAsString()), FiscalLedger.CP1251);
            String type = req.get("type").getAsString();
            String data;
            if ("cmd".equals(type)) {
                data = ledger.command(text);
            } else if ("doc".equals(type)) {
                data = Base64.getEncoder().encodeToString(ledger.document(text).getBytes(FiscalLedger.CP1251));
            } else {
                throw new FiscalLedger.Refused("Невідомий тип запиту: " + type);
            }
            reply.addProperty("statusCode", 200);
            reply.addProperty("statusMessage", "OK");
            reply.addProperty("data", data);
            reply.addProperty("error", "");
        } catch (FiscalLedger.Refused e) {
            reply.addProperty("statusCode", 400);
            reply.addProperty("statusMessage", "Bad Request");
            reply.addProperty("error", e.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            reply.addProperty("error", "Невірний запит: " + e);
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
