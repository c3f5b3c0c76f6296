/*
 * Immutable configuration holding a required model string, five int settings and one boolean flag.
 * The constructor throws NullPointerException for a null model and validates nothing else, so any
 * int is stored as given, including zero or a negative. Equality accepts any ScalesConf and
 * compares all seven values. hashCode mixes the same values in the same order, starting from the
 * model's string hash.
 */
package com.zenratra.pos_android.data;

abstract class $AutoValue_ScalesConf extends ScalesConf {

  private final String model;

  private final int speed;

  private final int dataBits;

  private final int stopBits;

  private final int parity;

  private final int dataPacketLength;

  private final boolean isAutoWeightDefault;

  /**
   * No range checks run on speed, dataBits, stopBits, parity or dataPacketLength; whatever ints
   * the caller passes are kept unchanged.
   */
  $AutoValue_ScalesConf(
      String model,
      int speed,
      int dataBits,
      int stopBits,
      int parity,
      int dataPacketLength,
      boolean isAutoWeightDefault) {
    if (model == null) {
      throw new NullPointerException("Null model");
    }
    this.model = model;
    this.speed = speed;
    this.dataBits = dataBits;
    this.stopBits = stopBits;
    this.parity = parity;
    this.dataPacketLength = dataPacketLength;
    this.isAutoWeightDefault = isAutoWeightDefault;
  }

  @Override
  public String model() {
    return model;
  }

  @Override
  public int speed() {
    return speed;
  }

  @Override
  public int dataBits() {
    return dataBits;
  }

  @Override
  public int stopBits() {
    return stopBits;
  }

  @Override
  public int parity() {
    return parity;
  }

  @Override
  public int dataPacketLength() {
    return dataPacketLength;
  }

  @Override
  public boolean isAutoWeightDefault() {
    return isAutoWeightDefault;
  }

  @Override
  public String toString() {
    return "ScalesConf{"
        + "model=" + model + ", "
        + "speed=" + speed + ", "
        + "dataBits=" + dataBits + ", "
        + "stopBits=" + stopBits + ", "
        + "parity=" + parity + ", "
        + "dataPacketLength=" + dataPacketLength + ", "
        + "isAutoWeightDefault=" + isAutoWeightDefault
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ScalesConf) {
      ScalesConf that = (ScalesConf) o;
      // model is compared with plain equals and not null-checked, because the constructor has
      // already rejected null.
      return (this.model.equals(that.model()))
          && (this.speed == that.speed())
          && (this.dataBits == that.dataBits())
          && (this.stopBits == that.stopBits())
          && (this.parity == that.parity())
          && (this.dataPacketLength == that.dataPacketLength())
          && (this.isAutoWeightDefault == that.isAutoWeightDefault());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each step multiplies by 1000003, letting int overflow wrap around, then XORs in the next
    // value. Int fields need no folding, so a speed of 9600 is XORed in as 9600.
    int h = 1;
    h *= 1000003;
    h ^= model.hashCode();
    h *= 1000003;
    h ^= speed;
    h *= 1000003;
    h ^= dataBits;
    h *= 1000003;
    h ^= stopBits;
    h *= 1000003;
    h ^= parity;
    h *= 1000003;
    h ^= dataPacketLength;
    h *= 1000003;
    // True contributes 1231 and false 1237, so two configurations that differ only in this flag
    // still hash differently.
    h ^= isAutoWeightDefault ? 1231 : 1237;
    return h;
  }

}
