/*
 * Lists printer connection kinds. valueOf(String, E) returns the matching constant, or the given
 * default on any failure, such as an unknown or null name.
 */
package com.zenratra.pos_android.print;

public enum PrinterConnType {
    NETWORK,
    USB,
    BLUETOOTH,
    NONE;

    public static <E extends Enum<E >> E valueOf(String value, E defaultValue) {
        try {
            return Enum.valueOf(defaultValue.getDeclaringClass(), value);
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
