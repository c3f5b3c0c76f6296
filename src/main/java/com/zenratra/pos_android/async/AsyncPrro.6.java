package com.zenratra.pos_android.async;

import android.os.AsyncTask;
import android.os.Bundle;
import com.zenratra.pos_android.R;
import com.zenratra.pos_android.util.MyAsyncTaskResult;
import com.zenratra.pos_android.util.MyCustomException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class AsyncPrro extends AsyncTask<Object, Integer, MyAsyncTaskResult> {

    AsyncListener mListener;

    private String extractTagValue(String xmlPart, String tagName, int startPos) {

        if (StringUtils.isBlank(xmlPart) || StringUtils.isBlank(tagName)) {
            return "";
        }

        String valueXML = xmlPart;

        // A startPos of 0, a negative one or one past the end is ignored, and the whole string is
        // searched.
        if (startPos > 0 && startPos < valueXML.length()) {
            valueXML = valueXML.substring(startPos);
        }

        // tagName goes into the regex unescaped, so it must be a plain tag name. (?is) makes the
        // match case-insensitive and lets the body span lines. \b stops "Sum" from matching
        // "<SumTotal>". The lazy group stops at the first closing tag, so nested same-name tags
        // are cut short.
        Matcher matcher = Pattern.compile("(?is)<" + tagName + "\\b[^>]*>(.*?)</" + tagName + ">").matcher(valueXML);
        if (matcher.find()) {
            return StringUtils.trimToEmpty(matcher.group(1));
        }

        return "";
    }

    private double parseDoubleSafe(String value) {

        if (StringUtils.isBlank(value)) {
            return 0.00;
        }

        // "1 234,50" becomes "1234.50", giving 1234.5. Unparseable text yields 0.00.
        return NumberUtils.toDouble(value.replace(" ", "").replace(",", "."), 0.00);
    }

    private ArrayList<Bundle> prepareReprintReceipts(Connection connDB, String billNum) throws Exception {

        String normalizedBillNum = StringUtils.trimToEmpty(billNum);

        if (StringUtils.isEmpty(normalizedBillNum)) {
            throw new MyCustomException(mListener.getContext().getString(R.string.incorrect_bill_number));
        }

        ArrayList<Bundle> reprintReceipts = new ArrayList<>();
        // An exact fiscal tax-number match wins, even for an all-digit input that is also a check
        // id, and yields exactly one receipt.
        Bundle matchedFiscal = fetchReprintFiscalMatch(connDB, normalizedBillNum);

        if (matchedFiscal != null) {
            reprintReceipts.add(matchedFiscal);
            return reprintReceipts;
        }

        if (!isDigitsOnly(normalizedBillNum)) {
            throw new MyCustomException(mListener.getContext().getString(R.string.bill_S_not_found, normalizedBillNum));
        }

        // A value too long for a long gives 0, which both lookups below treat as absent, ending in
        // "not found".
        long checkId = NumberUtils.toLong(normalizedBillNum, 0);
        ArrayList<Bundle> linkedFiscals = fetchReprintCheckReceipts(connDB, checkId);

        if (!linkedFiscals.isEmpty()) {
            return linkedFiscals;
        }

        // This separates "check exists but has no fiscal receipts" from "unknown number".
        if (reprintCheckExists(connDB, checkId)) {
            throw new MyCustomException(mListener.getContext().getString(R.string.reprint_fiscal_receipts_not_found, normalizedBillNum));
        }

        throw new MyCustomException(mListener.getContext().getString(R.string.bill_S_not_found, normalizedBillNum));
    }

    private Bundle fetchReprintFiscalMatch(Connection connDB, String billNum) throws SQLException {

        // Only the newest row for this tax number is read.
        try (PreparedStatement psFiscal = connDB.prepareStatement("SELECT `Nc`,`OrderTaxNum`,`OrderDateTime`,`Nprro` FROM `Fiscal` WHERE `OrderTaxNum`=? AND `OrderTaxNum`<>'' ORDER BY `OrderDateTime` DESC LIMIT 1")) {
            psFiscal.setString(1, billNum);

            try (ResultSet rsFiscal = psFiscal.executeQuery()) {
                if (rsFiscal.next()) {
                    String orderTaxNum = StringUtils.trimToEmpty(rsFiscal.getString("OrderTaxNum"));

                    if (StringUtils.isNotEmpty(orderTaxNum)) {
                        return createReprintReceipt(rsFiscal.getLong("Nc"), orderTaxNum, rsFiscal.getInt("Nprro"), rsFiscal.getString("OrderDateTime"));
                    }
                }
            }
        }

        return null;
    }

    private ArrayList<Bundle> fetchReprintCheckReceipts(Connection connDB, long checkId) throws SQLException {

        ArrayList<Bundle> reprintReceipts = new ArrayList<>();

        // Ids of zero or below skip the query.
        if (checkId <= 0) {
            return reprintReceipts;
        }

        // Rows arrive newest first, so the first row per provider and tax number is the one kept.
        HashMap<String, Boolean> processedTaxNums = new HashMap<>();

        try (PreparedStatement psFiscal = connDB.prepareStatement("SELECT `Nc`,`OrderTaxNum`,`OrderDateTime`,`Nprro` FROM `Fiscal` WHERE `Nc`=? AND `OrderTaxNum`<>'' ORDER BY `OrderDateTime` DESC")) {
            psFiscal.setLong(1, checkId);

            try (ResultSet rsFiscal = psFiscal.executeQuery()) {
                while (rsFiscal.next()) {
                    String orderTaxNum = StringUtils.trimToEmpty(rsFiscal.getString("OrderTaxNum"));

                    if (StringUtils.isEmpty(orderTaxNum)) {
                        continue;
                    }

                    int prroDbNum = normalizeReprintPrroDbNum(rsFiscal.getInt("Nprro"));
                    String cacheKey = prroDbNum + "|" + orderTaxNum;

                    if (processedTaxNums.containsKey(cacheKey)) {
                        continue;
                    }

                    processedTaxNums.put(cacheKey, true);
                    reprintReceipts.add(createReprintReceipt(rsFiscal.getLong("Nc"), orderTaxNum, prroDbNum, rsFiscal.getString("OrderDateTime")));
                }
            }
        }

        // Sort by PRRO number ascending, then newest first
        reprintReceipts.sort((leftBundle, rightBundle) -> {
            int leftProviderId = leftBundle.getInt("prro_db_num", 1);
            int rightProviderId = rightBundle.getInt("prro_db_num", 1);

            if (leftProviderId != rightProviderId) {
                return Integer.compare(leftProviderId, rightProviderId);
            }

            String leftDateTime = StringUtils.defaultString(leftBundle.getString("order_datetime"));
            String rightDateTime = StringUtils.defaultString(rightBundle.getString("order_datetime"));

            // Dates compare as strings, so this is newest-first only when the stored format sorts
            // lexically, e.g. "2024-05-01 10:00:00" after "2024-04-30 23:59:59".
            return rightDateTime.compareTo(leftDateTime);
        });

        return reprintReceipts;
    }

    private boolean reprintCheckExists(Connection connDB, long checkId) throws SQLException {

        if (checkId <= 0) {
            return false;
        }

        try (PreparedStatement psCheck = connDB.prepareStatement("SELECT `Nc` FROM `Cheks` WHERE `Nc`=? LIMIT 1")) {
            psCheck.setLong(1, checkId);

            try (ResultSet rsCheck = psCheck.executeQuery()) {
                return rsCheck.next();
            }
        }
    }

    private Bundle createReprintReceipt(long checkId, String taxNum, int prroDbNum, String orderDateTime) {

        int normalizedProviderId = normalizeReprintPrroDbNum(prroDbNum);
        Bundle reprintReceipt = new Bundle();

        reprintReceipt.putLong("check_id", checkId);
        reprintReceipt.putString("tax_num", taxNum);
        reprintReceipt.putInt("prro_db_num", normalizedProviderId);
        // prro_num is zero-based: prro_db_num 1 gives prro_num 0.
        reprintReceipt.putInt("prro_num", normalizedProviderId - 1);
        reprintReceipt.putString("order_datetime", StringUtils.defaultString(orderDateTime));

        return reprintReceipt;
    }

    private boolean isDigitsOnly(String value) {

        if (StringUtils.isBlank(value)) {
            return false;
        }

        // Only ASCII 0–9 pass, so other Unicode digits are rejected.
        for (int i = 0; i < value.length(); i++) {
            char symbol = value.charAt(i);

            if (symbol < '0' || symbol > '9') {
                return false;
            }
        }

        return true;
    }

}
