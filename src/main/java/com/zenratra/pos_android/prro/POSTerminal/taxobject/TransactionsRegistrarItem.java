/*
 * A registrar entry with local and fiscal numbers, a name and a closed flag.
 */
package com.zenratra.pos_android.prro.POSTerminal.taxobject;

public class TransactionsRegistrarItem {
    public long NumLocal;
    public long NumFiscal;
    public String Name;
    public boolean Closed;
}
