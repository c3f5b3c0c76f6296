/*
 * Works out a client's bonus and debt limits from their discount card, checks a split payment
 * against the receipt total and those limits, and then posts it. Each part of the payment becomes
 * a movement in its own cash register. Bonus parts lower the card's bonus balance, and debt parts
 * add a debt row. The split itself is stored in Kas_soplata so it can be read back later. The
 * caller loads the context first, validates with it, and then applies the register movements,
 * client adjustments and saved split on the same connection.
 */
package com.zenratra.pos_android.async;

import com.zenratra.pos_android.App;
import com.zenratra.pos_android.R;
import com.zenratra.pos_android.data.MixedPaymentData;
import com.zenratra.pos_android.data.User;
import com.zenratra.pos_android.util.DiscountHelper;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Helper для комбинированной оплаты: хранит, проверяет и проводит смешанный платеж.
 */
public final class MixedPaymentHelper {

    /**
     * Register label prefixes; applyKasOperations appends user.kasm() to each, so cashier 3's cash
     * register is KAS_CASH followed by 3.
     */
    public static final String KAS_CASH = "Кассовое место N";
    public static final String KAS_BANK = "Безналичная касса N";
    public static final String KAS_DEBT = "Долг, касса N";
    public static final String KAS_BONUS = "Бонусы, касса N";
    public static final String KAS_COMBINED = "Комбинированная оплата N";

    /**
     * Tags and comments written into bonus, debt and split rows. MIXED_PAYMENT_COM1_BONUS_DISCOUNT
     * doubles as the marker that hasBonusDiscountMarker looks for.
     */
    private static final String BONUS_PAYMENT_IFROM = "sell_bonus_payment";
    private static final String BONUS_PAYMENT_COM1 = "Оплата чека бонусами";
    private static final String BONUS_PAYMENT_COM2 = "Оплата бонусами";
    private static final String DEBT_PAYMENT_IFROM = "android_mixed_payment";
    private static final String MIXED_PAYMENT_COM1_DEFAULT = "Оплата чека";
    private static final String MIXED_PAYMENT_COM1_BONUS_DISCOUNT = "Оплата чека - знижка бонусом";

    private MixedPaymentHelper() {
    }

    /**
     * Snapshot of one card's limits taken when the payment is checked. applyBonusPayment later
     * updates bonusBalance in place, so a reused context sees the reduced balance.
     */
    public static final class ClientPaymentContext implements Serializable {
        public String cardCode = "";
        public double bonusBalance;
        public double bonusPercent;
        public boolean debtEnabled;
        public double maxDebt;
        public double currentDebt;
        public double availableDebt;
    }

    /**
     * Returns null when no card can be found for the receipt, or when the card code has no
     * Discount_cards row.
     */
    public static ClientPaymentContext loadClientPaymentContextForCheck(Connection conn, long ndoc) throws Exception {
        String cardCode = loadCardCodeForCheck(conn, ndoc);
        if (StringUtils.isBlank(cardCode)) return null;
        return loadClientPaymentContext(conn, cardCode);
    }

