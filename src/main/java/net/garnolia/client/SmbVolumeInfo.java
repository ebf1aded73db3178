/*
 * Holds a volume's label, serial number, file system name and attribute flags, name-length limit,
 * byte counts and block size as an immutable value. Used bytes and case sensitivity are derived
 * from these stored fields on each call.
 */
package net.garnolia.client;

public final class SmbVolumeInfo {

  private final String label;
  private final long serialNumber;
  private final String fileSystemName;
  private final int fileSystemAttributes;
  private final int maxComponentLength;
  private final long totalBytes;
  private final long freeBytes;
  private final long availableBytes;
  private final int blockSize;

  /**
   * Stores every argument as given without validation, so a null label or file system name is
   * accepted, and toString prints a null or empty label as a placeholder.
   */
  public SmbVolumeInfo(String label, long serialNumber, String fileSystemName,
      int fileSystemAttributes, int maxComponentLength, long totalBytes, long freeBytes,
      long availableBytes, int blockSize) {
    this.label = label;
    this.serialNumber = serialNumber;
    this.fileSystemName = fileSystemName;
    this.fileSystemAttributes = fileSystemAttributes;
    this.maxComponentLength = maxComponentLength;
    this.totalBytes = totalBytes;
    this.freeBytes = freeBytes;
    this.availableBytes = availableBytes;
    this.blockSize = blockSize;
  }

  public String label() { return label; }
  public long serialNumber() { return serialNumber; }
  public String fileSystemName() { return fileSystemName; }

  /** The raw file system attribute flags word. */
  public int fileSystemAttributes() { return fileSystemAttributes; }
  public int maxComponentLength() { return maxComponentLength; }

  /** Total size of the volume, bytes. */
  public long totalBytes() { return totalBytes; }

  /**
   * The value usedBytes subtracts from totalBytes, e.g. a total of 1000 with 400 free gives 600
   * used; it may be larger than availableBytes.
   */
  public long freeBytes() { return freeBytes; }

  /** Bytes available to the caller; may be less than free (quotas, reservations). */
  public long availableBytes() { return availableBytes; }

  public int blockSize() { return blockSize; }

  /** Whether file names on this volume are case-sensitive (FILE_CASE_SENSITIVE_SEARCH). */
  public boolean isCaseSensitive() { return (fileSystemAttributes & 0x00000001) != 0; }

  /** Bytes in use: total minus free. */
  public long usedBytes() { return totalBytes - freeBytes; }

  @Override
  public String toString() {
    // The serial number is printed in lowercase hex, e.g. 0x1A2B as 1a2b, and usage as used over
    // total, e.g. 600/1000 when 400 of 1000 bytes are free.
    return "SmbVolumeInfo[" + (label != null && !label.isEmpty() ? label : "(no label)")
        + " " + fileSystemName + " serial=" + Long.toHexString(serialNumber)
        + " " + usedBytes() + "/" + totalBytes + " used avail=" + availableBytes
        + " block=" + blockSize + (isCaseSensitive() ? " case-sensitive" : "") + "]";
  }
}
