/*
 * Immutable record of seven table values, where name and hall are required and imagePath and
 * waiters may be null. The constructor enforces this with NullPointerException messages naming the
 * field, checking name before hall. equals compares every field through the other Table's
 * accessors and hashCode mixes the same fields, so the two agree. toString prints every field in
 * declaration order.
 */
package com.zenratra.pos_android.data;

abstract class $AutoValue_Table extends Table {

  private final long id;

  private final String name;

  private final int peopleQty;

  private final String hall;

  private final int billQty;

  private final String imagePath;

  /**
   * A single String that may be null; equals treats two null values as equal, and hashCode maps
   * null to 0.
   */
  private final String waiters;

  $AutoValue_Table(
      long id,
      String name,
      int peopleQty,
      String hall,
      int billQty,
      String imagePath,
      String waiters) {
    this.id = id;
    if (name == null) {
      throw new NullPointerException("Null name");
    }
    this.name = name;
    this.peopleQty = peopleQty;
    if (hall == null) {
      throw new NullPointerException("Null hall");
    }
    this.hall = hall;
    this.billQty = billQty;
    this.imagePath = imagePath;
    this.waiters = waiters;
  }

  @Override
  public long id() {
    return id;
  }

  @Override
  public String name() {
    return name;
  }

  @Override
  public int peopleQty() {
    return peopleQty;
  }

  @Override
  public String hall() {
    return hall;
  }

  @Override
  public int billQty() {
    return billQty;
  }

  @Override
  public String imagePath() {
    return imagePath;
  }

  @Override
  public String waiters() {
    return waiters;
  }

  @Override
  public String toString() {
    return "Table{"
        + "id=" + id + ", "
        + "name=" + name + ", "
        + "peopleQty=" + peopleQty + ", "
        + "hall=" + hall + ", "
        + "billQty=" + billQty + ", "
        + "imagePath=" + imagePath + ", "
        + "waiters=" + waiters
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof Table) {
      Table that = (Table) o;
      // hall is compared with plain equals alongside name, since the constructor rejects a null
      // for either.
      return (this.id == that.id())
          && (this.name.equals(that.name()))
          && (this.peopleQty == that.peopleQty())
          && (this.hall.equals(that.hall()))
          && (this.billQty == that.billQty())
          && ((this.imagePath == null) ? (that.imagePath() == null) : this.imagePath.equals(that.imagePath()))
          && ((this.waiters == null) ? (that.waiters() == null) : this.waiters.equals(that.waiters()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    // The long id is folded by XORing its high and low 32-bit halves. For example, an id with 1 in
    // both halves folds to 1 ^ 1 = 0, the same contribution as id 0; equals still tells such
    // tables apart.
    h ^= (int) ((id >>> 32) ^ id);
    h *= 1000003;
    h ^= name.hashCode();
    h *= 1000003;
    h ^= peopleQty;
    h *= 1000003;
    h ^= hall.hashCode();
    h *= 1000003;
    h ^= billQty;
    h *= 1000003;
    h ^= (imagePath == null) ? 0 : imagePath.hashCode();
    h *= 1000003;
    h ^= (waiters == null) ? 0 : waiters.hashCode();
    return h;
  }

}
