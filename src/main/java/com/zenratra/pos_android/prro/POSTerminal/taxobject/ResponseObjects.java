/*
 * Wraps the array of tax objects carried in a response.
 */
package com.zenratra.pos_android.prro.POSTerminal.taxobject;

public class ResponseObjects {
    public TaxObjectItem[] TaxObjects;
}
