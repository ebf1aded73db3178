package net.garnolia.client.crypto;

import java.security.GeneralSecurityException;

/**
 * An authenticated cipher as SMB 3.x encryption uses it: a detached 16-byte tag, the transform
 * header's nonce and the header bytes as associated data (MS-SMB2 3.1.4.3).
 */
public interface AeadCipher {

    /** Key length in bytes. */
    int keyLength();

    /** Nonce length in bytes. */
    int nonceLength();

    /** Display name, such as "AES-128-GCM". */
    String name();

    /** Encrypts {@code plaintext[off, off+len)} and writes the tag to {@code tagOut}. */
    byte[] encrypt(byte[] key, byte[] nonce, byte[] aad, byte[] plaintext, int off, int len,
            byte[] tagOut) throws GeneralSecurityException;

    /** Decrypts {@code ciphertext[off, off+len)}; fails when {@code tag} does not verify. */
    byte[] decrypt(byte[] key, byte[] nonce, byte[] aad, byte[] ciphertext, int off, int len,
            byte[] tag) throws GeneralSecurityException;
}
