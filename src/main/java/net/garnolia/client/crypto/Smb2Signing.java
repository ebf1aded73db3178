package net.garnolia.client.crypto;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.garnolia.client.smb2.Smb2Dialect;
import net.garnolia.client.smb2.Smb2Header;

/**
 * SMB2 PDU signing and verification.
 *
 * <p>A signed message carries a 16-byte signature in its {@code Signature} header field (offset 48).
 * The signature is computed over the <i>entire</i> message with that field zeroed:
 * <ul>
 *   <li><b>SMB 2.x</b> - {@code Signature = first16(HMAC_SHA256(SigningKey, msg))}.</li>
 *   <li><b>SMB 3.x</b> - {@code Signature = AES-CMAC(SigningKey, msg)}, the full 16-byte CMAC.</li>
 * </ul>
 */
public final class Smb2Signing {

  /**
   * The signature field sits at offset 48 of the 64-byte SMB2 header.
   */
  private static final int SIG_OFFSET = Smb2Header.SIGNATURE_OFFSET;
  private static final int SIG_LEN = Smb2Header.SIGNATURE_SIZE;

  private Smb2Signing() {}

  /**
   * Sign the message in {@code pdu[off .. off+len)} in place: set the SIGNED flag, zero the
   * signature field, compute the MAC, and write it back into the field.
   */
  public static void sign(Smb2Dialect dialect, byte[] signingKey, byte[] pdu, int off, int len) {
    // len of at least 64 guarantees the whole header, including flags and signature field, is
    // inside the range.
    checkRange(pdu, off, len);
    if (signingKey == null || signingKey.length == 0) throw new IllegalArgumentException("no signing key");

    // SIGNED flag in the first byte of the flags field (little-endian u32 at off+16).
    pdu[off + 16] |= Smb2Header.FLAGS_SIGNED;
    // Zero the signature field while computing.
    Arrays.fill(pdu, off + SIG_OFFSET, off + SIG_OFFSET + SIG_LEN, (byte) 0);
    // Set the flag and zero the field first: both bytes are covered by the MAC and the receiver
    // recomputes it the same way.
    byte[] mac = mac(dialect, signingKey, pdu, off, len);
    System.arraycopy(mac, 0, pdu, off + SIG_OFFSET, SIG_LEN);
  }

  /** Constant-time check of an inbound signed message.
   * @return true if its signature is valid */
  public static boolean verify(Smb2Dialect dialect, byte[] signingKey, byte[] pdu, int off, int len) {
    // Missing keys or bad ranges return false instead of throwing, so callers get a single reject
    // path.
    if (signingKey == null || signingKey.length == 0) return false; // can't verify
    if (pdu == null || off < 0 || len < Smb2Header.SIZE || off + len > pdu.length) return false;
    // Extract the received signature, zero it in the message, recompute.
    byte[] received = Arrays.copyOfRange(pdu, off + SIG_OFFSET, off + SIG_OFFSET + SIG_LEN);
    Arrays.fill(pdu, off + SIG_OFFSET, off + SIG_OFFSET + SIG_LEN, (byte) 0);
    byte[] computed;
    try {
      // finally restores the received signature even if MAC computation throws.
      computed = mac(dialect, signingKey, pdu, off, len);
    } finally {
      // Restore the received signature so the caller-visible buffer is unchanged.
      System.arraycopy(received, 0, pdu, off + SIG_OFFSET, SIG_LEN);
    }
    // The comparison takes the same time wherever the first mismatch is.
    return Crypto.constantTimeEquals(received, 0, computed, 0, SIG_LEN);
  }

  private static byte[] mac(Smb2Dialect dialect, byte[] key, byte[] pdu, int off, int len) {
    // A null dialect falls through to the SMB 2.x HMAC path.
    if (dialect != null && dialect.isSmb3()) return AesCmac.mac(key, pdu, off, len);
    try {
      Mac m = Mac.getInstance("HmacSHA256");
      m.init(new SecretKeySpec(key, "HmacSHA256"));
      m.update(pdu, off, len);
      // HMAC-SHA256 yields 32 bytes. Only the first 16 are the signature.
      return Arrays.copyOf(m.doFinal(), SIG_LEN);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException("HmacSHA256 unavailable", e);
    }
  }

  private static void checkRange(byte[] pdu, int off, int len) {
    if (pdu == null) throw new IllegalArgumentException("null pdu");
    if (off < 0 || len < Smb2Header.SIZE || off + len > pdu.length) {
      throw new IndexOutOfBoundsException("off=" + off + " len=" + len + " cap=" + pdu.length);
    }
  }
}
