/*
 * Talks to the Checkbox fiscal register HTTPS API directly over HttpsURLConnection. It covers
 * settings validation, cashier sign-in, opening and closing shifts, fiscalizing receipts and
 * fetching printed receipt and report text. Every network call goes through requestJson and
 * request, which add the license key header and, for authenticated calls, a bearer token. That
 * token comes from ensureAuthenticated and is shared across instances through a static cache keyed
 * by a SHA-256 of the credentials. Slow server operations are polled with a 250 ms sleep and a
 * fixed attempt limit. createReceipt looks up the caller-chosen receipt id before posting and
 * again after a failed post, so repeating a call with the same id returns the existing receipt
 * instead of posting a second one.
 */
package com.zenratra.pos_android.prro.checkbox;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.lang3.StringUtils;

/**
 * HTTPS client for the public Checkbox Ukraine API without an external SDK.
 *
 * Cashier tokens are cached in memory per credential hash for a limited time.
 */
public final class CheckboxPrroClient {
    /**
     * Each request path is appended to this root, so every path passed to request starts with "/".
     */
    private static final String API_ROOT = "https://api.checkbox.ua";
    /**
     * These limits apply to a single HTTP call. A polling loop makes many calls, so its total time
     * can far exceed them.
     */
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 30000;
    /**
     * Enforced in readBody: 8 * 1024 * 1024 = 8,388,608 bytes.
     */
    private static final int MAX_RESPONSE_BYTES = 8 * 1024 * 1024;
    /**
     * 25 * 60 * 1000 = 1,500,000 ms. A cached token older than this is not reused, and
     * ensureAuthenticated signs in again.
     */
    private static final long TOKEN_TTL_MS = 25L * 60L * 1000L;
    /**
     * Static, so all client instances in the process share tokens. Keys are hex SHA-256 digests
     * from authenticationCacheKey, not the raw credentials, and ConcurrentHashMap allows
     * concurrent get, put and remove.
     */
    private static final Map<String, CachedToken> TOKEN_CACHE = new ConcurrentHashMap<>();

    private final Gson gson = new Gson();
    private final Settings settings;
    /**
     * Bearer token of this instance. ensureAuthenticated fills it from the cache or a fresh
     * sign-in, and request clears it after a 401.
     */
    private String token;

    /**
     * Filled by the caller before any call. Login and password are used unless authMode is "pin".
     */
    public static final class Settings {
        public String licenseKey;
        public String authMode = "login";
        public String login;
        public String password;
        public String pin;

        public boolean isPinAuth() {
            // trimToEmpty makes a null authMode count as login mode, and equalsIgnoreCase accepts
            // " PIN " as PIN mode.
            return "pin".equalsIgnoreCase(StringUtils.trimToEmpty(authMode));
        }
    }

    public static class CheckboxException extends Exception {
        public CheckboxException(String message) {
            super(message);
        }

        public CheckboxException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Carries the HTTP status so callers such as tryGetReceipt and getCurrentShift can treat 404
     * as "absent" and rethrow any other status.
     */
    public static final class HttpStatusException extends CheckboxException {
        public final int statusCode;

        HttpStatusException(int statusCode, String message) {
            super(message);
            this.statusCode = statusCode;
        }
    }

    /**
     * Register fields come from the cash register info call, cashier and organization fields from
     * the cashier profile, and taxes from the cashier tax list. Missing values are "" rather than
     * null.
     */
    public static final class VerificationResult {
        public final List<TaxOption> taxes = new ArrayList<>();
        public String cashierName;
        public String cashierNin;
        public String organizationId;
        public String organizationTitle;
        public String organizationEdrpou;
        public String registerTitle;
        public String registerNumber;
        public String registerFiscalNumber;
        public String registerAddress;
        public String registerOrganizationId;
    }

    public static final class TaxOption {
        public String id;
        public String symbol;
        public String label;
        public double rate;
        public int code;

        @Override
        public String toString() {
            // Example: label "VAT", symbol "A", rate 20.0, code 1 gives "VAT A — 20%, код 1". With
            // a blank label, the symbol stands alone with no leading space. The %% in the format
            // prints a single percent sign.
            String prefix = StringUtils.trimToEmpty(label);
            if (StringUtils.isNotBlank(symbol)) {
                prefix += (prefix.isEmpty() ? "" : " ") + symbol;
            }
            return String.format(Locale.US, "%s — %s%%, код %d", prefix, trimRate(rate), code);
        }

        private static String trimRate(double value) {
            // A whole rate prints without ".0": 20.0 becomes "20", while 7.5 stays "7.5".
            if (value == Math.rint(value)) return String.valueOf((long) value);
            return String.valueOf(value);
        }
    }

    /**
     * Amounts are in cents. The id is sent as the receipt "id" and used for lookups, so it must
     * pass urlPart. A non-blank relatedFiscalCode is resolved to related_receipt_id before
     * posting.
     */
    public static final class ReceiptRequest {
        public String id;
        public String cashierName;
        public String localCheckNumber;
        public String relatedFiscalCode;
        public boolean rounding;
        public final List<ReceiptItem> items = new ArrayList<>();
        public final List<ReceiptPayment> payments = new ArrayList<>();
    }

