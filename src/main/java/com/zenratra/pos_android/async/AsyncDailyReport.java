/*
 * Builds and prints a daily sales report in the background against the SQL connection supplied by
 * App. The task gets a listener and an action. onPreExecute checks connectivity on the UI thread.
 * doInBackground runs the database work, retrying on link failures, and wraps any exception into a
 * MyAsyncTaskResult. onPostExecute passes the result to whichever listener is attached at that
 * moment. For the build action, today's totals, category sales and per-cash-desk sums fill a
 * placeholder map that is applied to the day-report template; the print action sends given text to
 * PrintHelper.
 */
package com.zenratra.pos_android.async;

import android.content.Context;
import android.os.AsyncTask;

import com.zenratra.pos_android.App;
import com.zenratra.pos_android.R;
import com.zenratra.pos_android.data.User;
import com.zenratra.pos_android.print.PrintHelper;
import com.zenratra.pos_android.util.MyAsyncTaskResult;
import com.zenratra.pos_android.util.MyCustomException;
import com.zenratra.pos_android.util.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Params are a User and, for printing, the text; no progress values are published. doInBackground
 * catches every Exception, so the task finishes with a result holding either data or the caught
 * exception.
 */
public class AsyncDailyReport extends AsyncTask<Object, Integer, MyAsyncTaskResult> {

    private final AsyncAction mAction;
    /**
     * Null while detached; onPostExecute then drops the result.
     */
    private AsyncListener mListener;
    /**
     * Written in onPreExecute on the UI thread and read later in doInBackground, which AsyncTask
     * runs after onPreExecute.
     */
    private boolean isOnline;

    public AsyncDailyReport(AsyncListener l, AsyncAction action) {
        this.mAction = action;
        this.mListener = l;
    }

    @Override
    protected void onPreExecute() {
        // False when there is no listener, so a task started without one always ends with the
        // no-internet error.
        isOnline = mListener != null && Util.isOnline(mListener.getContext());
        if (isOnline && mListener != null) {
            mListener.showProgress(mAction, true);
        }
    }

    /**
     * Hides progress on the leaving listener before dropping it, so that screen is not left
     * showing progress.
     */
    public void onDetached() {
        if (mListener != null) {
            mListener.showProgress(mAction, false);
        }
        mListener = null;
    }

    public void onAttached(AsyncListener l) {
        mListener = l;
        if (mListener != null) {
            mListener.showProgress(mAction, true);
        }
    }

    @Override
    protected MyAsyncTaskResult doInBackground(Object... params) {
        try {
            Context ctx = App.getContext();
            // Uses the value captured in onPreExecute; connectivity is not checked again here.
            if (!isOnline) {
                throw new MyCustomException(ctx.getString(R.string.no_internet_connection));
            }

            Connection conn = App.getDatabaseConnection();
            if (conn == null) {
                throw new Exception(ctx.getString(R.string.unable_to_connect_to_database));
            }

            // retry on communication link failure (SQLState 08S01)
            for (int i = 0; i < App.NUMBER_OF_REQUEST_TRIES; ++i) {
                try {
                    return doWork(conn, params);
                } catch (SQLException ex) {
                    // A missing SQL state or any state other than 08S01 is rethrown at once and
                    // leaves the loop; only 08S01 is swallowed, and the same connection is tried
                    // again.
                    if (ex.getSQLState() == null || !ex.getSQLState().equalsIgnoreCase("08S01")) {
                        throw ex;
                    }
                }
            }

            // Reached once every try has failed with 08S01, or at once if NUMBER_OF_REQUEST_TRIES
            // is zero or less.
            throw new Exception(ctx.getString(R.string.unable_to_connect_to_database));
        } catch (Exception ex) {
            // Failures, including MyCustomException, come back as a result rather than being
            // thrown, so the listener must check the result for an error.
            return new MyAsyncTaskResult(ex);
        }
    }

    private MyAsyncTaskResult doWork(Connection conn, Object... params) throws Exception {
        // params[0] must be a User. The print action also reads params[1] through String.valueOf,
        // so a null text becomes the string "null".
        User user = (User) params[0];
        switch (mAction) {
            case DAILY_REPORT_BUILD: {
                DayReportData data = buildDayReport(conn, user);
                return new MyAsyncTaskResult(new Object[]{data});
            }
            case DAILY_REPORT_PRINT: {
                String text = String.valueOf(params[1]);
                PrintHelper.printFormattedText(App.getContext(), conn, user, text);
                return new MyAsyncTaskResult(new Object[]{text});
            }
            default:
                throw new Exception(App.getContext().getString(R.string.unsupported_async_action));
        }
    }

