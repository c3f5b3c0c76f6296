/*
 * Z-report wrapper that holds only its header, ZREPHEAD.
 */
package com.zenratra.pos_android.prro.POSTerminal.ZREP;

public class ZREP {
    public ZREPHEAD ZREPHEAD;
}