    /**
     * quantityThousandths 1500 means 1.5 units. buildReceiptJson turns a totalCents below price
     * times quantity into a discount.
     */
    public static final class ReceiptItem {
        public String code;
        public String name;
        public long quantityThousandths;
        public long priceCents;
        public long totalCents;
        public boolean isReturn;
        public String uktzed;
        public final List<String> taxes = new ArrayList<>();
        public final List<String> exciseBarcodes = new ArrayList<>();
    }

    /**
     * The code is sent only for cashless payments. buildReceiptJson drops payments with a value of
     * zero.
     */
    public static final class ReceiptPayment {
        public int code = 1;
        public String label;
        public boolean cashless;
        public long valueCents;
    }

    /**
     * completeReceipt fills text afterwards. It stays null when the printed form cannot be
     * fetched.
     */
    public static final class ReceiptResult {
        public String id;
        public String status;
        public String fiscalCode;
        public String serial;
        public String fiscalDate;
        public String taxUrl;
        public String text;
        public boolean createdOffline;
    }

    /**
     * Means the POST failed and the follow-up lookup by id also failed, so it is unknown whether
     * the server accepted the receipt. Calling createReceipt again with the same id resolves this
     * through its initial lookup.
     */
    public static final class UnknownReceiptStateException extends CheckboxException {
        public UnknownReceiptStateException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static final class ShiftResult {
        public String id;
        public String status;
        public String serial;
        public String openedAt;
        public ReportResult zReport;

        /**
         * Stands for "no current shift". Only status is set; id and the other fields stay null.
         */
        static ShiftResult closed() {
            ShiftResult result = new ShiftResult();
            result.status = "CLOSED";
            return result;
        }
    }

    public static final class ReportResult {
        public String id;
        public String shiftId;
        public String fiscalCode;
        public String serial;
        public boolean isZReport;
        public String text;
    }

    private static final class CachedToken {
        final String value;
        final long createdAt;

        /**
         * createdAt is the local time in milliseconds taken just before sign-in, and
         * ensureAuthenticated compares it against TOKEN_TTL_MS.
         */
        CachedToken(String value, long createdAt) {
            this.value = value;
            this.createdAt = createdAt;
        }
    }

    private static final class HttpResult {
        final int statusCode;
        final String body;

        HttpResult(int statusCode, String body) {
            this.statusCode = statusCode;
            this.body = body;
        }
    }

    public CheckboxPrroClient(Settings settings) {
        this.settings = settings;
    }

    /**
     * Checks only the local settings, not the server. It needs a license key plus either a PIN in
     * PIN mode or both login and password otherwise. A null Settings fails on the first check.
     */
    public void validateSettings() throws CheckboxException {
        if (settings == null || StringUtils.isBlank(settings.licenseKey)) {
            throw new CheckboxException("Вкажіть ключ ліцензії каси Checkbox.");
        }
        if (settings.isPinAuth()) {
            if (StringUtils.isBlank(settings.pin)) {
                throw new CheckboxException("Вкажіть PIN-код касира Checkbox.");
            }
        } else if (StringUtils.isBlank(settings.login) || StringUtils.isBlank(settings.password)) {
            throw new CheckboxException("Вкажіть логін і пароль касира Checkbox.");
        }
    }

    /**
     * Fetches the register info with only the license key header, then signs in and fetches the
     * cashier profile and tax list. It fails when the register and the cashier both name an
     * organization and those ids differ (case-insensitive); a blank id on either side skips the
     * check.
     */
    public VerificationResult verify() throws Exception {
        validateSettings();
        // getAsJsonObject throws IllegalStateException if the server returns something other than
        // a JSON object.
        JsonObject register = requestJson("GET", "/api/v1/cash-registers/info", null, false).getAsJsonObject();
        // Called explicitly so an expired cached token is replaced up front. request signs in on
        // its own only when token is blank.
        ensureAuthenticated();
        JsonObject cashier = requestJson("GET", "/api/v1/cashier/me", null, true).getAsJsonObject();
        JsonArray taxes = requestJson("GET", "/api/v1/cashier/tax", null, true).getAsJsonArray();

        VerificationResult result = new VerificationResult();
        result.registerTitle = string(register, "title");
        result.registerNumber = string(register, "number");
        result.registerFiscalNumber = string(register, "fiscal_number");
        result.registerAddress = string(register, "address");
        result.registerOrganizationId = string(register, "organization_id");
        result.cashierName = string(cashier, "full_name");
        result.cashierNin = string(cashier, "nin");

        JsonObject organization = object(cashier, "organization");
        if (organization != null) {
            result.organizationId = string(organization, "id");
            result.organizationTitle = string(organization, "title");
            result.organizationEdrpou = string(organization, "edrpou");
        }
        if (StringUtils.isNotBlank(result.registerOrganizationId)
                && StringUtils.isNotBlank(result.organizationId)
                && !result.registerOrganizationId.equalsIgnoreCase(result.organizationId)) {
            throw new CheckboxException("Каса і касир належать різним організаціям Checkbox.");
        }

        for (JsonElement element : taxes) {
            // Non-object entries and taxes without an id are skipped. A missing or non-numeric
            // rate or code becomes 0.
            if (!element.isJsonObject()) continue;
            JsonObject taxObject = element.getAsJsonObject();
            String id = string(taxObject, "id");
            if (StringUtils.isBlank(id)) continue;
            TaxOption tax = new TaxOption();
            tax.id = id;
            tax.label = string(taxObject, "label");
            tax.symbol = string(taxObject, "symbol");
            tax.rate = number(taxObject, "rate", 0);
            tax.code = (int) number(taxObject, "code", 0);
            result.taxes.add(tax);
        }
        return result;
    }

