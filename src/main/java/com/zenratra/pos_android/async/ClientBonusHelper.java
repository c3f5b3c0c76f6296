/*
 * Accrues loyalty bonus on a client's discount card for a sale check and supplies the values a
 * receipt needs to show it. The card code for check nc comes from an explicit code or, in turn,
 * from Cheks_cli, Andr_int and Rest_opr, and the card's balance and percent are then read from
 * Discount_cards. Each line's bonus is price times quantity times the card percent, scaled by a
 * category coefficient, and lines whose code carries the Conf discount prefix are skipped.
 * accrueSaleBonus writes those bonuses as card updates plus Discount_breport rows.
 * buildPrintValues turns the result into placeholder strings that loadBonusContextForPrint reads
 * back, and the calculate methods compute the same sum over Fiscal rows without writing anything.
 */
package com.zenratra.pos_android.async;

import com.zenratra.pos_android.data.User;
import com.zenratra.pos_android.util.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.apache.commons.lang3.StringUtils.trimToEmpty;

public final class ClientBonusHelper {
    /**
     * Keys of the print value map filled by buildPrintValues and read by loadBonusContextForPrint;
     * numbers are stored in it as text.
     */
    public static final String EXTRA_BONUS_CARD = "%client_bonus_card%";
    public static final String EXTRA_BONUS_BASE_BALANCE = "%client_bonus_base_balance%";
    public static final String EXTRA_BONUS_PERCENT = "%client_bonus_percent%";
    public static final String EXTRA_BONUS_ACCRUED = "%client_bonus_accrued%";
    public static final String EXTRA_BONUS_BALANCE_AFTER = "%client_bonus_balance_after%";
    public static final String EXTRA_BONUS_INFO = "%client_bonus_info%";

    /**
     * Written into the Ifrom column of each Discount_breport row; the reason text below goes into
     * Com2.
     */
    private static final String BONUS_SOURCE_SALE = "sell_accrual";
    private static final String BONUS_REASON_SALE = "Начисление по чеку продажи";

    private ClientBonusHelper() {
    }

    /**
     * Returns null, without writing anything, when no card is found, its percent is at most
     * 0.0001, or no sale line earns a bonus. Otherwise each line gets its own card update and
     * report row, all committed together when this method owns the transaction. The result carries
     * the balance before and after and the total accrued.
     */
    public static BonusAccrualResult accrueSaleBonus(Connection conn, User user, long nc, String saleRecordTableName, String preferredCardCode) throws Exception {
        BonusCardContext cardContext = loadBonusCardContextForCheck(conn, nc, preferredCardCode);
        if (cardContext == null || cardContext.bonusPercent <= 0.0001) {
            return null;
        }

        List<BonusRow> bonusRows = loadBonusRowsFromSaleTable(conn, saleRecordTableName, nc, cardContext.bonusPercent);
        if (bonusRows.isEmpty()) {
            return null;
        }

        // Starting point of the running balance; every card update below sets an absolute value
        // computed from it rather than adding to the stored column.
        double baseBalance = roundMoney(cardContext.currentBalance);
        // Only manage the transaction when the caller has not already opened one.
        boolean manualTx = conn.getAutoCommit();

        try {
            if (manualTx) {
                conn.setAutoCommit(false);
            }

            double runningBalance = baseBalance;
            double totalAccrued = 0;

            try (
                    PreparedStatement updCard = conn.prepareStatement("UPDATE `Discount_cards` SET `Bonus`=? WHERE `Code`=?");
                    PreparedStatement insRep = conn.prepareStatement(
                            "INSERT INTO `Discount_breport`(`Card`,`Old`,`Sum`,`Ndoc`,`Com1`,`Com2`,`User`,`Dat`,`Ifrom`) VALUES (?,?,?,?,?,?,?,now(),?)"
                    )
            ) {
                // Example: a base of 10.00 with lines earning 4.50 and 1.20 sets the card to 14.50
                // and then 15.70. It writes report rows with Old 10.00 and 14.50, and totalAccrued
                // ends at 5.70.
                for (BonusRow row : bonusRows) {
                    double newBalance = roundMoney(runningBalance + row.accruedBonus);
                    totalAccrued = roundMoney(totalAccrued + row.accruedBonus);

                    updCard.setDouble(1, newBalance);
                    updCard.setString(2, cardContext.cardCode);
                    // Zero affected rows means no card row has this code; the exception reaches
                    // the catch below, which rolls back only if this method started the
                    // transaction.
                    if (updCard.executeUpdate() == 0) {
                        throw new SQLException("Не вдалося оновити бонусний баланс клієнта");
                    }

                    insRep.setString(1, cardContext.cardCode);
                    insRep.setDouble(2, runningBalance);
                    insRep.setDouble(3, row.accruedBonus);
                    insRep.setString(4, String.valueOf(nc));
                    // Com1 holds the readable calculation built by buildBonusFormula for this
                    // line.
                    insRep.setString(5, buildBonusFormula(row));
                    insRep.setString(6, BONUS_REASON_SALE);
                    insRep.setLong(7, user.id());
                    insRep.setString(8, BONUS_SOURCE_SALE);
                    insRep.executeUpdate();

                    // Advanced only after the report insert so that Old holds the balance before
                    // this line's bonus.
                    runningBalance = newBalance;
                }
            }

            if (manualTx) {
                conn.commit();
            }

            return new BonusAccrualResult(cardContext.cardCode, baseBalance, runningBalance, cardContext.bonusPercent, totalAccrued);
        } catch (Exception e) {
            if (manualTx) {
                conn.rollback();
            }
            throw e;
        } finally {
            // Turns auto-commit back on only when this method switched it off, so a transaction
            // opened by the caller keeps its setting.
            if (manualTx) {
                conn.setAutoCommit(true);
            }
        }
    }

