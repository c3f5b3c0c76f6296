/*
 * Holds the last shift's state flag, Z-report presence flag and totals.
 */
package com.zenratra.pos_android.prro.POSTerminal.shifttotals;

public class LastShiftTotals {
    public int ShiftState;
    public boolean ZRepPresent;
    public ShiftTotals Totals;
}
