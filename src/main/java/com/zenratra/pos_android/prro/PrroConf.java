/*
 * Holds the settings of one configuration slot as public mutable fields, for one of two providers
 * chosen by the provider string, and lets them travel between Android components as a Parcelable.
 * isAllParamsSet checks the fields the chosen provider needs. toString builds a display label from
 * the names and the slot number, and decodeKeyPass turns a Base64 key password into text. The
 * parcel constructor and writeToParcel handle every field in one fixed order, so a field added to
 * one must be added to the other at the same position.
 */
package com.zenratra.pos_android.prro;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.zenratra.pos_android.App;
import com.zenratra.pos_android.R;

import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;

public class PrroConf implements Parcelable {
    public static final String TAG = "PrroConf";

    public static final String PROVIDER_EVPEZ = "evpez";
    public static final String PROVIDER_CHECKBOX = "checkbox";

    /**
     * Compared case-insensitively after trimming, so " CheckBox " selects checkbox. Any other
     * value, including null, takes the non-checkbox path in isAllParamsSet.
     */
    public String provider;

    //////////// CHECKBOX

    public String checkboxAuthMode = "login";
    public String checkboxLogin;
    public String checkboxLicenseKey;
    public String checkboxPassword;
    public String checkboxPin;
    public String checkboxTaxA;
    public String checkboxTaxB;

    public String serverUrl;
    public String orgName;
    public String tin;
    public String ipn;
    public String pointName;
    public String pointAddress;
    public String cashDeskNum;
    public String cashRegNum;
    public String cashier;
    public String cer;
    public String key;
    public String keyPassword;
    public String keyRole;

    public boolean isLocalCrypto;
    public boolean isFiscalQuest;
    public boolean isOverallDiscount;
    public int orderNextLocalNum;
    public String openShiftDate;
    public boolean isForceShift;

    public boolean isActive;
    public boolean isTesting;
    public int slotNumber;
    public boolean hasConfigValues;

    public double aStav;
    public double bStav;
    public double cStav;

    public String taxName1;
    public String taxName2;
    public String taxName3;
    public String taxLitera1;
    public String taxLitera2;
    public String taxLitera3;

    /**
     * A new instance starts on the evpez provider in login auth mode. Other fields keep Java
     * defaults: null, false or 0.
     */
    public PrroConf() {
        provider = PROVIDER_EVPEZ;
    }

    /**
     * For checkbox, the license key is required plus either the PIN or both login and password,
     * depending on the auth mode. Otherwise eleven fields must be non-empty; ipn and cer are not
     * checked. isNotEmpty accepts whitespace, so " " counts as set.
     */
    public boolean isAllParamsSet() {
        if (isCheckbox()) {
            return StringUtils.isNotEmpty(checkboxLicenseKey) && (
                    isCheckboxPinAuth() ?
                            StringUtils.isNotEmpty(checkboxPin) :
                            StringUtils.isNotEmpty(checkboxLogin) &&
                                    StringUtils.isNotEmpty(checkboxPassword))
                    ;
        }

        return
                StringUtils.isNotEmpty(orgName) &&
                        StringUtils.isNotEmpty(tin) &&
                        StringUtils.isNotEmpty(pointName) &&
                        StringUtils.isNotEmpty(pointAddress) &&
                        StringUtils.isNotEmpty(cashDeskNum) &&
                        StringUtils.isNotEmpty(cashRegNum) &&
                        StringUtils.isNotEmpty(cashier) &&
                        StringUtils.isNotEmpty(serverUrl) &&
                        StringUtils.isNotEmpty(key) &&
                        StringUtils.isNotEmpty(keyPassword) &&
                        StringUtils.isNotEmpty(keyRole);
    }

    public boolean isCheckbox() {
        return PROVIDER_CHECKBOX.equalsIgnoreCase(StringUtils.trimToEmpty(provider));
    }

    public boolean isCheckboxPinAuth() {
        return "pin".equalsIgnoreCase(StringUtils.trimToEmpty(checkboxAuthMode));
    }

    @Override
    public String toString() {
        // The title falls back from orgName to pointName to the R.string.prro text plus a
        // one-based slot, so slot 0 shows as 1.
        String title = StringUtils.defaultIfBlank(
                StringUtils.defaultIfBlank(orgName, pointName),
                App.getContext().getString(R.string.prro) + " " + (slotNumber + 1));

        // If orgName is blank, the title is already pointName, and the equality test below drops
        // the repeat. For example, a blank orgName with pointName Shop gives Shop, while orgName X
        // with pointName Shop gives "X, Shop".
        String object = StringUtils.defaultIfBlank(pointName, cashRegNum);
        if (StringUtils.equals(title, object)) {
            object = "";
        }

        return String.format("%s%s%s",
                title,
                StringUtils.isNotBlank(object) ? ", " + object : "",
                isTesting ? " - " + App.getContext().getString(R.string.test) : ""
        );
    }