    /**
     * Returns null when no source yields a code or when Discount_cards has no row for it; a null
     * or blank preferredCardCode starts the fallback chain.
     */
    public static BonusCardContext loadBonusCardContextForCheck(Connection conn, long nc, String preferredCardCode) throws Exception {
        // Fall back through the known sources of the check's card code.
        String cardCode = trimToEmpty(preferredCardCode);
        if (isBlank(cardCode)) {
            cardCode = loadCardCodeFromCheksCli(conn, nc);
        }
        if (isBlank(cardCode)) {
            cardCode = loadCardCodeFromAndrInt(conn, nc);
        }
        if (isBlank(cardCode)) {
            cardCode = loadCardCodeFromRestOpr(conn, nc);
        }
        if (isBlank(cardCode)) {
            return null;
        }
        return loadBonusCardContext(conn, cardCode);
    }

    /**
     * Reads Bonus and Bonus_p as text and parses them with parseDecimal, so a comma decimal
     * separator is accepted and null or unparsable values become 0.
     */
    public static BonusCardContext loadBonusCardContext(Connection conn, String cardCode) throws Exception {
        String normalizedCardCode = trimToEmpty(cardCode);
        if (isBlank(normalizedCardCode)) {
            return null;
        }

        try (PreparedStatement prep = conn.prepareStatement("SELECT `Bonus`,`Bonus_p` FROM `Discount_cards` WHERE `Code`=? LIMIT 1")) {
            prep.setString(1, normalizedCardCode);
            try (ResultSet rs = prep.executeQuery()) {
                if (rs.next()) {
                    return new BonusCardContext(
                            normalizedCardCode,
                            parseDecimal(rs.getString("Bonus")),
                            parseDecimal(rs.getString("Bonus_p"))
                    );
                }
            }
        }

        return null;
    }

