/*
 * Payment kinds with a localized display label, plus a two-way mapping to prefix strings stored in
 * the database. toDatabaseString appends the kasm number to a fixed prefix. fromDatabaseString
 * matches those prefixes ignoring case, and anything it does not recognize falls back to CASH.
 */
package com.zenratra.pos_android.data;

import androidx.annotation.NonNull;

import com.zenratra.pos_android.App;
import com.zenratra.pos_android.R;

import org.apache.commons.lang3.StringUtils;

public enum PayType {
    COMBINED(App.getContext().getString(R.string.combined_payment)),
    CREDIT_CASH(App.getContext().getString(R.string.by_credit_cash)),
    CREDIT_BANK(App.getContext().getString(R.string.by_credit_bank)),
    CASH(App.getContext().getString(R.string.by_cash));

    /**
     * Resolved once from App's context when the enum class is first loaded. That context must be
     * available at that point, and later locale changes do not update this label.
     */
    String description;

    PayType(String description) {
        this.description = description;
    }

    @NonNull
    @Override
    public String toString() {
        return description;
    }

    /**
     * Example: CREDIT_BANK with kasm 3 yields the bank prefix followed by " N3". Every output
     * starts with a prefix that fromDatabaseString maps back to the same constant.
     */
    public String toDatabaseString(int kasm) {
        switch (this) {
            case COMBINED:
                return "Комбинированная оплата N" + kasm;
            case CREDIT_CASH:
                return "Долг, касса N" + kasm;
            case CREDIT_BANK:
                return "Безналичная касса N" + kasm;
            default:
                return "Кассовое место N" + kasm;
        }
    }

    /**
     * Matching is by prefix, so the trailing " N<kasm>" is ignored. COMBINED also accepts a second
     * spelling. Null or unknown strings become CASH.
     */
    public static PayType fromDatabaseString(String databaseString) {
        if (StringUtils.startsWithIgnoreCase(databaseString, "Комбинированная оплата")
                || StringUtils.startsWithIgnoreCase(databaseString, "Комбінована оплата")) {
            return COMBINED;
        }
        if (StringUtils.startsWithIgnoreCase(databaseString, "Долг, касса"))
            return CREDIT_CASH;
        else if (StringUtils.startsWithIgnoreCase(databaseString, "Безналичная касса"))
            return CREDIT_BANK;
        else return CASH;
    }

}
