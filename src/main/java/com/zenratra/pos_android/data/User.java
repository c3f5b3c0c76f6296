/*
 * Immutable, Parcelable user record built by AutoValue. It holds login data, the kasm number, a
 * Print2Type mode, an e-tax flag, a list of PrroConf entries, an optional ScalesConf and liqpay
 * settings. The shorter create overload delegates to the full one with no scales configuration.
 * ScalesConf.getFor reads user.kasm() to choose which Conf_kas rows to load.
 */
package com.zenratra.pos_android.data;

import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.zenratra.pos_android.prro.PrroConf;
import com.google.auto.value.AutoValue;

import java.util.List;

@AutoValue
public abstract class User implements Parcelable {

    public abstract long id();

    public abstract String name();

    public abstract String level();

    public abstract String typex();

    /**
     * ScalesConf.getFor puts this value into its Conf_kas query, so it selects which configuration
     * rows belong to this user.
     */
    public abstract int kasm();

    public abstract String pass();

    public abstract Print2Type print2();

    public abstract boolean isEtax();

    public abstract int isPrintQuest();

    public abstract List<PrroConf> prroConfList();

    /**
     * The only nullable property. It is null when the user is built through the shorter create
     * overload, or when ScalesConf.getFor found no model.
     */
    @Nullable
    public abstract ScalesConf scalesConf();

    public abstract int andr_liqpay_enable();

    public abstract String andr_liqpay_public();

    public abstract String andr_liqpay_private();

    public abstract String andr_liqpay_desc();

    public static User create(long id,
                              String name,
                              String level,
                              String pass,
                              int kasm,
                              String typex,
                              Print2Type print2,
                              boolean isEtax,
                              int isPrintQuest,
                              List<PrroConf> prroConfList,
                              int andr_liqpay_enable,
                              String andr_liqpay_private,
                              String andr_liqpay_public,
                              String andr_liqpay_desc) {
        // Fills scalesConf with null, which is allowed only because that property is @Nullable.
        // The generated constructor rejects null for the other reference properties.
        return create(id, name, level, pass, kasm, typex, print2, isEtax, isPrintQuest, prroConfList, null, andr_liqpay_enable, andr_liqpay_private, andr_liqpay_public, andr_liqpay_desc);
    }

    /**
     * Arguments must stay in the same order as the AutoValue_User constructor parameters, because
     * they are passed to it in that order.
     */
    public static User create(long id,
                              String name,
                              String level,
                              String pass,
                              int kasm,
                              String typex,
                              Print2Type print2,
                              boolean isEtax,
                              int isPrintQuest,
                              List<PrroConf> prroConfList,
                              @Nullable
                              ScalesConf scalesConf,
                              int andr_liqpay_enable,
                              String andr_liqpay_private,
                              String andr_liqpay_public,
                              String andr_liqpay_desc) {
        return new AutoValue_User(id, name, level, pass, kasm, typex, print2, isEtax, isPrintQuest, prroConfList, scalesConf, andr_liqpay_enable, andr_liqpay_private, andr_liqpay_public, andr_liqpay_desc);
    }
}
