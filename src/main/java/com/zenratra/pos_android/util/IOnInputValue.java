/*
 * Passes a new string value for an object, tagged with an inputType, and may throw.
 */
package com.zenratra.pos_android.util;

public interface IOnInputValue {
    void onInputValue(Object object, String newValue, int inputType) throws Exception;
}
