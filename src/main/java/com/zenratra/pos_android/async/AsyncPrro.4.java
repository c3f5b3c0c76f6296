package com.zenratra.pos_android.async;
import android.os.AsyncTask;
import android.os.Bundle;
import com.zenratra.pos_android.R;
import com.zenratra.pos_android.data.User;
import com.zenratra.pos_android.print.PrintHelper;
import com.zenratra.pos_android.prro.POSTerminal.shifttotals.ShiftTotalsTax;
import com.zenratra.pos_android.prro.PrroConf;
import com.zenratra.pos_android.prro.SamplesCmd;
import com.zenratra.pos_android.util.MyAsyncTaskResult;
import com.zenratra.pos_android.util.MyCustomException;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AsyncPrro extends AsyncTask<Object, Integer, MyAsyncTaskResult> {
    AsyncListener mListener;
    private static final int MAX_PERIODICAL_REPORT_DAYS = 30;

    /**
     * Running totals for one tax rate across all parsed Z reports in the period.
     */
    private static class TaxTotalsAggregate {
        String name;
        String letter;
        String percent;
        double turnover;
        double sum;
    }

    /**
     * Figures read from one Z report. When ok is false, error holds the reason and the totals are
     * not used.
     */
    private static class ParsedZReport {
        boolean ok;
        String error;
        String orderDate;
        double salesCash;
        double salesCard;
        double salesSum;
        int salesOrders;

        double retCash;
        double retCard;
        double retSum;
        int retOrders;

        double serviceInput;
        double serviceOutput;

        ArrayList<Bundle> taxRows = new ArrayList<>();
    }

    /**
     * Appends a titled block with one line per tax and a closing total. Nothing is written for a
     * null or empty list, and null entries are skipped. With absoluteValues, magnitudes are shown
     * and summed.
     */
    private void appendTaxesMarkup(
        StringBuilder builder,
        String title,
        List<ShiftTotalsTax> taxes,
        boolean absoluteValues
    ) {
        if (taxes == null || taxes.isEmpty()) {
            return;
        }

        builder.append("[HR]\n");
        builder.append("[C][B]").append(title).append("\n");

        double total = 0;

        for (ShiftTotalsTax tax : taxes) {
            if (tax == null) {
                continue;
            }

            double value = tax.Sum;
            if (absoluteValues) {
                value = Math.abs(value);
            }
            total += value;
            String label = StringUtils.defaultIfBlank(tax.Name, "Податок");
            // Letter and rate are appended only when one of them is present, e.g. "ПДВ А 20.00%".
            if (StringUtils.isNotBlank(tax.Letter) || tax.Prc != 0) {
                label += " " + StringUtils.defaultIfBlank(tax.Letter, "-") + " "
                        + formatMoney(tax.Prc) + "%";
            }
            appendMarkupMetric(builder, label, formatMoney(value), "грн", false);
        }

        appendMarkupMetric(
            builder,
            title + " разом",
            formatMoney(total),
            "грн",
            true
        );
    }

    /**
     * Locale.US keeps a dot as the decimal separator, with no grouping: 1234.5 becomes "1234.50".
     */
    private String formatMoney(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    /**
     * Builds a preview for a fiscal period: each shift's Z report is fetched and parsed, then the
     * totals are summed and filled into the periodical template. Throws MyCustomException on an
     * unparsable, reversed or too long period, or when no shifts are returned.
     */
    private Bundle buildPeriodicalReportPreviewPayload(
        Connection connection,
        User user,
        PrroConf prroConf,
        String dateFrom,
        String dateTo
    ) throws Exception {
        Date parsedFrom = parsePeriodDate(dateFrom);
        Date parsedTo = parsePeriodDate(dateTo);
        if (parsedFrom == null || parsedTo == null) {
            throw new MyCustomException(
                mListener.getContext().getString(R.string.invalid_report_period)
            );
        }
        // From and to on the same day is allowed.
        if (parsedTo.before(parsedFrom)) {
            throw new MyCustomException(
                mListener.getContext().getString(R.string.invalid_report_period_order)
            );
        }

        // Whole days between the two dates, truncated. From 01.03 to 31.03 gives 30 and is
        // accepted; from 01.03 to 01.04 gives 31 and is rejected.
        long diffDays = (parsedTo.getTime() - parsedFrom.getTime()) / (24L * 60L * 60L * 1000L);
        if (diffDays > MAX_PERIODICAL_REPORT_DAYS) {
            throw new MyCustomException(
                mListener.getContext().getString(R.string.periodical_report_max_days)
            );
        }

        String reqUid = UUID.randomUUID().toString().toUpperCase(Locale.US);
        String respShifts = sendCmd(prroConf, SamplesCmd.getCmdShifts(
            prroConf.cashRegNum,
            buildPeriodBoundary(parsedFrom, false),
            buildPeriodBoundary(parsedTo, true),
            reqUid
        ));

        JSONArray shiftsArray = new JSONObject(respShifts).optJSONArray("Shifts");
        // This check covers only an empty shift list. If every shift is skipped, the report is
        // still built, with the "no Z reports" text in place of the list.
        if (shiftsArray == null || shiftsArray.length() == 0) {
            throw new MyCustomException(
                mListener.getContext().getString(R.string.no_data_found)
            );
        }

        double salesCash = 0;
        double salesCard = 0;
        int salesOrders = 0;
        double salesSum = 0;

        double retCash = 0;
        double retCard = 0;
        int retOrders = 0;
        double retSum = 0;

        double serviceInput = 0;
        double serviceOutput = 0;

        // Keys are compared ignoring case, so rows that differ only in letter case merge into one
        // aggregate. That aggregate keeps the name, letter and percent of the first row seen.
        // Entries print sorted by letter, then percent, then name.
        TreeMap<String, TaxTotalsAggregate> taxesByRate = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        ArrayList<String> reportLines = new ArrayList<>();
        ArrayList<String> warningLines = new ArrayList<>();

        for (int i = 0; i < shiftsArray.length(); i++) {
            JSONObject shiftObj = shiftsArray.optJSONObject(i);
            if (shiftObj == null) {
                continue;
            }

            String zRepNum = findZRepNum(shiftObj);
            // Shifts without a Z report number are skipped without a warning.
            if (isEmptyZRepNum(zRepNum)) {
                continue;
            }

            // Both mode strings are tried in order and differ only by a trailing space. The first
            // response whose extracted text contains "<" is kept. If neither does, loadError holds
            // the message from the last attempt.
            String[] modes = new String[] {"OriginalXml", "OriginalXml "};
            String xmlText = "";
            String loadError = "";

            for (String mode : modes) {
                try {
                    String respZRep = sendCmd(prroConf, SamplesCmd.getCmdZRepExt(
                        prroConf.cashRegNum,
                        zRepNum,
                        mode
                    ));
                    xmlText = extractZRepXmlFromResponse(respZRep, mode);
                    if (StringUtils.contains(xmlText, "<")) {
                        break;
                    }
                    xmlText = "";
                    loadError = mListener.getContext().getString(R.string.empty_z_report_xml);
                } catch (Exception ex) {
                    loadError = ex.getMessage();
                }
            }

            // A Z report that cannot be loaded or parsed is listed as a warning and left out of
            // all totals; the rest of the period is still reported.
            if (StringUtils.isBlank(xmlText)) {
                warningLines.add(
                    mListener.getContext().getString(
                        R.string.unable_to_load_z_report_xml,
                        zRepNum,
                        StringUtils.defaultIfBlank(
                            loadError,
                            mListener.getContext().getString(R.string.unexpected_error)
                        )
                    )
                );
                continue;
            }

            ParsedZReport parsedZRep = parseZReportXml(xmlText);
            if (!parsedZRep.ok) {
                warningLines.add(
                    mListener.getContext().getString(
                        R.string.unable_to_parse_z_report_xml,
                        zRepNum,
                        StringUtils.defaultIfBlank(
                            parsedZRep.error,
                            mListener.getContext().getString(R.string.unexpected_error)
                        )
                    )
                );
                continue;
            }

            salesCash += parsedZRep.salesCash;
            salesCard += parsedZRep.salesCard;
            salesSum += parsedZRep.salesSum;
            salesOrders += parsedZRep.salesOrders;

            retCash += parsedZRep.retCash;
            retCard += parsedZRep.retCard;
            retSum += parsedZRep.retSum;
            retOrders += parsedZRep.retOrders;

            serviceInput += parsedZRep.serviceInput;
            serviceOutput += parsedZRep.serviceOutput;

            // Falls back to the shift's OpenDate, or to CloseDate when OpenDate is absent.
            String reportOrderDate = StringUtils.defaultIfBlank(
                parsedZRep.orderDate,
                humanDateTime(shiftObj.optString("OpenDate", shiftObj.optString("CloseDate")))
            );
            // Each line shows the shift's sales sum plus its returns sum; %all_sum% below is built
            // the same way.
            reportLines.add(zRepNum + " \t " + reportOrderDate + " \t " + formatMoney(parsedZRep.salesSum + parsedZRep.retSum));

            for (Bundle taxBundle : parsedZRep.taxRows) {
                // Percent is matched as text, so "20" and "20.00" end up as separate rows.
                String key = StringUtils.defaultString(taxBundle.getString("letter")) + "|"
                    + StringUtils.defaultString(taxBundle.getString("percent")) + "|"
                    + StringUtils.defaultString(taxBundle.getString("name"));
                TaxTotalsAggregate aggregate = taxesByRate.get(key);
                if (aggregate == null) {
                    aggregate = new TaxTotalsAggregate();
                    aggregate.name = StringUtils.defaultString(taxBundle.getString("name"));
                    aggregate.letter = StringUtils.defaultString(taxBundle.getString("letter"));
                    aggregate.percent = StringUtils.defaultString(taxBundle.getString("percent"));
                    taxesByRate.put(key, aggregate);
                }

                aggregate.turnover += taxBundle.getDouble("turnover");
                aggregate.sum += taxBundle.getDouble("sum");
            }
        }

        String template = loadPrroPeriodicalTemplate(connection);

        String result = template;
        result = result.replace("%cardsum%", formatMoney(salesCard));
        result = result.replace("%cashsum%", formatMoney(salesCash));
        result = result.replace("%allsum%", formatMoney(salesSum));
        result = result.replace("%orders%", String.valueOf(salesOrders));
        result = result.replace("%ret_cardsum%", formatMoney(retCard));
        result = result.replace("%ret_cashsum%", formatMoney(retCash));
        result = result.replace("%ret_allsum%", formatMoney(retSum));
        result = result.replace("%ret_orders%", String.valueOf(retOrders));
        result = result.replace("%all_sum%", formatMoney(salesSum + retSum));
        result = result.replace("%all_cardsum%", formatMoney(salesCard + retCard));
        result = result.replace("%all_cashsum%", formatMoney(salesCash + retCash));
        result = result.replace("%cash_in%", formatMoney(serviceInput));
        result = result.replace("%cash_out%", formatMoney(serviceOutput));
        result = result.replace("%DATE%", new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(new Date()));
        result = result.replace("%TIME%", new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()));
        result = result.replace("%prro_num%", StringUtils.defaultString(prroConf.cashRegNum));
        // The printed period always spans whole days, 00:00:00 to 23:59:59.
        result = result.replace("%sdate%", new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(parsedFrom) + "  00:00:00");
        result = result.replace("%edate%", new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(parsedTo) + "  23:59:59");
        result = result.replace(
            "%ZREPORTS%",
            reportLines.isEmpty()
                ? mListener.getContext().getString(R.string.no_z_reports_in_period)
                : StringUtils.join(reportLines, "\r\n")
        );

        String aggregatedTaxes = mListener.getContext().getString(R.string.periodical_tax_summary_header)
            + "\r\n"
            + buildPeriodicalTaxSummary(taxesByRate);

        // The tax summary goes just before the returns separator. If the template lacks that
        // marker, it is appended at the end.
        int splitPosition = result.indexOf("-------------Повернення-------------");
        if (splitPosition >= 0) {
            result = result.substring(0, splitPosition) + aggregatedTaxes + result.substring(splitPosition);
        } else {
            result += "\r\n" + aggregatedTaxes;
        }

        if (!warningLines.isEmpty()) {
            result += "\r\n"
                + mListener.getContext().getString(R.string.periodical_report_warnings_header)
                + "\r\n"
                + StringUtils.join(warningLines, "\r\n")
                + "\r\n";
        }

        Bundle payload = buildReportPreviewPayload(
            connection,
            user,
            mListener.getContext().getString(R.string.periodical_report),
            buildReportHeaderMeta(
                prroConf.cashRegNum,
                new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(parsedFrom)
                    + " - "
                    + new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(parsedTo)
            ),
            mListener.getContext().getString(R.string.report_preview_title),
            result,
            mListener.getContext().getString(R.string.periodical_report),
            result
        );

        // Overrides any previewText set by buildReportPreviewPayload with a 48-column formatted
        // preview.
        payload.putCharSequence(
            "previewText",
            PrintHelper.buildFormattedTextPreview(connection, user, result, 48)
        );
        payload.putBoolean("wideDialog", true);
        return payload;
    }

    /**
     * One CRLF-terminated line per rate, e.g. "ПДВ (А, 20.00%): Оборот 1200.00 грн, Сума податку
     * 200.00 грн". An empty map yields a single no-data line.
     */
    private String buildPeriodicalTaxSummary(TreeMap<String, TaxTotalsAggregate> taxesByRate) {
        if (taxesByRate.isEmpty()) {
            return mListener.getContext().getString(R.string.no_tax_data_found) + "\r\n";
        }

        StringBuilder taxLine = new StringBuilder();
        for (Map.Entry<String, TaxTotalsAggregate> entry : taxesByRate.entrySet()) {
            TaxTotalsAggregate aggregate = entry.getValue();
            taxLine.append(String.format(
                Locale.US,
                "%s (%s, %s%%): Оборот %s грн, Сума податку %s грн\r\n",
                StringUtils.defaultIfBlank(aggregate.name, "Ставка"),
                StringUtils.defaultIfBlank(aggregate.letter, "-"),
                StringUtils.defaultIfBlank(aggregate.percent, "0.00"),
                formatMoney(aggregate.turnover),
                formatMoney(aggregate.sum)
            ));
        }
        return taxLine.toString();
    }

}