    /**
     * Rebuilds the bonus data for printing a check, preferring values already in printValues over
     * the database. The card code comes from EXTRA_BONUS_CARD, else fallbackCardCode, else the
     * check lookups; the percent comes from EXTRA_BONUS_PERCENT, else the card's stored percent.
     */
    public static BonusCardContext loadBonusContextForPrint(Connection conn, long nc, Map<String, String> printValues, String fallbackCardCode) throws Exception {
        BonusCardContext cardContext = loadBonusCardContextForCheck(conn, nc, getPrintValue(printValues, EXTRA_BONUS_CARD, fallbackCardCode));
        if (cardContext == null) {
            return null;
        }

        double baseBalance = parseDecimalOrDefault(getPrintValue(printValues, EXTRA_BONUS_BASE_BALANCE, null), Double.NaN);
        double bonusPercent = parseDecimalOrDefault(getPrintValue(printValues, EXTRA_BONUS_PERCENT, null), cardContext.bonusPercent);
        // With no stored base balance, it is derived as the current card balance minus the accrued
        // amount, e.g. current 15.70 and accrued 5.70 give 10.00. If neither value is present
        // baseBalance stays NaN, and non-blank unparsable base text parses to 0, so this branch is
        // skipped.
        if (Double.isNaN(baseBalance)) {
            double accrued = parseDecimalOrDefault(getPrintValue(printValues, EXTRA_BONUS_ACCRUED, null), Double.NaN);
            if (!Double.isNaN(accrued)) {
                baseBalance = roundMoney(cardContext.currentBalance - accrued);
            }
        }

        // currentBalance is the live card value, which already includes any accrual; baseBalance
        // is assigned afterwards because the constructor does not take it.
        BonusCardContext normalizedContext = new BonusCardContext(cardContext.cardCode, cardContext.currentBalance, bonusPercent);
        normalizedContext.baseBalance = baseBalance;
        return normalizedContext;
    }

    /**
     * Returns an empty map for null so callers can use the result without a check;
     * EXTRA_BONUS_INFO is not set here.
     */
    public static HashMap<String, String> buildPrintValues(BonusAccrualResult bonusResult) {
        HashMap<String, String> printValues = new HashMap<String, String>();
        if (bonusResult == null) {
            return printValues;
        }

        printValues.put(EXTRA_BONUS_CARD, bonusResult.cardCode);
        printValues.put(EXTRA_BONUS_BASE_BALANCE, Util.priceToString(bonusResult.baseBalance));
        // Six decimals in Locale.US keep a dot separator and the precision of fractional percents,
        // which loadBonusContextForPrint parses back.
        printValues.put(EXTRA_BONUS_PERCENT, String.format(Locale.US, "%.6f", bonusResult.bonusPercent));
        printValues.put(EXTRA_BONUS_ACCRUED, Util.priceToString(bonusResult.totalAccrued));
        printValues.put(EXTRA_BONUS_BALANCE_AFTER, Util.priceToString(bonusResult.finalBalance));
        return printValues;
    }

    /**
     * Reads prro_print_bonus_info from Conf_kas for the given kasm. A missing row, or a value that
     * does not parse as an integer, counts as enabled because toInt defaults to 1; only a parsed
     * value other than 1 disables it.
     */
    public static boolean isPrroBonusInfoEnabled(Connection conn, int kasm) throws SQLException {
        try (PreparedStatement prep = conn.prepareStatement("SELECT `Val` FROM `Conf_kas` WHERE `Kasm`=? AND `Nt`='prro_print_bonus_info' LIMIT 1")) {
            prep.setInt(1, kasm);
            try (ResultSet rs = prep.executeQuery()) {
                if (rs.next()) {
                    return NumberUtils.toInt(trimToEmpty(rs.getString("Val")), 1) == 1;
                }
            }
        }
        return true;
    }

    /**
     * Sums the bonus over the Fiscal rows of check nc for one Nprro value, using the same per-line
     * rules as accrual but writing nothing; returns 0 when bonusPercent is at most 0.0001.
     */
    public static double calculateFiscalBonusAccrual(Connection conn, long nc, int nprro, double bonusPercent) throws Exception {
        String sql = "SELECT `Code`,`Price`,CAST(`Quant` AS DECIMAL(10,3)) AS `Quant1`,`Cat`,`Ei` FROM `Fiscal` WHERE `Nc`=? AND `Nprro`=?";
        return calculateBonusAccrualBySql(conn, sql, new Object[]{nc, nprro}, bonusPercent);
    }

