/*
 * Holds one printer's settings in final fields set once by the constructor, and gives them value
 * semantics. The accessors return the stored fields, toString lists every field, and equals and
 * hashCode cover the same fourteen fields, so equal objects hash alike. Only printCategories and
 * connectionType are checked for null at construction. equals and hashCode rely on that check,
 * because they call connectionType.equals and connectionType.hashCode without a null test. The
 * class is abstract and a subclass adds parcel support; PrinterConf.create builds instances
 * through that subclass.
 */
package com.zenratra.pos_android.print;

import java.util.Arrays;

abstract class $AutoValue_PrinterConf extends PrinterConf {

  private final long id;
  private final String name;
  private final String ip;
  private final int port;
  /**
   * Stored as passed, with no copy, so the caller and this object share one array. Its contents,
   * not its identity, count in equals and hashCode.
   */
  private final int[] printCategories;
  private final boolean isReceipt;
  private final int width;
  private final int lettersPerLine;
  private final PrinterConnType connectionType;
  private final boolean isCheckPrinterStatus;
  private final boolean isReplaceUkraineLettersToEnglish;
  private final boolean isCutter;
  private final int usbDeviceNumber;
  private final int setupCyrillicMethodNumber;

  $AutoValue_PrinterConf(
      long id,
      String name,
      String ip,
      int port,
      int[] printCategories,
      boolean isReceipt,
      int width,
      int lettersPerLine,
      PrinterConnType connectionType,
      boolean isCheckPrinterStatus,
      boolean isReplaceUkraineLettersToEnglish,
      boolean isCutter,
      int usbDeviceNumber,
      int setupCyrillicMethodNumber) {
    this.id = id;
    this.name = name;
    this.ip = ip;
    this.port = port;
    // name and ip may be null, but these two may not. A null here fails at once with
    // NullPointerException rather than later in equals or hashCode.
    if (printCategories == null) {
      throw new NullPointerException("Null printCategories");
    }
    this.printCategories = printCategories;
    this.isReceipt = isReceipt;
    this.width = width;
    this.lettersPerLine = lettersPerLine;
    if (connectionType == null) {
      throw new NullPointerException("Null connectionType");
    }
    this.connectionType = connectionType;
    this.isCheckPrinterStatus = isCheckPrinterStatus;
    this.isReplaceUkraineLettersToEnglish = isReplaceUkraineLettersToEnglish;
    this.isCutter = isCutter;
    this.usbDeviceNumber = usbDeviceNumber;
    this.setupCyrillicMethodNumber = setupCyrillicMethodNumber;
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
  public String ip() {
    return ip;
  }

  @Override
  public int port() {
    return port;
  }

  @Override
  public int[] printCategories() {
    // Returns the stored array itself, so writing into the returned array changes this object's
    // equality and hash.
    return printCategories;
  }

  @Override
  public boolean isReceipt() {
    return isReceipt;
  }

  @Override
  public int width() {
    return width;
  }

  @Override
  public int lettersPerLine() {
    return lettersPerLine;
  }

  @Override
  public PrinterConnType connectionType() {
    return connectionType;
  }

  @Override
  public boolean isCheckPrinterStatus() {
    return isCheckPrinterStatus;
  }

  @Override
  public boolean isReplaceUkraineLettersToEnglish() {
    return isReplaceUkraineLettersToEnglish;
  }

  @Override
  public boolean isCutter() {
    return isCutter;
  }

  @Override
  public int usbDeviceNumber() {
    return usbDeviceNumber;
  }

  @Override
  public int setupCyrillicMethodNumber() {
    return setupCyrillicMethodNumber;
  }

  @Override
  public String toString() {
    // Arrays.toString prints the category contents, for example [1, 3]. Plain concatenation would
    // print only the array's identity.
    return "PrinterConf{"
        + "id=" + id + ", "
        + "name=" + name + ", "
        + "ip=" + ip + ", "
        + "port=" + port + ", "
        + "printCategories=" + Arrays.toString(printCategories) + ", "
        + "isReceipt=" + isReceipt + ", "
        + "width=" + width + ", "
        + "lettersPerLine=" + lettersPerLine + ", "
        + "connectionType=" + connectionType + ", "
        + "isCheckPrinterStatus=" + isCheckPrinterStatus + ", "
        + "isReplaceUkraineLettersToEnglish=" + isReplaceUkraineLettersToEnglish + ", "
        + "isCutter=" + isCutter + ", "
        + "usbDeviceNumber=" + usbDeviceNumber + ", "
        + "setupCyrillicMethodNumber=" + setupCyrillicMethodNumber
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any PrinterConf, not just this class, and compares through the other object's
    // accessors, so other implementations can be equal to this one.
    if (o instanceof PrinterConf) {
      PrinterConf that = (PrinterConf) o;
      // A null name or ip equals only null. The arrays are compared element by element, reading
      // the field directly when the other object is of this class and calling the accessor
      // otherwise.
      return (this.id == that.id())
          && ((this.name == null) ? (that.name() == null) : this.name.equals(that.name()))
          && ((this.ip == null) ? (that.ip() == null) : this.ip.equals(that.ip()))
          && (this.port == that.port())
          && Arrays.equals(this.printCategories, (that instanceof $AutoValue_PrinterConf) ? ((
              $AutoValue_PrinterConf) that).printCategories :
              that.printCategories())
          && (this.isReceipt == that.isReceipt())
          && (this.width == that.width())
          && (this.lettersPerLine == that.lettersPerLine())
          && (this.connectionType.equals(that.connectionType()))
          && (this.isCheckPrinterStatus == that.isCheckPrinterStatus())
          && (this.isReplaceUkraineLettersToEnglish == that.isReplaceUkraineLettersToEnglish())
          && (this.isCutter == that.isCutter())
          && (this.usbDeviceNumber == that.usbDeviceNumber())
          && (this.setupCyrillicMethodNumber == that.setupCyrillicMethodNumber());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each step multiplies by 1000003 and XORs in the next field in declaration order. The fields
    // are the same ones equals compares, so equal objects get equal hashes.
    int h$ = 1;
    h$ *= 1000003;
    // Folds the long into an int by XORing its high and low halves. For example, id 5 gives 5,
    // while id 2^32 + 1 gives 1 ^ (2^32 + 1) = 2^32, which casts to 0.
    h$ ^= (int) ((id >>> 32) ^ id);
    h$ *= 1000003;
    h$ ^= (name == null) ? 0 : this.name.hashCode();
    h$ *= 1000003;
    h$ ^= (ip == null) ? 0 : this.ip.hashCode();
    h$ *= 1000003;
    h$ ^= port;
    h$ *= 1000003;
    h$ ^= Arrays.hashCode(printCategories);
    h$ *= 1000003;
    // Booleans map to 1231 or 1237, the same values Boolean.hashCode uses.
    h$ ^= isReceipt ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= width;
    h$ *= 1000003;
    h$ ^= lettersPerLine;
    h$ *= 1000003;
    h$ ^= connectionType.hashCode();
    h$ *= 1000003;
    h$ ^= isCheckPrinterStatus ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= isReplaceUkraineLettersToEnglish ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= isCutter ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= usbDeviceNumber;
    h$ *= 1000003;
    h$ ^= setupCyrillicMethodNumber;
    return h$;
  }

}
