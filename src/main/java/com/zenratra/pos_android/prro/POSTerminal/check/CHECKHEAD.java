/*
 * Builds and serialises the check header. fromSettings copies identity, point and register data
 * from a PrroConf, stamps the order date and time, and takes ORDERNUM from the configured next
 * local number. toXml writes the fixed elements through one format string. The optional elements
 * are formatted first and spliced into that string, so the argument list only has to match the
 * fixed placeholders.
 */
package com.zenratra.pos_android.prro.POSTerminal.check;

import com.zenratra.pos_android.prro.PrroConf;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class CHECKHEAD implements toXml {
    public int DOCTYPE;
    public int DOCSUBTYPE;
    public String UID;
    public String TIN;
    public String IPN;
    public boolean TESTING;
    public String ORDERTAXNUM;
    public String ORDERRETNUM;
    public String ORGNM;
    public String POINTNM;
    public String POINTADDR;
    public String ORDERDATE;
    public String ORDERTIME;
    public long ORDERNUM;
    public String CASHDESKNUM;
    public String CASHREGISTERNUM;
    public String CASHIER;
    /**
     * Defaults to 1 for headers created with new; fromSettings sets the same value again.
     */
    public long VER = 1;

    /**
     * Конструктор створення заголовку чека для базового загального нефіскального чека з основними полями Заголовка
     * @param settings - фіскальні настройки конкретної торгової точки
     * @param uid - Ідентифікатор довільного документу
     */
    public static CHECKHEAD fromSettings(PrroConf settings, String uid, int DOCTYPE, int DOCSUBTYPE, Date orderDate) {
        // Only reads the settings. ORDERNUM is taken as it stands, and advancing the next local
        // number is left to the caller.
        CHECKHEAD checkHead = new CHECKHEAD();

        checkHead.DOCTYPE = DOCTYPE;
        checkHead.DOCSUBTYPE =  DOCSUBTYPE;
        checkHead.UID =uid;
        checkHead.TIN = settings.tin;
        checkHead.IPN = settings.ipn;

        checkHead.ORGNM = settings.orgName;
        checkHead.POINTNM = settings.pointName;
        checkHead.POINTADDR = settings.pointAddress;

        // Day, month and four-digit year with no separators. The time below uses a 24-hour clock,
        // so 14:07:09 becomes "140709".
        checkHead.ORDERDATE = new SimpleDateFormat("ddMMyyyy").format(orderDate);
        checkHead.ORDERTIME = new SimpleDateFormat("HHmmss").format(orderDate);
        checkHead.ORDERNUM = settings.orderNextLocalNum;
        checkHead.CASHDESKNUM = settings.cashDeskNum;
        checkHead.CASHREGISTERNUM = settings.cashRegNum;
        checkHead.CASHIER = settings.cashier;
        checkHead.VER = 1;
        checkHead.TESTING = settings.isTesting;
        return checkHead;
    }

    @Override
    public String toXml() {
        // IPN, ORDERRETNUM and ORDERTAXNUM are written only when non-null and non-empty. TESTING
        // is written only when true; false omits it rather than printing false.
        String rval = "<CHECKHEAD>\n" +
                "\t<DOCTYPE>%d</DOCTYPE>\n" +
                "\t<DOCSUBTYPE>%d</DOCSUBTYPE>\n" +
                "\t<UID>%s</UID>\n" +
                "\t<TIN>%s</TIN>\n" +
                (StringUtils.isNotEmpty(IPN) ? String.format("\t\t<IPN>%s</IPN>\n", XmlText.escape(IPN)) : "") +
                "\t<ORGNM>%s</ORGNM>\n" +
                "\t<POINTNM>%s</POINTNM>\n" +
                "\t<POINTADDR>%s</POINTADDR>\n" +
                "\t<ORDERDATE>%s</ORDERDATE>\n" +
                "\t<ORDERTIME>%s</ORDERTIME>\n" +
                "\t<ORDERNUM>%d</ORDERNUM>\n" +
                "\t<CASHDESKNUM>%s</CASHDESKNUM>\n"+
                "\t<CASHREGISTERNUM>%s</CASHREGISTERNUM>\n" +
                (StringUtils.isNotEmpty(ORDERRETNUM) ? String.format(Locale.US, "\t<ORDERRETNUM>%s</ORDERRETNUM>\n",
                        XmlText.escape(ORDERRETNUM)) : "") +
                "\t<CASHIER>%s</CASHIER>\n" +
                "\t<VER>%d</VER>\n"+
                (StringUtils.isNotEmpty(ORDERTAXNUM) ? String.format(Locale.US, "\t<ORDERTAXNUM>%s</ORDERTAXNUM>\n",
                        XmlText.escape(ORDERTAXNUM)) : "") +
                (TESTING ? "\t<TESTING>true</TESTING>\n" : "")+
                "\t</CHECKHEAD>";
        // The arguments must follow the order of the fixed %d and %s placeholders: DOCTYPE,
        // DOCSUBTYPE, UID, TIN, ORGNM, POINTNM, POINTADDR, ORDERDATE, ORDERTIME, ORDERNUM,
        // CASHDESKNUM, CASHREGISTERNUM, CASHIER, VER. Adding a fixed element means inserting its
        // argument at the matching position.
        return String.format(Locale.US, rval, DOCTYPE, DOCSUBTYPE,
                XmlText.escape(UID),
                XmlText.escape(TIN),
                XmlText.escape(ORGNM),
                XmlText.escape(POINTNM),
                XmlText.escape(POINTADDR),
                XmlText.escape(ORDERDATE),
                XmlText.escape(ORDERTIME),
                ORDERNUM,
                XmlText.escape(CASHDESKNUM),
                XmlText.escape(CASHREGISTERNUM),
                XmlText.escape(CASHIER),
                VER);
    }

}
