/*
 * A bill header value type: bill number, table, summed amounts and quantity, an optional date and
 * ncReturn. The create overloads chain into one another and fill in defaults, so the last overload
 * is the only one that constructs an object.
 */
package com.zenratra.pos_android.data;

import android.os.Parcelable;

import java.util.Date;

public abstract class BillHeader implements Parcelable {

    public abstract long number();

    public abstract long tableNumber();

    public abstract String tableName();

    public abstract double sumOrdered();

    public abstract double qtyTotal();

    public abstract double sumTotal();

    public abstract Date date();

    public abstract long ncReturn();

    /**
     * The billSum argument becomes sumOrdered. Delegates with date set to null.
     */
    public static BillHeader create(long billNumber, long tableNumber, String tableName, double billSum, double qtyTotal, double sumTotal) {
        return create(billNumber, tableNumber, tableName, billSum, qtyTotal, sumTotal, null);
    }

    /**
     * Delegates with ncReturn set to 0L.
     */
    public static BillHeader create(long number, long tableNumber, String tableName, double sumOrdered, double qtyTotal, double sumTotal, Date date) {
        return create(number, tableNumber, tableName, sumOrdered, qtyTotal, sumTotal, date, 0L);
    }

    /**
     * Every header is built here, and the concrete subclass also supplies Parcel support.
     */
    public static BillHeader create(long number, long tableNumber, String tableName, double sumOrdered, double qtyTotal, double sumTotal, Date date, long ncReturn) {
        return new AutoValue_BillHeader(number, tableNumber, tableName, sumOrdered, qtyTotal, sumTotal, date, ncReturn);
    }

}
