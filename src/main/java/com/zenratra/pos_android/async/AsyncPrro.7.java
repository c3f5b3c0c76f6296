package com.zenratra.pos_android.async;

import android.os.AsyncTask;
import com.zenratra.pos_android.R;
import com.zenratra.pos_android.data.BillHeader;
import com.zenratra.pos_android.data.BillItem;
import com.zenratra.pos_android.data.PayType;
import com.zenratra.pos_android.data.User;
import com.zenratra.pos_android.prro.POSTerminal.check.CHECKPAY;
import com.zenratra.pos_android.prro.PrroConf;
import com.zenratra.pos_android.util.DiscountHelper;
import com.zenratra.pos_android.util.MyAsyncTaskResult;
import com.zenratra.pos_android.util.MyCustomException;
import com.zenratra.pos_android.util.Util;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import org.apache.commons.lang3.BooleanUtils;

public class AsyncPrro extends AsyncTask<Object, Integer, MyAsyncTaskResult> {
    AsyncListener mListener;

    private static class CheckDiscountData {
        double checkDiscount;
        double finalSum;
        double totalDiscount;
    }

    private static class PaymentFormsData {

        CHECKPAY[] payments = new CHECKPAY[0];
        double cashProvided;
        double bonusDiscount;
        double change;
        String templatePaymentName = "\u0413\u041e\u0422\u0406\u0412\u041a\u0410";
        String templatePaymentMethod = "\u0413\u041e\u0422\u0406\u0412\u041a\u0410";
    }

    private static class FiscalPrintData {
        BillHeader header;
        ArrayList<BillItem> items;
        PayType payType;
        HashMap<String, String> addValues;
    }