    /**
     * Same sum over all Fiscal rows of check nc, regardless of Nprro.
     */
    public static double calculateCheckFiscalBonusAccrual(Connection conn, long nc, double bonusPercent) throws Exception {
        String sql = "SELECT `Code`,`Price`,CAST(`Quant` AS DECIMAL(10,3)) AS `Quant1`,`Cat`,`Ei` FROM `Fiscal` WHERE `Nc`=?";
        return calculateBonusAccrualBySql(conn, sql, new Object[]{nc}, bonusPercent);
    }

    /**
     * Builds one BonusRow for each line of check nc in the given table that earns more than 0.0001
     * after rounding; blank codes and codes starting with the discount prefix are skipped.
     * Example: price 50, quantity 2, card percent 3 and category coefficient 1.5 give an effective
     * 4.5 and a bonus of 50*2/100*4.5 = 4.50.
     */
    private static List<BonusRow> loadBonusRowsFromSaleTable(Connection conn, String saleRecordTableName, long nc, double bonusPercent) throws Exception {
        String sql = String.format(Locale.US,
                "SELECT `Code`,`Price`,CAST(`Quant` AS DECIMAL(10,3)) AS `Quant1`,`Cat`,`Ei` FROM `%s` WHERE `Nc`=?",
                saleRecordTableName);

        List<BonusRow> bonusRows = new ArrayList<BonusRow>();
        // Coefficient cache lives only for this call, so each category is queried at most once per
        // check.
        Map<Integer, Double> categoryBonusCoef = new HashMap<Integer, Double>();
        String discountPrefix = loadDiscountPrefix(conn);
        try (PreparedStatement prep = conn.prepareStatement(sql)) {
            prep.setLong(1, nc);
            try (ResultSet rs = prep.executeQuery()) {
                while (rs.next()) {
                    String productCode = trimToEmpty(rs.getString("Code"));
                    if (isBlank(productCode) || isDiscountCardCode(productCode, discountPrefix)) {
                        continue;
                    }

                    double price = rs.getDouble("Price");
                    // Quantity is cast to DECIMAL(10,3) in the SQL, so it keeps three decimal
                    // places.
                    double quantity = rs.getDouble("Quant1");
                    int measureUnit = rs.getInt("Ei");
                    int categoryCode = rs.getInt("Cat");
                    double effectivePercent = bonusPercent * getCategoryBonusMultiplier(conn, categoryCode, categoryBonusCoef);
                    if (effectivePercent <= 0.0001) {
                        continue;
                    }

                    double accruedBonus = roundMoney(price * quantity / 100D * effectivePercent);
                    if (accruedBonus <= 0.0001) {
                        continue;
                    }

                    bonusRows.add(new BonusRow(productCode, price, quantity, measureUnit, effectivePercent, accruedBonus));
                }
            }
        }

        return bonusRows;
    }

    /**
     * The sum is rounded after each addition, matching how accrueSaleBonus builds totalAccrued.
     */
    private static double calculateBonusAccrualBySql(Connection conn, String sql, Object[] params, double bonusPercent) throws Exception {
        if (bonusPercent <= 0.0001) {
            return 0;
        }

        double accrual = 0;
        Map<Integer, Double> categoryBonusCoef = new HashMap<Integer, Double>();
        String discountPrefix = loadDiscountPrefix(conn);
        try (PreparedStatement prep = conn.prepareStatement(sql)) {
            // Number parameters are bound with setLong, which covers the int nprro too; anything
            // else is bound as a string, and null as SQL null through setString.
            for (int i = 0; i < params.length; i++) {
                if (params[i] instanceof Number) {
                    prep.setLong(i + 1, ((Number) params[i]).longValue());
                } else {
                    prep.setString(i + 1, params[i] != null ? String.valueOf(params[i]) : null);
                }
            }

            try (ResultSet rs = prep.executeQuery()) {
                while (rs.next()) {
                    String productCode = trimToEmpty(rs.getString("Code"));
                    if (isBlank(productCode) || isDiscountCardCode(productCode, discountPrefix)) {
                        continue;
                    }

                    int categoryCode = rs.getInt("Cat");
                    double effectivePercent = bonusPercent * getCategoryBonusMultiplier(conn, categoryCode, categoryBonusCoef);
                    if (effectivePercent <= 0.0001) {
                        continue;
                    }

                    double price = rs.getDouble("Price");
                    double quantity = rs.getDouble("Quant1");
                    double rowBonus = roundMoney(price * quantity / 100D * effectivePercent);
                    if (rowBonus <= 0.0001) {
                        continue;
                    }

                    accrual = roundMoney(accrual + rowBonus);
                }
            }
        }

        return accrual;
    }

