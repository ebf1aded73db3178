package net.garnolia.client.crypto;

import net.garnolia.client.smb2.Smb2Dialect;

/**
 * SMB 3.x signing / encryption / application key derivation from a negotiated session key
 * ("SMB2KDF"). The context/label strings are fixed and must match the server byte-for-byte
 * (including a trailing space in {@code "ServerIn "}).
 *
 * <ul>
 *   <li><b>SMB 3.0 / 3.0.2</b>: keys come from {@code KDF(key, label, context)}.</li>
 *   <li><b>SMB 3.1.1 (preauth hash)</b>: keys come from {@code KDF(key, label, PreauthIntegrityHashValue)}.</li>
 * </ul>
 * Signing and application keys are derived from the session key; the C2S/S2C cipher keys are
 * derived from the full session key for AES-256 ciphers when one is given, else from the session key.
 */
public final class Smb3Keys {

  // ---- SMB 3.0 / 3.0.2 constants ----
  private static final byte[] L_SIGN_30   = Kdf.label("SMB2AESCMAC");   // SIGNING
  private static final byte[] C_SIGN_30   = Kdf.label("SmbSign");
  private static final byte[] L_CIPHER_30 = Kdf.label("SMB2AESCCM");    // ENCRYPTION
  /**
   * Label and context bytes must match the server exactly. The trailing space in "ServerIn " is
   * part of the value.
   */
  private static final byte[] C_C2S_30    = Kdf.label("ServerIn ");     // client->server
  private static final byte[] C_S2C_30    = Kdf.label("ServerOut");     // server->client
  private static final byte[] L_APP_30    = Kdf.label("SMB2APP");       // APPLICATION
  private static final byte[] C_APP_30    = Kdf.label("SmbRpc");

  // ---- SMB 3.1.1 labels ----
  private static final byte[] L_SIGN_311 = Kdf.label("SMBSigningKey");
  /**
   * The 3.1.1 labels carry no fixed context: the pre-auth hash is passed as the context instead.
   */
  private static final byte[] L_C2S_311  = Kdf.label("SMBC2SCipherKey");
  private static final byte[] L_S2C_311  = Kdf.label("SMBS2CCipherKey");
  private static final byte[] L_APP_311  = Kdf.label("SMBAppKey");

  public final byte[] signingKey;       // 16 bytes
  public final byte[] encryptionKey;    // client->server, 16/32
  public final byte[] decryptionKey;    // server->client, 16/32
  public final byte[] applicationKey;   // 16 (null for non-3.x)

  private Smb3Keys(byte[] signingKey, byte[] encryptionKey, byte[] decryptionKey, byte[] applicationKey) {
    this.signingKey = signingKey;
    this.encryptionKey = encryptionKey;
    this.decryptionKey = decryptionKey;
    this.applicationKey = applicationKey;
  }

  /**
   * Derive the message keys.
   *
   * @param dialect        negotiated dialect
   * @param sessionKey     the session key - signing/app key seed, and cipher key seed for AES-128
   * @param fullSessionKey the full session key, or null: when non-empty, the AES-256 cipher keys
   *        are seeded from it while signing still uses {@code sessionKey}
   * @param preauthHash    the 64-byte pre-auth integrity hash (SMB 3.1.1), else null
   * @param cipherId       negotiated cipher id
   */
  public static Smb3Keys derive(Smb2Dialect dialect, byte[] sessionKey, byte[] fullSessionKey,
                                byte[] preauthHash, int cipherId) {
    if (dialect == null) throw new IllegalArgumentException("null dialect");
    if (sessionKey == null || sessionKey.length == 0)
      throw new IllegalArgumentException("session key is required to derive SMB3 keys");

    // The session key is checked before this, so SMB 2.x still needs a non-empty one even though
    // all returned keys are null.
    if (!dialect.isSmb3()) {
      // SMB 2.x has no derived keys.
      return new Smb3Keys(null, null, null, null);
    }

    // 3.1.1 and later use the pre-auth hash as KDF context. Earlier 3.x dialects use the fixed
    // strings.
    final boolean has311Hash = dialect.atLeast(Smb2Dialect.SMB_3_1_1);
    if (has311Hash && (preauthHash == null || preauthHash.length == 0)) {
      throw new IllegalArgumentException("SMB 3.1.1 key derivation needs the pre-auth hash");
    }

    // Only the two AES-256 ids give 32-byte cipher keys. Any other id, including 0 or an unknown
    // one, gives 16.
    final boolean aes256 = (cipherId == Smb3Ciphers.AES_256_CCM) || (cipherId == Smb3Ciphers.AES_256_GCM);
    final int encKeyLen = aes256 ? 32 : 16;
    // AES-256 cipher keys are seeded from the full session key when a non-empty one is given;
    // otherwise (and always for AES-128) the session key is the seed.
    final byte[] cipherSeed = (aes256 && fullSessionKey != null && fullSessionKey.length > 0)
        ? fullSessionKey : sessionKey;

    final byte[] sign, c2s, s2c, app;
    if (has311Hash) {
      // Signing and application keys always come from sessionKey and are 16 bytes, whatever the
      // cipher.
      sign = Kdf.derive(sessionKey, L_SIGN_311, preauthHash, 16);
      // Both directions share a seed and context. Only the label differs, which keeps the two keys
      // distinct.
      c2s  = Kdf.derive(cipherSeed,  L_C2S_311,  preauthHash, encKeyLen);
      s2c  = Kdf.derive(cipherSeed,  L_S2C_311,  preauthHash, encKeyLen);
      app  = Kdf.derive(sessionKey, L_APP_311,  preauthHash, 16);
    } else {
      // In 3.0 both cipher keys share one label and differ only by the ServerIn or ServerOut
      // context.
      sign = Kdf.derive(sessionKey, L_SIGN_30,   C_SIGN_30, 16);
      c2s  = Kdf.derive(cipherSeed, L_CIPHER_30, C_C2S_30,  encKeyLen);
      s2c  = Kdf.derive(cipherSeed, L_CIPHER_30, C_S2C_30,  encKeyLen);
      app  = Kdf.derive(sessionKey, L_APP_30,    C_APP_30,  16);
    }
    return new Smb3Keys(sign, c2s, s2c, app);
  }
}