    /**
     * Loads a check's header, lines, payment type and template placeholders for fiscal printing. A
     * null prroNumber means the register is looked up from Fiscal; any index below zero leaves the
     * queries unfiltered by register. Throws MyCustomException when no row matches orderTaxNum,
     * either as Nc or as OrderTaxNum.
     */
    private FiscalPrintData loadFiscalPrintData(Connection con, User user, String orderTaxNum, Integer prroNumber, Map<String, String> additionalPrintValues) throws Exception {
        ArrayList<BillItem> items = new ArrayList<>();

        BillHeader header;
        double RA;
        double RB;
        double SumTotal;
        String CashRegNum;
        String cfisnum;
        String qrcode;
        PayType kas;
        Timestamp taxdate;
        String sql;

        int targetPrroIndex = prroNumber != null ? prroNumber : -1;
        if (targetPrroIndex < 0) {
            // Nprro is stored one-based
            try (PreparedStatement ps = con.prepareStatement("SELECT DISTINCT Nprro FROM `Fiscal` WHERE `Nc`=? LIMIT 1")) {
                ps.setString(1, orderTaxNum);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        targetPrroIndex = rs.getInt("Nprro");
                        // Converts to a zero-based index. A stored 0 (which getInt also returns
                        // for NULL) becomes -1, meaning "no register filter"; for example, Nprro 2
                        // gives index 1.
                        targetPrroIndex = Math.max(targetPrroIndex - 1, -1);
                    }
                }
            }
            // Fallback for when orderTaxNum holds the fiscal number rather than the check number.
            if (targetPrroIndex < 0) {
                try (PreparedStatement ps = con.prepareStatement("SELECT DISTINCT Nprro FROM `Fiscal` WHERE `OrderTaxNum`=? LIMIT 1")) {
                    ps.setString(1, orderTaxNum);
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next()) {
                            targetPrroIndex = rs.getInt("Nprro");
                            targetPrroIndex = Math.max(targetPrroIndex - 1, -1);
                        }
                    }
                }
            }
        }
        // Empty when no register is known, so the totals then cover the check on every register.
        String prroFilterCondition = targetPrroIndex >= 0 ? " AND " + buildPrroFilterCondition(targetPrroIndex, "") : "";
        sql = "SELECT `Ind`, `Nc`, `Dat`, CAST(SUM(`Quant`) as DECIMAL(10, 3)) As QtyTotal, CAST(SUM(`Price` * `Quant`) as DECIMAL(10, 2)) AS SumTotal, OrderTaxNum, OrderDateTime, CashRegNum, (SELECT Kas FROM `Cheks` WHERE `Nc`=`Fiscal`.`Nc` LIMIT 1) as PayType, (SELECT Nal FROM `Cheks` WHERE `Nc`=`Fiscal`.`Nc` LIMIT 1) as Nal, (SELECT NcReturn FROM `Cheks` WHERE `Nc`=`Fiscal`.`Nc` LIMIT 1) as NcReturn,SUM(SumA) AS Asum,SUM(SumB) AS Bsum FROM `Fiscal` WHERE `Nc`=?" + prroFilterCondition + " GROUP BY Nc";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, orderTaxNum);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    header = BillHeader.create(rs.getLong("Nc"), 0, "", 0, rs.getDouble("QtyTotal"), rs.getDouble("SumTotal"), rs.getDate("Dat"), rs.getLong("NcReturn"));
                    RA = rs.getDouble("Asum");
                    RB = rs.getDouble("Bsum");
                    rs.getDouble("Nal");
                    SumTotal = rs.getDouble("SumTotal");
                    cfisnum = rs.getString("OrderTaxNum");
                    taxdate = rs.getTimestamp("OrderDateTime");
                    CashRegNum = rs.getString("CashRegNum");
                    qrcode = buildFiscalCheckLink(cfisnum, CashRegNum, taxdate, SumTotal);
                    kas = PayType.fromDatabaseString(rs.getString("PayType"));
                } else {
                    header = null;
                    SumTotal = 0;
                    RA = 0;
                    RB = 0;
                    cfisnum = null;
                    CashRegNum = null;
                    qrcode = null;
                    taxdate = null;
                    kas = null;
                }
            }
        }
        // Retries by fiscal number. From here on, header is non-null, because the miss branch
        // throws.
        if (header==null) {
            sql = "SELECT `Ind`, `Nc`, `Dat`, CAST(SUM(`Quant`) as DECIMAL(10, 3)) As QtyTotal, CAST(SUM(`Price` * `Quant`) as DECIMAL(10, 2)) AS SumTotal, OrderTaxNum, OrderDateTime, CashRegNum, (SELECT Kas FROM `Cheks` WHERE `Nc`=`Fiscal`.`Nc` LIMIT 1) as PayType, (SELECT Nal FROM `Cheks` WHERE `Nc`=`Fiscal`.`Nc` LIMIT 1) as Nal, (SELECT NcReturn FROM `Cheks` WHERE `Nc`=`Fiscal`.`Nc` LIMIT 1) as NcReturn,SUM(SumA) AS Asum,SUM(SumB) AS Bsum FROM `Fiscal` WHERE `OrderTaxNum`=?"
                    + prroFilterCondition + " GROUP BY OrderTaxNum";
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                ps.setString(1, orderTaxNum);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        header = BillHeader.create(rs.getLong("Nc"), 0, "", 0, rs.getDouble("QtyTotal"), rs.getDouble("SumTotal"), rs.getDate("Dat"), rs.getLong("NcReturn"));
                        cfisnum = rs.getString("OrderTaxNum");
                        RA = rs.getDouble("Asum");
                        RB = rs.getDouble("Bsum");
                        rs.getDouble("Nal");
                        SumTotal = rs.getDouble("SumTotal");
                        taxdate = rs.getTimestamp("OrderDateTime");
                        CashRegNum = rs.getString("CashRegNum");
                        qrcode = buildFiscalCheckLink(cfisnum, CashRegNum, taxdate, SumTotal);
                        kas = PayType.fromDatabaseString(rs.getString("PayType"));
                    } else {
                        throw new MyCustomException(mListener.getContext().getString(R.string.bill_S_not_found, String.valueOf(orderTaxNum)));
                    }
                }
            }
        }

        CheckDiscountData discountData = loadCheckDiscountData(con, header.number());
        // Stays null when the index is outside the user's configured list, which turns off the
        // overall discount below.
        PrroConf prroConf = targetPrroIndex >= 0
                && user.prroConfList() != null
                && user.prroConfList().size() > targetPrroIndex
                ? (PrroConf) user.prroConfList().get(targetPrroIndex)
                : null;
        // Only sales get the overall discount, never returns (ncReturn > 0). The 0.0001 guards
        // keep floating-point noise out and prevent a division by zero in the share below.
        boolean applyOverallDiscount = header.ncReturn() == 0
                && prroConf != null
                && prroConf.isOverallDiscount
                && discountData.checkDiscount > 0.0001
                && discountData.finalSum > 0.0001;
        double originalItemsSum = 0d;
        double discountedItemsSum = 0d;
        // This register's part of the check discount, proportional to its sum. For example, a
        // discount of 10, SumTotal 90 and finalSum 180 give 5.00.
        double overallDiscountShare = applyOverallDiscount
                ? DiscountHelper.roundMoney(discountData.checkDiscount * SumTotal / discountData.finalSum)
                : 0d;
        PaymentFormsData paymentData = buildPaymentFormsData(
                con,
                header.number(),
                kas != null ? kas : PayType.CASH,
                SumTotal,
                discountData.finalSum > 0.0001 ? discountData.finalSum : header.sumTotal(),
                header.ncReturn() > 0,
                additionalPrintValues != null ? toStringHashMap(additionalPrintValues) : new HashMap<String, String>()
        );

        String uktzedCondition = "LEFT JOIN `Codes_to_codes` AS Ukt ON Ukt.Parent=F.Code AND Ukt.Uktzed=1";
        HashMap<String, String> uktzedMaps = new HashMap<>();

        if (user.isEtax()) {
            sql = "SELECT F.`Code`, `Nt`, `Ei`, CAST(`Quant` AS DECIMAL(10, 3)) AS Quant1, `Price`, `C2`,`SumA`,`SumB`, CAST(IFNULL(Ukt.Code, '') AS CHAR) AS UKTZED,`Main_etax`.Isetax AS isEtaxCol FROM `Fiscal` AS F "
                    + uktzedCondition + " LEFT JOIN `Main_etax` ON Main_etax.Code=F.Code WHERE `Nc`=" + header.number() + prroFilterCondition;
        } else {
            sql = "SELECT F.`Code`, `Nt`, `Ei`, CAST(`Quant` AS DECIMAL(10, 3)) AS Quant1, `Price`, `C2`,`SumA`,`SumB`, CAST(IFNULL(Ukt.Code, '') AS CHAR) AS UKTZED,0 AS isEtaxCol FROM `Fiscal` AS F "
                    + uktzedCondition + " WHERE `Nc`=" + header.number() + prroFilterCondition;
        }
        try (Statement stmt = con.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                String uktzedCode = normalizeUktzedCode(rs.getString("UKTZED"));
                double price = rs.getDouble("Price");
                // With the overall discount, lines print at their price before the discount, and
                // the discount shows separately.
                double exportedPrice = applyOverallDiscount ? DiscountHelper.restorePriceBeforeOverallDiscount(price, SumTotal, overallDiscountShare) : price;
                double quant = rs.getDouble("Quant1");
                // Line sums are rounded one at a time so that the check discount equals exactly
                // the difference between the printed lines.
                if (applyOverallDiscount) {
                    originalItemsSum += DiscountHelper.roundMoney(exportedPrice * quant);
                    discountedItemsSum += DiscountHelper.roundMoney(price * quant);
                }
                items.add(BillItem.create(
                        0,
                        rs.getString("Code"),
                        rs.getString("Nt"),
                        rs.getInt("Ei"),
                        false,
                        0,
                        false,
                        null,
                        exportedPrice,
                        quant,
                        0,
                        0,
                        rs.getInt("C2"),
                        0,
                        BooleanUtils.toBoolean(rs.getString("isEtaxCol"))
                ));
                // One placeholder per product code. Repeated codes overwrite, so the last row
                // wins.
                uktzedMaps.put("%uktzed_" + rs.getString("Code") + "%", uktzedCode);
            }
        }

        // Without the overall discount, this is overallDiscountShare, which is then 0.
        double checkDiscount = applyOverallDiscount
                ? DiscountHelper.clampMoney(DiscountHelper.roundMoney(originalItemsSum) - DiscountHelper.roundMoney(discountedItemsSum))
                : overallDiscountShare;
        // The bonus paid is shown as part of the check discount.
        double displayedCheckDiscount = DiscountHelper.roundMoney(checkDiscount + paymentData.bonusDiscount);

        if (user.isEtax()) {
            sql = "SELECT `Code`, `Etax` FROM `Main_etax_hist` WHERE `Kasm`="+user.kasm()+" AND `Ndoc`="+header.number();
            try (Statement stmt = con.createStatement();
                 ResultSet rs = stmt.executeQuery(sql)) {
                while (rs.next()) {
                    String cd = rs.getString("Code");
                    String tag = rs.getString("Etax");
                    // A tag is attached only to the first line with a matching code.
                    for (BillItem item: items) {
                        if (cd.equals(item.code())) {
                            item.tags().add(tag);
                            break;
                        }
                    }
                }
            }
        }

        HashMap<String, String> addValues = new HashMap<>();
        addValues.put("%cfisnum%", cfisnum);
        addValues.put("%CASHREGISTERNUM%", CashRegNum);
        addValues.put("%date_time%", Util.FullDateFormat.format(taxdate));
        addValues.put("%taxdate%", Util.FullDateFormat.format(taxdate));
        addValues.put("%qrcode%", qrcode);
        addValues.put("%asum%", Util.priceToString(RA));
        addValues.put("%bsum%", Util.priceToString(RB));
        addValues.put("%nal%", Util.priceToString(paymentData.cashProvided));
        addValues.put("%change%", Util.priceToString(paymentData.change));
        addValues.put("%round%", "0");
        // Scales the total discount to this register's sum. Math.max avoids dividing by zero when
        // finalSum is 0.
        addValues.put("%discount%", Util.priceToString(DiscountHelper.roundMoney(discountData.totalDiscount * SumTotal / Math.max(discountData.finalSum, 0.0001) + paymentData.bonusDiscount)));
        addValues.put("%check_discount%", Util.priceToString(displayedCheckDiscount));
        addValues.put("%alsum%", Util.priceToString(SumTotal - paymentData.bonusDiscount));
        addValues.put("%alsum_wd%", Util.priceToString(SumTotal + DiscountHelper.roundMoney(discountData.totalDiscount * SumTotal / Math.max(discountData.finalSum, 0.0001))));
        addValues.put("%prro_isovdiscount%", displayedCheckDiscount > 0.0001 ? "1" : "0");
        addValues.put("%nm%", paymentData.templatePaymentName);
        addValues.put("%cash_or_card%", paymentData.templatePaymentMethod);
        addValues.putAll(uktzedMaps);
        // Order matters: cached extras override computed values, and the caller's values override
        // both. They are then cached so that later prints of the same fiscal number reuse them.
        HashMap<String, String> cachedExtras = getCachedFiscalPrintExtras(cfisnum);
        if (cachedExtras != null) {
            addValues.putAll(cachedExtras);
        }
        if (additionalPrintValues != null && !additionalPrintValues.isEmpty()) {
            addValues.putAll(toStringHashMap(additionalPrintValues));
            cacheFiscalPrintExtras(cfisnum, additionalPrintValues);
        }
        FiscalPrintData result = new FiscalPrintData();
        result.header = header;
        result.items = items;
        result.payType = kas;
        result.addValues = addValues;
        return result;
    }

    /**
     * Adds client bonus placeholders for printing. It does nothing for a null map, for
     * tgFiscalCheck, when the feature is off, or when the percent or the accrual is not positive.
     */
    private void enrichAdditionalPrintValuesWithBonusInfo(Connection con, User user, long checkNumber,
                                                          int prroNumber, boolean tgFiscalCheck,
                                                          HashMap<String, String> addValues) throws Exception {
        if (addValues == null) {
            return;
        }
        // Removed first so that stale text from an earlier print never survives an early return.
        addValues.remove("%client_bonus_info%");
        if (tgFiscalCheck || !ClientBonusHelper.isPrroBonusInfoEnabled(con, user.kasm())) {
            return;
        }

        ClientBonusHelper.BonusCardContext bonusContext = ClientBonusHelper.loadBonusContextForPrint(con, checkNumber, addValues, null);
        if (bonusContext == null || bonusContext.bonusPercent <= 0.0001) {
            return;
        }

        double addedBonus = ClientBonusHelper.calculateFiscalBonusAccrual(
                con,
                checkNumber,
                getTargetPrroNumber(prroNumber),
                bonusContext.bonusPercent
        );
        if (addedBonus <= 0.0001) {
            return;
        }

        double alreadyIssuedBonus = getPrintedCheckBonusAccrual(checkNumber);
        // A NaN base balance means unknown, so it is derived by taking this accrual and the
        // accruals already printed away from the current balance. For example, current 150, added
        // 20 and already 30 give before 100 and after 150.
        double beforeBalance = !Double.isNaN(bonusContext.baseBalance)
                ? bonusContext.baseBalance
                : Util.round2(bonusContext.currentBalance - addedBonus - alreadyIssuedBonus, 2);
        double afterBalance = Util.round2(beforeBalance + alreadyIssuedBonus + addedBonus, 2);

        addValues.put("%client_bonus_card%", bonusContext.cardCode);
        addValues.put("%client_bonus_balance_after%", Util.priceToString(afterBalance));
        addValues.put(
                "%client_bonus_info%",
                "За карткою клієнта №" + bonusContext.cardCode
                        + " нараховано бонусів " + Util.priceToString(addedBonus) + "."
                        + "\r\nПоточна кількість бонусів: " + Util.priceToString(afterBalance) + "."
        );
        // Recorded so that the next print of this check counts this accrual as already issued.
        increasePrintedCheckBonusAccrual(checkNumber, addedBonus);
    }

}
