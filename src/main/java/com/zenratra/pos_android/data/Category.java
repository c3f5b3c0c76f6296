/*
 * A category value type with uin, name, level, puin and an optional image path. Its single factory
 * builds the Parcel-capable subclass.
 */
package com.zenratra.pos_android.data;

import android.os.Parcelable;

public abstract class Category implements Parcelable {

    public abstract int uin();

    public abstract String name();

    public abstract int level();

    public abstract int puin();

    public abstract String imagePath();

    public static Category create(int uin, String name, int level, int puin, String imagePath) {
        return new AutoValue_Category(uin, name, level, puin, imagePath);
    }

}
