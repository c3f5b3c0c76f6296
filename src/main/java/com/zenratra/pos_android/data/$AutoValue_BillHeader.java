/*
 * Holds one bill header's eight values in final fields that the constructor sets once. After
 * construction nothing in the object is reassigned, though the Date it references can still be
 * changed through that reference. Accessors return the stored fields as they are. equals, hashCode
 * and toString all read the same eight fields, so equal headers always hash alike. Equality
 * accepts any BillHeader and reads the other side through its accessors rather than its fields, so
 * instances of different subclasses compare equal when their values match.
 */
package com.zenratra.pos_android.data;

import java.util.Date;

abstract class $AutoValue_BillHeader extends BillHeader {

  private final long number;

  private final long tableNumber;

  private final String tableName;

  private final double sumOrdered;

  private final double qtyTotal;

  private final double sumTotal;

  private final Date date;

  private final long ncReturn;

  /**
   * No argument is null-checked here, so tableName and date may be null; equals and hashCode both
   * handle that case.
   */
  $AutoValue_BillHeader(
      long number,
      long tableNumber,
      String tableName,
      double sumOrdered,
      double qtyTotal,
      double sumTotal,
      Date date,
      long ncReturn) {
    this.number = number;
    this.tableNumber = tableNumber;
    this.tableName = tableName;
    this.sumOrdered = sumOrdered;
    this.qtyTotal = qtyTotal;
    this.sumTotal = sumTotal;
    this.date = date;
    this.ncReturn = ncReturn;
  }

  @Override
  public long number() {
    return number;
  }

  @Override
  public long tableNumber() {
    return tableNumber;
  }

  @Override
  public String tableName() {
    return tableName;
  }

  @Override
  public double sumOrdered() {
    return sumOrdered;
  }

  @Override
  public double qtyTotal() {
    return qtyTotal;
  }

  @Override
  public double sumTotal() {
    return sumTotal;
  }

  @Override
  public Date date() {
    // Returns the stored Date reference itself, so a caller that mutates it changes this header's
    // equality and hash code.
    return date;
  }

  @Override
  public long ncReturn() {
    return ncReturn;
  }

  @Override
  public String toString() {
    return "BillHeader{"
        + "number=" + number + ", "
        + "tableNumber=" + tableNumber + ", "
        + "tableName=" + tableName + ", "
        + "sumOrdered=" + sumOrdered + ", "
        + "qtyTotal=" + qtyTotal + ", "
        + "sumTotal=" + sumTotal + ", "
        + "date=" + date + ", "
        + "ncReturn=" + ncReturn
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof BillHeader) {
      BillHeader that = (BillHeader) o;
      // Doubles are compared by their bit patterns, so NaN equals NaN while 0.0 and -0.0 differ;
      // hashCode mixes the same bits, which keeps the two consistent.
      return (this.number == that.number())
          && (this.tableNumber == that.tableNumber())
          && ((this.tableName == null) ? (that.tableName() == null) : this.tableName.equals(that.tableName()))
          && (Double.doubleToLongBits(this.sumOrdered) == Double.doubleToLongBits(that.sumOrdered()))
          && (Double.doubleToLongBits(this.qtyTotal) == Double.doubleToLongBits(that.qtyTotal()))
          && (Double.doubleToLongBits(this.sumTotal) == Double.doubleToLongBits(that.sumTotal()))
          && ((this.date == null) ? (that.date() == null) : this.date.equals(that.date()))
          && (this.ncReturn == that.ncReturn());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1 and, for each field, multiplies by 1000003 and XORs in that field's hash. Longs
    // and double bit patterns are folded to int by XORing their high and low 32 bits: for example
    // 5L gives 0 ^ 5 = 5. A null reference contributes 0.
    int h = 1;
    h *= 1000003;
    h ^= (int) ((number >>> 32) ^ number);
    h *= 1000003;
    h ^= (int) ((tableNumber >>> 32) ^ tableNumber);
    h *= 1000003;
    h ^= (tableName == null) ? 0 : tableName.hashCode();
    h *= 1000003;
    h ^= (int) ((Double.doubleToLongBits(sumOrdered) >>> 32) ^ Double.doubleToLongBits(sumOrdered));
    h *= 1000003;
    h ^= (int) ((Double.doubleToLongBits(qtyTotal) >>> 32) ^ Double.doubleToLongBits(qtyTotal));
    h *= 1000003;
    h ^= (int) ((Double.doubleToLongBits(sumTotal) >>> 32) ^ Double.doubleToLongBits(sumTotal));
    h *= 1000003;
    h ^= (date == null) ? 0 : date.hashCode();
    h *= 1000003;
    h ^= (int) ((ncReturn >>> 32) ^ ncReturn);
    return h;
  }

}
