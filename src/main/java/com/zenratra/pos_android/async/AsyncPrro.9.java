package com.zenratra.pos_android.async;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;

import com.zenratra.pos_android.App;
import com.zenratra.pos_android.R;
import com.zenratra.pos_android.data.BillHeader;
import com.zenratra.pos_android.data.BillItem;
import com.zenratra.pos_android.data.PayType;
import com.zenratra.pos_android.data.User;
import com.zenratra.pos_android.print.PrintHelper;
import com.zenratra.pos_android.print.PrinterConf;
import com.zenratra.pos_android.print.PrinterConnType;
import com.zenratra.pos_android.prro.POSTerminal.Ticket;
import com.zenratra.pos_android.prro.POSTerminal.check.CHECKPAY;
import com.zenratra.pos_android.prro.POSTerminal.shifttotals.ShiftTotals;
import com.zenratra.pos_android.prro.POSTerminal.shifttotals.ShiftTotalsTax;
import com.zenratra.pos_android.prro.PrroConf;
import com.zenratra.pos_android.prro.PrroHelper;
import com.zenratra.pos_android.prro.SamplesCmd;
import com.zenratra.pos_android.prro.checkbox.CheckboxPrroClient;
import com.zenratra.pos_android.prro.crypto.PrroLocalClient;
import com.zenratra.pos_android.util.MyAsyncTaskResult;
import com.zenratra.pos_android.util.MyCustomException;
import com.zenratra.pos_android.util.Util;
import com.google.gson.Gson;
import com.stanfy.gsonxml.GsonXmlBuilder;
import com.stanfy.gsonxml.XmlParserCreator;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Runs fiscal register (PRRO) operations off the UI thread. Each command or document goes either
 * to the local crypto client or to a remote signing server over HTTP, chosen per
 * PrroConf.isLocalCrypto.
 */
public class AsyncPrro extends AsyncTask<Object, Integer, MyAsyncTaskResult> {
    public static final String TAG;
    private String charSetName = "windows-1251";

    /**
     * Outgoing payloads are encoded in windows-1251 before Base64, and sendDoc decodes the
     * returned XML with the same charset. Both ends must agree.
     */
    Charset charSet = Charset.forName("windows-1251");
    private static String mOrgname;
    private static String mAddress;
    AsyncListener mListener;

    private static final class CheckboxReceiptReference {
        final PrroConf conf;
        final String fiscalCode;

        CheckboxReceiptReference(PrroConf conf, String fiscalCode) {
            this.conf = conf;
            this.fiscalCode = fiscalCode;
        }
    }

    /**
     * ORDERNUM falls back to the receipt id when the serial is blank. The error fields are set to
     * the success values that callers check on other tickets.
     */
    private Ticket checkboxTicket(CheckboxPrroClient.ReceiptResult receipt, Date printDate) {
        Ticket ticket = new Ticket();
        ticket.UID = receipt.id;
        ticket.ORDERDATE = new SimpleDateFormat("ddMMyyyy", Locale.US).format(printDate);
        ticket.ORDERTIME = new SimpleDateFormat("HHmmss", Locale.US).format(printDate);
        ticket.ORDERNUM = StringUtils.defaultIfBlank(receipt.serial, receipt.id);
        ticket.ORDERTAXNUM = receipt.fiscalCode;
        ticket.ERRORCODE = "0";
        ticket.ERRORTEXT = "";
        return ticket;
    }

