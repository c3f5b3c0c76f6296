/*
 * Mutable holder of one register's working state: local document numbering, shift and
 * offline-session data, name and tax object. It only stores values. Nothing here sets, validates
 * or links the fields, so keeping pairs such as FirstLocalNum and NextLocalNum consistent is left
 * to the code that fills it.
 */
package com.zenratra.pos_android.prro.POSTerminal;

import com.zenratra.pos_android.prro.POSTerminal.taxobject.TaxObjectItem;

public class PrroState {
    public String SubjectKeyId;
    public boolean OfflineSupported;
    public int NextLocalNum;
    public int FirstLocalNum;
    public String LastFiscalNum;
    public int ShiftId;
    public int ShiftState;
    public String Name;
    public String OpenShiftFiscalNum;
    public String OfflineSessionId;
    public boolean Closed;
    public boolean ZRepPresent;
    public boolean ChiefCashier;
    public String OfflineSessionsMonthlyDuration;
    public String OfflineSessionDuration;
    public String OfflineNextLocalNum;
    public String OfflineSeed;
    public TaxObjectItem TaxObject;
}
