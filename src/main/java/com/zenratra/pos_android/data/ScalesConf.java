/*
 * Immutable, Parcelable serial-port settings for a scale, built by AutoValue. getFor reads the
 * Conf_kas rows for the user's kasm and keeps only keys containing andr_v. It then maps the
 * andr_v_model value to a preset. BTA-60 gets fixed settings, any other non-empty model gets -1 in
 * every numeric field so isSet is false, and a missing model yields null.
 */
package com.zenratra.pos_android.data;

import android.content.ContentValues;
import android.os.Parcelable;

import com.google.auto.value.AutoValue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

@AutoValue
public abstract class ScalesConf implements Parcelable {

    public abstract String model();

    public abstract int speed();

    public abstract int dataBits();

    public abstract int stopBits();

    public abstract int parity();

    public abstract int dataPacketLength();

    public abstract boolean isAutoWeightDefault();

    public static ScalesConf create(String model,
                                    int speed,
                                    int dataBits,
                                    int stopBits,
                                    int parity,
                                    int dataPacketLength,
                                    boolean isAutoWeightDefault
    ) {
        return new AutoValue_ScalesConf(model, speed, dataBits, stopBits, parity, dataPacketLength, isAutoWeightDefault);
    }

    /**
     * Parity may be 0, but every other numeric field must be positive. The -1 values from getFor
     * therefore fail this check.
     */
    public boolean isSet() {
        return (speed() > 0)
                && (dataBits() > 0)
                && (stopBits() > 0)
                && (parity() >= 0)
                && (dataPacketLength() > 0);
    }

    public static ScalesConf getFor(Connection connection, User user) throws SQLException {
        ContentValues v = new ContentValues();
        String sql = "SELECT Nt, Val FROM Conf_kas WHERE Kasm = " + user.kasm();
        String key;
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            while (resultSet.next()) {
                key = resultSet.getString("Nt");
                // Only keys containing andr_v are kept, so the lookups below can rely on those
                // keys alone.
                if (key.contains("andr_v")) {
                    v.put(key, resultSet.getString("Val"));
                }
            }
        }
        String scalesModel = v.getAsString("andr_v_model");
        // "1" means true. A missing or non-numeric value becomes 0 through toInt, which means
        // false.
        boolean isAutoWeightDefault = NumberUtils.toInt(v.getAsString("andr_v_isAutoWeightDefault"), 0) == 1;
        if (StringUtils.isNotEmpty(scalesModel)) { // model,speed,dataBits,stopBits,parity,dataPacketLength
            // The model is upper-cased only for matching, so "bta-60" also hits the preset, while
            // the stored model keeps its original spelling.
            switch (scalesModel.toUpperCase()) {
                case "BTA-60":
                    // Argument order follows create: 4800 speed, 8 data bits, 2 stop bits, parity
                    // 0 and packet length 18, which passes isSet.
                    return ScalesConf.create(scalesModel, 4800, 8, 2, 0, 18, isAutoWeightDefault);
                default:
                    return ScalesConf.create(scalesModel, -1, -1, -1, -1, -1, isAutoWeightDefault);
            }
        }

        // Reached when andr_v_model is absent or empty, so callers must handle a null result.
        return null;
    }
}
