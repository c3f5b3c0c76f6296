/*
 * One goods line of a check: code, classifier code, name, unit, quantity, price, tax letters, cost
 * and an optional excise fragment. An integer classifier code is turned into text, with values of
 * zero or below becoming empty. toXml then leaves out empty optional elements and formats quantity
 * and money with fixed decimals.
 */
package com.zenratra.pos_android.prro.POSTerminal.check;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class ROW implements toXml {
    public String CODE;
    public String UKTZED;
    public String NAME;
    public int UNITCD;
    public String UNITNM;
    public double AMOUNT;
    public double PRICE;
    public String LETTERS;
    public double COST;
    public String EXCISELABEL;

    public ROW(String CODE, int UKTZED, String NAME, int UNITCD, String UNITNM, double AMOUNT, double PRICE, String LETTERS, double COST, String EXCISELABEL) {
        // A classifier code of 0 or below becomes "", which toXml then omits because it is blank.
        this(CODE, (UKTZED > 0 ? String.valueOf(UKTZED) : ""), NAME, UNITCD, UNITNM, AMOUNT, PRICE, LETTERS, COST, EXCISELABEL);
    }

    public ROW(String CODE, String UKTZED, String NAME, int UNITCD, String UNITNM, double AMOUNT, double PRICE, String LETTERS, double COST, String EXCISELABEL) {
        this.CODE = CODE;
        this.UKTZED = UKTZED;
        this.NAME = NAME;
        this.UNITCD = UNITCD;
        this.UNITNM = UNITNM;
        this.AMOUNT = AMOUNT;
        this.PRICE = PRICE;
        this.LETTERS = LETTERS;
        this.COST = COST;
        this.EXCISELABEL = EXCISELABEL;
    }


    @Override
    public String toXml() {
        // The optional UKTZED and UNITCD parts are formatted first and spliced in. The remaining
        // arguments follow the fixed placeholders: CODE, NAME, UNITNM, AMOUNT, PRICE, LETTERS,
        // COST. AMOUNT uses three decimals (1.5 prints as "1.500"), and PRICE and COST use two.
        // UNITCD appears only when above 0. A non-empty EXCISELABEL is appended verbatim after
        // COST.
        return String.format(Locale.US,"<CODE>%s</CODE>\n" +
                (StringUtils.isNotBlank(UKTZED) ? String.format(Locale.US, "<UKTZED>%s</UKTZED>\n",
                        XmlText.escape(UKTZED)) : "") +
                "<NAME>%s</NAME>\n" +
                (UNITCD > 0 ? String.format(Locale.US, "<UNITCD>%s</UNITCD>\n", UNITCD) : "") +
                "<UNITNM>%s</UNITNM>\n" +
                "<AMOUNT>%.3f</AMOUNT>\n" +
                "<PRICE>%.2f</PRICE>\n" +
                "<LETTERS>%s</LETTERS>\n" +
                "<COST>%.2f</COST>" +
                (StringUtils.isEmpty(EXCISELABEL) ? "" : String.format(Locale.US, "%s\n", EXCISELABEL)),
                XmlText.escape(CODE), XmlText.escape(NAME), XmlText.escape(UNITNM),
                AMOUNT, PRICE, XmlText.escape(LETTERS), COST);
    }

}
