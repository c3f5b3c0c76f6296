/*
 * The concrete User type, which adds Parcel writing and reading on top of the null-checked value
 * base. Fields are written in declaration order and read back in the same order. print2 travels by
 * constant name, prroConfList as a list, and scalesConf as a nested Parcelable.
 */
package com.zenratra.pos_android.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenratra.pos_android.prro.PrroConf;

import java.util.List;

final class AutoValue_User extends $AutoValue_User {

    public static final Parcelable.Creator<AutoValue_User> CREATOR = new Parcelable.Creator<AutoValue_User>() {
        @Override
        public AutoValue_User createFromParcel(Parcel in) {
            // Construction goes through the base constructor. A null read for any required string,
            // such as name or pass, throws NullPointerException there.
            return new AutoValue_User(
                    in.readLong(),
                    in.readString(),
                    in.readString(),
                    in.readString(),
                    in.readInt(),
                    in.readString(),
                    Enum.valueOf(Print2Type.class, in.readString()),
                    in.readInt() == 1,
                    in.readInt(),
                    in.readArrayList(User.class.getClassLoader()),
                    in.<ScalesConf>readParcelable(User.class.getClassLoader()),
                    in.readInt(),
                    in.readString(),
                    in.readString(),
                    in.readString()
            );
        }

        @Override
        public AutoValue_User[] newArray(int size) {
            return new AutoValue_User[size];
        }
    };

    AutoValue_User(
            long id,
            String name,
            String level,
            String pass,
            int kasm,
            String typex,
            Print2Type print2,
            boolean isEtax,
            int isPrintQuest,
            List<PrroConf> prroConfList,
            ScalesConf scalesConf,
            int andr_liqpay_enable,
            String andr_liqpay_private,
            String andr_liqpay_public,
            String andr_liqpay_desc) {
        super(id, name, level, pass, kasm, typex, print2, isEtax, isPrintQuest, prroConfList, scalesConf,
                andr_liqpay_enable, andr_liqpay_private, andr_liqpay_public, andr_liqpay_desc);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id());
        dest.writeString(name());
        dest.writeString(level());
        dest.writeString(pass());
        dest.writeInt(kasm());
        dest.writeString(typex());
        // Writes the constant's name rather than its ordinal, so reordering Print2Type constants
        // does not change what is read back.
        dest.writeString(print2().name());
        dest.writeInt(isEtax() ? 1 : 0);
        dest.writeInt(isPrintQuest());
        dest.writeList(prroConfList());
        dest.writeParcelable(scalesConf(), flags);
        dest.writeInt(andr_liqpay_enable());
        dest.writeString(andr_liqpay_private());
        dest.writeString(andr_liqpay_public());
        dest.writeString(andr_liqpay_desc());
    }

    /**
     * Returns 0 because this method reports no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

}
