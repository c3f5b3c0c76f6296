/*
 * Print modes, each tied to the exact string stored in the database. A static map built from
 * values() gives the reverse lookup, and any unknown value maps to NONE.
 */
package com.zenratra.pos_android.data;

import java.util.HashMap;

public enum Print2Type {
    NONE("Нет"),
    ALL("ПРРО (все товары)"),
    CARD("ПРРО (карточка)"),
    WAIBILL("ПРРО (накладная)");

    private static HashMap<String, Print2Type> valuesMap = new HashMap<>();

    static {
        // Enum constants are created before this static block runs, so values() is already
        // complete here.
        for (Print2Type v : values()) {
            valuesMap.put(v.databaseValue, v);
        }
    }

    String databaseValue;

    Print2Type(String databaseValue) {
        this.databaseValue = databaseValue;
    }

    public String toDatabaseString() {
        return databaseValue;
    }

    public static Print2Type fromDatabaseString(String value) {
        Print2Type result = valuesMap.get(value);
        // A null or unmatched value returns NONE instead of null.
        return result != null ? result : Print2Type.NONE;
    }

}
