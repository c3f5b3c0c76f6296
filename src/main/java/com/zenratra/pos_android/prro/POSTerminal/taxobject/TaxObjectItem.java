/*
 * One taxpayer object with its entity id, names, address, tax identifiers, single-tax flag and
 * registrars.
 */
package com.zenratra.pos_android.prro.POSTerminal.taxobject;

public class TaxObjectItem {
    public long Entity;
    public String OrgName;
    public String Name;
    public String Address;
    public TransactionsRegistrarItem[] TransactionsRegistrars;
    public String Tin;
    public String Ipn;
    public boolean SingleTax;
}
