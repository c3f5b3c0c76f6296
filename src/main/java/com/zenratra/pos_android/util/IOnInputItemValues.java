package com.zenratra.pos_android.util;

public interface IOnInputItemValues {
    /**
     * Passes the new quantity and discount sum entered for an item. inputType tells the caller
     * which input produced them.
     */
    void onInputValue(Object item, double newQuantity, double newDiscountSum, int inputType) throws Exception;
}
