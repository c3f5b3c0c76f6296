/*
 * Static arithmetic for per-row and whole-bill discounts. Money values pass through Util.round
 * with 2 and percents with 4, and the clamp variants never go below 0. Row prices are derived from
 * a percent or a sum, and discounts are derived back from prices. A bill-level discount is spread
 * over rows as a shared percent of the subtotal.
 */
package com.zenratra.pos_android.util;

public final class DiscountHelper {

    private DiscountHelper() {}

    public static double roundMoney(double value) {
        return Util.round(value, 2);
    }

    public static double roundPercent(double value) {
        return Util.round(value, 4);
    }

    public static double clampMoney(double value) {
        return Math.max(0, roundMoney(value));
    }

    public static double clampPercent(double value) {
        return Math.max(0, roundPercent(value));
    }

    public static double calculateRowPriceByPercent(double rowTotal, double discountPercent) {
        if (rowTotal <= 0) return 0;

        discountPercent = clampPercent(discountPercent);
        // A percent of 100 or more gives a price of 0; for example, a total of 50 at 10% gives 45.
        if (discountPercent >= 100) return 0;

        return clampMoney(rowTotal - (rowTotal * discountPercent / 100));
    }

    public static double calculateRowPriceByDiscountSum(double rowTotal, double discountSum) {
        if (rowTotal <= 0) return 0;
        // The discount is capped at the row total, so a total of 30 with a discount of 40 gives 0
        // rather than a negative value.
        return clampMoney(rowTotal - Math.min(clampMoney(discountSum), roundMoney(rowTotal)));
    }

    public static double calculateDiscountSum(double rowTotal, double rowPrice) {
        return clampMoney(rowTotal - clampMoney(rowPrice));
    }

    public static double calculateDiscountPercent(double rowTotal, double rowPrice) {
        if (rowTotal <= 0) return 0;
        return clampPercent((calculateDiscountSum(rowTotal, rowPrice) / rowTotal) * 100);
    }

    public static double calculateOverallDiscountPercent(double subtotal, double discount) {
        if (subtotal <= 0) return 0;
        return clampPercent((clampMoney(discount) / subtotal) * 100);
    }

    public static double calculateOverallDiscountAmount(double subtotal, double discountPercent) {
        if (subtotal <= 0) return 0;
        return clampMoney((subtotal * clampPercent(discountPercent)) / 100);
    }

    /**
     * Example: a subtotal of 200 with a discount of 20 is 10%, so a row of 50 becomes 45.
     */
    public static double applyOverallDiscount(double rowTotal, double subtotal, double discount) {
        if (rowTotal <= 0) return 0;
        return calculateRowPriceByPercent(rowTotal, calculateOverallDiscountPercent(subtotal, discount));
    }

    public static double restorePriceBeforeOverallDiscount(double rowTotal, double subtotal, double discount) {
        if (rowTotal <= 0 || subtotal <= 0 || discount <= 0) return clampMoney(rowTotal);
        // Reverses the proportional discount when subtotal is the amount after the discount: a row
        // of 45, subtotal 180 and discount 20 gives 45 × 200 / 180 = 50.
        return clampMoney((rowTotal * (subtotal + discount)) / subtotal);
    }
}
