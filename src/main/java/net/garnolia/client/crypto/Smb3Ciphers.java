package net.garnolia.client.crypto;

/**
 * SMB 3.x cipher factory (cipher IDs → {@link AeadCipher}).
 */
public final class Smb3Ciphers {

  /**
   * These ids are wire values and must not be renumbered.
   */
  public static final int AES_128_CCM = 0x0001;
  public static final int AES_128_GCM = 0x0002;
  public static final int AES_256_CCM = 0x0003;
  public static final int AES_256_GCM = 0x0004;

  private Smb3Ciphers() {}

  /** Build a cipher instance for an SMB2_ENCRYPTION_CIPHER_* id, or null if unknown. */
  public static AeadCipher forId(int id) {
    switch (id) {
      case AES_128_CCM: return new AesCcm(16);
      case AES_256_CCM: return new AesCcm(32);
      case AES_128_GCM: return new AesGcm(16);
      case AES_256_GCM: return new AesGcm(32);
      // Callers must handle null for unknown or unsupported ids.
      default: return null;
    }
  }

  public static String name(int id) {
    switch (id) {
      case AES_128_CCM: return "AES-128-CCM";
      case AES_128_GCM: return "AES-128-GCM";
      case AES_256_CCM: return "AES-256-CCM";
      case AES_256_GCM: return "AES-256-GCM";
      // Id 0 means no cipher was negotiated.
      case 0: return "none";
      default: return String.format("unknown(0x%04X)", id);
    }
  }

  /** Our preference order for negotiation (GCM before CCM). */
  public static int[] preferred() {
    // Returns a new array each call, so a caller may reorder it without affecting others.
    return new int[] {AES_128_GCM, AES_256_GCM, AES_128_CCM, AES_256_CCM};
  }
}
