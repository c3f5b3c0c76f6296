/*
 * A bill line item value type that carries item data together with the price, quantity, bill
 * number and print state. New items start with an empty tags list. Two copy overloads rebuild an
 * item with a new price and quantity, or with a new bill number, carrying every other field across
 * including tags. All paths end in the private create, the only place that constructs the concrete
 * type.
 */
package com.zenratra.pos_android.data;

import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public abstract class BillItem implements Parcelable {

    public abstract long id();

    public abstract String code();

    public abstract String name();

    public abstract int measureUnit();

    public abstract boolean isFreePrice();

    public abstract int printCategory();

    public abstract boolean isDiscountCard();

    public abstract String imagePath();

    public abstract double price();

    public abstract double qty();

    public abstract long billNumber();

    public abstract int printed();

    public abstract int c2();

    public abstract int printer();

    public abstract boolean isEtax();

    public abstract List<String> tags();

    /**
     * Starts the item with a new empty ArrayList for tags, since this public overload takes no
     * tags argument.
     */
    public static BillItem create(long id, String code, String name, int measureUnit, boolean isFreePrice, int printCategory, boolean isDiscountCard, String imagePath, double price, double qty, long billNumber, int printed, int c2, int printer, boolean isEtax) {
        return new AutoValue_BillItem(id, code, name, measureUnit, isFreePrice, printCategory, isDiscountCard, imagePath, price, qty, billNumber, printed, c2, printer, isEtax, new ArrayList<String>());
    }

    /**
     * Copies every field of item except price and qty, which come from the arguments. For example,
     * an item at price 10.0 with qty 1.0 passed with 10.0 and 3.0 keeps its id, bill number and
     * tags but has qty 3.0.
     */
    public static BillItem create(BillItem item, double price, double qty) {
        return create(item.id(), item.code(), item.name(), item.measureUnit(), item.isFreePrice(), item.printCategory(),  item.isDiscountCard(), item.imagePath(), price, qty, item.billNumber(), item.printed(), item.c2(), item.printer(), item.isEtax(), item.tags());
    }

    /**
     * Copies every field of item except billNumber, which is replaced by the argument.
     */
    public static BillItem create(BillItem item, long billNumber) {
        return create(item.id(), item.code(), item.name(), item.measureUnit(), item.isFreePrice(), item.printCategory(),  item.isDiscountCard(), item.imagePath(), item.price(), item.qty(), billNumber, item.printed(), item.c2(), item.printer(), item.isEtax(), item.tags());
    }

    /**
     * Private so that outside callers cannot supply tags directly; they get an empty list or one
     * copied from another item.
     */
    private static BillItem create(long id, String code, String name, int measureUnit, boolean isFreePrice, int printCategory, boolean isDiscountCard, String imagePath, double price, double qty, long billNumber, int printed, int c2, int printer, boolean isEtax, List<String> tags) {
        return new AutoValue_BillItem(id, code, name, measureUnit, isFreePrice, printCategory, isDiscountCard, imagePath, price, qty, billNumber, printed, c2, printer, isEtax, tags);
    }

}
