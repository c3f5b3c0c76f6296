package com.zenratra.pos_android.util;

public interface IOnInputItemValues {
    /**
     * Passes the new quantity and price entered for an item. inputType tells the caller
     * which input produced them.
     */
    void onInputValue(Object item, double newQuantity, double newPrice, int inputType) throws Exception;
}
