/*
 * An immutable value object holding a user's settings: login fields, printing options, an optional
 * PrroConf list, optional scales settings and LiqPay settings. The constructor rejects null for
 * every reference field except prroConfList and scalesConf, so the accessors, equals and hashCode
 * can dereference the others without checks. The concrete subclass is the one that is instantiated
 * and adds Parcel support. equals and hashCode cover the same fifteen fields, so equal users
 * always hash alike.
 */
package com.zenratra.pos_android.data;

import com.zenratra.pos_android.prro.PrroConf;

import java.util.List;

abstract class $AutoValue_User extends User {
  private final long id;
  private final String name;
  private final String level;
  private final String pass;
  private final int kasm;
  private final String typex;
  private final Print2Type print2;
  private final boolean isEtax;
  private final int isPrintQuest;
  private final List<PrroConf> prroConfList;
  private final ScalesConf scalesConf;
  private final int andr_liqpay_enable;
  private final String andr_liqpay_private;
  private final String andr_liqpay_public;
  private final String andr_liqpay_desc;

   /**
    * Null checks run in parameter order, so the first null required argument decides which "Null
    * ..." message the NullPointerException carries. Nothing is stored on an object that fails
    * construction, because the exception escapes the constructor.
    */
   $AutoValue_User(
      long id,
      String name,
      String level,
      String pass,
      int kasm,
      String typex,
      Print2Type print2,
      boolean isEtax,
      int isPrintQuest,
      List<PrroConf> prroConfList,
      ScalesConf scalesConf,
      int andr_liqpay_enable,
      String andr_liqpay_private,
      String andr_liqpay_public,
      String andr_liqpay_desc) {
    this.id = id;
    if (name == null) {
      throw new NullPointerException("Null name");
    }
    this.name = name;
    if (level == null) {
      throw new NullPointerException("Null level");
    }
    this.level = level;
    if (pass == null) {
      throw new NullPointerException("Null pass");
    }
    this.pass = pass;
    this.kasm = kasm;
    if (typex == null) {
      throw new NullPointerException("Null typex");
    }
    this.typex = typex;
    if (print2 == null) {
      throw new NullPointerException("Null print2");
    }
    this.print2 = print2;
    this.isEtax = isEtax;
    this.isPrintQuest = isPrintQuest;
    // These two fields take no null check, so both may legitimately be null; equals and hashCode
    // treat null as a distinct value rather than failing.
    this.prroConfList = prroConfList;
    this.scalesConf = scalesConf;
    this.andr_liqpay_enable = andr_liqpay_enable;
    if (andr_liqpay_private == null) {
      throw new NullPointerException("Null andr_liqpay_private");
    }
    this.andr_liqpay_private = andr_liqpay_private;
    if (andr_liqpay_public == null) {
      throw new NullPointerException("Null andr_liqpay_public");
    }
    this.andr_liqpay_public = andr_liqpay_public;
    if (andr_liqpay_desc == null) {
      throw new NullPointerException("Null andr_liqpay_desc");
    }
    this.andr_liqpay_desc = andr_liqpay_desc;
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
  public String level() {
    return level;
  }

  @Override
  public String pass() {
    return pass;
  }

  @Override
  public int kasm() {
    return kasm;
  }

  @Override
  public String typex() {
    return typex;
  }

  @Override
  public Print2Type print2() {
    return print2;
  }

  @Override
  public boolean isEtax() {
    return isEtax;
  }

  @Override
  public int isPrintQuest() {
    return isPrintQuest;
  }

  @Override
  public List<PrroConf> prroConfList() {
    return prroConfList;
  }

  @Override
  public ScalesConf scalesConf() {
    return scalesConf;
  }

  @Override
  public int andr_liqpay_enable() {
    return andr_liqpay_enable;
  }

  @Override
  public String andr_liqpay_private() {
    return andr_liqpay_private;
  }

  @Override
  public String andr_liqpay_public() {
    return andr_liqpay_public;
  }

  @Override
  public String andr_liqpay_desc() {
    return andr_liqpay_desc;
  }

  /**
   * Every field is included, in declaration order, as name=value pairs separated by commas;
   * nullable fields print as "null".
   */
  @Override
  public String toString() {
    return "User{"
        + "id=" + id + ", "
        + "name=" + name + ", "
        + "level=" + level + ", "
        + "pass=" + pass + ", "
        + "kasm=" + kasm + ", "
        + "typex=" + typex + ", "
        + "print2=" + print2 + ", "
        + "isEtax=" + isEtax + ", "
        + "isPrintQuest=" + isPrintQuest + ", "
        + "prroConfList=" + prroConfList + ", "
        + "scalesConf=" + scalesConf + ", "
        + "andr_liqpay_enable=" + andr_liqpay_enable + ", "
        + "andr_liqpay_private=" + andr_liqpay_private + ", "
        + "andr_liqpay_public=" + andr_liqpay_public + ", "
        + "andr_liqpay_desc=" + andr_liqpay_desc
        + "}";
  }

  /**
   * Compares against any User through its accessors rather than its fields, so instances of other
   * User subclasses with the same values also compare equal. Primitives use ==, required strings
   * and print2 use equals directly because they are never null, and the two nullable fields go
   * through a null-aware ternary.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof User) {
      User that = (User) o;
      return (this.id == that.id())
           && (this.name.equals(that.name()))
           && (this.level.equals(that.level()))
           && (this.pass.equals(that.pass()))
           && (this.kasm == that.kasm())
           && (this.typex.equals(that.typex()))
           && (this.print2.equals(that.print2()))
           && (this.isEtax == that.isEtax())
           && (this.isPrintQuest == that.isPrintQuest())
           && ((this.prroConfList == null) ? (that.prroConfList() == null) : this.prroConfList.equals(that.prroConfList()))
           && ((this.scalesConf == null) ? (that.scalesConf() == null) : this.scalesConf.equals(that.scalesConf()))
           && (this.andr_liqpay_enable == that.andr_liqpay_enable())
           && (this.andr_liqpay_private.equals(that.andr_liqpay_private()))
           && (this.andr_liqpay_public.equals(that.andr_liqpay_public()))
           && (this.andr_liqpay_desc.equals(that.andr_liqpay_desc()));
    }
    return false;
  }

  /**
   * Folds the fields in declaration order, multiplying by 1000003 before XOR-ing in each one. The
   * long id is reduced by XOR-ing its high 32 bits into its low 32 bits, a boolean adds 1231 or
   * 1237, and a null optional field adds 0. For example, starting from h = 1 with id = 5, h
   * becomes 1000003 and then 1000003 ^ 5 = 1000006 before name is mixed in.
   */
  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    h ^= (int) ((this.id >>> 32) ^ this.id);
    h *= 1000003;
    h ^= this.name.hashCode();
    h *= 1000003;
    h ^= this.level.hashCode();
    h *= 1000003;
    h ^= this.pass.hashCode();
    h *= 1000003;
    h ^= this.kasm;
    h *= 1000003;
    h ^= this.typex.hashCode();
    h *= 1000003;
    h ^= this.print2.hashCode();
    h *= 1000003;
    h ^= this.isEtax ? 1231 : 1237;
    h *= 1000003;
    h ^= this.isPrintQuest;
    h *= 1000003;
    h ^= (prroConfList == null) ? 0 : this.prroConfList.hashCode();
    h *= 1000003;
    h ^= (scalesConf == null) ? 0 : this.scalesConf.hashCode();
    h *= 1000003;
    h ^= this.andr_liqpay_enable;
    h *= 1000003;
    h ^= this.andr_liqpay_private.hashCode();
    h *= 1000003;
    h ^= this.andr_liqpay_public.hashCode();
    h *= 1000003;
    h ^= this.andr_liqpay_desc.hashCode();
    return h;
  }

}
