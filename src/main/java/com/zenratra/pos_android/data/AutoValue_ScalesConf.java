/*
 * Adds Parcel support to the scales configuration value type: a model string, five ints and one
 * boolean, written and read in one fixed order. The boolean isAutoWeightDefault is sent as 1 or 0,
 * and only 1 reads back as true. No field has a presence marker.
 */
package com.zenratra.pos_android.data;

import android.os.Parcel;
import android.os.Parcelable;

final class AutoValue_ScalesConf extends $AutoValue_ScalesConf {

    public static final Parcelable.Creator<AutoValue_ScalesConf> CREATOR = new Parcelable.Creator<AutoValue_ScalesConf>() {
        @Override
        public AutoValue_ScalesConf createFromParcel(Parcel in) {
            // The arguments follow the write order model, speed, dataBits, stopBits, parity,
            // dataPacketLength, isAutoWeightDefault, so a change on either side must be mirrored
            // on the other.
            return new AutoValue_ScalesConf(
                    in.readString(),
                    in.readInt(),
                    in.readInt(),
                    in.readInt(),
                    in.readInt(),
                    in.readInt(),
                    in.readInt() == 1
            );
        }

        @Override
        public AutoValue_ScalesConf[] newArray(int size) {
            return new AutoValue_ScalesConf[size];
        }
    };

    AutoValue_ScalesConf(
            String model, int speed, int dataBits, int stopBits, int parity, int dataPacketLength, boolean isAutoWeightDefault) {
        super(model, speed, dataBits, stopBits, parity, dataPacketLength, isAutoWeightDefault);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(model());
        dest.writeInt(speed());
        dest.writeInt(dataBits());
        dest.writeInt(stopBits());
        dest.writeInt(parity());
        dest.writeInt(dataPacketLength());
        dest.writeInt(isAutoWeightDefault() ? 1 : 0);
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

}
