/*
 * Adds Parcel support to the category value type and its five fields. imagePath is written behind
 * a presence int, 1 for null and 0 before a value; uin, name, level and puin are written directly.
 * createFromParcel reads the fields in the same order as writeToParcel.
 */
package com.zenratra.pos_android.data;

import android.os.Parcel;
import android.os.Parcelable;

final class AutoValue_Category extends $AutoValue_Category {

    public static final Parcelable.Creator<AutoValue_Category> CREATOR = new Parcelable.Creator<AutoValue_Category>() {
        @Override
        public AutoValue_Category createFromParcel(Parcel in) {
            // The final ternary consumes the presence int first, then reads the string only if the
            // int is 0.
            return new AutoValue_Category(
                    in.readInt(),
                    in.readString(),
                    in.readInt(),
                    in.readInt(),
                    in.readInt() == 0 ? in.readString() : null
            );
        }

        @Override
        public AutoValue_Category[] newArray(int size) {
            return new AutoValue_Category[size];
        }
    };

    AutoValue_Category(
            int uin,
            String name,
            int level,
            int puin,
            String imagePath) {
        super(uin, name, level, puin, imagePath);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(uin());
        dest.writeString(name());
        dest.writeInt(level());
        dest.writeInt(puin());
        if (imagePath() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeString(imagePath());
        }
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

}
