/*
 * Immutable, Parcelable value type built by AutoValue. It holds an id, a name, a hall, an image
 * path, a waiters string and two integer counts. create is its only factory and hands the values
 * to the generated AutoValue_Table constructor, which rejects null for the non-@Nullable String
 * properties.
 */
package com.zenratra.pos_android.data;

import android.os.Parcelable;

import com.google.auto.value.AutoValue;

@AutoValue
public abstract class Table implements Parcelable {

    public abstract long id();

    public abstract String name();

    public abstract int billQty();

    public abstract String hall();

    public abstract int peopleQty();

    public abstract String imagePath();

    public abstract String waiters();

    public static Table create(long id,
                               String name,
                               int billQty,
                               String hall,
                               int peopleQty,
                               String imagePath,
                               String waiters) {
        return new AutoValue_Table(id, name, peopleQty, hall, billQty, imagePath, waiters);
    }

}