    /**
     * Treats an empty body, the literal "null", "{}" or a 404 as no open shift and returns
     * ShiftResult.closed(). Any other error status propagates.
     */
    public ShiftResult getCurrentShift() throws Exception {
        ensureAuthenticated();
        try {
            // request is used instead of requestJson so the empty and "null" bodies can be checked
            // before parsing.
            String body = StringUtils.trimToEmpty(request("GET", "/api/v1/cashier/shift", null, true, true).body);
            if (body.isEmpty() || "null".equals(body) || "{}".equals(body)) return ShiftResult.closed();
            return parseShift(parseObject(body, "Некоректна відповідь стану зміни Checkbox."));
        } catch (HttpStatusException e) {
            if (e.statusCode == 404) return ShiftResult.closed();
            throw e;
        }
    }

    /**
     * A shift still in OPENING or CREATED with an id is first waited for. If it ends in any state
     * other than OPENED, or its status is anything else, a new shift is opened. A timeout in
     * waitForShift propagates instead of falling through to openShift.
     */
    public ShiftResult ensureShiftOpened() throws Exception {
        ShiftResult current = getCurrentShift();
        if ("OPENED".equalsIgnoreCase(current.status)) return current;
        if ("OPENING".equalsIgnoreCase(current.status) || "CREATED".equalsIgnoreCase(current.status)) {
            if (StringUtils.isNotBlank(current.id)) {
                current = waitForShift(current.id);
                if ("OPENED".equalsIgnoreCase(current.status)) return current;
            }
        }
        return openShift();
    }

    public ShiftResult openShift() throws Exception {
        ensureAuthenticated();
        // Posts an empty JSON object. If the response is not yet OPENED, the shift is polled by
        // id. A response without an id that is not OPENED fails straight away.
        JsonObject response = requestJson("POST", "/api/v1/shifts", new JsonObject(), true).getAsJsonObject();
        ShiftResult shift = parseShift(response);
        if (!"OPENED".equalsIgnoreCase(shift.status) && StringUtils.isNotBlank(shift.id)) {
            shift = waitForShift(shift.id);
        }
        if (!"OPENED".equalsIgnoreCase(shift.status)) {
            throw new CheckboxException("Checkbox не відкрив зміну. Статус: " + safeStatus(shift.status));
        }
        return shift;
    }

    public ShiftResult closeShift() throws Exception {
        ensureAuthenticated();
        // Same flow as openShift, but it waits for CLOSED. When the closed shift carries a
        // Z-report id, its text is fetched, and failing to fetch it fails the whole call.
        JsonObject response = requestJson("POST", "/api/v1/shifts/close", new JsonObject(), true).getAsJsonObject();
        ShiftResult shift = parseShift(response);
        if (!"CLOSED".equalsIgnoreCase(shift.status) && StringUtils.isNotBlank(shift.id)) {
            shift = waitForShift(shift.id);
        }
        if (!"CLOSED".equalsIgnoreCase(shift.status)) {
            throw new CheckboxException("Checkbox не закрив зміну. Статус: " + safeStatus(shift.status));
        }
        if (shift.zReport != null && StringUtils.isNotBlank(shift.zReport.id)) {
            shift.zReport.text = getReportText(shift.zReport.id);
        }
        return shift;
    }

