/*
 * Maps the integer result codes from a check or shift operation to named constants and back. Each
 * constant carries its numeric code in Value, and from() turns a received code into a constant
 * through a lookup table filled once when the enum loads.
 */
package com.zenratra.pos_android.prro.POSTerminal;

import java.util.HashMap;
import java.util.Map;

public enum POSCheckErrorCode {

    OK (0),
    CashRegisterAbsent (1),
    OperatorAccessToCashRegisterNotGranted (2),
    InvalidTin (3),
    ShiftAlreadyOpened (4),
    ShiftNotOpened (5),
    LastDocumentMustBeZForm (6),
    CheckLocalNumberInvalid (7);

    public final int Value;

    POSCheckErrorCode(int value) {
        Value = value;
    }

    /**
     * Filled from values() in the static block below. Enum constants are created before this block
     * runs, so all eight codes are present.
     */
    private static final Map<Integer, POSCheckErrorCode> _map = new HashMap<>();
    static {
        for (POSCheckErrorCode e: values()){
            _map.put(e.Value, e);
        }
    }

    /**
     * Returns null for any code not in the table, for example 8 or -1, so callers must check for
     * null before using the result.
     */
    public static POSCheckErrorCode from(int code){
        return _map.get(code);
    }
};
