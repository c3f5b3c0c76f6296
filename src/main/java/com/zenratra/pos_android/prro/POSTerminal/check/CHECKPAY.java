/*
 * Describes one payment line: form code and name, amount, amount handed over, remainder, and an
 * optional payment-system fragment. toXml writes the form code, name and sum every time. The
 * handed-over amount and the remainder depend on SKIP_PROVIDED and on the remainder's sign, and
 * PAYSYS is appended as given.
 */
package com.zenratra.pos_android.prro.POSTerminal.check;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Оплата бізнес логіки
 */
public class CHECKPAY implements toXml {
    public int PAYFORMCD;
    public String PAYFORMNM;
    public double SUM;
    public double PROVIDED;
    public double REMAINS;
    public String PAYSYS;
    /**
     * False unless set directly, since neither constructor takes it.
     */
    public boolean SKIP_PROVIDED;

    public CHECKPAY(int PAYFORMCD, String PAYFORMNM, double SUM, double PROVIDED, double REMAINS) {
        // Leaves PAYSYS null, so toXml adds no payment-system fragment.
        this(PAYFORMCD, PAYFORMNM, SUM, PROVIDED, REMAINS, null);
    }

    public CHECKPAY(int PAYFORMCD, String PAYFORMNM, double SUM, double PROVIDED, double REMAINS, String PAYSYS) {
        this.PAYFORMCD = PAYFORMCD;
        this.PAYFORMNM = PAYFORMNM;
        this.SUM = SUM;
        this.PROVIDED = PROVIDED;
        this.REMAINS = REMAINS;
        this.PAYSYS = PAYSYS;
    }

    @Override
    public String toXml() {
        // When PAYFORMNM is null or empty, the name comes from getPAYFORMNM(PAYFORMCD). Amounts
        // use two decimals with Locale.US, so 7.5 prints as "7.50".
        String rval = String.format(Locale.US,"<PAYFORMCD>%d</PAYFORMCD>\n" +
                "<PAYFORMNM>%s</PAYFORMNM>\n" +
                "<SUM>%.2f</SUM>",
                PAYFORMCD,
                XmlText.escape(StringUtils.isNotEmpty(PAYFORMNM)?PAYFORMNM:getPAYFORMNM(PAYFORMCD)),
                SUM);
        if(!SKIP_PROVIDED)
            rval += "\n" + String.format(Locale.US, "<PROVIDED>%.2f</PROVIDED>", PROVIDED);
        // A zero or negative remainder is omitted. Setting SKIP_PROVIDED suppresses both PROVIDED
        // and REMAINS.
        if(!SKIP_PROVIDED && REMAINS > 0)
            rval += "\n" + String.format(Locale.US, "<REMAINS>%.2f</REMAINS>", REMAINS);
        // Appended unescaped, after a newline, so it must already be well-formed markup.
        if(StringUtils.isNotEmpty(PAYSYS))
            rval += "\n" + PAYSYS;

        return rval;
    }

    /**
     * Codes 1, 2 and 3 have their own names. Every other code, including 0 and negatives, falls
     * back to the default name.
     */
    public static String getPAYFORMNM(int PAYFORMCD) {
        switch (PAYFORMCD) {
            case 1: return "КАРТКА";
            case 2: return "ПОПЕРЕДНЯ ОПЛАТА";
            case 3: return "КРЕДИТ";
            default: return "ГОТІВКА";
        }
    }
}