    /**
     * Steps run in order: validate, sign in, look up the id, ensure a shift is open, resolve the
     * related receipt, then post. Because the lookup comes before the shift check, an existing
     * receipt is returned without opening a shift.
     */
    public ReceiptResult createReceipt(ReceiptRequest request) throws Exception {
        validateReceipt(request);
        ensureAuthenticated();

        // tryGetReceipt passes request.id through urlPart. An id with characters outside
        // [A-Za-z0-9._:-] therefore fails here, before any POST.
        ReceiptResult existing = tryGetReceipt(request.id);
        if (existing != null) return completeReceipt(existing);

        ensureShiftOpened();

        String relatedReceiptId = "";
        // The original receipt is looked up by its fiscal code, and its server id becomes
        // related_receipt_id.
        if (StringUtils.isNotBlank(request.relatedFiscalCode)) {
            ReceiptResult related = findReceiptByFiscalCode(request.relatedFiscalCode);
            relatedReceiptId = related.id;
            if (StringUtils.isBlank(relatedReceiptId)) {
                throw new CheckboxException("Checkbox не повернув ідентифікатор початкового чека для повернення.");
            }
        }

        JsonObject payload = buildReceiptJson(request, relatedReceiptId);
        try {
            // completeReceipt is inside the try. A failure while polling or checking the fiscal
            // code also triggers reconciliation, which runs completeReceipt again on the looked-up
            // receipt.
            ReceiptResult created = parseReceipt(requestJson("POST", "/api/v1/receipts/sell", payload, true).getAsJsonObject());
            return completeReceipt(created);
        } catch (Exception postingError) {
            try {
                // Any exception from this lookup or its completeReceipt becomes
                // UnknownReceiptStateException with the posting error as cause. A 404 (null) means
                // the receipt was not created, so the original error is rethrown.
                ReceiptResult reconciliation = tryGetReceipt(request.id);
                if (reconciliation != null) return completeReceipt(reconciliation);
            } catch (Exception reconciliationError) {
                throw new UnknownReceiptStateException(
                        "Checkbox міг прийняти чек, але перевірити його стан не вдалося. "
                                + "Повторіть цю саму операцію — ідентифікатор чека збережено.",
                        postingError);
            }
            throw postingError;
        }
    }

    public ReceiptResult getReceipt(String receiptId) throws Exception {
        ensureAuthenticated();
        JsonObject response = requestJson("GET", "/api/v1/receipts/" + urlPart(receiptId), null, true).getAsJsonObject();
        return parseReceipt(response);
    }

    /**
     * Only a 404 becomes null. Other HTTP statuses, network errors and an invalid id still throw.
     */
    public ReceiptResult tryGetReceipt(String receiptId) throws Exception {
        try {
            return getReceipt(receiptId);
        } catch (HttpStatusException e) {
            if (e.statusCode == 404) return null;
            throw e;
        }
    }

    public ReceiptResult findReceiptByFiscalCode(String fiscalCode) throws Exception {
        ensureAuthenticated();
        // urlPart validates the fiscal code before it goes into the query string. It also yields
        // the trimmed value that is compared against each result's fiscal_code, which string() has
        // trimmed too.
        String code = urlPart(fiscalCode);
        JsonArray results = array(requestJson("GET", "/api/v1/receipts/search?fiscal_code=" + code, null, true)
                .getAsJsonObject(), "results");
        // Only a receipt whose fiscal code matches exactly is taken; none is an error.
        if (results != null) for (JsonElement result : results) {
            if (result.isJsonObject() && code.equals(string(result.getAsJsonObject(), "fiscal_code"))) {
                return parseReceipt(result.getAsJsonObject());
            }
        }
        throw new CheckboxException("Чек Checkbox із фіскальним номером " + code + " не знайдено.");
    }

    /**
     * Makes up to 8 attempts with 250 ms between them. A blank body and an exception both count as
     * a failed attempt, and after the last attempt the most recent error is thrown.
     */
    public String getReceiptText(String receiptId) throws Exception {
        ensureAuthenticated();
        Exception lastException = null;
        for (int attempt = 0; attempt < 8; attempt++) {
            try {
                // width=42 asks for the printed form at 42 characters per line. removeBom drops a
                // leading U+FEFF so the blank check and callers see plain text.
                String text = removeBom(request("GET", "/api/v1/receipts/" + urlPart(receiptId) + "/text?width=42",
                        null, true, true).body);
                if (StringUtils.isNotBlank(text)) return text;
                lastException = new CheckboxException("Checkbox повернув порожню друковану форму чека.");
            } catch (Exception e) {
                lastException = e;
            }
            shortWait();
        }
        if (lastException != null) throw lastException;
        throw new CheckboxException("Не вдалося отримати друковану форму чека Checkbox.");
    }

    public ReportResult getLatestZReport() throws Exception {
        // Register-level query without the cashier token. desc=true with limit=1 returns only the
        // newest closed shift, and older shifts are never examined.
        JsonObject response = requestJson("GET",
                "/api/v1/cash-registers/shifts?statuses=CLOSED&desc=true&limit=1", null, false).getAsJsonObject();
        JsonArray results = array(response, "results");
        if (results == null || results.size() == 0 || !results.get(0).isJsonObject()) {
            throw new CheckboxException("Закриті зміни Checkbox із Z-звітом ще не знайдені.");
        }
        ShiftResult shift = parseShift(results.get(0).getAsJsonObject());
        // Fails if that newest shift has no report, a report without an id, or a report not
        // flagged is_z_report. Fetching the text then requires cashier sign-in.
        if (shift.zReport == null || StringUtils.isBlank(shift.zReport.id) || !shift.zReport.isZReport) {
            throw new CheckboxException("Остання закрита зміна Checkbox не містить Z-звіту.");
        }
        shift.zReport.text = getReportText(shift.zReport.id);
        return shift.zReport;
    }

