/*
 * Immutable bundle of sixteen values describing one bill line, each tagged with a billNumber. The
 * constructor rejects a null code, name or tags with a NullPointerException naming the field. It
 * stores every other value as given, and imagePath is the only reference allowed to be null.
 * Accessors return the stored values, and equals, hashCode and toString cover every field in
 * declaration order. Equality accepts any BillItem and reads the other side through its accessors.
 */
package com.zenratra.pos_android.data;

import java.util.List;

abstract class $AutoValue_BillItem extends BillItem {

  private final long id;

  private final String code;

  private final String name;

  private final int measureUnit;

  private final boolean isFreePrice;

  private final int printCategory;

  private final boolean isDiscountCard;

  private final String imagePath;

  private final double price;

  private final double qty;

  private final long billNumber;

  private final int printed;

  private final int c2;

  private final int printer;

  private final boolean isEtax;

  /**
   * The list is stored as passed, not copied, so changes made through the caller's reference or
   * through tags() show up in this item's equals and hashCode.
   */
  private final List<String> tags;

  $AutoValue_BillItem(
      long id,
      String code,
      String name,
      int measureUnit,
      boolean isFreePrice,
      int printCategory,
      boolean isDiscountCard,
      String imagePath,
      double price,
      double qty,
      long billNumber,
      int printed,
      int c2,
      int printer,
      boolean isEtax,
      List<String> tags) {
    this.id = id;
    // The null checks run in parameter order, so when several arguments are null the exception
    // names the first of code, name and tags.
    if (code == null) {
      throw new NullPointerException("Null code");
    }
    this.code = code;
    if (name == null) {
      throw new NullPointerException("Null name");
    }
    this.name = name;
    this.measureUnit = measureUnit;
    this.isFreePrice = isFreePrice;
    this.printCategory = printCategory;
    this.isDiscountCard = isDiscountCard;
    this.imagePath = imagePath;
    this.price = price;
    this.qty = qty;
    this.billNumber = billNumber;
    this.printed = printed;
    this.c2 = c2;
    this.printer = printer;
    this.isEtax = isEtax;
    if (tags == null) {
      throw new NullPointerException("Null tags");
    }
    this.tags = tags;
  }

  @Override
  public long id() {
    return id;
  }

  @Override
  public String code() {
    return code;
  }

  @Override
  public String name() {
    return name;
  }

  @Override
  public int measureUnit() {
    return measureUnit;
  }

  @Override
  public boolean isFreePrice() {
    return isFreePrice;
  }

  @Override
  public int printCategory() {
    return printCategory;
  }

  @Override
  public boolean isDiscountCard() {
    return isDiscountCard;
  }

  @Override
  public String imagePath() {
    return imagePath;
  }

  @Override
  public double price() {
    return price;
  }

  @Override
  public double qty() {
    return qty;
  }

  @Override
  public long billNumber() {
    return billNumber;
  }

  @Override
  public int printed() {
    return printed;
  }

  @Override
  public int c2() {
    return c2;
  }

  @Override
  public int printer() {
    return printer;
  }

  @Override
  public boolean isEtax() {
    return isEtax;
  }

  @Override
  public List<String> tags() {
    // Hands out the same list object held by this item, not a copy.
    return tags;
  }

  @Override
  public String toString() {
    return "BillItem{"
        + "id=" + id + ", "
        + "code=" + code + ", "
        + "name=" + name + ", "
        + "measureUnit=" + measureUnit + ", "
        + "isFreePrice=" + isFreePrice + ", "
        + "printCategory=" + printCategory + ", "
        + "isDiscountCard=" + isDiscountCard + ", "
        + "imagePath=" + imagePath + ", "
        + "price=" + price + ", "
        + "qty=" + qty + ", "
        + "billNumber=" + billNumber + ", "
        + "printed=" + printed + ", "
        + "c2=" + c2 + ", "
        + "printer=" + printer + ", "
        + "isEtax=" + isEtax + ", "
        + "tags=" + tags
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof BillItem) {
      BillItem that = (BillItem) o;
      // code, name and tags are compared with plain equals because the constructor guarantees they
      // are non-null. imagePath can be null, so it needs the null-aware form.
      return (this.id == that.id())
          && (this.code.equals(that.code()))
          && (this.name.equals(that.name()))
          && (this.measureUnit == that.measureUnit())
          && (this.isFreePrice == that.isFreePrice())
          && (this.printCategory == that.printCategory())
          && (this.isDiscountCard == that.isDiscountCard())
          && ((this.imagePath == null) ? (that.imagePath() == null) : this.imagePath.equals(that.imagePath()))
          && (Double.doubleToLongBits(this.price) == Double.doubleToLongBits(that.price()))
          && (Double.doubleToLongBits(this.qty) == Double.doubleToLongBits(that.qty()))
          && (this.billNumber == that.billNumber())
          && (this.printed == that.printed())
          && (this.c2 == that.c2())
          && (this.printer == that.printer())
          && (this.isEtax == that.isEtax())
          && (this.tags.equals(that.tags()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    h ^= (int) ((id >>> 32) ^ id);
    h *= 1000003;
    h ^= code.hashCode();
    h *= 1000003;
    h ^= name.hashCode();
    h *= 1000003;
    h ^= measureUnit;
    h *= 1000003;
    // A boolean maps to 1231 for true and 1237 for false, the values Boolean.hashCode uses, so
    // flipping a single flag always changes the mixed value.
    h ^= isFreePrice ? 1231 : 1237;
    h *= 1000003;
    h ^= printCategory;
    h *= 1000003;
    h ^= isDiscountCard ? 1231 : 1237;
    h *= 1000003;
    h ^= (imagePath == null) ? 0 : imagePath.hashCode();
    h *= 1000003;
    h ^= (int) ((Double.doubleToLongBits(price) >>> 32) ^ Double.doubleToLongBits(price));
    h *= 1000003;
    h ^= (int) ((Double.doubleToLongBits(qty) >>> 32) ^ Double.doubleToLongBits(qty));
    h *= 1000003;
    h ^= (int) ((billNumber >>> 32) ^ billNumber);
    h *= 1000003;
    h ^= printed;
    h *= 1000003;
    h ^= c2;
    h *= 1000003;
    h ^= printer;
    h *= 1000003;
    h ^= isEtax ? 1231 : 1237;
    h *= 1000003;
    // List.hashCode depends on the list's contents, so adding or removing a tag after this item
    // enters a hash-based collection changes its hash and leaves it filed under the old one.
    h ^= tags.hashCode();
    return h;
  }

}
