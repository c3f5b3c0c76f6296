/*
 * Adds Parcel support to the sale item value type. Category and Bitmap are written as nested
 * Parcelables, and booleans are written as 1 or 0. imagePath and scannedQtyOverride are each
 * preceded by a presence int, 1 for null and 0 when a value follows. createFromParcel rebuilds the
 * object by reading the same sequence.
 */
package com.zenratra.pos_android.data;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

final class AutoValue_Item extends $AutoValue_Item {

    public static final Parcelable.Creator<AutoValue_Item> CREATOR = new Parcelable.Creator<AutoValue_Item>() {
        @Override
        public AutoValue_Item createFromParcel(Parcel in) {
            // Item's class loader is passed so the nested Category and Bitmap creators can be
            // found. The reads follow writeToParcel exactly, so both sides must change together.
            return new AutoValue_Item(
                    in.<Category>readParcelable(Item.class.getClassLoader()),
                    in.<Bitmap>readParcelable(Item.class.getClassLoader()),
                    in.readString(),
                    in.readDouble(),
                    in.readString(),
                    in.readInt(),
                    in.readInt() == 1,
                    in.readInt(),
                    in.readInt() == 1,
                    in.readInt() == 0 ? in.readString() : null,
                    in.readInt(),
                    in.readInt(),
                    in.readInt() == 1,
                    in.readInt() == 0 ? in.readDouble() : null
            );
        }

        @Override
        public AutoValue_Item[] newArray(int size) {
            return new AutoValue_Item[size];
        }
    };

    AutoValue_Item(
            Category category,
            Bitmap image,
            String name,
            double price,
            String code,
            int measureUnit,
            boolean isFreePrice,
            int printCategory,
            boolean isDiscountCard,
            String imagePath,
            int c2,
            int printer,
            boolean isEtax,
            Double scannedQtyOverride) {
        super(category, image, name, price, code, measureUnit, isFreePrice, printCategory, isDiscountCard,
                imagePath, c2, printer, isEtax, scannedQtyOverride);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The caller's flags are passed through to the nested Parcelables.
        dest.writeParcelable(category(), flags);
        dest.writeParcelable(image(), flags);
        dest.writeString(name());
        dest.writeDouble(price());
        dest.writeString(code());
        dest.writeInt(measureUnit());
        dest.writeInt(isFreePrice() ? 1 : 0);
        dest.writeInt(printCategory());
        dest.writeInt(isDiscountCard() ? 1 : 0);
        if (imagePath() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeString(imagePath());
        }
        dest.writeInt(c2());
        dest.writeInt(printer());
        dest.writeInt(isEtax() ? 1 : 0);
        // Uses a presence marker because Parcel has no nullable double. A bare writeDouble could
        // not carry null through the round trip.
        if (scannedQtyOverride() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeDouble(scannedQtyOverride());
        }
    }

    /**
     * Returns 0 because this method reports no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

}
