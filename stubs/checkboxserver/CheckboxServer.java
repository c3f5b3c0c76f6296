// Stand-in for the Checkbox cash-register service (https://api.checkbox.ua) with the endpoints that
// com.zenratra.pos_android.prro.checkbox.CheckboxPrroClient calls. HTTPS on 127.0.0.1, port 443 for the
// client's fixed address (runs and tests point api.checkbox.ua at 127.0.0.1 with -Djdk.net.hosts.file);
// its TLS key comes from -Djavax.net.ssl.keyStore. It keeps the registers (licence keys), the cashiers and
// their sign-in tokens, each register's shifts, the receipts with the fiscal codes it issues and the
// Z report made when a shift closes, and renders receipt and report text from them. A wrong licence key,
// login, password or PIN is refused.
package checkboxserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CheckboxServer implements AutoCloseable {
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
    private static final Pattern ITEM = Pattern.compile("/api/v1/(shifts|receipts|reports)/([A-Za-z0-9._:-]+)(/text)?");

    static class Refused extends Exception {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static class Register {
        String licenseKey, id, fiscalNumber, number, title, address;
        Shift current;
        long shiftSerial, docSerial;
        final List<Shift> closed = new ArrayList<>();
    }

    static class Cashier {
        String id, login, password, pin, fullName, nin;
    }

    static class Tax {
        String id, symbol, label;
        double rate;
        int code;
    }

    static class Totals {
        long sellCount, sellSum, returnCount, returnSum;
        final Map<String, long[]> payments = new TreeMap<>(); // label -> {sells, returns}
        final Map<String, long[]> taxes = new TreeMap<>(); // symbol -> {sells, returns}
    }

    static class Shift {
        String id, status, openedAt, closedAt;
        long serial;
        Register register;
        Cashier cashier;
        final Totals totals = new Totals();
        Report zReport;
    }

    static class Report {
        String id, fiscalCode, text;
        long serial;
        Shift shift;
    }

    static class Receipt {
        String id, fiscalCode, fiscalDate, text;
        long serial;
    }

    private final String orgId = UUID.randomUUID().toString();
    private final String orgTitle, orgEdrpou;
    private final Map<String, Register> registers = new HashMap<>();
    private final List<Cashier> cashiers = new ArrayList<>();
    private final List<Tax> taxes = new ArrayList<>();
    private final Map<String, Cashier> tokens = new HashMap<>();
    private final Map<String, Shift> shifts = new HashMap<>();
    private final Map<String, Receipt> receipts = new LinkedHashMap<>(); // by id
    private final Map<String, Report> reports = new HashMap<>();
    private long lastFiscalCode = 100000000L;
    private final HttpsServer server;

    /** Serves the organisation's registers and cashiers on 127.0.0.1:port. */
    public CheckboxServer(int port, String orgTitle, String orgEdrpou) throws Exception {
        this.orgTitle = orgTitle;
        this.orgEdrpou = orgEdrpou;
        KeyStore ks = KeyStore.getInstance("PKCS12");
        char[] pass = System.getProperty("javax.net.ssl.keyStorePassword", "").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, pass);
        SSLContext tls = SSLContext.getInstance("TLS"); // the first provider's: Conscrypt under Robolectric
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void addRegister(String licenseKey, String fiscalNumber, String number, String title, String address) {
        Register r = new Register();
        r.licenseKey = licenseKey;
        r.id = UUID.randomUUID().toString();
        r.fiscalNumber = fiscalNumber;
        r.number = number;
        r.title = title;
        r.address = address;
        registers.put(licenseKey, r);
    }

    public synchronized void addCashier(String login, String password, String pin, String fullName, String nin) {
        Cashier c = new Cashier();
        c.id = UUID.randomUUID().toString();
        c.login = login;
        c.password = password;
        c.pin = pin;
        c.fullName = fullName;
        c.nin = nin;
        cashiers.add(c);
    }

    public synchronized void addTax(int code, String symbol, String label, double rate) {
        Tax t = new Tax();
        t.id = UUID.randomUUID().toString();
        t.code = code;
        t.symbol = symbol;
        t.label = label;
        t.rate = rate;
        taxes.add(t);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String body;
        String type = "application/json";
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getQuery();
            String input = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Object answer;
            synchronized (this) {
                answer = answer(method, path, query, input, ex.getRequestHeaders().getFirst("X-License-Key"),
                        ex.getRequestHeaders().getFirst("Authorization"));
            }
            if (answer instanceof String) {
                type = "text/plain";
                body = (String) answer;
            } else {
                body = String.valueOf(answer);
            }
        } catch (Refused e) {
            status = e.status;
            JsonObject o = new JsonObject();
            o.addProperty("message", e.getMessage());
            body = o.toString();
        } catch (RuntimeException e) {
            status = 422;
            JsonObject o = new JsonObject();
            o.addProperty("message", "Невірний запит: " + e);
            body = o.toString();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A JsonElement for JSON replies, a String for text ones. */
    private Object answer(String method, String path, String query, String input, String licenseKey, String authorization) throws Refused {
        Register register = registers.get(licenseKey == null ? "" : licenseKey);
        if (register == null) throw new Refused(403, "Невірний ключ ліцензії каси");
        String route = method + " " + path;
        switch (route) {
            case "POST /api/v1/cashier/signin":
            case "POST /api/v1/cashier/signinPinCode": {
                JsonObject req = JsonParser.parseString(input).getAsJsonObject();
                Cashier found = null;
                for (Cashier c : cashiers) {
                    boolean ok = route.endsWith("PinCode") ? c.pin.equals(str(req, "pin_code"))
                            : c.login.equals(str(req, "login")) && c.password.equals(str(req, "password"));
                    if (ok) found = c;
                }
                if (found == null) throw new Refused(403, route.endsWith("PinCode") ? "Невірний PIN-код касира" : "Невірний логін або пароль");
                String token = UUID.randomUUID().toString().replace("-", "");
                tokens.put(token, found);
                JsonObject o = new JsonObject();
                o.addProperty("type", "bearer");
                o.addProperty("token_type", "bearer");
                o.addProperty("access_token", token);
                return o;
            }
            case "GET /api/v1/cash-registers/info": {
                JsonObject o = new JsonObject();
                o.addProperty("id", register.id);
                o.addProperty("fiscal_number", register.fiscalNumber);
                o.addProperty("number", register.number);
                o.addProperty("title", register.title);
                o.addProperty("address", register.address);
                o.addProperty("organization_id", orgId);
                return o;
            }
            case "GET /api/v1/cash-registers/shifts": {
                JsonArray results = new JsonArray();
                List<Shift> list = new ArrayList<>(register.closed);
                if (query != null && query.contains("desc=true")) java.util.Collections.reverse(list);
                int limit = query != null && query.matches(".*limit=\\d+.*") ? Integer.parseInt(query.replaceAll(".*limit=(\\d+).*", "$1")) : list.size();
                for (Shift s : list.subList(0, Math.min(limit, list.size()))) results.add(shift(s));
                JsonObject o = new JsonObject();
                o.add("results", results);
                return o;
            }
            default:
                break;
        }
        Cashier cashier = tokens.get(authorization == null ? "" : authorization.replaceFirst("^Bearer ", ""));
        if (cashier == null) throw new Refused(401, "Not authenticated");
        switch (route) {
            case "GET /api/v1/cashier/me": {
                JsonObject org = new JsonObject();
                org.addProperty("id", orgId);
                org.addProperty("title", orgTitle);
                org.addProperty("edrpou", orgEdrpou);
                JsonObject o = new JsonObject();
                o.addProperty("id", cashier.id);
                o.addProperty("full_name", cashier.fullName);
                o.addProperty("nin", cashier.nin);
                o.add("organization", org);
                return o;
            }
            case "GET /api/v1/cashier/tax": {
                JsonArray a = new JsonArray();
                for (Tax t : taxes) {
                    JsonObject o = new JsonObject();
                    o.addProperty("id", t.id);
                    o.addProperty("code", t.code);
                    o.addProperty("label", t.label);
                    o.addProperty("symbol", t.symbol);
                    o.addProperty("rate", t.rate);
                    a.add(o);
                }
                return a;
            }
            case "GET /api/v1/cashier/shift":
                return register.current != null && register.current.cashier == cashier ? shift(register.current) : JsonParser.parseString("null");
            case "POST /api/v1/shifts": {
                if (register.current != null) throw new Refused(400, "Зміну на касі вже відкрито");
                Shift s = new Shift();
                s.id = UUID.randomUUID().toString();
                // Here a new shift is OPENED at once; the Checkbox service instead first answers
                // with a CREATED shift and opens it asynchronously, so its clients poll until the
                // status is OPENED.
                s.status = "OPENED";
                s.serial = ++register.shiftSerial;
                s.openedAt = now();
                s.register = register;
                s.cashier = cashier;
                register.current = s;
                shifts.put(s.id, s);
                return shift(s);
            }
            case "POST /api/v1/shifts/close": {
                Shift s = openShift(register, cashier);
                Report z = new Report();
                z.id = UUID.randomUUID().toString();
                z.fiscalCode = nextFiscalCode();
                z.serial = ++register.docSerial;
                z.shift = s;
                // Here the close finishes at once, with CLOSED and the Z report; the Checkbox
                // service instead answers with a CLOSING shift and closes it asynchronously.
                s.status = "CLOSED";
                s.closedAt = now();
                s.zReport = z;
                z.text = zReportText(s);
                reports.put(z.id, z);
                register.current = null;
                register.closed.add(s);
                return shift(s);
            }
            case "GET /api/v1/receipts/search": {
                JsonArray results = new JsonArray();
                for (Receipt r : receipts.values())
                    if (query != null && query.matches("(.*&)?fiscal_code=" + Pattern.quote(r.fiscalCode) + "(&.*)?")) results.add(receipt(r));
                JsonObject o = new JsonObject();
                o.add("results", results);
                return o;
            }
            case "POST /api/v1/receipts/sell":
                return receipt(sell(register, cashier, JsonParser.parseString(input).getAsJsonObject()));
            default:
                break;
        }
        Matcher m = ITEM.matcher(path);
        if (!"GET".equals(method) || !m.matches()) throw new Refused(404, "Not Found");
        boolean text = m.group(3) != null;
        if ("shifts".equals(m.group(1)) && !text) {
            Shift s = shifts.get(m.group(2));
            if (s == null || s.register != register) throw new Refused(404, "Зміну не знайдено");
            return shift(s);
        }
        if ("receipts".equals(m.group(1))) {
            Receipt r = receipts.get(m.group(2));
            if (r == null) throw new Refused(404, "Чек не знайдено");
            return text ? r.text : receipt(r);
        }
        Report r = reports.get(m.group(2));
        if (r == null || !text) throw new Refused(404, "Звіт не знайдено");
        return r.text;
    }

    private static Shift openShift(Register register, Cashier cashier) throws Refused {
        if (register.current == null || register.current.cashier != cashier) throw new Refused(400, "Зміну не відкрито");
        return register.current;
    }

    /** Checks and fiscalises a sale or a return of the open shift. */
    private Receipt sell(Register register, Cashier cashier, JsonObject req) throws Refused {
        Shift s = openShift(register, cashier);
        String id = str(req, "id");
        if (id.isEmpty() || receipts.containsKey(id)) throw new Refused(400, "Чек з ідентифікатором " + id + " вже існує або ідентифікатор порожній");
        JsonArray goods = req.getAsJsonArray("goods");
        JsonArray payments = req.getAsJsonArray("payments");
        if (goods == null || goods.size() == 0 || payments == null || payments.size() == 0) throw new Refused(422, "Чек без товарів або оплат");
        String related = str(req, "related_receipt_id");
        if (!related.isEmpty() && !receipts.containsKey(related)) throw new Refused(400, "Початковий чек не знайдено");
        StringBuilder t = new StringBuilder();
        t.append(center(orgTitle)).append(center(register.title)).append(center(register.address))
                .append(center("ЄДРПОУ " + orgEdrpou)).append(line("Касир", cashier.fullName));
        long total = 0;
        Boolean isReturn = null;
        Map<String, Long> taxSums = new TreeMap<>();
        for (JsonElement e : goods) {
            JsonObject w = e.getAsJsonObject();
            JsonObject good = w.getAsJsonObject("good");
            long qty = w.get("quantity").getAsLong();
            long price = good.get("price").getAsLong();
            boolean ret = w.has("is_return") && w.get("is_return").getAsBoolean();
            if (isReturn != null && isReturn != ret) throw new Refused(422, "Продаж і повернення в одному чеку");
            isReturn = ret;
            if (qty <= 0 || price < 0) throw new Refused(422, "Невірна кількість або ціна");
            long sum = Math.round(price * qty / 1000d);
            if (w.has("discounts")) for (JsonElement d : w.getAsJsonArray("discounts")) sum -= d.getAsJsonObject().get("value").getAsLong();
            if (sum < 0) throw new Refused(422, "Знижка більша за суму товару");
            StringBuilder letters = new StringBuilder();
            if (good.has("tax")) for (JsonElement te : good.getAsJsonArray("tax")) {
                Tax tax = tax(te.getAsString());
                letters.append(tax.symbol);
                taxSums.merge(tax.symbol, Math.round(sum * tax.rate / (100 + tax.rate)), Long::sum);
            }
            t.append(String.format(Locale.US, "%.3f x %.2f\n", qty / 1000d, price / 100d))
                    .append(line(str(good, "name"), money(sum) + " " + letters));
            total += sum;
        }
        long paid = 0;
        Map<String, Long> pays = new LinkedHashMap<>();
        for (JsonElement e : payments) {
            JsonObject p = e.getAsJsonObject();
            long v = p.get("value").getAsLong();
            if (v <= 0) throw new Refused(422, "Невірна сума оплати");
            String label = str(p, "label").isEmpty() ? str(p, "type") : str(p, "label");
            pays.merge(label, v, Long::sum);
            paid += v;
        }
        if (paid != total) throw new Refused(422, "Сума оплат " + money(paid) + " не дорівнює сумі чека " + money(total));
        if (isReturn && related.isEmpty()) throw new Refused(422, "Для повернення потрібен початковий чек");
        Totals tot = s.totals;
        int k = isReturn ? 1 : 0;
        if (isReturn) {
            tot.returnCount++;
            tot.returnSum += total;
        } else {
            tot.sellCount++;
            tot.sellSum += total;
        }
        t.append("-".repeat(42)).append('\n').append(line(isReturn ? "СУМА ПОВЕРНЕННЯ" : "СУМА", money(total)));
        for (Map.Entry<String, Long> p : pays.entrySet()) {
            t.append(line(p.getKey(), money(p.getValue())));
            tot.payments.computeIfAbsent(p.getKey(), x -> new long[2])[k] += p.getValue();
        }
        for (Map.Entry<String, Long> x : taxSums.entrySet()) {
            t.append(line("ПДВ " + x.getKey(), money(x.getValue())));
            tot.taxes.computeIfAbsent(x.getKey(), y -> new long[2])[k] += x.getValue();
        }
        Receipt r = new Receipt();
        r.id = id;
        r.fiscalCode = nextFiscalCode();
        r.serial = ++register.docSerial;
        r.fiscalDate = now();
        t.append(line("ЧЕК № " + r.serial, r.fiscalDate.substring(0, 19).replace('T', ' ')))
                .append(line("ФН чека", r.fiscalCode)).append(line("ФН ПРРО", register.fiscalNumber));
        r.text = t.toString();
        receipts.put(r.id, r);
        return r;
    }

    private Tax tax(String key) throws Refused {
        for (Tax t : taxes) if (t.id.equals(key) || String.valueOf(t.code).equals(key) || t.symbol.equals(key)) return t;
        throw new Refused(422, "Невідома податкова ставка " + key);
    }

    private String zReportText(Shift s) {
        Totals t = s.totals;
        StringBuilder b = new StringBuilder();
        b.append(center(orgTitle)).append(center(s.register.title)).append(center("Z-ЗВІТ № " + s.zReport.serial))
                .append(line("Зміна", String.valueOf(s.serial))).append(line("Касир", s.cashier.fullName))
                .append(line("Відкрито", s.openedAt.substring(0, 19).replace('T', ' ')))
                .append(line("Закрито", s.closedAt.substring(0, 19).replace('T', ' ')))
                .append(line("Чеків продажу", String.valueOf(t.sellCount))).append(line("Продажі", money(t.sellSum)))
                .append(line("Чеків повернення", String.valueOf(t.returnCount))).append(line("Повернення", money(t.returnSum)));
        for (Map.Entry<String, long[]> p : t.payments.entrySet())
            b.append(line(p.getKey() + " (продаж/повернення)", money(p.getValue()[0]) + "/" + money(p.getValue()[1])));
        for (Map.Entry<String, long[]> x : t.taxes.entrySet())
            b.append(line("ПДВ " + x.getKey() + " (продаж/повернення)", money(x.getValue()[0]) + "/" + money(x.getValue()[1])));
        return b.append(line("ФН звіту", s.zReport.fiscalCode)).append(line("ФН ПРРО", s.register.fiscalNumber)).toString();
    }

    private JsonObject shift(Shift s) {
        JsonObject o = new JsonObject();
        o.addProperty("id", s.id);
        o.addProperty("serial", s.serial);
        o.addProperty("status", s.status);
        o.addProperty("opened_at", s.openedAt);
        o.addProperty("closed_at", s.closedAt);
        if (s.zReport != null) {
            JsonObject z = new JsonObject();
            z.addProperty("id", s.zReport.id);
            z.addProperty("shift_id", s.id);
            z.addProperty("serial", s.zReport.serial);
            z.addProperty("fiscal_code", s.zReport.fiscalCode);
            z.addProperty("is_z_report", true);
            z.addProperty("sell_receipts_count", s.totals.sellCount);
            z.addProperty("return_receipts_count", s.totals.returnCount);
            o.add("z_report", z);
        }
        return o;
    }

    private static JsonObject receipt(Receipt r) {
        JsonObject o = new JsonObject();
        o.addProperty("id", r.id);
        // Every receipt is reported DONE here, fiscalised during the request itself; the Checkbox
        // service instead creates a receipt as CREATED and fiscalises it asynchronously, so it
        // reaches DONE only later.
        o.addProperty("status", "DONE");
        o.addProperty("fiscal_code", r.fiscalCode);
        o.addProperty("serial", r.serial);
        o.addProperty("fiscal_date", r.fiscalDate);
        o.addProperty("tax_url", "https://cabinet.tax.gov.ua/cashregs/check");
        o.addProperty("is_created_offline", false);
        return o;
    }

    private String nextFiscalCode() {
        return "CB" + (++lastFiscalCode);
    }

    private static String now() {
        return ZonedDateTime.now(ZoneId.of("Europe/Kiev")).truncatedTo(ChronoUnit.MILLIS).format(ISO);
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static String money(long cents) {
        return String.format(Locale.US, "%.2f", cents / 100d);
    }

    private static String center(String s) {
        return " ".repeat(Math.max(0, (42 - s.length()) / 2)) + s + "\n";
    }

    private static String line(String left, String right) {
        return left + " ".repeat(Math.max(1, 42 - left.length() - right.length())) + right + "\n";
    }
}