    /**
     * Tries the patterns in order and never throws. The literal 'Z' forms need an explicit UTC
     * zone, because a quoted Z sets no offset. A blank or unparsable value falls back to the
     * current time.
     */
    private Date parseCheckboxDate(String value) {
        String normalized = StringUtils.trimToEmpty(value);
        String[] patterns = new String[] {
                "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
                "yyyy-MM-dd'T'HH:mm:ssXXX",
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                "yyyy-MM-dd'T'HH:mm:ss'Z'"
        };
        for (String pattern : patterns) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                if (pattern.endsWith("'Z'")) {
                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                }
                return format.parse(normalized);
            } catch (Exception e) {
                // Try next format.
            }
        }
        return new Date();
    }

    /**
     * Rounds half up to whole cents, which absorbs binary fraction error: 19.99 gives 1999 even if
     * the product lands just below it.
     */
    private static long moneyToCents(double sum) {
        return java.lang.Math.round(sum * 100);
    }

    private static double centsToMoney(long cents) {
        return cents / 100.0d;
    }

    /**
     * The alias must carry its own separator. Alias "f." with prronum 0 gives "(f.Nprro=1)", and a
     * null alias gives "(Nprro=1)".
     */
    private String buildPrroFilterCondition(int prronum, String alias) {
        return String.format("(%s=%d)", (alias == null ? "" : alias) + "Nprro", getTargetPrroNumber(prronum));
    }

    /**
     * Maps 0 to 1 and 1 to 2 and leaves every other value unchanged, so both 1 and 2 end up as
     * register 2.
     */
    private int getTargetPrroNumber(int prronum) {
        if (prronum >= 0 && prronum <= 1) {
            return prronum + 1;
        }
        return prronum;
    }

    /**
     * Any value other than 2, including negatives, becomes 1.
     */
    private int normalizeReprintPrroDbNum(int prronum) {
        return prronum == 2 ? 2 : 1;
    }

    /**
     * Returns the fiscal number of the sale being returned, read from the Fiscal row for the same
     * bill and register. Throws when the bill number is not positive. Also throws when no row
     * holds a non-blank number; whitespace-only values are rejected by the trim.
     */
    private String loadReturnOrderTaxNum(Connection conn, BillHeader header, int prronum) throws Exception {
        if (header.ncReturn() <= 0) {
            throw new MyCustomException(mListener.getContext().getString(R.string.incorrect_bill_number));
        }
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT `OrderTaxNum` FROM `Fiscal` WHERE `Nc`=? AND `Nprro`=? AND `OrderTaxNum`<>'' LIMIT 1")) {
            ps.setLong(1, header.ncReturn());
            ps.setInt(2, getTargetPrroNumber(prronum));
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    String orderTaxNum = StringUtils.trimToEmpty(rs.getString("OrderTaxNum"));
                    if (StringUtils.isNotEmpty(orderTaxNum)) {
                        return orderTaxNum;
                    }
                }
            }
        }
        throw new MyCustomException(mListener.getContext().getString(
                R.string.prro_return_sale_fiscal_number_not_found,
                header.ncReturn(),
                getTargetPrroNumber(prronum)));
    }

    /**
     * Returns digits only, or "" when the input is blank, unparsable, non-numeric or all zeros.
     * Values in number form are expanded first: "8.471E9" becomes "8471000000" and "1234.0"
     * becomes "1234". "1234.5" keeps its dot and so yields "". A leading sign also fails
     * isNumeric.
     */
    private static String normalizeUktzedCode(String uktzed) {
        String normalized = StringUtils.deleteWhitespace(StringUtils.trimToEmpty(uktzed));
        if (StringUtils.isBlank(normalized)) {
            return "";
        }
        if (StringUtils.containsAny(normalized, 'e', 'E', '.')) {
            try {
                normalized = new BigDecimal(normalized).stripTrailingZeros().toPlainString();
            } catch (NumberFormatException e) {
                return "";
            }
        }
        if (!StringUtils.isNumeric(normalized) || StringUtils.isBlank(StringUtils.stripStart(normalized, "0"))) {
            return "";
        }
        return normalized;
    }

    /**
     * All three amounts stay 0 when ncBill is not positive or no Cheks row exists.
     */
    private CheckDiscountData loadCheckDiscountData(Connection conn, long ncBill) throws SQLException {
        CheckDiscountData data = new CheckDiscountData();
        if (ncBill <= 0) {
            return data;
        }
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT `Sum`, `Discount`, `Chds` FROM `Cheks` WHERE `Nc`=? LIMIT 1")) {
            ps.setLong(1, ncBill);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    data.finalSum = rs.getDouble("Sum");
                    data.totalDiscount = rs.getDouble("Discount");
                    data.checkDiscount = rs.getDouble("Chds");
                }
            }
        }
        return data;
    }

    /**
     * The day and time are formatted in the device's default time zone. The argument order must
     * match the placeholder positions in the string resource: code, register, day, sum, time.
     */
    private String buildFiscalCheckLink(String fiscalCode, String prroNumber, Date fiscalDate, double sum) {
        String day = new SimpleDateFormat("yyyyMMdd").format(fiscalDate);
        String time = new SimpleDateFormat("HHmmss").format(fiscalDate);
        return mListener.getContext().getString(
                R.string.fiscal_check_link_number_S_prro_num_S_date_S,
                fiscalCode,
                prroNumber,
                day,
                Util.priceToString(sum),
                time);
    }

    private static class FiscalPrintData {
        BillHeader header;
        ArrayList<BillItem> items;
        PayType payType;
        HashMap<String, String> addValues;
    }

    private static class CheckDiscountData {
        double finalSum;
        double totalDiscount;
        double checkDiscount;
    }

    private static class PaymentFormsData {
        double bonusDiscount;
        double cashProvided;
        double change;
        CHECKPAY[] payments = new CHECKPAY[0];
        String templatePaymentName = "\u0413\u041e\u0422\u0406\u0412\u041a\u0410";
        String templatePaymentMethod = "\u0413\u041e\u0422\u0406\u0412\u041a\u0410";
    }

    private static class TaxTotalsAggregate {
        String letter;
        String name;
        String percent;
        double turnover;
        double sum;
    }

    private static class ParsedZReport {
        boolean ok;
        String error;
        String orderDate;
        int salesOrders;
        double salesSum;
        double salesCash;
        double salesCard;
        int retOrders;
        double retSum;
        double retCash;
        double retCard;
        double serviceInput;
        double serviceOutput;
        ArrayList<Bundle> taxRows = new ArrayList<>();
    }

    /**
     * Throws if the state reply has no NextLocalNum or is not JSON.
     */
    private int getNextLocalNum(PrroConf prroConf) throws Exception {
        String resultState = sendCmd(prroConf, SamplesCmd.getCmdState(prroConf.cashRegNum, false));
        Log.d(TAG, resultState);
        JSONObject state = new JSONObject(resultState);
        return state.getInt("NextLocalNum");
    }

    /**
     * Falls back to the application context so config validation still works without a listener.
     */
    private Context getSafeContext() {
        if (mListener != null) {
            return mListener.getContext();
        }
        return App.getContext();
    }

    /**
     * Validates the config before any I/O, so a bad config never reaches the server. A failure can
     * come from three places: a non-200 HTTP code, a non-200 statusCode inside the JSON, or a
     * non-empty error field even with status 200. The reply data is returned as received, without
     * the Base64 decode that sendDoc applies.
     */
    private String sendCmd(PrroConf prroConf, String data) throws Exception {
        String error = PrroHelper.getPrroConfigError(getSafeContext(), prroConf, true);
        if (error != null) {
            throw new MyCustomException(error);
        }
        if (prroConf.isLocalCrypto) {
            Log.d(TAG, "PRRO cmd via local crypto, cashRegNum=" + prroConf.cashRegNum);
            return PrroLocalClient.sendCommand(prroConf, data);
        }

        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(prroConf.serverUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            // Connect timeout 6 s, read timeout 30 s. Signing can take much longer than
            // connecting.
            urlConnection.setConnectTimeout(6000);
            urlConnection.setReadTimeout(30000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);

            JSONObject jsonParam = new JSONObject();
            jsonParam.put("type", "cmd");
            // The command text travels as Base64 of its windows-1251 bytes, so the JSON body
            // itself stays ASCII for that field.
            jsonParam.put("data", Base64.encodeToString(data.getBytes(charSet), Base64.DEFAULT));
            if (StringUtils.isNotEmpty(prroConf.key)) {
                jsonParam.put("key", prroConf.key);
            }
            if (StringUtils.isNotEmpty(prroConf.cer)) {
                jsonParam.put("cer", prroConf.cer);
            }
            jsonParam.put("pass", prroConf.keyPassword);
            jsonParam.put("role", prroConf.keyRole);
            jsonParam.put("tsp", false);

            String jsonString = jsonParam.toString();
            Log.d(TAG, "Remote PRRO cmd request: dataLen=" + data.length() + ", keySet=" + StringUtils.isNotEmpty(prroConf.key)
                    + ", certSet=" + StringUtils.isNotEmpty(prroConf.cer) + ", role=" + prroConf.keyRole);

            DataOutputStream printout = new DataOutputStream(urlConnection.getOutputStream());
            printout.writeBytes(jsonString);
            printout.flush();
            printout.close();

            Log.d(TAG, "ResponseCode: " + String.valueOf(urlConnection.getResponseCode()) + " ResponseMessage: " + urlConnection.getResponseMessage());

            if (urlConnection.getResponseCode() != 200) {
                String result = IOUtils.toString(urlConnection.getErrorStream(), Charset.defaultCharset());
                Log.d(TAG, "Error: " + result);
                throw new Exception(StringUtils.defaultIfEmpty(result, App.getContext().getString(R.string.unexpected_error)));
            }
            String result = IOUtils.toString(urlConnection.getInputStream(), Charset.defaultCharset());
            Response response = new Gson().fromJson(result, Response.class);
            if (response.statusCode != 200) {
                Log.d(TAG, "Error: " + response.error);
                throw new Exception(StringUtils.defaultIfEmpty(response.error, App.getContext().getString(R.string.unexpected_error)));
            }
            if (StringUtils.isNotEmpty(response.error)) {
                throw new Exception(response.error);
            }
            Log.d(TAG, "Response data: " + response.data);
            return response.data;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Builds a new pull parser per call. A factory failure surfaces unchecked.
     */
    private Ticket parseTicketXml(String xmlResponse) {
        XmlParserCreator creator = new XmlParserCreator() {
            @Override
            public XmlPullParser createParser() {
                try {
                    return XmlPullParserFactory.newInstance().newPullParser();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        return new GsonXmlBuilder().setXmlParserCreator(creator).create().fromXml(xmlResponse, Ticket.class);
    }

    /**
     * Same transport and error rules as sendCmd. Here the reply data is Base64 of windows-1251
     * XML, which is parsed into a Ticket.
     */
    private Ticket sendDoc(PrroConf prroConf, String data) throws Exception {
        String error = PrroHelper.getPrroConfigError(getSafeContext(), prroConf, true);
        if (error != null) {
            throw new MyCustomException(error);
        }
        if (prroConf.isLocalCrypto) {
            Log.d(TAG, "PRRO doc via local crypto, cashRegNum=" + prroConf.cashRegNum);
            String xmlResponse = PrroLocalClient.sendDocument(prroConf, data, charSet);
            Log.d(TAG, "Response xml: " + xmlResponse);
            Ticket ticket = parseTicketXml(xmlResponse);
            Log.d(TAG, String.valueOf(ticket));
            return ticket;
        }

        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(prroConf.serverUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(6000);
            urlConnection.setReadTimeout(30000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);

            JSONObject jsonParam = new JSONObject();
            jsonParam.put("type", "doc");
            jsonParam.put("data", Base64.encodeToString(data.getBytes(charSet), Base64.DEFAULT));
            if (StringUtils.isNotEmpty(prroConf.key)) {
                jsonParam.put("key", prroConf.key);
            }
            if (StringUtils.isNotEmpty(prroConf.cer)) {
                jsonParam.put("cer", prroConf.cer);
            }
            jsonParam.put("pass", prroConf.keyPassword);
            jsonParam.put("role", prroConf.keyRole);
            jsonParam.put("tsp", false);

            String jsonString = jsonParam.toString();
            Log.d(TAG, "Remote PRRO doc request: xmlLen=" + data.length() + ", keySet=" + StringUtils.isNotEmpty(prroConf.key)
                    + ", certSet=" + StringUtils.isNotEmpty(prroConf.cer) + ", role=" + prroConf.keyRole);

            DataOutputStream printout = new DataOutputStream(urlConnection.getOutputStream());
            printout.writeBytes(jsonString);
            printout.flush();
            printout.close();

            Log.d(TAG, "ResponseCode: " + String.valueOf(urlConnection.getResponseCode()) + " ResponseMessage: " + urlConnection.getResponseMessage());

            if (urlConnection.getResponseCode() != 200) {
                String result = IOUtils.toString(urlConnection.getErrorStream(), Charset.defaultCharset());
                Log.d(TAG, "Error: " + result);
                throw new Exception(StringUtils.defaultIfEmpty(result, App.getContext().getString(R.string.unexpected_error)));
            }
            String result = IOUtils.toString(urlConnection.getInputStream(), Charset.defaultCharset());
            Response response = new Gson().fromJson(result, Response.class);
            if (response.statusCode != 200) {
                Log.d(TAG, "Error: " + response.error);
                throw new Exception(StringUtils.defaultIfEmpty(response.error, App.getContext().getString(R.string.unexpected_error)));
            }
            if (StringUtils.isNotEmpty(response.error)) {
                throw new Exception(response.error);
            }

            String xmlResponse = new String(Base64.decode(response.data, Base64.DEFAULT), charSetName);
            Log.d(TAG, "Response xml: " + xmlResponse);

            Ticket ticket = parseTicketXml(xmlResponse);
            Log.d(TAG, String.valueOf(ticket));
            return ticket;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Prints only on the first available printer. It does nothing when there is none or that
     * printer's connection type is NONE.
     */
    private void printText(Connection conn, User user, String text) throws Exception {
        SparseArray<PrinterConf> printerConfsList = PrintHelper.getAvailablePrinters(conn, user);
        if (printerConfsList != null && printerConfsList.size() != 0) {
            PrinterConf printerConf = printerConfsList.get(0);
            if (printerConf.connectionType() != PrinterConnType.NONE) {
                PrintHelper.print(mListener.getContext(), printerConf, text);
            }
        }
    }

    /**
     * A Russian UI locale selects the template without a suffix, and any other locale uses "_ua".
     * Organisation name and address come from static fields, so they hold whatever the last
     * assignment left, possibly null.
     */
    public static String createPrintZReport(Connection conn, User user, ShiftTotals totals, Ticket ticket) throws Exception {
        boolean isRU = "ru".equals(App.getContext().getResources().getConfiguration().locale.getLanguage());
        String lang = isRU ? "" : "_ua";

        HashMap<String, String> addValues = new HashMap<>();
        addValues = PrintHelper.addConfNameValue(conn, addValues);
        addValues.put("%date%", new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US).format(new Date()));
        addValues.put("%user%", user.name());
        addValues.put("%magname%", mOrgname);

        addValues.put("%taxnum%", ticket.ORDERTAXNUM);
        addValues.put("%loc_num%", ticket.ORDERNUM);
        addValues.put("%address%", mAddress);

        // Converts ddMMyyyy to dd.MM.yyyy and HHmmss (next line) to HH:mm:ss. Shorter or null
        // values print as "".
        addValues.put("%tax_date%", (ticket.ORDERDATE == null || ticket.ORDERDATE.length() < 8) ? "" : ticket.ORDERDATE.substring(0, 2) + "." + ticket.ORDERDATE.substring(2, 4) + "." + ticket.ORDERDATE.substring(4, 8));
        addValues.put("%tax_time%", (ticket.ORDERTIME == null || ticket.ORDERTIME.length() < 6) ? "" : ticket.ORDERTIME.substring(0, 2) + ":" + ticket.ORDERTIME.substring(2, 4) + ":" + ticket.ORDERTIME.substring(4, 6));

        addValues.put("%real_sum%", (totals != null && totals.Real != null) ? Util.priceToString(totals.Real.Sum) : "0");
        // Tax type 0 fills the PDV placeholder and type 1 the excise placeholder. A missing type
        // prints "0".
        ShiftTotalsTax realTaxPdv = (totals != null && totals.Real != null) ? getShiftTotalsTax(totals.Real.Tax, 0) : null;
        addValues.put("%real_sum_pdv%", (realTaxPdv != null) ? Util.priceToString(realTaxPdv.Sum) : "0");
        ShiftTotalsTax realTaxAkc = (totals != null && totals.Real != null) ? getShiftTotalsTax(totals.Real.Tax, 1) : null;
        addValues.put("%real_sum_akc%", (realTaxAkc != null) ? Util.priceToString(realTaxAkc.Sum) : "0");
        addValues.put("%real_check_qty%", (totals != null && totals.Real != null) ? String.valueOf(totals.Real.OrdersCount) : "0");
        ShiftTotalsTax realTaxOt = (totals != null && totals.Real != null) ? getShiftTotalsTax(totals.Real.Tax, 1) : null;
        addValues.put("%ret_sum%", (totals != null && totals.Ret != null) ? Util.priceToString(totals.Ret.Sum) : "0");
        addValues.put("%input%", (totals != null && totals.Ret != null) ? Util.priceToString(totals.ServiceInput) : "0");
        addValues.put("%output%", (totals != null && totals.Ret != null) ? Util.priceToString(totals.ServiceOutput) : "0");

        String zReceiptText = "";
        // The template is read as cp1251, and every line, including the last, gets a trailing
        // "\n".
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(App.getContext().getAssets().open(String.format("template/z_report/z_report%s.cfg", lang)), "cp1251"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                zReceiptText = zReceiptText + line + "\n";
            }
        }
        return PrintHelper.applyValues(zReceiptText, addValues);
    }

    /**
     * Returns the first entry of the given type, or null. The list must not be null.
     */
    private static ShiftTotalsTax getShiftTotalsTax(List<ShiftTotalsTax> list, int Type) {
        for (ShiftTotalsTax element : list) {
            if (element.Type == Type) {
                return element;
            }
        }
        return null;
    }

    /**
     * Records an audit row with the client host of the current MySQL session, taken from
     * processlist with the port stripped. The IP stays "" if no row comes back. Throws when the
     * insert affects no rows.
     */
    public void User_log(String Com1, String Com2, String Ndoc, String User, Connection conn) throws Exception {
        String ver = "A1.52";
        String query = "SELECT SUBSTRING_INDEX(host,':',1) as 'ip' FROM information_schema.processlist WHERE ID = connection_id();";
        String ip = "";

        try (Statement st = conn.createStatement()) {
            try (ResultSet rs = st.executeQuery(query)) {
                while (rs.next()) {
                    ip = rs.getString("ip");
                }
            }
        }
        query = "INSERT INTO `User_log`(`Com1`,`Com2`,`Ndoc`,`User`,`Ver`,`Ip`) VALUES (?,?,?,?,?,?)";

        try (PreparedStatement ps = conn.prepareStatement(query)) {
            ps.setString(1, Com1);
            ps.setString(2, Com2);
            ps.setString(3, Ndoc);
            ps.setString(4, User);
            ps.setString(5, ver);
            ps.setString(6, ip);

            int ret = ps.executeUpdate();
            if (ret == 0) {
                throw new Exception(mListener.getContext().getString(R.string.apply_discount_to_bill_failed));
            }
        }
    }

    /**
     * Rounds half up at the given number of decimals. round(1.2345, 2) gives 1.23. Negative places
     * throw. Ties go toward positive infinity, so -0.5 at 0 places gives 0.
     */
    public static double round(double value, int places) {
        if (places < 0) {
            throw new IllegalArgumentException();
        }
        double factor = (long) Math.pow(10, places);
        return (double) java.lang.Math.round(value * factor) / factor;
    }

    // JSON response of the remote PRRO signing server.
    class Response {
        /**
         * Status reported by the server inside the body, separate from the HTTP status code.
         */
        int statusCode;
        String statusMessage;
        String data;
        String error;
    }

}
