package com.zenratra.pos_android.data;

import android.graphics.Bitmap;
import android.os.Parcelable;

/**
 * A sale item value type: category, image, name, price, code, flags, print routing and an optional
 * scanned quantity override. The shorter factory delegates to the full one with the override set
 * to null, and only the full factory constructs the Parcel-capable subclass.
 */
public abstract class Item implements Parcelable {

    public abstract Category category();

    public abstract Bitmap image();

    public abstract String name();

    public abstract double price();

    public abstract String code();

    public abstract int measureUnit();

    public abstract boolean isFreePrice();

    public abstract int printCategory();

    public abstract boolean isDiscountCard();

    public abstract String imagePath();

    public abstract int c2();

    public abstract int printer();

    public abstract boolean isEtax();

    /**
     * Boxed Double so that null can mean no override; callers must check for null before unboxing.
     */
    public abstract Double scannedQtyOverride();

    /**
     * Delegates with scannedQtyOverride set to null.
     */
    public static Item create(Category category, Bitmap image, String name, double price,
            String code, int measureUnit, boolean isFreePrice, int printCategory, boolean isDiscountCard, String imagePath, int c2, int printer, boolean isEtax) {
        return create(category, image, name, price, code, measureUnit, isFreePrice, printCategory, isDiscountCard, imagePath, c2, printer, isEtax, null);
    }

    /**
     * Every item is built here, and the concrete subclass adds Parcel support, including the null
     * marker for scannedQtyOverride.
     */
    public static Item create(Category category, Bitmap image, String name, double price,
            String code, int measureUnit, boolean isFreePrice, int printCategory, boolean isDiscountCard, String imagePath, int c2, int printer, boolean isEtax, Double scannedQtyOverride) {
        return new AutoValue_Item(category, image, name, price, code, measureUnit, isFreePrice, printCategory, isDiscountCard, imagePath, c2, printer, isEtax, scannedQtyOverride);
    }

}
