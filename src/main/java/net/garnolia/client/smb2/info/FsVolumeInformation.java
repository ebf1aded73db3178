package net.garnolia.client.smb2.info;

import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.Buf;

/**
 * <b>SMB2 File System Information</b>: the volume information returned by a
 * file system information query.
 *
 * <pre>{@code
 * bytes 0..7   VolumeCreationTime (FILETIME)
 * bytes 8..11  VolumeSerialNumber (DWORD)
 * bytes 12..15 VolumeLabelLength  (DWORD, byte count)
 * byte  16     SupportsObjects    (BOOLEAN)
 * byte  17     Reserved
 * bytes 18..   VolumeLabel        VolumeLabelLength bytes of UTF-16LE, as present
 * }</pre>
 *
 * <p>A label longer than the returned data is tolerated; {@link #isTruncated()}
 * reports that the label was not fully returned.
 */
public final class FsVolumeInformation {

  /** Bytes of the fixed-size prefix that precedes the label. */
  public static final int FIXED_SIZE = 18;

  public long volumeCreationTime;
  public long volumeSerialNumber;
  /** Declared label length in bytes, which may exceed the returned data. */
  public long volumeLabelLength;
  public boolean supportsObjects;

  /**
   * The label actually returned in the body, UTF-16LE decoded; possibly shorter than
   * {@link #volumeLabelLength} says. May be empty if the server returned nothing.
   */
  public String volumeLabel = "";

  public FsVolumeInformation() {}

  /** Decodes {@link #FIXED_SIZE} bytes plus whatever label bytes were returned. */
  public static FsVolumeInformation decode(Buf b) {
    // Only the fixed prefix is required; the label bytes after it may be missing or short.
    int remaining = b.remaining();
    if (remaining < FIXED_SIZE) {
      throw new Smb2DecodeException(
          "FsVolumeInformation needs " + FIXED_SIZE + " bytes but only "
              + remaining + " remain");
    }
    FsVolumeInformation v = new FsVolumeInformation();
    v.volumeCreationTime = b.readFileTime();
    v.volumeSerialNumber = b.readUInt();
    v.volumeLabelLength = b.readUInt();
    // Any nonzero byte counts as true.
    v.supportsObjects = b.readUByte() != 0;
    b.skip(1); // reserved

    // Read only the label bytes the server actually sent, capped by the advertised length.
    int advertised = v.volumeLabelLength > Integer.MAX_VALUE
        ? Integer.MAX_VALUE : (int) v.volumeLabelLength;
    // A label of 22 advertised bytes with 9 bytes left reads 9, then 8 after the odd byte is
    // dropped: 4 characters.
    int available = Math.min(advertised, b.remaining());
    // Each character is two bytes; ignore a dangling trailing byte instead of reading past it.
    int pairs = available & ~1;
    // With zero usable bytes, readUnicode is never called and the label stays empty.
    v.volumeLabel = pairs == 0 ? "" : b.readUnicode(pairs);
    return v;
  }

  public static FsVolumeInformation decode(byte[] body) {
    return decode(new Buf(body));
  }

  /**
   * Whether the label was returned with fewer bytes than {@link #volumeLabelLength}
   * claims. Never an error.
   */
  public boolean isTruncated() {
    // Each decoded char stands for two bytes, and the long arithmetic avoids int overflow. A
    // declared odd length such as 7 decodes 3 chars (6 bytes), so it reports truncated.
    return (long) volumeLabel.length() * 2L < volumeLabelLength;
  }

  @Override
  public String toString() {
    return "FsVolumeInformation[" + volumeLabel
        + " serial=0x" + Long.toHexString(volumeSerialNumber) + "]";
  }
}
