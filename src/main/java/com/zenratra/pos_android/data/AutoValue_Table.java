/*
 * Adds Parcel support to the table value type. id, name, peopleQty, hall and billQty are written
 * directly. imagePath and waiters each get a presence int, 1 for null or 0 followed by the string.
 * createFromParcel reads the same sequence to rebuild the table.
 */
package com.zenratra.pos_android.data;

import android.os.Parcel;
import android.os.Parcelable;

final class AutoValue_Table extends $AutoValue_Table {

    public static final Parcelable.Creator<AutoValue_Table> CREATOR = new Parcelable.Creator<AutoValue_Table>() {
        @Override
        public AutoValue_Table createFromParcel(Parcel in) {
            // The two trailing ternaries each consume their marker before deciding whether to read
            // a string. Their order must match writeToParcel, imagePath first and then waiters.
            return new AutoValue_Table(
                    in.readLong(),
                    in.readString(),
                    in.readInt(),
                    in.readString(),
                    in.readInt(),
                    in.readInt() == 0 ? in.readString() : null,
                    in.readInt() == 0 ? in.readString() : null
            );
        }

        @Override
        public AutoValue_Table[] newArray(int size) {
            return new AutoValue_Table[size];
        }
    };

    AutoValue_Table(
            long id,
            String name,
            int peopleQty,
            String hall,
            int billQty,
            String imagePath,
            String waiters) {
        super(id, name, peopleQty, hall, billQty, imagePath, waiters);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id());
        dest.writeString(name());
        dest.writeInt(peopleQty());
        dest.writeString(hall());
        dest.writeInt(billQty());
        if (imagePath() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeString(imagePath());
        }
        // This second marker is independent of the imagePath one, so any combination of present
        // and absent values survives the round trip.
        if (waiters() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeString(waiters());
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