    /**
     * Reads every field in exactly the order writeToParcel writes it. Booleans arrive as single
     * bytes, where any nonzero value means true.
     */
    protected PrroConf(Parcel in) {
        provider = in.readString();
        checkboxAuthMode = in.readString();
        checkboxLogin = in.readString();
        checkboxLicenseKey = in.readString();
        checkboxPassword = in.readString();
        checkboxPin = in.readString();
        checkboxTaxA = in.readString();
        checkboxTaxB = in.readString();
        serverUrl = in.readString();
        orgName = in.readString();
        tin = in.readString();
        ipn = in.readString();
        pointName = in.readString();
        pointAddress = in.readString();
        cashDeskNum = in.readString();
        cashRegNum = in.readString();
        cashier = in.readString();
        cer = in.readString();
        key = in.readString();
        keyPassword = in.readString();
        keyRole = in.readString();
        isLocalCrypto = in.readByte() != 0;
        isFiscalQuest = in.readByte() != 0;
        isOverallDiscount = in.readByte() != 0;
        orderNextLocalNum = in.readInt();
        openShiftDate = in.readString();
        isForceShift = in.readByte() != 0;
        isActive = in.readByte() != 0;
        isTesting = in.readByte() != 0;
        slotNumber = in.readInt();
        hasConfigValues = in.readByte() != 0;
        aStav = in.readDouble();
        bStav = in.readDouble();
        cStav = in.readDouble();
        taxName1 = in.readString();
        taxName2 = in.readString();
        taxName3 = in.readString();
        taxLitera1 = in.readString();
        taxLitera2 = in.readString();
        taxLitera3 = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(provider);
        dest.writeString(checkboxAuthMode);
        dest.writeString(checkboxLogin);
        dest.writeString(checkboxLicenseKey);
        dest.writeString(checkboxPassword);
        dest.writeString(checkboxPin);
        dest.writeString(checkboxTaxA);
        dest.writeString(checkboxTaxB);
        dest.writeString(serverUrl);
        dest.writeString(orgName);
        dest.writeString(tin);
        dest.writeString(ipn);
        dest.writeString(pointName);
        dest.writeString(pointAddress);
        dest.writeString(cashDeskNum);
        dest.writeString(cashRegNum);
        dest.writeString(cashier);
        dest.writeString(cer);
        dest.writeString(key);
        dest.writeString(keyPassword);
        dest.writeString(keyRole);
        // Each boolean goes out as a single byte, 1 or 0, to match the readByte calls in the
        // parcel constructor.
        dest.writeByte((byte) (isLocalCrypto ? 1 : 0));
        dest.writeByte((byte) (isFiscalQuest ? 1 : 0));
        dest.writeByte((byte) (isOverallDiscount ? 1 : 0));
        dest.writeInt(orderNextLocalNum);
        dest.writeString(openShiftDate);
        dest.writeByte((byte) (isForceShift ? 1 : 0));
        dest.writeByte((byte) (isActive ? 1 : 0));
        dest.writeByte((byte) (isTesting ? 1 : 0));
        dest.writeInt(slotNumber);
        dest.writeByte((byte) (hasConfigValues ? 1 : 0));
        dest.writeDouble(aStav);
        dest.writeDouble(bStav);
        dest.writeDouble(cStav);
        dest.writeString(taxName1);
        dest.writeString(taxName2);
        dest.writeString(taxName3);
        dest.writeString(taxLitera1);
        dest.writeString(taxLitera2);
        dest.writeString(taxLitera3);
    }

    /**
     * Android rebuilds instances through this CREATOR, which delegates to the parcel constructor.
     */
    public static final Creator<PrroConf> CREATOR = new Creator<PrroConf>() {
        @Override
        public PrroConf createFromParcel(Parcel in) {
            return new PrroConf(in);
        }

        @Override
        public PrroConf[] newArray(int size) {
            return new PrroConf[size];
        }
    };

    //////////////// Keys

    /**
     * Decodes a Base64-encoded key password; returns null for blank or invalid input.
     */
    @SuppressWarnings("all")
    public static String decodeKeyPass(String value) {
        // Null, empty or whitespace-only input returns here, before any decoding.
        if (StringUtils.isBlank(value)) {
            return null;
        }
        // Base64.decode throws IllegalArgumentException on bad input, and the catch below turns
        // that into null.
        try {
            StringBuilder sb = new StringBuilder(value.trim());
            String base64key = sb.toString();
            // Decodes with Base64.DEFAULT, reads the bytes as UTF-8 and trims the result. A value
            // that decodes only to whitespace therefore also yields null.
            return StringUtils.trimToNull(new String(Base64.decode(base64key, Base64.DEFAULT), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