    /**
     * Throws MyCustomException when the admin has disabled the report. Each figure covers Cheks
     * rows whose Dat lies between the server's CURDATE() and the next midnight, while day and
     * repDate come from the device clock.
     */
    private DayReportData buildDayReport(Connection conn, User user) throws Exception {
        Context ctx = App.getContext();

        if (isDailyReportDisabled(conn, user)) {
            throw new MyCustomException(ctx.getString(R.string.daily_report_disabled_by_admin));
        }

        // When no "dayrep" template is found, the null id becomes an empty string.
        String templateId = org.apache.commons.lang3.StringUtils.defaultString(PrintHelper.getTemplate(PrintHelper.getAvailableTemplates(conn), "dayrep"));

        // confMap is keyed by placeholder tokens; a missing shop name or currency becomes an empty
        // string.
        HashMap<String, String> confMap = PrintHelper.addConfNameValue(conn, new HashMap<>());
        String magName = org.apache.commons.lang3.StringUtils.defaultString(confMap.get("%magname%"));
        String currency = org.apache.commons.lang3.StringUtils.defaultString(confMap.get("%currency_short%"));
        String day = new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(new Date());
        String repDate = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US).format(new Date());

        // IFNULL turns an empty day into 0, and the CAST rounds to two decimals.
        double sumProd = queryDouble(conn,
                "SELECT CAST(IFNULL(SUM(`Sum`), 0) AS DECIMAL(10, 2)) FROM `Cheks` "
                        + "WHERE `Dat` BETWEEN CURDATE() AND CURDATE() + INTERVAL 1 DAY AND `Isreturn`=0");
        double sumRet = queryDouble(conn,
                "SELECT CAST(IFNULL(SUM(`Sum`), 0) AS DECIMAL(10, 2)) FROM `Cheks` "
                        + "WHERE `Dat` BETWEEN CURDATE() AND CURDATE() + INTERVAL 1 DAY AND `Isreturn`=1");
        // NULLIF avoids division by zero. For example, sales checks of 100 and 50 give 75.00, and
        // a day with no sales gives 0.
        double midCheck = queryDouble(conn,
                "SELECT CAST(IFNULL(SUM(`Sum`) / NULLIF(COUNT(1), 0), 0) AS DECIMAL(10, 2)) FROM `Cheks` "
                        + "WHERE `Dat` BETWEEN CURDATE() AND CURDATE() + INTERVAL 1 DAY AND `Isreturn`=0");
        // Counts every check of the day, returns included.
        long clients = queryLong(conn,
                "SELECT COUNT(1) FROM `Cheks` WHERE `Dat` BETWEEN CURDATE() AND CURDATE() + INTERVAL 1 DAY");

        HashMap<String, String> values = new HashMap<>();
        values.put("%magname%", magName);
        values.put("%repname%", ctx.getString(R.string.daily_report));
        values.put("%sumprod%", formatMoney(sumProd, currency));
        values.put("%sumret%", formatMoney(sumRet, currency));
        // A return's Cheks.Sum is stored positive (POS_RETURN_BILL), so the net is sales less returns.
        values.put("%sumclear%", formatMoney(sumProd - sumRet, currency));
        values.put("%midch%", formatMoney(midCheck, currency));
        values.put("%clients%", String.valueOf(clients));
        // Both blocks hold one line per row, each starting with a line break and ending in a
        // dashed line, or are empty.
        values.put("%catsell%", buildCategorySalesBlock(conn, currency));
        values.put("%kasses%", buildKasSummaryBlock(conn, currency, ctx));
        values.put("%repdate%", repDate);

        String formattedText = PrintHelper.applyValues(templateId, values);
        CharSequence previewText = PrintHelper.buildFormattedTextPreview(conn, user, formattedText);

        try {
            // Runs after the preview is built, and its failure is swallowed, so the report is
            // returned even if writing User_log fails.
            userLog(ctx.getString(R.string.daily_report), "", "", String.valueOf(user.id()), conn);
        } catch (Exception ignore) {
            // non-critical
        }