    /**
     * Same retry pattern as getReceiptText: 8 attempts 250 ms apart, with blank text treated as a
     * failure.
     */
    public String getReportText(String reportId) throws Exception {
        ensureAuthenticated();
        Exception lastException = null;
        for (int attempt = 0; attempt < 8; attempt++) {
            try {
                String text = removeBom(request("GET", "/api/v1/reports/" + urlPart(reportId) + "/text?width=42",
                        null, true, true).body);
                if (StringUtils.isNotBlank(text)) return text;
                lastException = new CheckboxException("Checkbox повернув порожню друковану форму звіту.");
            } catch (Exception e) {
                lastException = e;
            }
            shortWait();
        }
        if (lastException != null) throw lastException;
        throw new CheckboxException("Не вдалося отримати друковану форму звіту Checkbox.");
    }

    /**
     * A receipt not yet DONE is polled by its id. A DONE receipt without a fiscal code is
     * rejected. The printed text is fetched last.
     */
    private ReceiptResult completeReceipt(ReceiptResult created) throws Exception {
        ReceiptResult result = created;
        if (!"DONE".equalsIgnoreCase(result.status)) {
            result = waitForReceipt(result.id);
        }
        if (StringUtils.isBlank(result.fiscalCode)) {
            throw new CheckboxException("Checkbox завершив чек без фіскального номера.");
        }
        try {
            result.text = getReceiptText(result.id);
        } catch (Exception ignored) {
            // The printed form is optional; the receipt is already fiscalized.
        }
        return result;
    }

    private ReceiptResult waitForReceipt(String receiptId) throws Exception {
        // 80 attempts × 250 ms = 20 s of sleeping, matching the timeout message; the request time
        // comes on top. ERROR, CANCELLED and CANCELLATION stop at once, and StringUtils.upperCase
        // keeps a null status from throwing.
        for (int attempt = 0; attempt < 80; attempt++) {
            ReceiptResult current = getReceipt(receiptId);
            if ("DONE".equalsIgnoreCase(current.status)) return current;
            if (Arrays.asList("ERROR", "CANCELLED", "CANCELLATION").contains(StringUtils.upperCase(current.status))) {
                throw new CheckboxException("Checkbox завершив фіскалізацію зі статусом " + safeStatus(current.status) + ".");
            }
            shortWait();
        }
        throw new CheckboxException("Checkbox не завершив фіскалізацію чека за 20 секунд.");
    }

    private ShiftResult waitForShift(String shiftId) throws Exception {
        // 40 attempts × 250 ms = 10 s of sleeping. It returns on either OPENED or CLOSED, so
        // callers must check which state they got.
        for (int attempt = 0; attempt < 40; attempt++) {
            JsonObject response = requestJson("GET", "/api/v1/shifts/" + urlPart(shiftId), null, true).getAsJsonObject();
            ShiftResult shift = parseShift(response);
            if ("OPENED".equalsIgnoreCase(shift.status) || "CLOSED".equalsIgnoreCase(shift.status)) return shift;
            shortWait();
        }
        throw new CheckboxException("Checkbox не завершив операцію зі зміною за 10 секунд.");
    }

    /**
     * Reuses a cached token that is non-blank and younger than TOKEN_TTL_MS. Otherwise it signs in
     * through the PIN or login endpoint without a bearer token and caches the new token.
     */
    private void ensureAuthenticated() throws Exception {
        validateSettings();
        String cacheKey = authenticationCacheKey();
        CachedToken cached = TOKEN_CACHE.get(cacheKey);
        long now = System.currentTimeMillis();
        // Example: a token cached at t=0 is reused while now - createdAt is at most 1,499,999 ms,
        // and replaced from 1,500,000 ms on.
        if (cached != null && now - cached.createdAt < TOKEN_TTL_MS && StringUtils.isNotBlank(cached.value)) {
            token = cached.value;
            return;
        }

        JsonObject body = new JsonObject();
        String endpoint;
        if (settings.isPinAuth()) {
            endpoint = "/api/v1/cashier/signinPinCode";
            body.addProperty("pin_code", settings.pin);
        } else {
            endpoint = "/api/v1/cashier/signin";
            body.addProperty("login", settings.login);
            body.addProperty("password", settings.password);
        }

        // authenticated=false, so this sign-in never recurses into ensureAuthenticated through
        // request.
        JsonObject response = requestJson("POST", endpoint, body, false).getAsJsonObject();
        token = string(response, "access_token");
        if (StringUtils.isBlank(token)) {
            throw new CheckboxException("Checkbox не повернув токен касира.");
        }
        // Stored only after a non-blank token arrives. Two clients signing in at once both store a
        // token, and the later put wins.
        TOKEN_CACHE.put(cacheKey, new CachedToken(token, now));
    }

