package com.zenratra.pos_android.async;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import com.zenratra.pos_android.R;
import com.zenratra.pos_android.util.MyAsyncTaskResult;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Асинхронная задача для работы с PRRO API
 */
public class AsyncPrro extends AsyncTask<Object, Integer, MyAsyncTaskResult> {

    /**
     * Charset for decoding Base64 document payloads of every PRRO version except "Visualization",
     * which is decoded as UTF-8.
     */
    private String charSetName = "windows-1251";
    AsyncListener mListener;

    /**
     * Разобранные итоги Z-отчёта
     */
    private static class ParsedZReport {
        String error;
        boolean ok;
        String orderDate;
        double retCard;
        double retCash;
        int retOrders;
        double retSum;
        double salesCard;
        double salesCash;
        int salesOrders;
        double salesSum;
        double serviceInput;
        double serviceOutput;
        ArrayList<Bundle> taxRows = new ArrayList<>();
    }

    /**
     * Strict "yyyy-MM-dd" in the Kyiv zone. Returns null for blank or unparseable input, so
     * callers must check for null.
     */
    private Date parsePeriodDate(String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }

        try {
            SimpleDateFormat format = createKyivDateFormat();
            format.setLenient(false);
            return format.parse(value);
        } catch (ParseException e) {
            return null;
        }
    }

    private String buildPeriodBoundary(Date date, boolean endOfDay) {
        Calendar calendar = Calendar.getInstance(getKyivTimeZone(), Locale.US);
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, endOfDay ? 23 : 0);
        calendar.set(Calendar.MINUTE, endOfDay ? 59 : 0);
        calendar.set(Calendar.SECOND, endOfDay ? 59 : 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // The date part is formatted in the same zone as the calendar fields. The offset is taken
        // at the boundary instant itself, so it follows that zone's daylight-saving rules. Result
        // shape: "yyyy-MM-ddT23:59:59+03:00".
        return createKyivDateFormat().format(calendar.getTime())
                + "T"
                + String.format(Locale.US, "%02d:%02d:%02d",
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND))
                + formatTimezoneOffset(calendar.getTimeZone().getOffset(calendar.getTimeInMillis()));
    }

    private SimpleDateFormat createKyivDateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(getKyivTimeZone());
        return format;
    }

    private TimeZone getKyivTimeZone() {
        return TimeZone.getTimeZone("Europe/Kiev");
    }

    /**
     * Sign is taken separately and the magnitude truncated to whole minutes. Example: -16200000 ms
     * -> 270 min -> "-04:30"; 10800000 ms -> "+03:00".
     */
    private String formatTimezoneOffset(int offsetMillis) {
        int totalMinutes = Math.abs(offsetMillis) / 60000;
        int hours = totalMinutes / 60;
        int minutes = totalMinutes % 60;
        return String.format(Locale.US, "%s%02d:%02d",
                offsetMillis >= 0 ? "+" : "-",
                hours,
                minutes);
    }

    private ArrayList<Bundle> flattenJsonRows(Object value) throws JSONException {
        ArrayList<Bundle> rows = new ArrayList<>();
        // A one-element array serves as a counter shared across all recursive calls, so row
        // numbers keep running.
        int[] rowNum = {1};
        flattenJsonValue(value, "", rows, rowNum);
        return rows;
    }

    /**
     * Builds dotted paths with 1-based array indexes, e.g. "a.b[2].c". Null, "{}" and "[]" leaves
     * produce a row only under a non-blank path, so an empty or null root yields no rows. A scalar
     * root yields one row with an empty title.
     */
    private void flattenJsonValue(Object value, String path, ArrayList<Bundle> rows, int[] rowNum) throws JSONException {
        if (value == null || value == JSONObject.NULL) {
            if (StringUtils.isNotBlank(path)) {
                addTableRow(rows, path, "", null, rowNum);
            }
            return;
        }

        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            JSONArray names = object.names();

            if (names == null || names.length() == 0) {
                if (StringUtils.isNotBlank(path)) {
                    addTableRow(rows, path, "{}", null, rowNum);
                }
                return;
            }

            for (int i = 0; i < names.length(); i++) {
                String key = names.optString(i);
                String nextPath = StringUtils.isBlank(path) ? key : path + "." + key;
                flattenJsonValue(object.opt(key), nextPath, rows, rowNum);
            }
            return;
        }

        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;

            if (array.length() == 0) {
                if (StringUtils.isNotBlank(path)) {
                    addTableRow(rows, path, "[]", null, rowNum);
                }
                return;
            }

            for (int i = 0; i < array.length(); i++) {
                flattenJsonValue(array.opt(i), path + "[" + (i + 1) + "]", rows, rowNum);
            }
            return;
        }

        addTableRow(rows, path, String.valueOf(value), null, rowNum);
    }

    /**
     * Meta rows (shift number, document count, optional server time) come first. Document rows
     * follow and continue the same numbering.
     */
    private ArrayList<Bundle> buildShiftDocumentsRows(JSONObject response, String shiftFiscalNum) {
        ArrayList<Bundle> rows = new ArrayList<>();
        int[] rowNum = {1};

        addTableRow(rows,
                mListener.getContext().getString(R.string.open_shift_fiscal_num),
                StringUtils.defaultIfBlank(shiftFiscalNum, "—"),
                null,
                rowNum);

        JSONArray documents = response.optJSONArray("Documents");
        addTableRow(rows,
                mListener.getContext().getString(R.string.documents_count),
                String.valueOf(documents != null ? documents.length() : 0),
                null,
                rowNum);

        String timestamp = humanDateTime(response.optString("Timestamp"));
        if (StringUtils.isNotBlank(timestamp)) {
            addTableRow(rows,
                    mListener.getContext().getString(R.string.server_response_time),
                    timestamp,
                    null,
                    rowNum);
        }

        if (documents == null || documents.length() == 0) {
            addTableRow(rows,
                    mListener.getContext().getString(R.string.shift_documents),
                    mListener.getContext().getString(R.string.no_documents_found),
                    null,
                    rowNum);
            return rows;
        }

        for (int i = 0; i < documents.length(); i++) {
            JSONObject doc = documents.optJSONObject(i);
            // Entries that are not objects are skipped but still use up their position, so the
            // fallback local number stays the array position.
            if (doc == null) {
                continue;
            }

            String numFiscal = StringUtils.trimToEmpty(doc.optString("NumFiscal"));
            String numLocal = StringUtils.trimToEmpty(doc.optString("NumLocal"));
            String docDateTime = humanDateTime(doc.optString("DocDateTime"));
            String docClass = StringUtils.trimToEmpty(doc.optString("DocClass"));
            // The Check* key is preferred. The plain key is read only when the Check* key is
            // absent.
            String docType = StringUtils.trimToEmpty(doc.optString("CheckDocType", doc.optString("DocType")));
            String docSubType = StringUtils.trimToEmpty(doc.optString("CheckDocSubType", doc.optString("DocSubType")));
            String docClassLabel = docClassLabel(docClass);
            String docTypeLabel = docTypeLabel(docType);
            String docSubTypeLabel = docSubTypeLabel(docSubType);
            boolean revoked = doc.optBoolean("Revoked");
            boolean storned = doc.optBoolean("Storned");

            ArrayList<String> statusParts = new ArrayList<>();
            if (revoked) {
                statusParts.add(mListener.getContext().getString(R.string.document_status_revoked));
            }
            if (storned) {
                statusParts.add(mListener.getContext().getString(R.string.document_status_storned));
            }
            if (statusParts.isEmpty()) {
                statusParts.add(mListener.getContext().getString(R.string.document_status_active));
            }

            String mainText = StringUtils.defaultIfBlank(docDateTime, "—") + "\n"
                    + buildDocumentKindLabel(docClass, docType, docSubType, docClassLabel, docTypeLabel, docSubTypeLabel);
            String statusLine = StringUtils.join(statusParts, ", ");

            // Active documents get only two lines. A third status line is added only for revoked
            // or storned ones.
            if (!StringUtils.equals(statusLine, mListener.getContext().getString(R.string.document_status_active))) {
                mainText += "\n" + statusLine;
            }

            addShiftDocumentRow(rows,
                    StringUtils.defaultIfBlank(numLocal, String.valueOf(i + 1)),
                    mainText,
                    StringUtils.defaultIfBlank(numFiscal, "—"),
                    resolveShiftDocumentHighlight(docClass, docType, docSubType, revoked, storned),
                    rowNum);
        }

        return rows;
    }

    /**
     * Null texts are stored as "". rowType "meta" separates these rows from document rows.
     */
    private void addTableRow(ArrayList<Bundle> rows, String title, String value, String details, int[] rowNum) {
        Bundle row = new Bundle();
        row.putInt("n", rowNum[0]++);
        row.putString("title", StringUtils.defaultString(title));
        row.putString("value", StringUtils.defaultString(value));
        row.putString("comment", StringUtils.defaultString(details));
        row.putString("rowType", "meta");
        rows.add(row);
    }

    private void addShiftDocumentRow(ArrayList<Bundle> rows,
                                     String numLocal,
                                     String mainText,
                                     String fiscalNum,
                                     String highlight,
                                     int[] rowNum) {
        Bundle row = new Bundle();
        row.putInt("n", rowNum[0]++);
        row.putString("rowType", "doc");
        row.putString("docNumLocal", StringUtils.defaultString(numLocal));
        row.putString("docMainText", StringUtils.defaultString(mainText));
        row.putString("docFiscalNum", StringUtils.defaultString(fiscalNum));
        // A blank highlight falls back to "default", so the key is always present.
        row.putString("docHighlight", StringUtils.defaultIfBlank(highlight, "default"));
        rows.add(row);
    }

    /**
     * Precedence: return documents, then service documents, then type with subtype. "—" from the
     * label helpers means the value is unknown. The goods subtype is left out as redundant next to
     * the type.
     */
    private String buildDocumentKindLabel(String docClass,
                                          String docType,
                                          String docSubType,
                                          String docClassLabel,
                                          String docTypeLabel,
                                          String docSubTypeLabel) {
        if (isReturnDocument(docType, docSubType)) {
            return StringUtils.defaultIfBlank(docSubTypeLabel, docTypeLabel);
        }

        if (isServiceDocument(docClass, docType)) {
            return StringUtils.defaultIfBlank(docTypeLabel, docClassLabel);
        }

        if (StringUtils.isNotBlank(docTypeLabel) && !StringUtils.equals(docTypeLabel, "—")) {
            if (StringUtils.isNotBlank(docSubTypeLabel)
                    && !StringUtils.equals(docSubTypeLabel, "—")
                    && !StringUtils.equals(docSubTypeLabel, mListener.getContext().getString(R.string.doc_subtype_goods))) {
                return docTypeLabel + " / " + docSubTypeLabel;
            }
            return docTypeLabel;
        }

        return StringUtils.defaultIfBlank(docClassLabel, "—");
    }

    private String resolveShiftDocumentHighlight(String docClass,
                                                 String docType,
                                                 String docSubType,
                                                 boolean revoked,
                                                 boolean storned) {
        // Revoked and storned documents are highlighted like returns whatever their type.
        if (isReturnDocument(docType, docSubType) || revoked || storned) {
            return "return";
        }

        if (isServiceDocument(docClass, docType)) {
            return "service";
        }

        return "default";
    }

    private boolean isReturnDocument(String docType, String docSubType) {
        return StringUtils.equalsAnyIgnoreCase(StringUtils.trimToEmpty(docSubType), "CheckReturn")
                || StringUtils.equalsAnyIgnoreCase(StringUtils.trimToEmpty(docType), "Storno");
    }

    /**
     * Matches both numeric type codes ("100", "101") and their names, ignoring case and
     * surrounding spaces.
     */
    private boolean isServiceDocument(String docClass, String docType) {
        String safeClass = StringUtils.trimToEmpty(docClass);
        String safeType = StringUtils.trimToEmpty(docType);
        return StringUtils.equalsAnyIgnoreCase(safeClass, "ZRep", "ZReport", "ZREPORT")
                || StringUtils.equalsAnyIgnoreCase(safeType,
                "100", "101",
                "Z", "ZREP", "ZREPORT", "ZReport",
                "OpenShift", "CloseShift",
                "XReport",
                "ServiceIn", "ServiceOut");
    }

    private String docClassLabel(String docClass) {
        String safeValue = StringUtils.trimToEmpty(docClass);
        if (StringUtils.equalsAnyIgnoreCase(safeValue, "Check")) {
            return mListener.getContext().getString(R.string.doc_class_check);
        }
        if (StringUtils.equalsAnyIgnoreCase(safeValue, "ZRep", "ZREPORT", "ZReport")) {
            return mListener.getContext().getString(R.string.doc_class_z_report);
        }
        return StringUtils.defaultIfBlank(safeValue, "—");
    }

    private String docTypeLabel(String docType) {
        String safeValue = StringUtils.trimToEmpty(docType);
        if (StringUtils.equalsAnyIgnoreCase(safeValue, "100", "OpenShift")) {
            return mListener.getContext().getString(R.string.doc_type_open_shift);
        }
        if (StringUtils.equalsAnyIgnoreCase(safeValue, "101", "CloseShift")) {
            return mListener.getContext().getString(R.string.doc_type_close_shift);
        }
        if (StringUtils.equalsAnyIgnoreCase(safeValue, "Z", "ZREP", "ZREPORT", "ZReport")) {
            return mListener.getContext().getString(R.string.z_report);
        }
        if (StringUtils.equalsAnyIgnoreCase(safeValue, "SaleGoods")) {
            return mListener.getContext().getString(R.string.doc_type_sale);
        }
        if (StringUtils.equalsAnyIgnoreCase(safeValue, "Storno")) {
            return mListener.getContext().getString(R.string.doc_type_storno);
        }
        if (StringUtils.equalsAnyIgnoreCase(safeValue, "XReport")) {
            return mListener.getContext().getString(R.string.x_report);
        }
        if (StringUtils.equalsAnyIgnoreCase(safeValue, "ServiceIn")) {
            return mListener.getContext().getString(R.string.service_input);
        }
        if (StringUtils.equalsAnyIgnoreCase(safeValue, "ServiceOut")) {
            return mListener.getContext().getString(R.string.service_output);
        }
        return StringUtils.defaultIfBlank(safeValue, "—");
    }

    private String docSubTypeLabel(String docSubType) {
        String safeValue = StringUtils.trimToEmpty(docSubType);
        if (StringUtils.equalsAnyIgnoreCase(safeValue, "CheckGoods")) {
            return mListener.getContext().getString(R.string.doc_subtype_goods);
        }
        if (StringUtils.equalsAnyIgnoreCase(safeValue, "CheckReturn")) {
            return mListener.getContext().getString(R.string.doc_subtype_return);
        }
        return StringUtils.defaultIfBlank(safeValue, "—");
    }

    /**
     * Turns "yyyy-MM-ddTHH:mm:ss..." into "dd.MM.yyyy HH:mm:ss" and drops any fraction or offset.
     * Input shorter than 19 chars or without 'T' at index 10 is returned trimmed but otherwise
     * unchanged.
     */
    private String humanDateTime(String rawValue) {
        String value = StringUtils.trimToEmpty(rawValue);
        if (value.length() < 19 || value.charAt(10) != 'T') {
            return value;
        }

        // yyyy-MM-ddTHH:mm:ss
        String date = value.substring(0, 10);
        String time = value.substring(11, 19);
        String yyyy = date.substring(0, 4);
        String mm = date.substring(5, 7);
        String dd = date.substring(8, 10);
        return dd + "." + mm + "." + yyyy + " " + time;
    }

    /**
     * Only digits matter: blank text, text without digits, and all-zero numbers such as "0000" all
     * count as empty.
     */
    private boolean isEmptyZRepNum(String value) {
        String normalized = StringUtils.trimToEmpty(value);
        if (normalized.isEmpty()) {
            return true;
        }

        String digits = normalized.replaceAll("\\D+", "");
        return StringUtils.isBlank(digits) || digits.matches("^0+$");
    }

    /**
     * Known key names are tried first. After that, any key containing "zrep" together with
     * "fiscal" or "num" is accepted, in names() order. Returns "" when nothing non-blank is found.
     */
    private String findZRepNum(JSONObject root) {
        String[] knownKeys = {
                "ZRepFiscalNum",
                "ZReportFiscalNum",
                "ZRepNumFiscal",
                "ZRepNum",
        };

        for (String key : knownKeys) {
            String value = StringUtils.trimToEmpty(root.optString(key));
            if (StringUtils.isNotBlank(value)) {
                return value;
            }
        }

        JSONArray names = root.names();
        if (names == null) {
            return "";
        }

        for (int i = 0; i < names.length(); i++) {
            String key = StringUtils.trimToEmpty(names.optString(i));
            String keyLower = key.toLowerCase(Locale.US);
            if ((keyLower.contains("zrep") || keyLower.contains("zreport"))
                    && (keyLower.contains("fiscal") || keyLower.contains("num"))) {
                String value = StringUtils.trimToEmpty(root.optString(key));
                if (StringUtils.isNotBlank(value)) {
                    return value;
                }
            }
        }

        return "";
    }

    /**
     * Throws JSONException if the body is not a JSON object. A decoded "Data" payload is accepted
     * only if it looks like markup (contains "<"). Otherwise "Xml" is tried. Returns "" when
     * neither fits.
     */
    private String extractZRepXmlFromResponse(String responseBodyJson, String prroVersion) throws JSONException {
        JSONObject response = new JSONObject(responseBodyJson);

        String encoded = StringUtils.trimToEmpty(response.optString("Data", response.optString("data")));
        if (StringUtils.isNotBlank(encoded)) {
            String decoded = decodePrroDocumentPayload(encoded, prroVersion);
            if (StringUtils.contains(decoded, "<")) {
                return decoded;
            }
        }

        String xml = StringUtils.trimToEmpty(response.optString("Xml", response.optString("xml")));
        if (StringUtils.contains(xml, "<")) {
            return xml;
        }

        return "";
    }

    private String decodePrroDocumentPayload(String base64Payload, String prroVersion) {
        if (StringUtils.isBlank(base64Payload)) {
            return "";
        }

        // The Android Base64 decoder rejects malformed input with IllegalArgumentException, which
        // is not caught here.
        byte[] rawXml = Base64.decode(base64Payload, Base64.DEFAULT);

        if (StringUtils.equalsIgnoreCase(StringUtils.trimToEmpty(prroVersion), "Visualization")) {
            return new String(rawXml, Charset.forName("UTF-8"));
        }

        return new String(rawXml, Charset.forName(charSetName));
    }

    /**
     * ok is false only when the text is blank or has no "<ZREP" tag. Every other missing field is
     * left to the parse helpers.
     */
    private ParsedZReport parseZReportXml(String xml) {
        ParsedZReport parsed = new ParsedZReport();

        String trimmedXml = StringUtils.trimToEmpty(xml);
        if (StringUtils.isBlank(trimmedXml) || !StringUtils.containsIgnoreCase(trimmedXml, "<ZREP")) {
            parsed.ok = false;
            parsed.error = mListener.getContext().getString(R.string.invalid_z_report_xml);
            return parsed;
        }

        parsed.ok = true;

        String zRealizSection = extractSection(trimmedXml, "ZREPREALIZ");
        String zReturnSection = extractSection(trimmedXml, "ZREPRETURN");
        // Without a ZREPREALIZ section, sales SUM and ORDERSCNT are searched in the whole
        // document. Returns get no such fallback.
        String zRealizForTag = StringUtils.isNotBlank(zRealizSection) ? zRealizSection : trimmedXml;

        parsed.salesSum = parseDoubleSafe(extractTagValue(zRealizForTag, "SUM", 0));
        parsed.salesOrders = (int) Math.round(parseDoubleSafe(extractTagValue(zRealizForTag, "ORDERSCNT", 0)));
        parsed.retSum = parseDoubleSafe(extractTagValue(zReturnSection, "SUM", 0));
        parsed.retOrders = (int) Math.round(parseDoubleSafe(extractTagValue(zReturnSection, "ORDERSCNT", 0)));
        parsed.serviceInput = parseDoubleSafe(extractTagValue(trimmedXml, "SERVICEINPUT", 0));
        parsed.serviceOutput = parseDoubleSafe(extractTagValue(trimmedXml, "SERVICEOUTPUT", 0));

        ArrayList<Double> salesPay = accumulatePayByCode(zRealizSection);
        ArrayList<Double> retPay = accumulatePayByCode(zReturnSection);
        // Code-based totals are used only when at least one row had a PAYFORMCD and a non-zero
        // SUM. Otherwise the totals come from the text labels of the payment forms.
        if (salesPay.size() == 3 && salesPay.get(2) > 0) {
            parsed.salesCash = salesPay.get(0);
            parsed.salesCard = salesPay.get(1);
        } else {
            parsed.salesCash = findPayFormSum(zRealizSection, "Готівка", "ГОТІВКА");
            parsed.salesCard = findPayFormSum(zRealizSection, "Банківська", "БЕЗГОТІВКОВА", "КАРТКА");
        }

        if (retPay.size() == 3 && retPay.get(2) > 0) {
            parsed.retCash = retPay.get(0);
            parsed.retCard = retPay.get(1);
        } else {
            parsed.retCash = findPayFormSum(zReturnSection, "Готівка", "ГОТІВКА");
            parsed.retCard = findPayFormSum(zReturnSection, "Банківська", "БЕЗГОТІВКОВА", "КАРТКА");
        }

        String orderDateRaw = StringUtils.trimToEmpty(extractTagValue(trimmedXml, "ORDERDATE", 0));
        // Exactly eight digits are read as DDMMYYYY and reformatted to DD.MM.YYYY. Anything else
        // is kept as is.
        if (orderDateRaw.matches("^\\d{8}$")) {
            parsed.orderDate = orderDateRaw.substring(0, 2) + "." + orderDateRaw.substring(2, 4) + "." + orderDateRaw.substring(4, 8);
        } else {
            parsed.orderDate = orderDateRaw;
        }

        for (String taxesBlock : extractBlocks(trimmedXml, "TAXES")) {
            for (String row : extractBlocks(taxesBlock, "ROW")) {
                String name = StringUtils.trimToEmpty(extractTagValue(row, "NAME", 0));
                String letter = StringUtils.trimToEmpty(extractTagValue(row, "LETTER", 0));
                String percent = StringUtils.trimToEmpty(extractTagValue(row, "PRC", 0));
                double turnover = parseDoubleSafe(extractTagValue(row, "TURNOVER", 0));
                double tax = parseDoubleSafe(extractTagValue(row, "SUM", 0));

                // Tax rows with no name, letter, percent, turnover or tax are skipped.
                if (StringUtils.isBlank(name) && StringUtils.isBlank(letter) && StringUtils.isBlank(percent) && turnover == 0 && tax == 0) {
                    continue;
                }

                Bundle taxRow = new Bundle();
                taxRow.putString("name", name);
                taxRow.putString("letter", letter);
                taxRow.putString("percent", percent);
                taxRow.putDouble("turnover", turnover);
                taxRow.putDouble("sum", tax);
                parsed.taxRows.add(taxRow);
            }
        }

        return parsed;
    }

    /**
     * Always returns exactly three values: cash (code "0"), card (code "1") and the count of
     * counted rows. The count also includes rows with other codes, so it can be positive while
     * cash and card are both 0. A blank section gives [0, 0, 0].
     */
    private ArrayList<Double> accumulatePayByCode(String section) {
        ArrayList<Double> result = new ArrayList<>();
        if (StringUtils.isBlank(section)) {
            result.add(0d);
            result.add(0d);
            result.add(0d);
            return result;
        }

        double cash = 0;
        double card = 0;
        int rowsCount = 0;
        for (String row : extractBlocks(section, "ROW")) {
            String code = StringUtils.trimToEmpty(extractTagValue(row, "PAYFORMCD", 0));
            double sum = parseDoubleSafe(extractTagValue(row, "SUM", 0));
            if (StringUtils.isBlank(code) || sum == 0) {
                continue;
            }

            rowsCount++;
            if ("0".equals(code)) {
                cash += sum;
            } else if ("1".equals(code)) {
                card += sum;
            }
        }

        result.add(cash);
        result.add(card);
        result.add((double) rowsCount);
        return result;
    }

    /**
     * The first marker found in the section wins, and its SUM is searched from that marker's
     * position. Returns 0 for a blank section or when no marker occurs.
     */
    private double findPayFormSum(String section, String... markers) {
        if (StringUtils.isBlank(section)) {
            return 0;
        }

        for (String marker : markers) {
            int index = StringUtils.indexOfIgnoreCase(section, marker);
            if (index >= 0) {
                return parseDoubleSafe(extractTagValue(section, "SUM", index));
            }
        }

        return 0;
    }

    private ArrayList<String> extractBlocks(String xml, String tagName) {
        ArrayList<String> blocks = new ArrayList<>();
        if (StringUtils.isBlank(xml) || StringUtils.isBlank(tagName)) {
            return blocks;
        }

        // The flags make the match case-insensitive and let "." span newlines. "\b" keeps "<ZREP"
        // from matching "<ZREPREALIZ", and the lazy group stops at the first closing tag, so
        // nested tags of the same name are cut short. tagName goes into the regex unescaped.
        Pattern pattern = Pattern.compile("(?is)<" + tagName + "\\b[^>]*>(.*?)</" + tagName + ">");
        Matcher matcher = pattern.matcher(xml);
        while (matcher.find()) {
            blocks.add(matcher.group(1));
        }
        return blocks;
    }

    /**
     * Returns only the first matching block, or "" when there is none.
     */
    private String extractSection(String xml, String tagName) {
        ArrayList<String> blocks = extractBlocks(xml, tagName);
        return blocks.isEmpty() ? "" : blocks.get(0);
    }

}
