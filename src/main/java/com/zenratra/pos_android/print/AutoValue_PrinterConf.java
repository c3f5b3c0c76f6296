/*
 * Adds Android Parcelable support to the printer settings. writeToParcel flattens the fourteen
 * values in a fixed order, and CREATOR rebuilds an instance by reading them back in that same
 * order, so the two must change together. Nullable strings carry an int marker ahead of them,
 * booleans travel as ints and the connection type travels as its constant name.
 */
package com.zenratra.pos_android.print;

import android.os.Parcel;
import android.os.Parcelable;

final class AutoValue_PrinterConf extends $AutoValue_PrinterConf {

    AutoValue_PrinterConf(
            long id,
            String name,
            String ip,
            int port,
            int[] printCategories,
            boolean isReceipt,
            int width,
            int lettersPerLine,
            PrinterConnType connectionType,
            boolean isCheckPrinterStatus,
            boolean isReplaceUkraineLettersToEnglish,
            boolean isCutter,
            int usbDeviceNumber,
            int setupCyrillicMethodNumber) {
        super(
                id,
                name,
                ip,
                port,
                printCategories,
                isReceipt,
                width,
                lettersPerLine,
                connectionType,
                isCheckPrinterStatus,
                isReplaceUkraineLettersToEnglish,
                isCutter,
                usbDeviceNumber,
                setupCyrillicMethodNumber);
    }

    /**
     * Android looks up this field by the name CREATOR when it rebuilds an instance from a parcel.
     */
    public static final Parcelable.Creator<AutoValue_PrinterConf> CREATOR
            = new Parcelable.Creator<AutoValue_PrinterConf>() {
        @Override
        public AutoValue_PrinterConf createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so these reads run in writeToParcel's order.
            // A 0 marker means a string follows and any other marker gives null. A connection type
            // name that matches no constant makes Enum.valueOf throw IllegalArgumentException.
            return new AutoValue_PrinterConf(
                    in.readLong(),
                    in.readInt() == 0 ? in.readString() : null,
                    in.readInt() == 0 ? in.readString() : null,
                    in.readInt(),
                    in.createIntArray(),
                    in.readInt() == 1,
                    in.readInt(),
                    in.readInt(),
                    Enum.valueOf(PrinterConnType.class, in.readString()),
                    in.readInt() == 1,
                    in.readInt() == 1,
                    in.readInt() == 1,
                    in.readInt(),
                    in.readInt()
            );
        }

        @Override
        public AutoValue_PrinterConf[] newArray(int size) {
            return new AutoValue_PrinterConf[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id());

        // Writes 1 alone for a null name, or 0 followed by the string. This matches the marker
        // test in createFromParcel.
        if (name() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeString(name());
        }

        if (ip() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeString(ip());
        }

        dest.writeInt(port());
        // The constructor rejects a null array, so the array written here is always present.
        dest.writeIntArray(printCategories());
        dest.writeInt(isReceipt() ? 1 : 0);
        dest.writeInt(width());
        dest.writeInt(lettersPerLine());
        // Only the constant name is written, so renaming a constant stops parcels that hold the
        // old name from being read back.
        dest.writeString(connectionType().name());
        dest.writeInt(isCheckPrinterStatus() ? 1 : 0);
        dest.writeInt(isReplaceUkraineLettersToEnglish() ? 1 : 0);
        dest.writeInt(isCutter() ? 1 : 0);
        dest.writeInt(usbDeviceNumber());
        dest.writeInt(setupCyrillicMethodNumber());
    }
}
