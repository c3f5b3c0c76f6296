/*
 * Assembles a complete check document from a header, an optional total and optional arrays of
 * payments, taxes and goods rows. Each part renders its own fragment through the toXml interface.
 * CHECK adds the XML declaration, the root element with its schema reference, a section tag around
 * each part, and numbered ROW wrappers around array items. Parts are placed in a fixed order:
 * header, total, payments, taxes, body.
 */
package com.zenratra.pos_android.prro.POSTerminal.check;

import java.util.Locale;

/**
 * Чек бізнес логіки
 */
public class CHECK implements toXml {
    public CHECKHEAD CHECKHEAD;
    CHECKTOTAL CHECKTOTAL;
    CHECKPAY[] CHECKPAY;
    CHECKTAX[] CHECKTAX;
    ROW[] CHECKBODY;

    public CHECK(CHECKHEAD CHECKHEAD, CHECKTOTAL CHECKTOTAL, CHECKPAY[] CHECKPAY, CHECKTAX[] CHECKTAX, ROW[] CHECKBODY) {
        this.CHECKHEAD = CHECKHEAD;
        this.CHECKTOTAL = CHECKTOTAL;
        this.CHECKPAY = CHECKPAY;
        this.CHECKTAX = CHECKTAX;
        this.CHECKBODY = CHECKBODY;
    }

       @Override
    public String toXml() {
        // CHECKHEAD is not null-checked, so it is required. A null total or array drops its whole
        // section, including the tags. An empty array still writes the open and close tags, with
        // no rows between them.
        return "<?xml version=\"1.0\" encoding=\"windows-1251\"?>\n" +
                "<CHECK xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                "xsi:noNamespaceSchemaLocation=\"check01.xsd\">\n" +
                CHECKHEAD.toXml() +
                (CHECKTOTAL != null ? "<CHECKTOTAL>\n" + CHECKTOTAL.toXml() + "</CHECKTOTAL>\n" : "") +
                (CHECKPAY != null ? "<CHECKPAY>\n" + getXmlList(CHECKPAY) + "</CHECKPAY>\n" : "") +
                (CHECKTAX != null ? "<CHECKTAX>\n" + getXmlList(CHECKTAX) + "</CHECKTAX>\n" : "") +
                (CHECKBODY != null ? "<CHECKBODY>\n" + getXmlList(CHECKBODY) + "</CHECKBODY>\n" : "") +
                "</CHECK>";
    }
    /**
     * Wraps each element in a ROW element numbered from 1. For example, two payments give
     * ROWNUM="1" and ROWNUM="2". Locale.US keeps the digits ASCII on any device locale.
     */
    private String getXmlList(toXml[] objects) {
        String rval = "";
        for(int i = 0; i < objects.length; i++) {
            rval += String.format(Locale.US, "<ROW ROWNUM=\"%d\">\n", (i + 1));
            rval += objects[i].toXml() + "</ROW>\n";
        }

        return rval;
    }
}
