package net.garnolia.client.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The SMB 3.1.1 <b>pre-authentication integrity hash</b>.
 *
 * <p>A running SHA-512 chain over wire PDUs; the result is the context for SMB 3.1.1 key
 * derivation ({@link Smb3Keys}):
 *
 * <pre>
 *   H_0   = 64 zero bytes
 *   H_i  := SHA-512( H_{i-1} || message )        (message = the full wire PDU)
 * </pre>
 */
public final class PreauthIntegrity {

  /** Hash algorithm id for SHA-512. */
  public static final int HASH_SHA512 = 0x0001;

  /**
   * H_0 is 64 zero bytes. A new chain starts from it.
   */
  private byte[] hash = new byte[64]; // H_0 = zeros

  public PreauthIntegrity() {}

  /** Fold one wire PDU into the chain: {@code hash = SHA-512(hash || pdu)}. */
  public void update(byte[] pdu, int off, int len) {
    if (off < 0 || len < 0 || off + len > pdu.length) {
      throw new IndexOutOfBoundsException("off=" + off + " len=" + len + " cap=" + pdu.length);
    }
    try {
      // A fresh digest on every call keeps no MessageDigest state between updates.
      MessageDigest md = MessageDigest.getInstance("SHA-512");
      md.update(this.hash);
      md.update(pdu, off, len);
      // This replaces the array rather than overwriting it, so arrays from value() and from
      // earlier copies stay unchanged.
      this.hash = md.digest();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException("SHA-512 unavailable", e);
    }
  }

  /** Current 64-byte hash - the value fed to the SMB 3.1.1 KDF as context. */
  public byte[] value() { return this.hash.clone(); }

  /** A snapshot copy of the current chain state, independent of this one. */
  public PreauthIntegrity copy() {
    PreauthIntegrity c = new PreauthIntegrity();
    // Clone so the two chains can take different PDUs after a shared prefix without affecting each
    // other.
    c.hash = this.hash.clone();
    return c;
  }
}
