package net.garnolia.client;

/**
 * An immutable share listing entry. The name and comment may be null, and isHidden and toString
 * allow for that.
 */
public final class SmbShareInfo {

  /** The share type's base (non-flag) form, masked off the top bits. */
  public static final int TYPE_DISK = 0;
  public static final int TYPE_PRINT = 1;
  public static final int TYPE_DEVICE = 2;
  public static final int TYPE_IPC = 3;

  /**
   * Both flags sit above TYPE_MASK, so type() ignores them. For example, 0x80000003 has type 3
   * (TYPE_IPC) and isSpecial true.
   */
  private static final int STYPE_SPECIAL = 0x80000000;   // a system share (C$, ADMIN$, IPC$, ...)
  private static final int STYPE_TEMPORARY = 0x40000000;
  private static final int TYPE_MASK = 0x0000000F;

  private final String name;
  private final int rawType;
  private final String comment;

  public SmbShareInfo(String name, int rawType, String comment) {
    this.name = name;
    this.rawType = rawType;
    this.comment = comment;
  }

  public String name() { return name; }

  /** The share type without flags; see the {@code TYPE_*} constants. */
  public int type() { return rawType & TYPE_MASK; }

  /** The full type word, including the special/temporary flags. */
  public int rawType() { return rawType; }

  public String comment() { return comment; }

  public boolean isDisk() { return type() == TYPE_DISK; }
  public boolean isIpc() { return type() == TYPE_IPC; }

  /** A {@code $}-suffixed name: hidden from browsing, typically administrative. */
  public boolean isHidden() { return name != null && name.endsWith("$"); }

  /** A system share (the {@code C$}/{@code ADMIN$}/{@code IPC$} set). */
  public boolean isSpecial() { return (rawType & STYPE_SPECIAL) != 0; }

  /** Whether the temporary-share flag is set. */
  public boolean isTemporary() { return (rawType & STYPE_TEMPORARY) != 0; }

  private String typeName() {
    switch (type()) {
      case TYPE_DISK: return "disk";
      case TYPE_PRINT: return "print";
      case TYPE_DEVICE: return "device";
      case TYPE_IPC: return "ipc";
      // Base types not listed here print with their number, for example "type5".
      default: return "type" + type();
    }
  }

  @Override
  public String toString() {
    // The temporary flag is not shown, and a null or empty comment is omitted.
    return name + " (" + typeName() + (isHidden() ? ", hidden" : "")
        + (isSpecial() ? ", special" : "") + ")"
        + (comment != null && !comment.isEmpty() ? " " + comment : "");
  }
}
