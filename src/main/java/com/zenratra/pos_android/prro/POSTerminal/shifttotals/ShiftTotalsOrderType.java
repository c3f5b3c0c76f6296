/*
 * Renders one order type's sum and order count, plus numbered pay-form and tax rows, as indented
 * Z-report XML. Each row's inner fields come from that row object's own toZReportXml.
 */
package com.zenratra.pos_android.prro.POSTerminal.shifttotals;

import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class ShiftTotalsOrderType {
    public int OrdersCount;
    public double Sum;
    public List<ShiftTotalsPayForm> PayForm ;
    public List<ShiftTotalsTax> Tax;

    public String toZReportXml() {
        String payForms = "",taxes = "";

        // A null list is handled like an empty one: payForms stays an empty string.
        if(PayForm != null){
            // ROWNUM is 1-based, so a list of two pay forms yields rows numbered 1 and 2.
            for(int i = 0;i<PayForm.size();i++){
                payForms = payForms + String.format(Locale.US,
                        "\t\t\t<ROW ROWNUM=\"%d\">\n"
                        ,i+1) +
                        "\t\t\t"+PayForm.get(i).toZReportXml() +
                        "\t\t\t</ROW>\n";
            }
        }

        if(Tax != null){
            for(int i = 0; i < Tax.size(); i++){
                taxes = taxes + String.format(Locale.US,
                        "\t\t\t<ROW ROWNUM=\"%d\">\n"
                        , i+1) +
                                "\t\t\t" + Tax.get(i).toZReportXml() +
                                "\t\t\t</ROW>\n";
            }
        }

        // Locale.US with two decimals turns a Sum of 1234.5 into 1234.50 with a dot separator. The
        // PAYFORMS and TAXES wrappers appear only when at least one row was built, so null or
        // empty lists drop the element entirely.
        String zrepXml =
                        String.format(Locale.US,
                        "\t\t<SUM>%.2f</SUM>\n" +
                        "\t\t<ORDERSCNT>%d</ORDERSCNT>\n", Sum, OrdersCount) +
                        (StringUtils.isNotEmpty(payForms) ? "\t\t<PAYFORMS>\n"+
                        "\t\t"+payForms+
                        "\t\t</PAYFORMS>\n":"")+
                        (StringUtils.isNotEmpty(taxes)? "\t\t<TAXES>\n"+
                        "\t\t"+taxes+
                        "\t\t</TAXES>\n":"");

        return zrepXml;
    }
}
