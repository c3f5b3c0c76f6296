/*
 * Declares the printer settings as abstract accessors and offers create to build an instance,
 * which passes every argument unchanged to the parcelable implementation. Equality, hashing and
 * parceling all come from that implementation. Its constructor rejects a null printCategories or
 * connectionType.
 */
package com.zenratra.pos_android.print;

import android.os.Parcelable;

abstract public class PrinterConf implements Parcelable {
    abstract public long id();

    abstract public String name();

    abstract public String ip();

    abstract public int port();

    abstract public int[] printCategories();

    abstract public boolean isReceipt();

    abstract public int width();

    abstract public int lettersPerLine();

    abstract public PrinterConnType connectionType();

    abstract public boolean isCheckPrinterStatus();

    abstract public boolean isReplaceUkraineLettersToEnglish();

    abstract public boolean isCutter();

    abstract public int usbDeviceNumber();

    abstract public int setupCyrillicMethodNumber();

    /**
     * The arguments are positional, and several share a type, such as width, lettersPerLine and
     * usbDeviceNumber. Swapped values therefore compile without error. name and ip may be null.
     */
    public static PrinterConf create(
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
            int setupCyrillicMethodNumber
    ) {
        return new AutoValue_PrinterConf(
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
                setupCyrillicMethodNumber
        );
    }
}
