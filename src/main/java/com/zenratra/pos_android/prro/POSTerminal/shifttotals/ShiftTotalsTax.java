/*
 * Formats one tax line's type, name, letter, rate, sign flag, turnover and sum as the inner tag
 * lines of a Z-report tax row.
 */
package com.zenratra.pos_android.prro.POSTerminal.shifttotals;

import java.util.Locale;

public class ShiftTotalsTax {
    public int Type;
    public String Name;
    public String Letter;
    public double Prc;
    public boolean Sign;
    public double Turnover;
    public double Sum;
    public double SourceSum;

    @org.jetbrains.annotations.Contract(pure = true)
    public String toZReportXml() {

        String zrepXML =
                "\t\t\t\t<TYPE>%d</TYPE>\n" +
                "\t\t\t\t<NAME>%s</NAME>\n" +
                "\t\t\t\t<LETTER>%s</LETTER>\n" +
                "\t\t\t\t<PRC>%.2f</PRC>\n" +
                "\t\t\t\t<SIGN>%s</SIGN>\n" +
                "\t\t\t\t<TURNOVER>%.2f</TURNOVER>\n" +
                "\t\t\t\t<SUM>%.2f</SUM>\n"
                ;

        // Sign goes through %s, so it prints as true or false. The argument order must match the
        // placeholder order above.
        return String.format(Locale.US, zrepXML, Type, Name, Letter, Prc, Sign, Turnover, Sum);
    }
}
