/*
 * Builds request strings for a PRRO command protocol by filling String.format templates with
 * Locale.US arguments; each method returns one command and nothing is sent here. Arguments are
 * inserted as given between quotes.
 */
package com.zenratra.pos_android.prro;

import java.util.Locale;

/**
 * В этом классе помещены все образцы команд, используемые в протоколе работы с ПРРО
 */
public class SamplesCmd {

    /**
     * For numFiscal "123" this yields { "Command": "LastShiftTotals", "NumFiscal":"123"}; a null
     * argument is written as the text null.
     */
    public static String getCmdLastShiftTotals(String numFiscal) {
        String sm;

        sm = "{ \"Command\": \"LastShiftTotals\", \"NumFiscal\":\"%s\"}";
        sm = String.format(Locale.US, sm, numFiscal);
        return sm;
    }

    /**
     * Returns a fixed command with an unquoted key and single quotes; getCmdObjects returns the
     * same command with double quotes.
     */
    public static String getObjects() {
        return "{ Command: 'Objects' }";
    }

    public static String getCmdState(String numFiscal, boolean bIncludeTaxObject) {
        String sm;

        sm = "{ \"Command\": \"TransactionsRegistrarState\", \"NumFiscal\":\"%s\","
                + " \"OfflineSessionId\":\"\","
                + " \"OfflineSeed\":\"\","
                + " \"IncludeTaxObject\": \"%s\"}";
        // The boolean is written as the quoted text "true" or "false", and the two offline fields
        // are always sent empty.
        sm = String.format(Locale.US, sm, numFiscal, bIncludeTaxObject);
        return sm;
    }

    public static String getCmdObjects() {
        return "{\"Command\": \"Objects\"}";
    }

    public static String getCmdDocuments(String sPropFiscalNum, String OpenShiftFiscalNum, String sUID) {
        String sm;

        sm = "{ \"Command\": \"Documents\", \"NumFiscal\":\"%s\", \"OpenShiftFiscalNum\":\"%s\", \"UID\":\"%s\"}";
        sm = String.format(Locale.US, sm, sPropFiscalNum, OpenShiftFiscalNum, sUID);
        return sm;
    }

    public static String getCmdShifts(String sPropFiscalNum, String sFrom, String sTo, String sUID) {
        String sm;

        // From and To are inserted as given; no date formatting happens here.
        sm = "{ \"Command\": \"Shifts\", \"NumFiscal\":\"%s\", \"From\":\"%s\", \"To\":\"%s\", \"UID\":\"%s\"}";
        sm = String.format(Locale.US, sm, sPropFiscalNum, sFrom, sTo, sUID);
        return sm;
    }

    public static String getCmdZRepExt(String sRegistrarNumFiscal, String sPropFiscalNum, String sFrom) {
        String sm;

        // sFrom is written to the Type field.
        sm = "{ \"Command\": \"ZRepExt\", \"RegistrarNumFiscal\":\"%s\", \"NumFiscal\":\"%s\", \"Type\":\"%s\"}";
        sm = String.format(Locale.US, sm, sRegistrarNumFiscal, sPropFiscalNum, sFrom);
        return sm;
    }

}
