/*
 * Builds a shift's Z-report XML fragment from optional sales and returns sections, each rendered
 * by ShiftTotalsOrderType, followed by a body carrying the service input and output amounts.
 */
package com.zenratra.pos_android.prro.POSTerminal.shifttotals;

import java.util.Locale;

public class ShiftTotals {
    public double ServiceInput;
    public double ServiceOutput;
    public ShiftTotalsOrderType Real;
    public ShiftTotalsOrderType Ret;

    @org.jetbrains.annotations.Contract(pure = true)
    public String toZReportXml() {
        // A null Real or Ret leaves out its whole section, wrapper tags included, so a shift with
        // neither section yields only the body.
        String zrepXml =
                (Real != null ? "\t<ZREPREALIZ>\n" + Real.toZReportXml() + "\t</ZREPREALIZ>\n":"") +
                        (Ret != null ? "\t<ZREPRETURN>\n" + Ret.toZReportXml() +"\t</ZREPRETURN>\n":"");

        // Only the body is a format pattern; nested XML may contain '%' in names
        zrepXml = zrepXml + String.format(Locale.US, "\t<ZREPBODY>\n" +
                "\t\t<SERVICEINPUT>%.2f</SERVICEINPUT>\n" +
                "\t\t<SERVICEOUTPUT>%.2f</SERVICEOUTPUT>\n" +
                "\t</ZREPBODY>\n", ServiceInput, ServiceOutput);

        return zrepXml;
    }
}