        return new DayReportData(formattedText, previewText, ctx.getString(R.string.daily_report_header_meta, day));
    }

    /**
     * Reports disabled only when a Conf_kas row for the user's kasm with Nt 'isdeyrep' has Val
     * exactly "1". A missing row means the report is enabled.
     */
    private boolean isDailyReportDisabled(Connection conn, User user) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("SELECT `Val` FROM `Conf_kas` WHERE `Kasm`=? AND `Nt`='isdeyrep' LIMIT 1")) {
            ps.setInt(1, user.kasm());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && "1".equals(rs.getString("Val"));
            }
        }
    }

    /**
     * Returns the first column of the first row. An empty result gives 0, and so does SQL NULL,
     * through getDouble.
     */
    private double queryDouble(Connection conn, String sql) throws SQLException {
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            if (rs.next()) {
                return rs.getDouble(1);
            }
        }
        return 0;
    }

    private long queryLong(Connection conn, String sql) throws SQLException {
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            if (rs.next()) {
                return rs.getLong(1);
            }
        }
        return 0;
    }

    /**
     * Reads the table named after the current four-digit year from the device clock. A missing SM2
     * prints as "0", and any failure yields an empty block so the rest of the report still builds.
     */
    private String buildCategorySalesBlock(Connection conn, String currency) {
        String yearTable = new SimpleDateFormat("yyyy", Locale.US).format(new Date());
        String sql = "SELECT `Uin`, `Cat1`, CAST(SUM(`" + yearTable + "`.`Quant` * `" + yearTable + "`.`Price`) AS DECIMAL(10,2)) AS SM2 FROM `Cat1` LEFT OUTER JOIN `"
                + yearTable + "` ON `Cat` = `Cat1`.`Uin` WHERE `Level`<>0 AND `Dat` BETWEEN CURDATE() AND CURDATE() + INTERVAL 1 DAY GROUP BY `Uin` ORDER BY `Cat1`";

        StringBuilder sb = new StringBuilder();
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                sb.append("\r\n");
                sb.append(org.apache.commons.lang3.StringUtils.defaultString(rs.getString("Cat1")));
                sb.append(": ");
                sb.append(org.apache.commons.lang3.StringUtils.defaultString(rs.getString("SM2"), "0"));
                sb.append(" ").append(currency);
            }
        } catch (Exception ignore) {
            return "";
        }

        if (sb.length() > 0) {
            sb.append("\r\n------------------");
        }
        return sb.toString();
    }

    /**
     * The LinkedHashMap keeps labels in first-seen order, which follows the Nc ordering. The
     * column probes let databases without Ndoc count mixed checks under their own label, while
     * without Cert the certificate part stays 0.
     */
    private String buildKasSummaryBlock(Connection conn, String currency, Context ctx) throws Exception {
        LinkedHashMap<String, Double> summary = new LinkedHashMap<>();
        boolean hasNdoc = hasColumn(conn, "Kas_soplata", "Ndoc");
        boolean hasCert = hasNdoc && hasColumn(conn, "Kas_soplata", "Cert");

        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT `Nc`,`Kas`,`Kasm`,`Sum`,`Isreturn` FROM `Cheks` WHERE `Dat` BETWEEN CURDATE() AND CURDATE() + INTERVAL 1 DAY ORDER BY `Nc`")) {
            while (rs.next()) {
                DayReportCheckInfo check = new DayReportCheckInfo();
                check.checkNumber = org.apache.commons.lang3.StringUtils.defaultString(rs.getString("Nc"));
                check.kas = org.apache.commons.lang3.StringUtils.defaultString(rs.getString("Kas"));
                check.kasm = org.apache.commons.lang3.StringUtils.defaultString(rs.getString("Kasm"));
                check.sum = rs.getDouble("Sum");
                check.isReturn = rs.getInt("Isreturn") == 1;

                // Checks whose Kas begins with either of the two prefixes that localizeKasName
                // maps to combined_payment are split into parts per payment kind for the check's
                // kasm.
                if ((org.apache.commons.lang3.StringUtils.startsWithIgnoreCase(check.kas, "Комбинированная оплата")
                        || org.apache.commons.lang3.StringUtils.startsWithIgnoreCase(check.kas, "Комбінована оплата"))
                        && hasNdoc) {
                    MixedPaymentParts parts = loadMixedPaymentParts(conn, check.checkNumber, hasCert);
                    if (parts.hasAnyValue()) {
                        // A return negates every part. For example, a return with cash 30 and card
                        // 20 adds -30 to the cash-place label and -20 to the bank label of that
                        // kasm.
                        double multiplier = check.isReturn ? -1.0 : 1.0;
                        rememberKasAmount(summary, localizeKasName(ctx, "Кассовое место N" + check.kasm), parts.cash * multiplier);
                        rememberKasAmount(summary, localizeKasName(ctx, "Безналичная касса N" + check.kasm), parts.card * multiplier);
                        rememberKasAmount(summary, localizeKasName(ctx, "Долг, касса N" + check.kasm), parts.debt * multiplier);
                        rememberKasAmount(summary, localizeKasName(ctx, "Бонусы, касса N" + check.kasm), parts.bonus * multiplier);
                        rememberKasAmount(summary, localizeKasName(ctx, "Сертификат, касса N" + check.kasm), parts.certificate * multiplier);
                        // Skips the whole-sum line below so the check is not counted twice.
                        continue;
                    }
                }

                // Reached for ordinary checks, and for mixed ones with no Kas_soplata row or all
                // parts zero; those then land under the combined_payment label.
                rememberKasAmount(summary, localizeKasName(ctx, check.kas), check.isReturn ? -check.sum : check.sum);
            }
        }

        StringBuilder sb = new StringBuilder();
        for (String label : summary.keySet()) {
            Double amount = summary.get(label);
            // Labels that netted to zero are left out. For example, a sale of 100 and a return of
            // 100 at the same desk print nothing.
            if (amount == null || Math.abs(amount) <= 0.0001) {
                continue;
            }
            sb.append("\r\n");
            sb.append(label);
            sb.append(": ");
            // Unlike formatMoney, the currency is appended here even when blank.
            sb.append(Util.priceToString(amount));
            sb.append(" ").append(currency);
        }

        if (sb.length() > 0) {
            sb.append("\r\n------------------");
        }
        return sb.toString();
    }

    /**
     * Looks the column up in information_schema for the current database; any error counts as the
     * column being absent.
     */
    private boolean hasColumn(Connection conn, String tableName, String columnName) {
        try (PreparedStatement ps = conn.prepareStatement("SELECT `COLUMN_NAME` FROM `information_schema`.`COLUMNS` WHERE `TABLE_SCHEMA`=DATABASE() AND `TABLE_NAME`=? AND `COLUMN_NAME`=? LIMIT 1")) {
            ps.setString(1, tableName);
            ps.setString(2, columnName);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * Reads at most one Kas_soplata row per Ndoc. A missing row or any error gives all zeros,
     * which hasAnyValue reports as false.
     */
    private MixedPaymentParts loadMixedPaymentParts(Connection conn, String ndoc, boolean hasCert) {
        String sql = hasCert
                ? "SELECT `Nal`,`Bn`,`Debt`,`Bonus`,`Cert` FROM `Kas_soplata` WHERE `Ndoc`=? LIMIT 1"
                : "SELECT `Nal`,`Bn`,`Debt`,`Bonus` FROM `Kas_soplata` WHERE `Ndoc`=? LIMIT 1";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, ndoc);
            try (ResultSet rs = ps.executeQuery()) {
                MixedPaymentParts parts = new MixedPaymentParts();
                if (rs.next()) {
                    parts.cash = rs.getDouble("Nal");
                    parts.card = rs.getDouble("Bn");
                    parts.debt = rs.getDouble("Debt");
                    parts.bonus = rs.getDouble("Bonus");
                    if (hasCert) {
                        parts.certificate = rs.getDouble("Cert");
                    }
                }
                return parts;
            }
        } catch (Exception ignore) {
            return new MixedPaymentParts();
        }
    }

    /**
     * Ignores blank labels and amounts within 0.0001. A running total that lands within 0.0001 of
     * zero, such as 10.10 plus -10.10 with floating-point residue, is stored as exactly 0.
     */
    private void rememberKasAmount(LinkedHashMap<String, Double> summary, String label, double amount) {
        if (org.apache.commons.lang3.StringUtils.isBlank(label) || Math.abs(amount) <= 0.0001) {
            return;
        }
        Double current = summary.get(label);
        double next = (current == null ? 0 : current) + amount;
        if (Math.abs(next) <= 0.0001) {
            next = 0;
        }
        summary.put(label, next);
    }

    /**
     * Replaces a known raw prefix with the resource text and keeps what follows it. A raw name
     * made of the cash-place prefix and "3" becomes the cash_place_n text followed by 3. The two
     * mixed-payment prefixes drop any suffix, and unknown names pass through unchanged.
     */
    private String localizeKasName(Context ctx, String rawName) {
        if (org.apache.commons.lang3.StringUtils.isBlank(rawName)) {
            return "";
        }
        if (org.apache.commons.lang3.StringUtils.startsWithIgnoreCase(rawName, "Кассовое место N")) {
            return ctx.getString(R.string.cash_place_n) + org.apache.commons.lang3.StringUtils.substringAfter(rawName, "Кассовое место N");
        }
        if (org.apache.commons.lang3.StringUtils.startsWithIgnoreCase(rawName, "Безналичная касса N")) {
            return ctx.getString(R.string.bank_cash_n) + org.apache.commons.lang3.StringUtils.substringAfter(rawName, "Безналичная касса N");
        }
        if (org.apache.commons.lang3.StringUtils.startsWithIgnoreCase(rawName, "Долг, касса N")) {
            return ctx.getString(R.string.credit_cash_n) + org.apache.commons.lang3.StringUtils.substringAfter(rawName, "Долг, касса N");
        }
        if (org.apache.commons.lang3.StringUtils.startsWithIgnoreCase(rawName, "Бонусы, касса N")) {
            return ctx.getString(R.string.bonus_cash_n) + org.apache.commons.lang3.StringUtils.substringAfter(rawName, "Бонусы, касса N");
        }
        if (org.apache.commons.lang3.StringUtils.startsWithIgnoreCase(rawName, "Сертификат, касса N")) {
            return ctx.getString(R.string.certificate_cash_n) + org.apache.commons.lang3.StringUtils.substringAfter(rawName, "Сертификат, касса N");
        }
        if (org.apache.commons.lang3.StringUtils.startsWithIgnoreCase(rawName, "Комбинированная оплата")) {
            return ctx.getString(R.string.combined_payment);
        }
        if (org.apache.commons.lang3.StringUtils.startsWithIgnoreCase(rawName, "Комбінована оплата")) {
            return ctx.getString(R.string.combined_payment);
        }
        return rawName;
    }

    /**
     * Leaves out the separating space when the currency is blank.
     */
    private String formatMoney(double amount, String currency) {
        String base = Util.priceToString(amount);
        if (org.apache.commons.lang3.StringUtils.isBlank(currency)) {
            return base;
        }
        return base + " " + currency;
    }

    /**
     * The IP is the host of this connection's processlist entry, taken before any colon, or empty
     * if there is no such row. Errors from either statement reach the caller, which ignores them.
     */
    private void userLog(String com1, String com2, String ndoc, String user, Connection conn) throws Exception {
        String ip = "";
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT SUBSTRING_INDEX(host,':',1) as `ip` FROM information_schema.processlist WHERE ID = connection_id()")) {
            if (rs.next()) {
                ip = org.apache.commons.lang3.StringUtils.defaultString(rs.getString("ip"));
            }
        }
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO `User_log`(`Com1`,`Com2`,`Ndoc`,`User`,`Ver`,`Ip`) VALUES (?,?,?,?,?,?)")) {
            ps.setString(1, com1);
            ps.setString(2, com2);
            ps.setString(3, ndoc);
            ps.setString(4, user);
            ps.setString(5, "A1.52");
            ps.setString(6, ip);
            ps.executeUpdate();
        }
    }

    /**
     * When no listener is attached, the result is dropped and nothing is shown.
     */
    @Override
    protected void onPostExecute(MyAsyncTaskResult result) {
        if (mListener != null) {
            mListener.showProgress(mAction, false);
            mListener.postResult(mAction, result);
        }
    }

    /**
     * Result of the build action: the template text after placeholders are applied, its preview
     * from PrintHelper, and a header line built from the device date.
     */
    public static final class DayReportData {
        public final String formattedText;
        public final CharSequence previewText;
        public final String headerMeta;

        public DayReportData(String formattedText, CharSequence previewText, String headerMeta) {
            this.formattedText = formattedText;
            this.previewText = previewText;
            this.headerMeta = headerMeta;
        }
    }

    /**
     * One Cheks row as read in buildKasSummaryBlock; missing strings are turned into empty ones.
     */
    private static final class DayReportCheckInfo {
        String checkNumber;
        String kas;
        String kasm;
        double sum;
        boolean isReturn;
    }

    /**
     * Payment split of one mixed check, read from Kas_soplata. Unread parts stay 0.
     */
    private static final class MixedPaymentParts {
        double cash;
        double card;
        double debt;
        double bonus;
        double certificate;

        /**
         * Uses the same 0.0001 tolerance as the summary code, so parts that small count as absent.
         */
        boolean hasAnyValue() {
            return Math.abs(cash) > 0.0001
                    || Math.abs(card) > 0.0001
                    || Math.abs(debt) > 0.0001
                    || Math.abs(bonus) > 0.0001
                    || Math.abs(certificate) > 0.0001;
        }
    }
}
