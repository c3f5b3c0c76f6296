/*
 * Immutable, Serializable split of one payment into cash, bank, debt and bonus amounts, plus a
 * trimmed card code and a bonusAsDiscount flag. Each amount passes through
 * DiscountHelper.clampMoney when the object is built. The has* checks treat any amount at or below
 * 0.0001 as empty, and isActualMixedPayment and usesClientCard are built on those checks.
 */
package com.zenratra.pos_android.data;

import com.zenratra.pos_android.util.DiscountHelper;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

public class MixedPaymentData implements Serializable {
    private final double cashAmount;
    private final double bankAmount;
    private final double debtAmount;
    private final double bonusAmount;
    private final String cardCode;
    private final boolean bonusAsDiscount;

    public MixedPaymentData(double cashAmount, double bankAmount, double debtAmount, double bonusAmount, String cardCode, boolean bonusAsDiscount) {
        this.cashAmount = DiscountHelper.clampMoney(cashAmount);
        this.bankAmount = DiscountHelper.clampMoney(bankAmount);
        this.debtAmount = DiscountHelper.clampMoney(debtAmount);
        this.bonusAmount = DiscountHelper.clampMoney(bonusAmount);
        // trimToEmpty turns null into an empty string, so cardCode() never returns null and blank
        // codes fail the isNotBlank check in usesClientCard.
        this.cardCode = StringUtils.trimToEmpty(cardCode);
        this.bonusAsDiscount = bonusAsDiscount;
    }

    public double cashAmount() {
        return cashAmount;
    }

    public double bankAmount() {
        return bankAmount;
    }

    public double debtAmount() {
        return debtAmount;
    }

    public double bonusAmount() {
        return bonusAmount;
    }

    public String cardCode() {
        return cardCode;
    }

    public boolean bonusAsDiscount() {
        return bonusAsDiscount;
    }

    public double totalAmount() {
        // Sums the four clamped amounts and rounds the result once, so hasAnyAmount compares the
        // rounded total with the same 0.0001 threshold.
        return DiscountHelper.roundMoney(cashAmount + bankAmount + debtAmount + bonusAmount);
    }

    public boolean hasCashAmount() {
        return cashAmount > 0.0001;
    }

    public boolean hasBankAmount() {
        return bankAmount > 0.0001;
    }

    public boolean hasDebtAmount() {
        return debtAmount > 0.0001;
    }

    public boolean hasBonusAmount() {
        return bonusAmount > 0.0001;
    }

    public boolean hasAnyAmount() {
        return totalAmount() > 0.0001;
    }

    /**
     * Counts how many of the four parts are non-empty and needs at least two. Example: cash 50 and
     * bonus 20 give a count of 2, so the result is true; cash 100 alone gives 1, so it is false.
     */
    public boolean isActualMixedPayment() {
        int filled = 0;
        if (hasCashAmount()) filled++;
        if (hasBankAmount()) filled++;
        if (hasDebtAmount()) filled++;
        if (hasBonusAmount()) filled++;
        return filled > 1;
    }

    /**
     * Needs a non-blank card code and either a debt part or a bonus part. A card code with only
     * cash or bank amounts gives false.
     */
    public boolean usesClientCard() {
        return StringUtils.isNotBlank(cardCode)
                && (hasDebtAmount() || hasBonusAmount());
    }

    /**
     * Returns a new instance and leaves this one unchanged. The already-clamped amounts go through
     * clampMoney again in the constructor.
     */
    public MixedPaymentData withCardCode(String cardCode) {
        return new MixedPaymentData(cashAmount, bankAmount, debtAmount, bonusAmount, cardCode, bonusAsDiscount);
    }
}