    /**
     * Outstanding debt is summed from Discount_dolg before the context is filled. availableDebt is
     * floored at zero and forced to zero when Isdolg is not 1. For example, Maxdolg 500 with 620
     * owed gives 0, not -120.
     */
    public static ClientPaymentContext loadClientPaymentContext(Connection conn, String cardCode) throws Exception {
        String safeCode = StringUtils.trimToEmpty(cardCode);
        if (StringUtils.isBlank(safeCode)) return null;

        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT `Bonus`,`Bonus_p`,`Isdolg`,`Maxdolg` FROM `Discount_cards` WHERE `Code`=? LIMIT 1")) {
            ps.setString(1, safeCode);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return null;

                double currentDebt = loadCurrentDebt(conn, safeCode);
                ClientPaymentContext context = new ClientPaymentContext();
                context.cardCode = safeCode;
                context.bonusBalance = DiscountHelper.roundMoney(rs.getDouble("Bonus"));
                context.bonusPercent = rs.getDouble("Bonus_p");
                context.debtEnabled = rs.getInt("Isdolg") == 1;
                context.maxDebt = DiscountHelper.roundMoney(rs.getDouble("Maxdolg"));
                context.currentDebt = DiscountHelper.roundMoney(currentDebt);
                context.availableDebt = context.debtEnabled
                        ? Math.max(0d, DiscountHelper.roundMoney(context.maxDebt - context.currentDebt))
                        : 0d;
                return context;
            }
        }
    }

    /**
     * Throws on the first broken rule, with a message meant for the cashier. The order is: a split
     * must be given, totals must match, then bonus rules, debt rules and the bonus-as-discount
     * rules. Bonus and debt parts need a context with a card code.
     */
    public static void validateMixedPayment(MixedPaymentData payment, double docsum, ClientPaymentContext context) throws Exception {
        if (payment == null || !payment.hasAnyAmount()) {
            throw new Exception("Не задана комбинированная оплата.");
        }

        double roundedDocsum = DiscountHelper.roundMoney(docsum);
        double paymentTotal = payment.totalAmount();
        // The payment total must be within 0.01 of the rounded receipt sum, so a 0.02 gap is
        // rejected.
        if (Math.abs(roundedDocsum - paymentTotal) > 0.01) {
            throw new Exception(String.format(
                    Locale.US,
                    "Сумма комбинированной оплаты %.2f не равна сумме чека %.2f.",
                    paymentTotal,
                    roundedDocsum));
        }

        if (payment.hasBonusAmount()) {
            if (context == null || StringUtils.isBlank(context.cardCode)) {
                throw new Exception("Для оплаты бонусами нужна клиентская карта.");
            }
            // A small overshoot is accepted, matching the clamp in applyBonusPayment: a 10.003
            // bonus charge passes against a 10.00 balance.
            if (payment.bonusAmount() - context.bonusBalance > 0.004d) {
                throw new Exception("Сумма бонусов превышает доступный остаток на карте.");
            }
        }

        if (payment.hasDebtAmount()) {
            if (context == null || StringUtils.isBlank(context.cardCode)) {
                throw new Exception("Для продажи в долг нужна клиентская карта.");
            }
            if (!context.debtEnabled) {
                throw new Exception("Для этой клиентской карты продажа в долг запрещена.");
            }
            if (payment.debtAmount() - context.availableDebt > 0.004d) {
                throw new Exception("Сумма долга превышает доступный лимит.");
            }
        }

        // When bonuses count as a discount, they must not cover the whole receipt, and at least
        // 1.00 must be paid by cash, bank or debt. For example, on a 50.00 receipt a 49.50 bonus
        // with 0.50 cash fails the second check, and a 50.00 bonus fails the first.
        if (payment.bonusAsDiscount() && payment.hasBonusAmount()) {
            double paidByOtherMeans = DiscountHelper.roundMoney(payment.cashAmount() + payment.bankAmount() + payment.debtAmount());
            if (payment.bonusAmount() >= roundedDocsum - 0.0001d) {
                throw new Exception("Для ПРРО сумма бонусов как скидки должна быть меньше суммы чека.");
            }
            if (paidByOtherMeans < 0.9999d) {
                throw new Exception("Для ПРРО после бонусной скидки должно остаться минимум 1.00 грн на оплату наличными, картой или долгом.");
            }
        }
    }

    /**
     * Posts one register movement per non-zero part, in the order cash, bank, debt, bonus. Returns
     * the register balance read just before the first movement made, or 0 when no part has an
     * amount. Cash and bank movements carry com1 as their comment. Debt and bonus movements carry
     * the card code, falling back to com1 when that is blank.
     */
    public static double applyKasOperations(Connection conn, User user, long ndoc, MixedPaymentData payment, ClientPaymentContext context, String com1) throws Exception {
        String com2 = context != null ? context.cardCode : payment.cardCode();
        double firstOldSum = 0d;
        boolean assigned = false;

        if (payment.hasCashAmount()) {
            double oldSum = insertKasMovement(conn, user, KAS_CASH + user.kasm(), payment.cashAmount(), com1, "Чек продажи", ndoc);
            if (!assigned) {
                firstOldSum = oldSum;
                assigned = true;
            }
        }
        if (payment.hasBankAmount()) {
            double oldSum = insertKasMovement(conn, user, KAS_BANK + user.kasm(), payment.bankAmount(), com1, "Чек продажи", ndoc);
            if (!assigned) {
                firstOldSum = oldSum;
                assigned = true;
            }
        }
        if (payment.hasDebtAmount()) {
            double oldSum = insertKasMovement(
                    conn,
                    user,
                    KAS_DEBT + user.kasm(),
                    payment.debtAmount(),
                    StringUtils.defaultIfBlank(com2, com1),
                    "Чек продажи",
                    ndoc);
            if (!assigned) {
                firstOldSum = oldSum;
                assigned = true;
            }
        }
        if (payment.hasBonusAmount()) {
            double oldSum = insertKasMovement(
                    conn,
                    user,
                    KAS_BONUS + user.kasm(),
                    payment.bonusAmount(),
                    StringUtils.defaultIfBlank(com2, com1),
                    "Чек продажи",
                    ndoc);
            if (!assigned) {
                firstOldSum = oldSum;
            }
        }
        return firstOldSum;
    }

    /**
     * Does nothing without a card code, so bonus and debt amounts only reach the card after
     * validateMixedPayment has demanded one. Bonuses are applied before the debt row.
     */
    public static void applyClientAdjustments(Connection conn, User user, long ndoc, MixedPaymentData payment, ClientPaymentContext context) throws Exception {
        if (payment == null || context == null || StringUtils.isBlank(context.cardCode)) return;

        if (payment.hasBonusAmount()) {
            applyBonusPayment(conn, user, ndoc, payment.bonusAmount(), context);
        }
        if (payment.hasDebtAmount()) {
            createDebtPayment(conn, user, ndoc, payment.debtAmount(), context.cardCode);
        }
    }

    /**
     * Deletes any earlier split for the receipt before inserting, which keeps at most one
     * Kas_soplata row per Ndoc, so saving again replaces the split. Cert and Ncert are always
     * written as 0 and empty.
     */
    public static void saveMixedPayment(Connection conn, User user, long ndoc, MixedPaymentData payment, ClientPaymentContext context) throws Exception {
        if (payment == null) return;

        String cardCode = context != null ? context.cardCode : payment.cardCode();
        try (PreparedStatement ps = conn.prepareStatement("DELETE FROM `Kas_soplata` WHERE `Ndoc`=?")) {
            ps.setLong(1, ndoc);
            ps.executeUpdate();
        }

        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO `Kas_soplata`(`Ndoc`,`Nal`,`Bn`,`Debt`,`Bonus`,`Card`,`Cert`,`Ncert`,`Com1`,`User`) " +
                        "VALUES (?,?,?,?,?,?,0,'',?,?)")) {
            ps.setLong(1, ndoc);
            ps.setDouble(2, payment.cashAmount());
            ps.setDouble(3, payment.bankAmount());
            ps.setDouble(4, payment.debtAmount());
            ps.setDouble(5, payment.bonusAmount());
            ps.setString(6, StringUtils.defaultString(cardCode));
            // Com1 records whether bonuses were a discount. loadMixedPayment recovers that flag by
            // finding the marker text in this column.
            ps.setString(7, buildMixedPaymentCom1(payment.bonusAsDiscount() && payment.hasBonusAmount()));
            ps.setLong(8, user.id());
            ps.executeUpdate();
        }
    }

    public static void clearMixedPayment(Connection conn, long ndoc) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("DELETE FROM `Kas_soplata` WHERE `Ndoc`=?")) {
            ps.setLong(1, ndoc);
            ps.executeUpdate();
        }
    }

    /**
     * Returns null when no split was saved for the receipt. Only the first matching row is read.
     */
    public static MixedPaymentData loadMixedPayment(Connection conn, long ndoc) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT `Nal`,`Bn`,`Debt`,`Bonus`,`Card`,`Com1` FROM `Kas_soplata` WHERE `Ndoc`=? LIMIT 1")) {
            ps.setLong(1, ndoc);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return null;
                return new MixedPaymentData(
                        rs.getDouble("Nal"),
                        rs.getDouble("Bn"),
                        rs.getDouble("Debt"),
                        rs.getDouble("Bonus"),
                        rs.getString("Card"),
                        hasBonusDiscountMarker(rs.getString("Com1")));
            }
        }
    }

    /**
     * Tries three sources in a fixed order, and the first non-blank code wins. Each lookup trims
     * its result and maps null to an empty string, so the result is never null but may be empty.
     */
    public static String loadCardCodeForCheck(Connection conn, long ndoc) throws SQLException {
        String cardCode = loadCardCodeFromCheksCli(conn, ndoc);
        if (StringUtils.isNotBlank(cardCode)) return cardCode;

        cardCode = loadCardCodeFromAndrInt(conn, ndoc);
        if (StringUtils.isNotBlank(cardCode)) return cardCode;

        return loadCardCodeFromRestOpr(conn, ndoc);
    }

    public static String buildMixedPaymentCom1(boolean bonusDiscount) {
        return bonusDiscount ? MIXED_PAYMENT_COM1_BONUS_DISCOUNT : MIXED_PAYMENT_COM1_DEFAULT;
    }

    public static boolean hasBonusDiscountMarker(String com1) {
        // The check is case-insensitive and ignores surrounding spaces, and it matches the marker
        // anywhere in the text.
        return StringUtils.trimToEmpty(com1).toLowerCase(Locale.ROOT).contains("знижка бонусом");
    }

    /**
     * Reads the balance again under a row lock rather than trusting the context, so two receipts
     * paying from one card cannot both spend the same balance. The lock lasts only as long as the
     * caller's transaction.
     */
    private static void applyBonusPayment(Connection conn, User user, long ndoc, double bonusAmount, ClientPaymentContext context) throws Exception {
        double oldBalance;
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT `Bonus` FROM `Discount_cards` WHERE `Code`=? LIMIT 1 FOR UPDATE")) {
            ps.setString(1, context.cardCode);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new SQLException("Не вдалося оновити бонусний баланс клієнта.");
                }
                oldBalance = DiscountHelper.roundMoney(rs.getDouble("Bonus"));
            }
        }
        // The new balance is computed from the balance just read and locked in Discount_cards.
        // Overdraws within 0.004 are clamped to zero, e.g. a 10.00 balance paying 10.003 ends at
        // 0.
        double newBalance = DiscountHelper.roundMoney(oldBalance - bonusAmount);
        // A shortfall beyond 0.004 aborts before any row is changed.
        if (newBalance < -0.004d) {
            throw new Exception("Недостаточно бонусов на карте.");
        }
        if (newBalance < 0) newBalance = 0;

        try (PreparedStatement ps = conn.prepareStatement("UPDATE `Discount_cards` SET `Bonus`=? WHERE `Code`=?")) {
            ps.setDouble(1, newBalance);
            ps.setString(2, context.cardCode);
            if (ps.executeUpdate() == 0) {
                throw new SQLException("Не вдалося оновити бонусний баланс клієнта.");
            }
        }

        // The history row stores the balance before the charge and the charge as a negative sum,
        // so a 25.00 bonus payment is logged as -25.00.
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO `Discount_breport`(`Card`,`Old`,`Sum`,`Ndoc`,`Com1`,`Com2`,`User`,`Dat`,`Ifrom`) " +
                        "VALUES (?,?,?,?,?,?,?,now(),?)")) {
            ps.setString(1, context.cardCode);
            ps.setDouble(2, oldBalance);
            ps.setDouble(3, DiscountHelper.roundMoney(bonusAmount * -1d));
            ps.setLong(4, ndoc);
            ps.setString(5, BONUS_PAYMENT_COM1);
            ps.setString(6, BONUS_PAYMENT_COM2);
            ps.setLong(7, user.id());
            ps.setString(8, BONUS_PAYMENT_IFROM);
            ps.executeUpdate();
        }

        // Keeps the caller's context consistent with the database after the charge.
        context.bonusBalance = newBalance;
    }

    /**
     * Opl starts at 0, so the whole amount counts as outstanding in loadCurrentDebt until payments
     * are recorded against the row.
     */
    private static void createDebtPayment(Connection conn, User user, long ndoc, double debtAmount, String cardCode) throws Exception {
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO `Discount_dolg`(`Code`,`Nc`,`Sum`,`Opl`,`Dateadded`,`Lastopl`,`User`,`Ifrom`) " +
                        "VALUES (?,?,?,0,now(),now(),?,?)")) {
            ps.setString(1, cardCode);
            ps.setLong(2, ndoc);
            ps.setDouble(3, DiscountHelper.roundMoney(debtAmount));
            ps.setLong(4, user.id());
            ps.setString(5, DEBT_PAYMENT_IFROM);
            ps.executeUpdate();
        }
    }

    /**
     * Only rows with Sum greater than Opl are summed, so overpaid rows cannot lower the total.
     * IFNULL turns "no rows" into 0 rather than NULL.
     */
    private static double loadCurrentDebt(Connection conn, String cardCode) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT IFNULL(SUM(`Sum`-`Opl`),0) AS `CurrentDebt` FROM `Discount_dolg` WHERE `Code`=? AND `Sum`>`Opl`")) {
            ps.setString(1, cardCode);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getDouble("CurrentDebt");
            }
        }
        return 0d;
    }

    /**
     * Reads the register balance, writes a Kas_report line holding that old balance, and then adds
     * the amount to the register. A register label with no Kas row makes the update match nothing
     * and throws. The Kas_report columns are Com1 "Продажа", Com2 from com1 (or a default when
     * blank) and Tdoc from com2.
     */
    private static double insertKasMovement(Connection conn, User user, String kasLabel, double amount, String com1, String com2, long ndoc) throws Exception {
        double oldSum = 0d;
        try (PreparedStatement ps = conn.prepareStatement("SELECT `Sum` FROM `Kas` WHERE `Kas`=? LIMIT 1")) {
            ps.setString(1, kasLabel);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) oldSum = rs.getDouble("Sum");
            }
        }

        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO `Kas_report`(`Kasm`,`Kas`,`Sum`,`Old`,`Dat`,`User`,`Com1`,`Com2`,`Tdoc`,`Ndoc`) VALUES (?,?,?,?,now(),?,?,?,?,?)")) {
            ps.setInt(1, user.kasm());
            ps.setString(2, kasLabel);
            ps.setDouble(3, DiscountHelper.roundMoney(amount));
            ps.setDouble(4, oldSum);
            ps.setLong(5, user.id());
            ps.setString(6, "Продажа");
            ps.setString(7, StringUtils.defaultIfBlank(com1, "Android-касса"));
            ps.setString(8, com2);
            ps.setLong(9, ndoc);
            // A zero row count means the write did not happen. Throwing here stops the sale from
            // being half posted within the caller's transaction.
            if (ps.executeUpdate() == 0) {
                throw new SQLException(App.getContext().getString(R.string.data_save_failed));
            }
        }

        try (PreparedStatement ps = conn.prepareStatement("UPDATE `Kas` SET `Sum`=`Sum`+? WHERE `Kas`=?")) {
            ps.setDouble(1, DiscountHelper.roundMoney(amount));
            ps.setString(2, kasLabel);
            if (ps.executeUpdate() == 0) {
                throw new SQLException(App.getContext().getString(R.string.data_save_failed));
            }
        }
        return oldSum;
    }

    private static String loadCardCodeFromCheksCli(Connection conn, long ndoc) throws SQLException {
        // When a receipt has several client rows, the one with the highest Ind is used.
        try (PreparedStatement ps = conn.prepareStatement("SELECT `Card` FROM `Cheks_cli` WHERE `Cnc`=? ORDER BY `Ind` DESC LIMIT 1")) {
            ps.setLong(1, ndoc);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return StringUtils.trimToEmpty(rs.getString("Card"));
            }
        }
        return "";
    }

    private static String loadCardCodeFromAndrInt(Connection conn, long ndoc) throws SQLException {
        // Matches only codes that begin with the Conf value stored under Nt='Disc', since INSTR
        // returns 1 only for a prefix. If that Conf row is missing, INSTR yields NULL and nothing
        // matches.
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT AI.`Code` FROM `Andr_int` AS AI " +
                        "WHERE INSTR(AI.`Code`, (SELECT `Val` FROM `Conf` WHERE `Nt`='Disc' LIMIT 1)) = 1 AND AI.`Nc`=? LIMIT 1")) {
            ps.setLong(1, ndoc);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return StringUtils.trimToEmpty(rs.getString("Code"));
            }
        }
        return "";
    }

    private static String loadCardCodeFromRestOpr(Connection conn, long ndoc) throws SQLException {
        // Only rows with Dopinf 2 are taken as card rows, and the latest by Ind wins.
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT `Code` FROM `Rest_opr` WHERE `Nc`=? AND `Dopinf`=2 ORDER BY `Ind` DESC LIMIT 1")) {
            ps.setLong(1, ndoc);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return StringUtils.trimToEmpty(rs.getString("Code"));
            }
        }
        return "";
    }
}
