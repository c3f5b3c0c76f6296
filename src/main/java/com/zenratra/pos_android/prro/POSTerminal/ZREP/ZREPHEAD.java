/*
 * Z-report header: order number, register number and cashier.
 */
package com.zenratra.pos_android.prro.POSTerminal.ZREP;

public class ZREPHEAD {
    public int ORDERNUM;
    public String CASHREGISTERNUM;
    public String CASHIER;
}