    private String authenticationCacheKey() throws Exception {
        // The source is "pin|<pin>" or "login|<login>|<password>", prefixed with "<licenseKey>|".
        // Changing any credential or the license key therefore changes the key, so a token is
        // never reused for other credentials.
        StringBuilder source = new StringBuilder(settings.isPinAuth() ? "pin|" : "login|");
        source.append(settings.isPinAuth() ? settings.pin : settings.login + "|" + settings.password);
        String secret = settings.licenseKey + "|" + source;
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(secret.getBytes(StandardCharsets.UTF_8));
        StringBuilder result = new StringBuilder(digest.length * 2);
        // b & 0xff prints a negative byte such as -1 as "ff". The 32 bytes give a 64-character
        // lower-case hex key.
        for (byte b : digest) result.append(String.format(Locale.US, "%02x", b & 0xff));
        return result.toString();
    }

    private JsonElement requestJson(String method, String path, JsonElement body, boolean authenticated) throws Exception {
        // Always allows one token refresh. A null body sends no request body, which the GET calls
        // rely on.
        HttpResult result = request(method, path, body == null ? null : gson.toJson(body), authenticated, true);
        try {
            return new JsonParser().parse(result.body);
        } catch (Exception e) {
            throw new CheckboxException("Checkbox повернув некоректну JSON-відповідь.", e);
        }
    }

