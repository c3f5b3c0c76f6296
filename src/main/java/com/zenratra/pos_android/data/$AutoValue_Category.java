/*
 * Immutable record of five category values: uin, name, level, puin and imagePath. The constructor
 * throws NullPointerException for a null name, while imagePath may be null. equals compares all
 * five fields through the other Category's accessors, and hashCode mixes the same fields in the
 * same order, so equal categories always hash equally.
 */
package com.zenratra.pos_android.data;

abstract class $AutoValue_Category extends Category {

  private final int uin;

  private final String name;

  private final int level;

  private final int puin;

  private final String imagePath;

  $AutoValue_Category(
      int uin,
      String name,
      int level,
      int puin,
      String imagePath) {
    this.uin = uin;
    if (name == null) {
      throw new NullPointerException("Null name");
    }
    this.name = name;
    this.level = level;
    this.puin = puin;
    this.imagePath = imagePath;
  }

  @Override
  public int uin() {
    return uin;
  }

  @Override
  public String name() {
    return name;
  }

  @Override
  public int level() {
    return level;
  }

  @Override
  public int puin() {
    return puin;
  }

  @Override
  public String imagePath() {
    return imagePath;
  }

  @Override
  public String toString() {
    return "Category{"
        + "uin=" + uin + ", "
        + "name=" + name + ", "
        + "level=" + level + ", "
        + "puin=" + puin + ", "
        + "imagePath=" + imagePath
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof Category) {
      Category that = (Category) o;
      // Every field takes part, so two categories with the same uin but a different name, level,
      // puin or imagePath are not equal.
      return (this.uin == that.uin())
          && (this.name.equals(that.name()))
          && (this.level == that.level())
          && (this.puin == that.puin())
          && ((this.imagePath == null) ? (that.imagePath() == null) : this.imagePath.equals(that.imagePath()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    h ^= uin;
    h *= 1000003;
    h ^= name.hashCode();
    h *= 1000003;
    h ^= level;
    h *= 1000003;
    h ^= puin;
    h *= 1000003;
    // A null imagePath contributes 0 here, and two categories whose only difference is null
    // against a path whose hash is 0 would still be told apart by equals.
    h ^= (imagePath == null) ? 0 : imagePath.hashCode();
    return h;
  }

}
