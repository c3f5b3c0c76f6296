/*
 * One tax line of a check, rendered by toXml as type, name, letter, rate, sign flag, turnover and
 * tax sum.
 */
package com.zenratra.pos_android.prro.POSTerminal.check;

import java.util.Locale;

public class CHECKTAX implements toXml {
    public int TYPE;
    public String NAME;
    public String LETTER;
    public double PRC;
    public boolean SIGN;
    public double TURNOVER;
    public double SUM;

    public CHECKTAX(int TYPE, String NAME, String LETTER, double PRC, boolean SIGN, double TURNOVER, double SUM) {
        this.TYPE = TYPE;
        this.NAME = NAME;
        this.LETTER = LETTER;
        this.PRC = PRC;
        this.SIGN = SIGN;
        this.TURNOVER = TURNOVER;
        this.SUM = SUM;
    }

    @Override
    public String toXml() {
        // Rate, turnover and sum use two decimals, so a rate of 20 prints as "20.00". SIGN prints
        // as the text true or false.
        return String.format(Locale.US,"<TYPE>%d</TYPE>\n" +
                "<NAME>%s</NAME>\n" +
                "<LETTER>%s</LETTER>\n" +
                "<PRC>%.2f</PRC>\n" +
                "<SIGN>%s</SIGN>\n" +
                "<TURNOVER>%.2f</TURNOVER>\n" +
                "<SUM>%.2f</SUM>",
                TYPE, XmlText.escape(NAME), XmlText.escape(LETTER), PRC, SIGN, TURNOVER, SUM);
    }
}
