/*
 * Adds Parcel support to the bill line item value type, writing and reading its sixteen fields in
 * one fixed order. Booleans go out as ints, 1 for true and 0 for false, and the reader treats only
 * 1 as true. imagePath is the only field with a presence marker: 0 means a string follows and 1
 * means null. tags is written as a List and read back as an ArrayList.
 */
package com.zenratra.pos_android.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

final class AutoValue_BillItem extends $AutoValue_BillItem {

  public static final Parcelable.Creator<AutoValue_BillItem> CREATOR = new Parcelable.Creator<AutoValue_BillItem>() {
    @Override
    public AutoValue_BillItem createFromParcel(Parcel in) {
      // Each argument is read in the order writeToParcel writes it. Adding, removing or reordering
      // a field on one side only shifts every later read and corrupts the object.
      return new AutoValue_BillItem(
          in.readLong(),
          in.readString(),
          in.readString(),
          in.readInt(),
          in.readInt() == 1,
          in.readInt(),
          in.readInt() == 1,
          in.readInt() == 0 ? in.readString() : null,
          in.readDouble(),
          in.readDouble(),
          in.readLong(),
          in.readInt(),
          in.readInt(),
          in.readInt(),
          in.readInt() == 1,
          in.readArrayList(BillItem.class.getClassLoader())
);
    }

    @Override
    public AutoValue_BillItem[] newArray(int size) {
      return new AutoValue_BillItem[size];
    }
  };

  AutoValue_BillItem(
      long id,
      String code,
      String name,
      int measureUnit,
      boolean isFreePrice,
      int printCategory,
      boolean isDiscountCard,
      String imagePath,
      double price,
      double qty,
      long billNumber,
      int printed,
      int c2,
      int printer,
      boolean isEtax,
      List<String> tags) {
    super(id, code, name, measureUnit, isFreePrice, printCategory, isDiscountCard, imagePath, price, qty, billNumber, printed, c2, printer, isEtax, tags);
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeLong(id());
    dest.writeString(code());
    dest.writeString(name());
    dest.writeInt(measureUnit());
    dest.writeInt(isFreePrice() ? 1 : 0);
    dest.writeInt(printCategory());
    dest.writeInt(isDiscountCard() ? 1 : 0);
    // Marker 1 alone encodes null, so the reader's ternary skips readString and passes null.
    if (imagePath() == null) {
      dest.writeInt(1);
    } else {
      dest.writeInt(0);
      dest.writeString(imagePath());
    }
    dest.writeDouble(price());
    dest.writeDouble(qty());
    dest.writeLong(billNumber());
    dest.writeInt(printed());
    dest.writeInt(c2());
    dest.writeInt(printer());
    dest.writeInt(isEtax() ? 1 : 0);
    // Read back with readArrayList using BillItem's class loader, so each element must be a type
    // the Parcel can write as a list element.
    dest.writeList(tags());
  }

  /**
   * Returns 0 because no field holds a file descriptor.
   */
  @Override
  public int describeContents() {
    return 0;
  }

}
