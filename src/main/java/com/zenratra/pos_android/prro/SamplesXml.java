/*
 * Builds fiscal XML documents as Java strings: a header-only check with DOCTYPE 100, an identical
 * one with DOCTYPE 101, a service check carrying one sum, two Z-report variants and two sample
 * checks with fixed bodies. Six of the seven generators follow one path. They format the given
 * Date into a date string and a time string, draw a fresh upper-case random UUID, and splice the
 * optional IPN and TESTING lines into a template. They then fill the remaining placeholders with
 * String.format under Locale.US, passing free-text PrroConf fields through escapeXml. The methods
 * are static and keep no state between calls.
 */
package com.zenratra.pos_android.prro;

import com.zenratra.pos_android.prro.POSTerminal.shifttotals.ShiftTotals;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Only static helpers live here, so nothing is instantiated and each call builds its document from
 * its arguments alone. No method shown assigns to any PrroConf field; the configuration is only
 * read.
 */
public class SamplesXml {
    /**
     * Replaces & first and only then < and >, so the entities it inserts are not themselves
     * escaped a second time; for example "A&B <C>" becomes "A&amp;B &lt;C&gt;". String.valueOf
     * turns a null value into the four letters "null", and that text then appears inside the
     * element.
     */
    private static String escapeXml(Object value) {
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
    /**
     * Returns a document that has only CHECKHEAD with DOCTYPE 100 and no body. The header takes
     * organisation, point and cash-register data from prroConf, uses prroConf.orderNextLocalNum as
     * the order number, and takes its date and time from datetime.
     */
    public static String getXmlOpenShift(PrroConf prroConf, Date datetime, String secret, String signature) {

        // The pattern yields eight digits with no separators: two-digit day, two-digit month,
        // four-digit year. No time zone is set on the formatter, so the JVM default zone decides
        // which calendar day a given Date falls on.
        SimpleDateFormat sdFormatDate = new SimpleDateFormat("ddMMyyyy");
        String orderDate = sdFormatDate.format(datetime);

        // HH is the 0–23 hour, so 9:05:07 in the evening becomes "210507". It uses the same
        // default zone as the date formatter, so the two strings describe the same instant.
        SimpleDateFormat sdFormatTime = new SimpleDateFormat("HHmmss");
        String orderTime = sdFormatTime.format(datetime);

        // Each call draws its own random UUID, so each document gets its own UID. Upper-casing
        // turns the hex digits a–f into A–F, leaving a 36-character value that keeps its hyphens.
        String uid = UUID.randomUUID().toString().toUpperCase();

        // The IPN and TESTING lines are resolved while the template is concatenated rather than
        // through placeholders, so they add no format arguments. A null or empty ipn drops the IPN
        // element, since StringUtils.isNotEmpty treats both alike, and isTesting false drops
        // TESTING. The eleven %s placeholders that remain must stay in the same order as the
        // arguments passed to String.format below.
        String xml =
                "<?xml version=\"1.0\" encoding=\"windows-1251\"?>\n" +
                        "<CHECK xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"check01.xsd\">\n" +
                        "\t<CHECKHEAD>\n" +
                        "\t\t<DOCTYPE>100</DOCTYPE>\n" +
                        "\t\t<UID>%s</UID>\n" +
                        "\t\t<TIN>%s</TIN>\n" + // TIN
                        (StringUtils.isNotEmpty(prroConf.ipn) ? String.format("\t\t<IPN>%s</IPN>\n", prroConf.ipn) : "") +
                        "\t\t<ORGNM>%s</ORGNM>\n" + // ORGNM
                        "\t\t<POINTNM>%s</POINTNM>\n" + // POINTNM
                        "\t\t<POINTADDR>%s</POINTADDR>\n" + // POINTADDR
                        "\t\t<ORDERDATE>%s</ORDERDATE>\n" + // ORDERDATE
                        "\t\t<ORDERTIME>%s</ORDERTIME>\n" + // ORDERTIME
                        "\t\t<ORDERNUM>%s</ORDERNUM>\n" + // ORDERNUM
                        "\t\t<CASHDESKNUM>%s</CASHDESKNUM>\n" + // CASHDESKNUM
                        "\t\t<CASHREGISTERNUM>%s</CASHREGISTERNUM>\n" + // CASHREGISTERNUM
                        "\t\t<CASHIER>%s</CASHIER>\n" + // CASHIER
                        "\t\t<VER>1</VER>\n" +
                        "\t\t<ORDERTAXNUM></ORDERTAXNUM>\n" +
                        (prroConf.isTesting ? "\t\t<TESTING>true</TESTING>\n" : "") +
                        "\t</CHECKHEAD>\n" +
                        "</CHECK>";

        // Arguments map one-to-one onto the eleven placeholders in order. Moving or adding an
        // element means moving its argument too; otherwise values land in the wrong tags, or
        // String.format throws MissingFormatArgumentException when the arguments run out, while
        // surplus arguments are silently ignored. Only orgName, pointName, pointAddress and
        // cashier go through escapeXml; tin, the numbers and the formatted date and time are
        // inserted as they are.
        xml = String.format(Locale.US, xml, uid,
                prroConf.tin,
                escapeXml(prroConf.orgName),
                escapeXml(prroConf.pointName),
                escapeXml(prroConf.pointAddress),
                orderDate,
                orderTime,
                prroConf.orderNextLocalNum,
                prroConf.cashDeskNum,
                prroConf.cashRegNum,
                escapeXml(prroConf.cashier));

        return xml;
    }

    /**
     * Builds exactly the header of getXmlOpenShift except that DOCTYPE is 101. Any change to the
     * shared header fields therefore has to be made in both templates and in both argument lists.
     */
    public static String getXmlCloseShift(PrroConf prroConf, Date datetime, String secret, String signature) {

        SimpleDateFormat sdFormatDate = new SimpleDateFormat("ddMMyyyy");
        String orderDate = sdFormatDate.format(datetime);

        SimpleDateFormat sdFormatTime = new SimpleDateFormat("HHmmss");
        String orderTime = sdFormatTime.format(datetime);

        // A new UID is drawn here too, so two calls with the same configuration and time still
        // produce documents that differ in UID.
        String uid = UUID.randomUUID().toString().toUpperCase();

        String xml =
                "<?xml version=\"1.0\" encoding=\"windows-1251\"?>\n" +
                        "<CHECK xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"check01.xsd\">\n" +
                        "\t<CHECKHEAD>\n" +
                        "\t\t<DOCTYPE>101</DOCTYPE>\n" +
                        "\t\t<UID>%s</UID>\n" +
                        "\t\t<TIN>%s</TIN>\n" + // TIN
                        (StringUtils.isNotEmpty(prroConf.ipn) ? String.format("\t\t<IPN>%s</IPN>\n", prroConf.ipn) : "") +
                        "\t\t<ORGNM>%s</ORGNM>\n" + // ORGNM
                        "\t\t<POINTNM>%s</POINTNM>\n" + // POINTNM
                        "\t\t<POINTADDR>%s</POINTADDR>\n" + // POINTADDR
                        "\t\t<ORDERDATE>%s</ORDERDATE>\n" + // ORDERDATE
                        "\t\t<ORDERTIME>%s</ORDERTIME>\n" + // ORDERTIME
                        "\t\t<ORDERNUM>%s</ORDERNUM>\n" + // ORDERNUM
                        "\t\t<CASHDESKNUM>%s</CASHDESKNUM>\n" + // CASHDESKNUM
                        "\t\t<CASHREGISTERNUM>%s</CASHREGISTERNUM>\n" + // CASHREGISTERNUM
                        "\t\t<CASHIER>%s</CASHIER>\n" + // CASHIER
                        "\t\t<VER>1</VER>\n" +
                        "\t\t<ORDERTAXNUM></ORDERTAXNUM>\n" +
                        (prroConf.isTesting ? "\t\t<TESTING>true</TESTING>\n" : "") +
                        "\t</CHECKHEAD>\n" +
                        "</CHECK>";

        // This argument list mirrors getXmlOpenShift's and has to stay aligned with this method's
        // own eleven placeholders.
        xml = String.format(Locale.US, xml, uid,
                prroConf.tin,
                escapeXml(prroConf.orgName),
                escapeXml(prroConf.pointName),
                escapeXml(prroConf.pointAddress),
                orderDate,
                orderTime,
                prroConf.orderNextLocalNum,
                prroConf.cashDeskNum,
                prroConf.cashRegNum,
                escapeXml(prroConf.cashier));

        return xml;
    }

    /**
     * Emits a DOCTYPE 0 check whose DOCSUBTYPE is 2 when isInput is true and 4 otherwise, followed
     * by a CHECKTOTAL holding sum. The subtype is concatenated into the template as a literal, so
     * it needs no format argument. The sum does need one, and it is the twelfth argument.
     */
    public static String getXmlServiceInputOutput(PrroConf prroConf, Date datetime, boolean isInput, double sum, String secret, String signature) {

        SimpleDateFormat sdFormatDate = new SimpleDateFormat("ddMMyyyy");
        String orderDate = sdFormatDate.format(datetime);

        SimpleDateFormat sdFormatTime = new SimpleDateFormat("HHmmss");
        String orderTime = sdFormatTime.format(datetime);

        String uid = UUID.randomUUID().toString().toUpperCase();

        // Unlike the other templates, ORDERNUM here uses %d, so prroConf.orderNextLocalNum must be
        // an integral type or its wrapper; otherwise String.format throws
        // IllegalFormatConversionException, and a null wrapper prints "null". The %.2f placeholder
        // expects sum as a floating value and rounds it to two decimals.
        String xml =
                "<?xml version=\"1.0\" encoding=\"windows-1251\"?>\n" +
                        "<CHECK xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"check01.xsd\">\n" +
                        "\t<CHECKHEAD>\n" +
                        "\t\t<DOCTYPE>0</DOCTYPE>\n" +
                        "\t\t<DOCSUBTYPE>" + (isInput ? "2" : "4") + "</DOCSUBTYPE>\n" +
                        "\t\t<UID>%s</UID>\n" +
                        "\t\t<TIN>%s</TIN>\n" + // TIN
                        (StringUtils.isNotEmpty(prroConf.ipn) ? String.format("\t\t<IPN>%s</IPN>\n", prroConf.ipn) : "") +
                        "\t\t<ORGNM>%s</ORGNM>\n" + // ORGNM
                        "\t\t<POINTNM>%s</POINTNM>\n" + // POINTNM
                        "\t\t<POINTADDR>%s</POINTADDR>\n" + // POINTADDR
                        "\t\t<ORDERDATE>%s</ORDERDATE>\n" + // ORDERDATE
                        "\t\t<ORDERTIME>%s</ORDERTIME>\n" + // ORDERTIME
                        "\t\t<ORDERNUM>%d</ORDERNUM>\n" + // ORDERNUM
                        "\t\t<CASHDESKNUM>%s</CASHDESKNUM>\n" + // CASHDESKNUM
                        "\t\t<CASHREGISTERNUM>%s</CASHREGISTERNUM>\n" + // CASHREGISTERNUM
                        "\t\t<CASHIER>%s</CASHIER>\n" + // CASHIER
                        "\t\t<VER>1</VER>\n" +
                        "\t\t<ORDERTAXNUM></ORDERTAXNUM>\n" +
                        (prroConf.isTesting ? "\t\t<TESTING>true</TESTING>\n" : "") +
                        "\t</CHECKHEAD>\n" +
                        "\t<CHECKTOTAL>\n" +
                        "\t\t<SUM>%.2f</SUM>\n" +
                        "\t</CHECKTOTAL>\n" +
                        "</CHECK>";

        // Locale.US makes %.2f print a dot as the decimal separator: a sum of 1234.5 gives
        // "1234.50", where a comma-decimal default locale would give "1234,50". No grouping
        // separators are added, and a negative sum keeps its minus sign, so -5 gives "-5.00".
        xml = String.format(Locale.US, xml, uid,
                prroConf.tin,
                escapeXml(prroConf.orgName),
                escapeXml(prroConf.pointName),
                escapeXml(prroConf.pointAddress),
                orderDate,
                orderTime,
                prroConf.orderNextLocalNum,
                prroConf.cashDeskNum,
                prroConf.cashRegNum,
                escapeXml(prroConf.cashier),
                sum);

        return xml;
    }

    /**
     * Builds a Z-report header like the check headers, but under ZREPHEAD and without DOCTYPE,
     * then appends whatever shiftTotals.toZReportXml() returns. When shiftTotals is null, the
     * report closes straight after the header.
     */
    public static String getXmlZReport(PrroConf c, Date datetime, ShiftTotals shiftTotals) {

        SimpleDateFormat sdFormatDate = new SimpleDateFormat("ddMMyyyy");
        String orderDate = sdFormatDate.format(datetime);

        SimpleDateFormat sdFormatTime = new SimpleDateFormat("HHmmss");
        String orderTime = sdFormatTime.format(datetime);

        // As in the check generators, a UID is drawn on each call, so rebuilding the same report
        // yields a new UID.
        String uid = UUID.randomUUID().toString().toUpperCase();

        // The header lines mirror the check templates minus DOCTYPE, and all eleven placeholders
        // sit in the header; the argument list below supplies only those eleven header values.
        String xml =
                "<?xml version=\"1.0\" encoding=\"windows-1251\"?>\n" +

                        "<ZREP xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"zrep01.xsd\">\n" +
                        "\t<ZREPHEAD>\n" +
                        "\t\t<UID>%s</UID>\n" +
                        "\t\t<TIN>%s</TIN>\n" + // TIN
                        (StringUtils.isNotEmpty(c.ipn) ? String.format("\t\t<IPN>%s</IPN>\n", c.ipn) : "") +
                        "\t\t<ORGNM>%s</ORGNM>\n" + // ORGNM
                        "\t\t<POINTNM>%s</POINTNM>\n" + // POINTNM
                        "\t\t<POINTADDR>%s</POINTADDR>\n" + // POINTADDR
                        "\t\t<ORDERDATE>%s</ORDERDATE>\n" + // ORDERDATE
                        "\t\t<ORDERTIME>%s</ORDERTIME>\n" + // ORDERTIME
                        "\t\t<ORDERNUM>%s</ORDERNUM>\n" + // ORDERNUM
                        "\t\t<CASHDESKNUM>%s</CASHDESKNUM>\n" + // CASHDESKNUM
                        "\t\t<CASHREGISTERNUM>%s</CASHREGISTERNUM>\n" + // CASHREGISTERNUM
                        "\t\t<CASHIER>%s</CASHIER>\n" + // CASHIER
                        "\t\t<VER>1</VER>\n" +
                        "\t\t<ORDERTAXNUM></ORDERTAXNUM>\n" +
                        (c.isTesting ? "\t\t<TESTING>true</TESTING>\n" : "") +
                        "\t</ZREPHEAD>\n" +

                        (shiftTotals != null ? shiftTotals.toZReportXml() : "") +

                        "</ZREP>";

        // Uses the same argument order as the check generators, reading each value from c instead
        // of prroConf.
        xml = String.format(Locale.US, xml, uid,
                c.tin,
                escapeXml(c.orgName),
                escapeXml(c.pointName),
                escapeXml(c.pointAddress),
                orderDate,
                orderTime,
                c.orderNextLocalNum,
                c.cashDeskNum,
                c.cashRegNum,
                escapeXml(c.cashier));

        return xml;
    }

    /**
     * This overload produces the same header as the other getXmlZReport but with a fixed body in
     * which every sum and count is zero. The body has a sales section and a returns section, each
     * with payment-form and tax rows, plus zero service input and output. Nothing in the body
     * comes from shift data, so only the header differs between calls.
     */
    public static String getXmlZReport(PrroConf prroConf, Date datetime, String secret, String signature) {

        SimpleDateFormat sdFormatDate = new SimpleDateFormat("ddMMyyyy");
        String orderDate = sdFormatDate.format(datetime);

        SimpleDateFormat sdFormatTime = new SimpleDateFormat("HHmmss");
        String orderTime = sdFormatTime.format(datetime);

        String uid = UUID.randomUUID().toString().toUpperCase();

        // The body after ZREPHEAD is pure literal text with no percent signs, so String.format
        // leaves it untouched. A percent sign added to it would have to be written as %% to
        // survive formatting. Its decimal values are plain text, so Locale.US has no effect on
        // them.
        String xml =
                "<?xml version=\"1.0\" encoding=\"windows-1251\"?>\n" +
                        "<ZREP xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"zrep01.xsd\">\n" +
                        "\t<ZREPHEAD>\n" +
                        "\t\t<UID>%s</UID>\n" +
                        "\t\t<TIN>%s</TIN>\n" + // TIN
                        (StringUtils.isNotEmpty(prroConf.ipn) ? String.format("\t\t<IPN>%s</IPN>\n", prroConf.ipn) : "") +
                        "\t\t<ORGNM>%s</ORGNM>\n" + // ORGNM
                        "\t\t<POINTNM>%s</POINTNM>\n" + // POINTNM
                        "\t\t<POINTADDR>%s</POINTADDR>\n" + // POINTADDR
                        "\t\t<ORDERDATE>%s</ORDERDATE>\n" + // ORDERDATE
                        "\t\t<ORDERTIME>%s</ORDERTIME>\n" + // ORDERTIME
                        "\t\t<ORDERNUM>%s</ORDERNUM>\n" + // ORDERNUM
                        "\t\t<CASHDESKNUM>%s</CASHDESKNUM>\n" + // CASHDESKNUM
                        "\t\t<CASHREGISTERNUM>%s</CASHREGISTERNUM>\n" + // CASHREGISTERNUM
                        "\t\t<CASHIER>%s</CASHIER>\n" + // CASHIER
                        "\t\t<VER>1</VER>\n" +
                        "\t\t<ORDERTAXNUM></ORDERTAXNUM>\n" +
                        (prroConf.isTesting ? "\t\t<TESTING>true</TESTING>\n" : "") +
                        "\t</ZREPHEAD>\n" +
                        "\t<!--Підсумки реалізації-->\n" +
                        "\t<ZREPREALIZ>\n" +
                        "\t\t<SUM>0.00</SUM>\n" +
                        "\t\t<ORDERSCNT>0</ORDERSCNT>\n" +
                        "\t\t<PAYFORMS>\n" +
                        "\t\t\t<ROW ROWNUM=\"1\">\n" +
                        "\t\t\t\t<PAYFORMCD>0</PAYFORMCD>\n" +
                        "\t\t\t\t<PAYFORMNM>Готівка</PAYFORMNM>\n" +
                        "\t\t\t\t<SUM>0.00</SUM>\n" +
                        "\t\t\t</ROW>\n" +
                        "\t\t\t<ROW ROWNUM=\"2\">\n" +
                        "\t\t\t\t<PAYFORMCD>1</PAYFORMCD>\n" +
                        "\t\t\t\t<PAYFORMNM>Банківська картка</PAYFORMNM>\n" +
                        "\t\t\t\t<SUM>0.00</SUM>\n" +
                        "\t\t\t</ROW>\n" +
                        "\t\t</PAYFORMS>\n" +
                        "\t\t<TAXES>\n" +
                        "\t\t\t<ROW ROWNUM=\"1\">\n" +
                        "\t\t\t\t<TYPE>0</TYPE>\n" +
                        "\t\t\t\t<NAME>ПДВ</NAME>\n" +
                        "\t\t\t\t<LETTER>А</LETTER>\n" +
                        "\t\t\t\t<PRC>20.00</PRC>\n" +
                        "\t\t\t\t<SIGN>false</SIGN>\n" +
                        "\t\t\t\t<TURNOVER>0.00</TURNOVER>\n" +
                        "\t\t\t\t<SUM>0.00</SUM>\n" +
                        "\t\t\t</ROW>\n" +
                        "\t\t</TAXES>\n" +
                        "\t</ZREPREALIZ>\n" +
                        "\t<ZREPRETURN>\n" +
                        "\t\t<SUM>0.00</SUM>\n" +
                        "\t\t<ORDERSCNT>0</ORDERSCNT>\n" +
                        "\t\t<PAYFORMS>\n" +
                        "\t\t\t<ROW ROWNUM=\"1\">\n" +
                        "\t\t\t\t<PAYFORMCD>1</PAYFORMCD>\n" +
                        "\t\t\t\t<PAYFORMNM>Готівка</PAYFORMNM>\n" +
                        "\t\t\t\t<SUM>0.00</SUM>\n" +
                        "\t\t\t</ROW>\n" +
                        "\t\t</PAYFORMS>\n" +
                        "\t\t<TAXES>\n" +
                        "\t\t\t<ROW ROWNUM=\"1\">\n" +
                        "\t\t\t\t<TYPE>1</TYPE>\n" +
                        "\t\t\t\t<NAME>ПДВ</NAME>\n" +
                        "\t\t\t\t<LETTER>А</LETTER>\n" +
                        "\t\t\t\t<PRC>20.00</PRC>\n" +
                        "\t\t\t\t<SIGN>false</SIGN>\n" +
                        "\t\t\t\t<TURNOVER>0.00</TURNOVER>\n" +
                        "\t\t\t\t<SUM>0.00</SUM>\n" +
                        "\t\t\t</ROW>\n" +
                        "\t\t</TAXES>\n" +
                        "\t</ZREPRETURN>\n" +
                        "\t<ZREPBODY>\n" +
                        "\t\t<SERVICEINPUT>0.00</SERVICEINPUT>\n" +
                        "\t\t<SERVICEOUTPUT>0.00</SERVICEOUTPUT>\n" +
                        "\t</ZREPBODY>\n" +
                        "</ZREP>";

        // Supplies the same eleven header arguments as the other generators; the fixed body
        // consumes none of them.
        xml = String.format(Locale.US, xml, uid,
                prroConf.tin,
                escapeXml(prroConf.orgName),
                escapeXml(prroConf.pointName),
                escapeXml(prroConf.pointAddress),
                orderDate,
                orderTime,
                prroConf.orderNextLocalNum,
                prroConf.cashDeskNum,
                prroConf.cashRegNum,
                escapeXml(prroConf.cashier));

        return xml;
    }

    /**
     * Builds a DOCTYPE 0, DOCSUBTYPE 0 check with a header filled from prroConf and a fixed
     * two-line body whose amounts agree with each other. 5.701 × 52.30 = 298.1623, shown as a cost
     * of 298.16; adding the second line's 20.50 gives the total of 318.66; 400.00 provided minus
     * 318.66 gives the 81.34 remains. The first tax row's 59.63 is 20% of 298.16 (59.632). Unlike
     * the other header templates, this one has no TESTING line, so prroConf.isTesting changes
     * nothing here.
     */
    public static String getXmlCheckTest(PrroConf prroConf, Date datetime, String secret, String signature) {

        SimpleDateFormat sdFormatDate = new SimpleDateFormat("ddMMyyyy");
        String orderDate = sdFormatDate.format(datetime);

        SimpleDateFormat sdFormatTime = new SimpleDateFormat("HHmmss");
        String orderTime = sdFormatTime.format(datetime);

        String uid = UUID.randomUUID().toString().toUpperCase();

        // The IPN line is still optional here. The fixed payment, tax and body sections contain no
        // percent signs, so String.format only fills the eleven header placeholders.
        String xml =
                "<?xml version=\"1.0\" encoding=\"windows-1251\"?>\n" +
                        "<CHECK xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"check01.xsd\">\n" +
                        "\t<CHECKHEAD>\n" +
                        "\t\t<DOCTYPE>0</DOCTYPE>\n" +
                        "\t\t<DOCSUBTYPE>0</DOCSUBTYPE>\n" +
                        "\t\t<UID>%s</UID>\n" +
                        "\t\t<TIN>%s</TIN>\n" + // TIN
                        (StringUtils.isNotEmpty(prroConf.ipn) ? String.format("\t\t<IPN>%s</IPN>\n", prroConf.ipn) : "") +
                        "\t\t<ORGNM>%s</ORGNM>\n" + // ORGNM
                        "\t\t<POINTNM>%s</POINTNM>\n" + // POINTNM
                        "\t\t<POINTADDR>%s</POINTADDR>\n" + // POINTADDR
                        "\t\t<ORDERDATE>%s</ORDERDATE>\n" + // ORDERDATE
                        "\t\t<ORDERTIME>%s</ORDERTIME>\n" + // ORDERTIME
                        "\t\t<ORDERNUM>%s</ORDERNUM>\n" + // ORDERNUM
                        "\t\t<CASHDESKNUM>%s</CASHDESKNUM>\n" + // CASHDESKNUM
                        "\t\t<CASHREGISTERNUM>%s</CASHREGISTERNUM>\n" + // CASHREGISTERNUM
                        "\t\t<CASHIER>%s</CASHIER>\n" + // CASHIER
                        "\t\t<VER>1</VER>\n" +
                        "\t\t<ORDERTAXNUM></ORDERTAXNUM>\n" +
                        "\t</CHECKHEAD>\n" +
                        "\t<CHECKTOTAL>\n" +
                        "\t\t<SUM>318.66</SUM>\n" +
                        "\t</CHECKTOTAL>\n" +
                        "\t<CHECKPAY>\n" +
                        "\t\t<ROW ROWNUM=\"1\">\n" +
                        "\t\t\t<PAYFORMCD>1</PAYFORMCD>\n" +
                        "\t\t\t<PAYFORMNM>ГОТІВКА</PAYFORMNM>\n" +
                        "\t\t\t<SUM>318.66</SUM>\n" +
                        "\t\t\t<PROVIDED>400.00</PROVIDED>\n" +
                        "\t\t\t<REMAINS>81.34</REMAINS>\n" +
                        "\t\t</ROW>\n" +
                        "\t</CHECKPAY>\n" +
                        "\t<CHECKTAX>\n" +
                        "\t\t<ROW ROWNUM=\"1\">\n" +
                        "\t\t\t<TYPE>0</TYPE>\n" +
                        "\t\t\t<NAME>ПДВ</NAME>\n" +
                        "\t\t\t<LETTER>A</LETTER>\n" +
                        "\t\t\t<PRC>20.00</PRC>\n" +
                        "\t\t\t<SIGN>false</SIGN>\n" +
                        "\t\t\t<TURNOVER>298.16</TURNOVER>\n" +
                        "\t\t\t<SUM>59.63</SUM>\n" +
                        "\t\t</ROW>\n" +
                        "\t\t<ROW ROWNUM=\"2\">\n" +
                        "\t\t\t<TYPE>1</TYPE>\n" +
                        "\t\t\t<NAME>ПДВ</NAME>\n" +
                        "\t\t\t<LETTER>Б</LETTER>\n" +
                        "\t\t\t<PRC>7.00</PRC>\n" +
                        "\t\t\t<SIGN>false</SIGN>\n" +
                        "\t\t\t<TURNOVER>20.50</TURNOVER>\n" +
                        "\t\t\t<SUM>1.43</SUM>\n" +
                        "\t\t</ROW>\n" +
                        "\t</CHECKTAX>\n" +
                        "\t<CHECKBODY>\n" +
                        "\t\t<ROW ROWNUM=\"1\">\n" +
                        "\t\t\t<CODE>98765</CODE>\n" +
                        "\t\t\t<UKTZED>876543</UKTZED>\n" +
                        "\t\t\t<NAME>Куряче Стегно</NAME>\n" +
                        "\t\t\t<UNITNM>кг</UNITNM>\n" +
                        "\t\t\t<AMOUNT>5.701</AMOUNT>\n" +
                        "\t\t\t<PRICE>52.30</PRICE>\n" +
                        "\t\t\t<LETTERS>A</LETTERS>\n" +
                        "\t\t\t<COST>298.16</COST>\n" +
                        "\t\t</ROW>\n" +
                        "\t\t<ROW ROWNUM=\"2\">\n" +
                        "\t\t\t<CODE>76543123</CODE>\n" +
                        "\t\t\t<UKTZED>876543</UKTZED>\n" +
                        "\t\t\t<NAME>Сироп від кашлю</NAME>\n" +
                        "\t\t\t<UNITNM>бут</UNITNM>\n" +
                        "\t\t\t<AMOUNT>1</AMOUNT>\n" +
                        "\t\t\t<PRICE>20.50</PRICE>\n" +
                        "\t\t\t<LETTERS>Б</LETTERS>\n" +
                        "\t\t\t<COST>20.50</COST>\n" +
                        "\t\t</ROW>\n" +
                        "\t</CHECKBODY>\n" +
                        "</CHECK>";

        // Arguments follow the header placeholder order used by every other generator.
        xml = String.format(Locale.US, xml, uid,
                prroConf.tin,
                escapeXml(prroConf.orgName),
                escapeXml(prroConf.pointName),
                escapeXml(prroConf.pointAddress),
                orderDate,
                orderTime,
                prroConf.orderNextLocalNum,
                prroConf.cashDeskNum,
                prroConf.cashRegNum,
                escapeXml(prroConf.cashier));

        return xml;
    }

    /**
     * Returns the same literal text on every call, including its fixed UID, date, time and order
     * number. The text is never passed through String.format, so the percent sign in the second
     * product name stays as written. Editing this literal needs no %% escaping.
     */
    public static String getXmlCheck(Date datetime, String secret, String signature) {

        // This sample carries header elements the generated templates omit, such as VEHICLERN,
        // LOGOURL and a filled ORDERTAXNUM. Its payment row nests a PAYSYS list, and its first
        // body row holds two tax letters in LETTERS together with discount fields.
        String xml =
                "<?xml version=\"1.0\" encoding=\"windows-1251\"?>\n"+
                "<CHECK xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"check01.xsd\">\n"+
                "\t<CHECKHEAD>\n"+
                "\t\t<DOCTYPE>0</DOCTYPE>\n"+
                "\t\t<DOCSUBTYPE>0</DOCSUBTYPE>\n"+
                "\t\t<UID>F32EE0EF-F8EE-46BD-9943-881AF3F982F5</UID>\n"+
                "\t\t<TIN>12345678</TIN>\n"+
                "\t\t<IPN>123456789012</IPN>\n"+
                "\t\t<ORGNM>ТОВ \"ФОЗЗІ-ФУД\"</ORGNM>\n"+
                "\t\t<POINTNM>магазин \"СІЛЬПО\"</POINTNM>\n"+
                "\t\t<POINTADDR>вул. Дніпровська набережна, 33</POINTADDR>\n"+
                "\t\t<ORDERDATE>18112015</ORDERDATE>\n"+
                "\t\t<ORDERTIME>201543</ORDERTIME>\n"+
                "\t\t<ORDERNUM>12345678</ORDERNUM>\n"+
                "\t\t<CASHDESKNUM>19</CASHDESKNUM>\n"+
                "\t\t<CASHREGISTERNUM>012345678901</CASHREGISTERNUM>\n"+
                "\t\t<VEHICLERN>AA0001KK</VEHICLERN>\n"+
                "\t\t<CASHIER>Семко А.М.</CASHIER>\n"+
                "\t\t<LOGOURL>https://tax.gov.ua/images/new_logo.png</LOGOURL>\n"+
                "\t\t<VER>1</VER>\n"+
                "\t\t<ORDERTAXNUM>101234567890123</ORDERTAXNUM>\n"+
                "\t</CHECKHEAD>\n"+
                "\t<CHECKTOTAL>\n"+
                "\t\t<SUM>476.53</SUM>\n"+
                "\t\t<NOTAXSUM>99.88</NOTAXSUM>\n"+
                "\t\t<COMMISSION>9.98</COMMISSION>\n"+
                "\t\t<USAGETYPE>0</USAGETYPE>\n"+
                "\t\t<SUBCHECK>0.00</SUBCHECK>\n"+
                "\t\t<DISCOUNTTYPE>0</DISCOUNTTYPE>\n"+
                "\t\t<DISCOUNTPERCENT>0.00</DISCOUNTPERCENT>\n"+
                "\t\t<DISCOUNTSUM>0.00</DISCOUNTSUM>\n"+
                "\t</CHECKTOTAL>\n"+
                "\t<CHECKPAY>\n"+
                "\t\t<ROW ROWNUM=\"1\">\n"+
                "\t\t\t<PAYFORMCD>1</PAYFORMCD>\n"+
                "\t\t\t<PAYFORMNM>ГОТІВКА</PAYFORMNM>\n"+
                "\t\t\t<SUM>397.11</SUM>\n"+
                "\t\t\t<PROVIDED>400.00</PROVIDED>\n"+
                "\t\t\t<REMAINS>2.89</REMAINS>\n"+
                "\t\t\t<PAYSYS>\n"+
                "\t\t\t\t<ROW ROWNUM=\"1\">\n"+
                "\t\t\t\t\t<NAME>Простір</NAME>\n"+
                "\t\t\t\t\t<ACQUIRETRANSID>12121212121212121212</ACQUIRETRANSID>\n"+
                "\t\t\t\t</ROW>\n"+
                "\t\t\t</PAYSYS>\n"+
                "\t\t</ROW>\n"+
                "\t</CHECKPAY>\n"+
                "\t<CHECKTAX>\n"+
                "\t\t<ROW ROWNUM=\"1\">\n"+
                "\t\t\t<TYPE>0</TYPE>\n"+
                "\t\t\t<NAME>ПДВ</NAME>\n"+
                "\t\t\t<LETTER>A</LETTER>\n"+
                "\t\t\t<PRC>20.00</PRC>\n"+
                "\t\t\t<SIGN>false</SIGN>\n"+
                "\t\t\t<TURNOVER>583.16</TURNOVER>\n"+
                "\t\t\t<SUM>79.42</SUM>\n"+
                "\t\t</ROW>\n"+
                "\t</CHECKTAX>\n"+
                "\t<CHECKBODY>\n"+
                "\t\t<ROW ROWNUM=\"1\">\n"+
                "\t\t\t<CODE>98765</CODE>\n"+
                "\t\t\t<UKTZED>876543</UKTZED>\n"+
                "\t\t\t<NAME>Куряче стегно</NAME>\n"+
                "\t\t\t<UNITCD>25</UNITCD>\n"+
                "\t\t\t<UNITNM>кг</UNITNM>\n"+
                "\t\t\t<AMOUNT>5.701</AMOUNT>\n"+
                "\t\t\t<PRICE>52.30</PRICE>\n"+
                "\t\t\t<LETTERS>AД</LETTERS>\n"+
                "\t\t\t<COST>298.11</COST>\n"+
                "\t\t\t<USAGETYPE>0</USAGETYPE>\n"+
                "\t\t\t<DISCOUNTTYPE>0</DISCOUNTTYPE>\n"+
                "\t\t\t<SUBTOTAL>0.00</SUBTOTAL>\n"+
                "\t\t\t<DISCOUNTNUM>1</DISCOUNTNUM>\n"+
                "\t\t\t<DISCOUNTTAX>0</DISCOUNTTAX>\n"+
                "\t\t\t<DISCOUNTPERCENT>0.00</DISCOUNTPERCENT>\n"+
                "\t\t\t<DISCOUNTSUM>0.00</DISCOUNTSUM>\n"+
                "\t\t</ROW>\n"+
                "\t\t<ROW ROWNUM=\"2\">\n"+
                "\t\t\t<CODE>76543</CODE>\n"+
                "\t\t\t<UKTZED>543210</UKTZED>\n"+
                "\t\t\t<NAME>МолокоПростокв3.2%</NAME>\n"+
                "\t\t\t<UNITCD>87</UNITCD>\n"+
                "\t\t\t<UNITNM>бут</UNITNM>\n"+
                "\t\t\t<AMOUNT>6.000</AMOUNT>\n"+
                "\t\t\t<PRICE>16.50</PRICE>\n"+
                "\t\t\t<LETTERS>A</LETTERS>\n"+
                "\t\t\t<COST>99.00</COST>\n"+
                "\t\t</ROW>\n"+
                "\t\t<ROW ROWNUM=\"3\">\n"+
                "\t\t\t<CODE>76543456</CODE>\n"+
                "\t\t\t<UKTZED>543210</UKTZED>\n"+
                "\t\t\t<NAME>Пиво</NAME>\n"+
                "\t\t\t<UNITCD>87</UNITCD>\n"+
                "\t\t\t<UNITNM>бут</UNITNM>\n"+
                "\t\t\t<AMOUNT>6</AMOUNT>\n"+
                "\t\t\t<PRICE>16.50</PRICE>\n"+
                "\t\t\t<LETTERS>Д</LETTERS>\n"+
                "\t\t\t<COST>99.00</COST>\n"+
                "\t\t</ROW>\n"+
                "\t</CHECKBODY>\n"+
                "</CHECK>";

        return xml;
    }
    
}