    /**
     * Category 0 or below gets coefficient 1 without a query. Only a Cat1 row with Level 1 uses
     * its K_bonus; other levels, a missing row or a blank K_bonus give 1. An unparsable K_bonus
     * parses to 0, so no line of that category earns anything.
     */
    private static double getCategoryBonusMultiplier(Connection conn, int categoryCode, Map<Integer, Double> cache) throws SQLException {
        if (categoryCode <= 0) {
            return 1;
        }

        Double cached = cache.get(categoryCode);
        if (cached != null) {
            return cached;
        }

        double multiplier = 1;
        try (PreparedStatement prep = conn.prepareStatement("SELECT C.`Level`, CE.`K_bonus` FROM `Cat1` AS C LEFT JOIN `Cat_extra` AS CE ON CE.`Uin`=C.`Uin` WHERE C.`Uin`=? LIMIT 1")) {
            prep.setInt(1, categoryCode);
            try (ResultSet rs = prep.executeQuery()) {
                if (rs.next() && rs.getInt("Level") == 1) {
                    String coeffText = rs.getString("K_bonus");
                    if (isNotBlank(coeffText)) {
                        multiplier = parseDecimal(coeffText);
                    }
                }
            }
        }

        // Results are cached, the default 1 included, so repeated lines of a category skip the
        // query.
        cache.put(categoryCode, multiplier);
        return multiplier;
    }

    /**
     * Produces code / price*quantity/100*percent=bonus, with each number formatted by Util and the
     * quantity formatted according to the line's measure unit.
     */
    private static String buildBonusFormula(BonusRow row) {
        return row.code
                + " / " + Util.priceToString(row.price)
                + "*" + Util.qtyToString(row.measureUnit, row.qty)
                + "/100*" + Util.priceToString(row.effectivePercent)
                + "=" + Util.priceToString(row.accruedBonus);
    }

    /**
     * Returns "" rather than null when no row matches, so callers test only with isBlank; the
     * other card lookups do the same.
     */
    private static String loadCardCodeFromCheksCli(Connection conn, long nc) throws SQLException {
        try (PreparedStatement prep = conn.prepareStatement("SELECT `Card` FROM `Cheks_cli` WHERE `Cnc`=? LIMIT 1")) {
            prep.setLong(1, nc);
            try (ResultSet rs = prep.executeQuery()) {
                if (rs.next()) {
                    return trimToEmpty(rs.getString("Card"));
                }
            }
        }

        return "";
    }

    private static String loadCardCodeFromAndrInt(Connection conn, long nc) throws SQLException {
        String discountPrefix = loadDiscountPrefix(conn);
        if (isBlank(discountPrefix)) {
            return "";
        }

        // INSTR(...) = 1 matches only codes beginning with the discount prefix; with a blank
        // prefix the query is skipped above.
        try (PreparedStatement prep = conn.prepareStatement("SELECT `Code` FROM `Andr_int` WHERE `Nc`=? AND INSTR(`Code`, ?) = 1 LIMIT 1")) {
            prep.setLong(1, nc);
            prep.setString(2, discountPrefix);
            try (ResultSet rs = prep.executeQuery()) {
                if (rs.next()) {
                    return trimToEmpty(rs.getString("Code"));
                }
            }
        }

        return "";
    }

