/*
 * Immutable set of fourteen values for an item, including a Category, an Android Bitmap and an
 * optional boxed quantity. The constructor requires name and code, throwing a NullPointerException
 * that names the field. It accepts null for category, image, imagePath and scannedQtyOverride.
 * equals, hashCode and toString cover every field. The Category's own equals and hashCode decide
 * the category part of each comparison.
 */
package com.zenratra.pos_android.data;

import android.graphics.Bitmap;

abstract class $AutoValue_Item extends Item {

  private final Category category;

  /**
   * The image takes part in equals and hashCode through Bitmap's own equals and hashCode.
   */
  private final Bitmap image;

  private final String name;

  private final double price;

  private final String code;

  private final int measureUnit;

  private final boolean isFreePrice;

  private final int printCategory;

  private final boolean isDiscountCard;

  private final String imagePath;

  private final int c2;

  private final int printer;

  private final boolean isEtax;

  /**
   * Boxed so that it can hold null. equals treats two nulls as equal, and hashCode maps null to 0.
   */
  private final Double scannedQtyOverride;

  $AutoValue_Item(
      Category category,
      Bitmap image,
      String name,
      double price,
      String code,
      int measureUnit,
      boolean isFreePrice,
      int printCategory,
      boolean isDiscountCard,
      String imagePath,
      int c2,
      int printer,
      boolean isEtax,
      Double scannedQtyOverride) {
    this.category = category;
    this.image = image;
    // name is checked before code, so when both are null the message names name.
    if (name == null) {
      throw new NullPointerException("Null name");
    }
    this.name = name;
    this.price = price;
    if (code == null) {
      throw new NullPointerException("Null code");
    }
    this.code = code;
    this.measureUnit = measureUnit;
    this.isFreePrice = isFreePrice;
    this.printCategory = printCategory;
    this.isDiscountCard = isDiscountCard;
    this.imagePath = imagePath;
    this.c2 = c2;
    this.printer = printer;
    this.isEtax = isEtax;
    this.scannedQtyOverride = scannedQtyOverride;
  }

  @Override
  public Category category() {
    return category;
  }

  @Override
  public Bitmap image() {
    return image;
  }

  @Override
  public String name() {
    return name;
  }

  @Override
  public double price() {
    return price;
  }

  @Override
  public String code() {
    return code;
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
  public Double scannedQtyOverride() {
    return scannedQtyOverride;
  }

  @Override
  public String toString() {
    return "Item{"
        + "category=" + category + ", "
        + "image=" + image + ", "
        + "name=" + name + ", "
        + "price=" + price + ", "
        + "code=" + code + ", "
        + "measureUnit=" + measureUnit + ", "
        + "isFreePrice=" + isFreePrice + ", "
        + "printCategory=" + printCategory + ", "
        + "isDiscountCard=" + isDiscountCard + ", "
        + "imagePath=" + imagePath + ", "
        + "c2=" + c2 + ", "
        + "printer=" + printer + ", "
        + "isEtax=" + isEtax + ", "
        + "scannedQtyOverride=" + scannedQtyOverride
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof Item) {
      Item that = (Item) o;
      // Category equality delegates to Category.equals, so two items match here only if both
      // categories are null or their five fields all match.
      return ((this.category == null) ? (that.category() == null) : this.category.equals(that.category()))
          && ((this.image == null) ? (that.image() == null) : this.image.equals(that.image()))
          && (this.name.equals(that.name()))
          && (Double.doubleToLongBits(this.price) == Double.doubleToLongBits(that.price()))
          && (this.code.equals(that.code()))
          && (this.measureUnit == that.measureUnit())
          && (this.isFreePrice == that.isFreePrice())
          && (this.printCategory == that.printCategory())
          && (this.isDiscountCard == that.isDiscountCard())
          && ((this.imagePath == null) ? (that.imagePath() == null) : this.imagePath.equals(that.imagePath()))
          && (this.c2 == that.c2())
          && (this.printer == that.printer())
          && (this.isEtax == that.isEtax())
          && ((this.scannedQtyOverride == null) ? (that.scannedQtyOverride() == null) : this.scannedQtyOverride.equals(that.scannedQtyOverride()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    h ^= (category == null) ? 0 : category.hashCode();
    h *= 1000003;
    h ^= (image == null) ? 0 : image.hashCode();
    h *= 1000003;
    h ^= name.hashCode();
    h *= 1000003;
    // price is hashed from its raw bits, matching the doubleToLongBits comparison in equals.
    h ^= (int) ((Double.doubleToLongBits(price) >>> 32) ^ Double.doubleToLongBits(price));
    h *= 1000003;
    h ^= code.hashCode();
    h *= 1000003;
    h ^= measureUnit;
    h *= 1000003;
    h ^= isFreePrice ? 1231 : 1237;
    h *= 1000003;
    h ^= printCategory;
    h *= 1000003;
    h ^= isDiscountCard ? 1231 : 1237;
    h *= 1000003;
    h ^= (imagePath == null) ? 0 : imagePath.hashCode();
    h *= 1000003;
    h ^= c2;
    h *= 1000003;
    h ^= printer;
    h *= 1000003;
    h ^= isEtax ? 1231 : 1237;
    h *= 1000003;
    // Double.hashCode folds the bits the same way as the price line, so a non-null override of 2.0
    // and a price of 2.0 feed the same value into the mix.
    h ^= (scannedQtyOverride == null) ? 0 : scannedQtyOverride.hashCode();
    return h;
  }

}