    /**
     * Signs in first when the call needs a token and none is held. Bodies are sent as UTF-8 with a
     * fixed length. Any status outside 200–299 becomes HttpStatusException, except a first 401 on
     * an authenticated call, which signs in again and retries once.
     */
    private HttpResult request(String method, String path, String jsonBody, boolean authenticated,
                               boolean allowTokenRefresh) throws Exception {
        if (authenticated && StringUtils.isBlank(token)) ensureAuthenticated();

        HttpsURLConnection connection = null;
        try {
            URL url = new URL(API_ROOT + path);
            connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json, text/plain, */*");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("X-Client-Name", "ARM20 Android POS");
            connection.setRequestProperty("X-Client-Version", "1");
            connection.setRequestProperty("X-License-Key", settings.licenseKey);
            if (authenticated) connection.setRequestProperty("Authorization", "Bearer " + token);

            if (jsonBody != null) {
                byte[] bytes = jsonBody.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(bytes);
                }
            }

            int statusCode = connection.getResponseCode();
            // Bodies for 3xx responses are read from the input stream, others from the error
            // stream. readBody turns a null error stream into "".
            InputStream stream = statusCode >= 200 && statusCode < 400
                    ? connection.getInputStream() : connection.getErrorStream();
            String responseBody = readBody(stream);
            // Expired token: drop it, sign in again and retry once.
            if (statusCode == 401 && authenticated && allowTokenRefresh) {
                TOKEN_CACHE.remove(authenticationCacheKey());
                token = null;
                ensureAuthenticated();
                // Passing false means a second 401 becomes an HttpStatusException instead of
                // another sign-in loop.
                return request(method, path, jsonBody, true, false);
            }
            if (statusCode < 200 || statusCode >= 300) {
                throw new HttpStatusException(statusCode, apiError(responseBody, statusCode));
            }
            return new HttpResult(statusCode, responseBody);
        } finally {
            // Runs even when reading or the status check throws. The retry opens its own
            // connection, so this one is still disconnected afterwards.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Reads in 8 KB chunks and checks the running total before buffering each chunk, so no more
     * than the cap is kept. The result is decoded as UTF-8 whatever charset the server declares.
     */
    private static String readBody(InputStream stream) throws Exception {
        if (stream == null) return "";
        try (InputStream input = stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int total = 0;
            int read;
            while ((read = input.read(buffer)) >= 0) {
                total += read;
                if (total > MAX_RESPONSE_BYTES) throw new CheckboxException("Відповідь Checkbox перевищує допустимий розмір.");
                output.write(buffer, 0, read);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Prefers "message", then "detail". Example: a 404 with {"detail":"Not found"} gives
     * "Checkbox: Not found". A body that is not JSON, not an object or has neither field falls
     * back to the status text.
     */
    private static String apiError(String body, int statusCode) {
        try {
            JsonElement element = new JsonParser().parse(body);
            if (element.isJsonObject()) {
                JsonObject object = element.getAsJsonObject();
                String message = string(object, "message");
                if (StringUtils.isBlank(message)) message = string(object, "detail");
                if (StringUtils.isNotBlank(message)) return "Checkbox: " + message;
            }
        } catch (Exception ignored) {
            // Use the HTTP status below.
        }
        return "Checkbox повернув HTTP " + statusCode + ".";
    }

    /**
     * Static and free of network calls, so a payload can be built and inspected on its own.
     * Optional fields are left out when blank or false, and each item becomes a wrapper holding
     * good, quantity, is_return and optional discounts.
     */
    public static JsonObject buildReceiptJson(ReceiptRequest request, String relatedReceiptId) {
        JsonObject root = new JsonObject();
        root.addProperty("id", request.id);
        if (StringUtils.isNotBlank(request.cashierName)) root.addProperty("cashier_name", request.cashierName);
        if (StringUtils.isNotBlank(relatedReceiptId)) root.addProperty("related_receipt_id", relatedReceiptId);
        if (request.rounding) root.addProperty("rounding", true);

        JsonObject context = new JsonObject();
        // The local check number travels in the receipt context. It is added even when null, and
        // Gson then drops it when serializing.
        context.addProperty("arm20_check", request.localCheckNumber);
        root.add("context", context);

        JsonArray goods = new JsonArray();
        for (ReceiptItem item : request.items) {
            JsonObject wrapper = new JsonObject();
            JsonObject good = new JsonObject();
            good.addProperty("code", item.code);
            good.addProperty("name", item.name);
            good.addProperty("price", item.priceCents);
            if (StringUtils.isNotBlank(item.uktzed)) good.addProperty("uktzed", item.uktzed);

            if (!item.taxes.isEmpty()) {
                JsonArray taxes = new JsonArray();
                for (String tax : item.taxes) taxes.add(tax);
                good.add("tax", taxes);
            }
            if (!item.exciseBarcodes.isEmpty()) {
                JsonArray barcodes = new JsonArray();
                for (String barcode : item.exciseBarcodes) barcodes.add(barcode);
                good.add("excise_barcodes", barcodes);
            }

            wrapper.add("good", good);
            wrapper.addProperty("quantity", item.quantityThousandths);
            wrapper.addProperty("is_return", item.isReturn);

            // Difference between catalog price * quantity and the line total is sent as a discount.
            long catalogTotal = Math.round(item.priceCents * item.quantityThousandths / 1000d);
            long discount = Math.max(0, catalogTotal - item.totalCents);
            if (discount > 0) {
                JsonArray discounts = new JsonArray();
                JsonObject discount1 = new JsonObject();
                discount1.addProperty("type", "DISCOUNT");
                discount1.addProperty("mode", "VALUE");
                discount1.addProperty("value", discount);
                discount1.addProperty("name", "ARM20");
                discounts.add(discount1);
                wrapper.add("discounts", discounts);
            }
            goods.add(wrapper);
        }
        root.add("goods", goods);

        JsonArray payments = new JsonArray();
        for (ReceiptPayment payment : request.payments) {
            // Zero-value payments are left out of the payload. They add nothing to the total
            // checked by validateReceipt.
            if (payment.valueCents == 0) continue;
            JsonObject item = new JsonObject();
            item.addProperty("type", payment.cashless ? "CASHLESS" : "CASH");
            item.addProperty("value", payment.valueCents);
            // A blank label is replaced with a default chosen by cash or cashless.
            item.addProperty("label", StringUtils.defaultIfBlank(payment.label,
                    payment.cashless ? "Картка" : "Готівка"));
            if (payment.cashless) item.addProperty("code", payment.code);
            payments.add(item);
        }
        root.add("payments", payments);
        return root;
    }

    /** Builds a name-based (version 5 style) UUID from the SHA-256 of the seed. */
    public static String deterministicReceiptId(String stableSeed) throws Exception {
        // The same seed always gives the same id, so a repeated sale with the same seed hits the
        // existing-receipt lookup in createReceipt. The UUID uses the first 16 of the 32 digest
        // bytes.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(stableSeed.getBytes(StandardCharsets.UTF_8));
        byte[] bytes = Arrays.copyOf(digest, 16);
        // Keeps the low nibble and sets the version nibble to 5. Example: 0xAB becomes 0x0B | 0x50
        // = 0x5B.
        bytes[6] = (byte) ((bytes[6] & 0x0f) | 0x50);
        // Keeps the low 6 bits and sets the variant bits to binary 10. Example: 0xFF becomes 0x3F
        // | 0x80 = 0xBF.
        bytes[8] = (byte) ((bytes[8] & 0x3f) | 0x80);
        long high = 0;
        long low = 0;
        // Packs bytes 0–7 into high and bytes 8–15 into low, big-endian. The & 0xffL stops sign
        // extension from smearing a negative byte across the long.
        for (int i = 0; i < 8; i++) {
            high = (high << 8) | (bytes[i] & 0xffL);
            low = (low << 8) | (bytes[i + 8] & 0xffL);
        }
        return new UUID(high, low).toString();
    }

    /**
     * Requires a non-blank id, at least one item and at least one payment. Quantities must be
     * positive and prices and totals non-negative. Item totals must equal payment values exactly
     * in cents: items 1500 + 500 match payments 1000 + 1000, but 1999 in payments fails.
     */
    private static void validateReceipt(ReceiptRequest request) throws CheckboxException {
        if (request == null || StringUtils.isBlank(request.id) || request.items.isEmpty() || request.payments.isEmpty()) {
            throw new CheckboxException("Не заповнені обов'язкові дані чека Checkbox.");
        }
        long goodsTotal = 0;
        long paymentTotal = 0;
        for (ReceiptItem item : request.items) {
            if (item.quantityThousandths <= 0 || item.priceCents < 0 || item.totalCents < 0) {
                throw new CheckboxException("Некоректна ціна або кількість у чеку Checkbox.");
            }
            goodsTotal += item.totalCents;
        }
        for (ReceiptPayment payment : request.payments) paymentTotal += payment.valueCents;
        if (goodsTotal != paymentTotal) {
            throw new CheckboxException("Сума товарів Checkbox (" + goodsTotal
                    + ") не дорівнює сумі оплат (" + paymentTotal + ") у копійках.");
        }
    }

    /**
     * Missing fields become "" through string(). Only the id is mandatory, since later polling and
     * text fetches need it.
     */
    private static ReceiptResult parseReceipt(JsonObject object) throws CheckboxException {
        ReceiptResult result = new ReceiptResult();
        result.id = string(object, "id");
        result.fiscalCode = string(object, "fiscal_code");
        result.serial = string(object, "serial");
        result.status = string(object, "status");
        result.fiscalDate = string(object, "fiscal_date");
        result.taxUrl = string(object, "tax_url");
        result.createdOffline = bool(object, "is_created_offline", false);
        if (StringUtils.isBlank(result.id)) throw new CheckboxException("Некоректна відповідь чека Checkbox.");
        return result;
    }

    /**
     * Status is mandatory because every caller branches on it. z_report is parsed only when it is
     * a JSON object.
     */
    private static ShiftResult parseShift(JsonObject object) throws CheckboxException {
        ShiftResult shift = new ShiftResult();
        shift.id = string(object, "id");
        shift.status = string(object, "status");
        shift.serial = string(object, "serial");
        shift.openedAt = string(object, "opened_at");
        JsonObject report = object(object, "z_report");
        if (report != null) shift.zReport = parseReport(report);
        if (StringUtils.isBlank(shift.status)) throw new CheckboxException("Некоректна відповідь стану зміни Checkbox.");
        return shift;
    }

    private static ReportResult parseReport(JsonObject object) {
        ReportResult report = new ReportResult();
        report.id = string(object, "id");
        report.shiftId = string(object, "shift_id");
        report.fiscalCode = string(object, "fiscal_code");
        report.serial = string(object, "serial");
        report.isZReport = bool(object, "is_z_report", false);
        return report;
    }

    /**
     * A parse failure and a non-object result both raise the same CheckboxException with the
     * caller's message.
     */
    private static JsonObject parseObject(String body, String message) throws CheckboxException {
        try {
            JsonElement element = new JsonParser().parse(body);
            if (element.isJsonObject()) return element.getAsJsonObject();
        } catch (Exception ignored) {
            // Throw a stable domain error below.
        }
        throw new CheckboxException(message);
    }

    /**
     * A missing or JSON null field gives "", and so does any value getAsString rejects, such as an
     * object. Numbers come back as their text, and every result is trimmed.
     */
    private static String string(JsonObject object, String name) {
        try {
            JsonElement value = object.get(name);
            return value == null || value.isJsonNull() ? "" : StringUtils.trimToEmpty(value.getAsString());
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Falls back on a missing, null or non-numeric value instead of throwing.
     */
    private static double number(JsonObject object, String name, double fallback) {
        try {
            JsonElement value = object.get(name);
            return value == null || value.isJsonNull() ? fallback : value.getAsDouble();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Falls back on a missing, null or unconvertible value instead of throwing.
     */
    private static boolean bool(JsonObject object, String name, boolean fallback) {
        try {
            JsonElement value = object.get(name);
            return value == null || value.isJsonNull() ? fallback : value.getAsBoolean();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Returns null unless the field exists and holds an object. The array helper below follows the
     * same rule for arrays.
     */
    private static JsonObject object(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
    }

    private static JsonArray array(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : null;
    }

    /**
     * Trims, then allows only letters, digits, dot, underscore, colon and hyphen. Slashes, "?",
     * "&" and spaces therefore never reach a path or query string; a standard UUID passes.
     */
    private static String urlPart(String value) throws CheckboxException {
        String result = StringUtils.trimToEmpty(value);
        if (result.isEmpty() || !result.matches("[A-Za-z0-9._:-]+")) {
            throw new CheckboxException("Некоректний ідентифікатор Checkbox.");
        }
        return result;
    }

    private static String removeBom(String value) {
        // null and "" come back unchanged, and only a single leading U+FEFF is removed.
        return value == null || value.isEmpty() || value.charAt(0) != '\uFEFF' ? value : value.substring(1);
    }

    private static String safeStatus(String status) {
        // A blank or null status is shown as a fixed placeholder word in error messages.
        return StringUtils.defaultIfBlank(status, "невідомий");
    }

    private static void shortWait() throws InterruptedException {
        // Every polling loop uses this 250 ms pause. InterruptedException is not caught, so an
        // interrupt ends the loop at once.
        Thread.sleep(250);
    }
}