    private static String loadCardCodeFromRestOpr(Connection conn, long nc) throws SQLException {
        // Takes the Dopinf=2 row with the highest Ind for the check.
        String sql = "SELECT `Code` FROM `Rest_opr` WHERE `Nc`=? AND `Dopinf`=2 ORDER BY `Ind` DESC LIMIT 1";
        try (PreparedStatement prep = conn.prepareStatement(sql)) {
            prep.setLong(1, nc);
            try (ResultSet rs = prep.executeQuery()) {
                if (rs.next()) {
                    return trimToEmpty(rs.getString("Code"));
                }
            }
        }
        return "";
    }

    /**
     * Read afresh on every call; it is blank when Conf lacks the Disc row, which makes
     * isDiscountCardCode false for every code.
     */
    private static String loadDiscountPrefix(Connection conn) throws SQLException {
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT `Val` FROM `Conf` WHERE `Nt`='Disc' LIMIT 1")
        ) {
            if (rs.next()) {
                return trimToEmpty(rs.getString("Val"));
            }
        }
        return "";
    }

    private static String getPrintValue(Map<String, String> printValues, String key, String defaultValue) {
        if (printValues != null) {
            String value = printValues.get(key);
            if (value != null) {
                return value;
            }
        }
        return defaultValue;
    }

    private static boolean isDiscountCardCode(String code, String discountPrefix) {
        return isNotBlank(discountPrefix) && StringUtils.startsWith(code, discountPrefix);
    }

    private static double parseDecimal(String text) {
        return NumberUtils.toDouble(StringUtils.replaceChars(trimToEmpty(text), ',', '.'));
    }

    /**
     * Blank text yields defaultValue, but non-blank unparsable text yields 0, not the default.
     */
    private static double parseDecimalOrDefault(String text, double defaultValue) {
        return isNotBlank(text) ? parseDecimal(text) : defaultValue;
    }

    /**
     * Money values go through this so that sums and balances stay at the two decimals Util.round2
     * produces.
     */
    private static double roundMoney(double value) {
        return Util.round2(value, 2);
    }

    /**
     * One bonus-earning sale line, holding the values used both for the accrual and for its
     * formula text.
     */
    private static class BonusRow {
        final String code;
        final double price;
        final double qty;
        final int measureUnit;
        final double effectivePercent;
        final double accruedBonus;

        BonusRow(String code, double price, double qty, int measureUnit, double effectivePercent, double accruedBonus) {
            this.code = code;
            this.price = price;
            this.qty = qty;
            this.measureUnit = measureUnit;
            this.effectivePercent = effectivePercent;
            this.accruedBonus = accruedBonus;
        }
    }

    /**
     * baseBalance is the card balance before accrual and finalBalance the balance after;
     * bonusPercent is the card's percent before category coefficients.
     */
    public static class BonusAccrualResult {
        public final String cardCode;
        public final double baseBalance;
        public final double finalBalance;
        public final double bonusPercent;
        public final double totalAccrued;

        BonusAccrualResult(String cardCode, double baseBalance, double finalBalance, double bonusPercent, double totalAccrued) {
            this.cardCode = cardCode;
            this.baseBalance = baseBalance;
            this.finalBalance = finalBalance;
            this.bonusPercent = bonusPercent;
            this.totalAccrued = totalAccrued;
        }
    }

    /**
     * baseBalance stays NaN unless loadBonusContextForPrint fills it; contexts from the card
     * lookups leave it unset.
     */
    public static class BonusCardContext {
        public final String cardCode;
        public final double currentBalance;
        public final double bonusPercent;
        public double baseBalance = Double.NaN;

        BonusCardContext(String cardCode, double currentBalance, double bonusPercent) {
            this.cardCode = cardCode;
            this.currentBalance = currentBalance;
            this.bonusPercent = bonusPercent;
        }
    }
}
