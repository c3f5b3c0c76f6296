/*
 * Adds Parcel support to the bill header value type, so headers can be written into a Parcel and
 * rebuilt from one. createFromParcel must read the fields in exactly the order writeToParcel
 * writes them. tableName and date are the only fields preceded by a presence marker: 1 means null
 * with nothing after it, and 0 means a value follows.
 */
package com.zenratra.pos_android.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

final class AutoValue_BillHeader extends $AutoValue_BillHeader {

  public static final Parcelable.Creator<AutoValue_BillHeader> CREATOR = new Parcelable.Creator<AutoValue_BillHeader>() {
    @Override
    public AutoValue_BillHeader createFromParcel(Parcel in) {
      // The ternaries consume the marker int first; the value itself is read only when the marker
      // is 0. This keeps the stream aligned with writeToParcel, which skips the value when it
      // writes 1.
      return new AutoValue_BillHeader(
          in.readLong(),
          in.readLong(),
          in.readInt() == 0 ? in.readString() : null,
          in.readDouble(),
          in.readDouble(),
          in.readDouble(),
          in.readInt() == 0 ? (Date) in.readSerializable() : null,
          in.readLong()
);
    }

    @Override
    public AutoValue_BillHeader[] newArray(int size) {
      return new AutoValue_BillHeader[size];
    }
  };

  AutoValue_BillHeader(
      long number,
      long tableNumber,
      String tableName,
      double sumOrdered,
      double qtyTotal,
      double sumTotal,
      Date date,
      long ncReturn) {
    super(number, tableNumber, tableName, sumOrdered, qtyTotal, sumTotal, date, ncReturn);
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeLong(number());
    dest.writeLong(tableNumber());
    if (tableName() == null) {
      dest.writeInt(1);
    } else {
      dest.writeInt(0);
      dest.writeString(tableName());
    }
    dest.writeDouble(sumOrdered());
    dest.writeDouble(qtyTotal());
    dest.writeDouble(sumTotal());
    if (date() == null) {
      dest.writeInt(1);
    } else {
      dest.writeInt(0);
      // The Date goes out as a Serializable and is cast back to Date when it is read.
      dest.writeSerializable(date());
    }
    dest.writeLong(ncReturn());
  }

  /**
   * Returns 0 because no field holds a file descriptor.
   */
  @Override
  public int describeContents() {
    return 0;
  }

}
