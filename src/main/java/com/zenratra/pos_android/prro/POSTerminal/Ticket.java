/*
 * Response fields of a processed document, all kept as text, plus _ERRORCODE holding the parsed
 * form of ERRORCODE.
 */
package com.zenratra.pos_android.prro.POSTerminal;

public class Ticket {
    public String VER;
    public String ERRORCODE;
    /**
     * Null when the code was not parsed or POSCheckErrorCode.from did not recognise it.
     */
    public POSCheckErrorCode _ERRORCODE;
    public String ERRORTEXT;
    public String ORDERNUM;
    public String ORDERDATE;
    public String ORDERTIME;
    public String ORDERTAXNUM;
    public String UID;
    public String OFFLINESESSIONID;
    public String OFFLINESEED;
}
