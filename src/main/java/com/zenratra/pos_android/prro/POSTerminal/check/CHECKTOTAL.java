/*
 * Check total with an optional discount block. The discount fields are boxed so that null can mean
 * unset. withOverallDiscount fills them for a plain sum discount, and toXml decides from
 * DISCOUNTSUM alone whether the block appears.
 */
package com.zenratra.pos_android.prro.POSTerminal.check;

import java.util.Locale;

public class CHECKTOTAL implements toXml {
    public Double SUBCHECK;
    public Integer USAGETYPE;
    public double SUM;
    public Integer DISCOUNTTYPE;
    public Double DISCOUNTSUM;
    public Double DISCOUNTPERCENT;

    public CHECKTOTAL(double sum) {
        SUM = sum;
    }

    /**
     * Sets the usage and discount type to 0 and the percent and subcheck to 0.0, then returns this
     * for chaining. For example, new CHECKTOTAL(100).withOverallDiscount(5) renders SUM 100.00,
     * then USAGETYPE 0, SUBCHECK 0.00, DISCOUNTTYPE 0, DISCOUNTPERCENT 0.00 and DISCOUNTSUM 5.00.
     */
    public CHECKTOTAL withOverallDiscount(double discountSum) {
        DISCOUNTTYPE = USAGETYPE = 0;
        DISCOUNTPERCENT = SUBCHECK = 0.0;
        DISCOUNTSUM = discountSum;
        return this;
    }

    @Override
    public String toXml() {
        StringBuilder rval = new StringBuilder();
        rval.append(String.format(Locale.US, "<SUM>%.2f</SUM>", SUM));
        // A null, zero, negative or tiny discount (up to 0.0001) prints only SUM. Inside the
        // block, null fields print as 0 or 0.00.
        if(DISCOUNTSUM != null && DISCOUNTSUM > 0.0001) {
            rval.append('\n')
                    .append(String.format(Locale.US, "<USAGETYPE>%d</USAGETYPE>",
                            (USAGETYPE == null ? 0 : USAGETYPE)))
                    .append('\n')
                    .append(String.format(Locale.US, "<SUBCHECK>%.2f</SUBCHECK>",
                            (SUBCHECK == null ? 0.0 : SUBCHECK)))
                    .append('\n')
                    .append(String.format(Locale.US, "<DISCOUNTTYPE>%d</DISCOUNTTYPE>",
                            (DISCOUNTTYPE == null ? 0 : DISCOUNTTYPE)))
                    .append('\n')
                    .append(String.format(Locale.US, "<DISCOUNTPERCENT>%.2f</DISCOUNTPERCENT>",
                            (DISCOUNTPERCENT == null ? 0.0 : DISCOUNTPERCENT)))
                    .append('\n')
                    .append(String.format(Locale.US, "<DISCOUNTSUM>%.2f</DISCOUNTSUM>",
                            DISCOUNTSUM));
        }
        return rval.toString();
    }
}
