/*
 * App-wide constants: client type codes, a preference key for screen orientation, a USB permission
 * action, integer codes, an intent extra key, and digit counts named before and after zero for
 * prices (6, 2) and items (5, 3).
 */
package com.zenratra.pos_android;

public class AC {
    public final static String CLIENT_TYPE_POS = "POS";
    public final static String CLIENT_TYPE_CAFE = "CAFE";
    public final static String CLIENT_TYPE_BOUTIQUE = "BOUTIQUE";
    public final static String CLIENT_TYPE_WAREHOUSE = "WAREHOUSE";
    public final static String CLIENT_TYPE_CHOOSE = "CHOOSE";
    public final static String PREF_GLOBAL_SCREEN_ORIENTATION = "GLOBAL_SCREEN_ORIENTATION";
    public static final String ACTION_USB_PERMISSION = "com.pro100soft.usbtest.USB_PERMISSION";
    public static final int PERMISSION_BLUETOOTH = 10001;
    public static final int CARD_SCANNED_ADDQUANT = 1313;

    public static final String EXTRA_SCANNED_CODE = "Code";

    public final static int PRICE_DIGITS_BEFORE_ZERO = 6;
    public final static int PRICE_OF_DIGITS_AFTER_ZERO = 2;
    public final static int ITEM_DIGITS_BEFORE_ZERO = 5;
    public final static int ITEM_OF_DIGITS_AFTER_ZERO = 3;

    /**
     * Unlike every other field here, this one is not final, so it can be reassigned at runtime.
     */
    public static int PENDING_BILL_MAX_COUNT = 3;
}
