/*
 * Formats one payment form's code, name and sum as the inner tag lines of a Z-report pay-form row.
 */
package com.zenratra.pos_android.prro.POSTerminal.shifttotals;

import java.util.Locale;

public class ShiftTotalsPayForm {
    public int PayFormCode;
    public String PayFormName;
    public double Sum;

    @org.jetbrains.annotations.Contract(pure = true)
    public String toZReportXml() {
        String zrepXML =
                "\t\t\t\t<PAYFORMCD>%d</PAYFORMCD>\n" +
                "\t\t\t\t<PAYFORMNM>%s</PAYFORMNM>\n" +
                "\t\t\t\t<SUM>%.2f</SUM>\n";

        // Locale.US keeps a dot as the decimal separator, so a Sum of 50 prints as 50.00.
        return String.format(Locale.US, zrepXML, PayFormCode, PayFormName, Sum);
    }
}
