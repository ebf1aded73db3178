/*
 * Wraps the platform AES/GCM/NoPadding cipher behind AeadCipher, with a 12-byte nonce and a
 * 16-byte tag kept apart from the ciphertext. Encryption splits the provider's ciphertext-plus-tag
 * output into a returned array and the caller's tag buffer. Decryption joins them back before
 * handing them to the provider, which checks the tag. A fresh Cipher is obtained and initialised
 * on each call, and the object keeps only the key length.
 */
package net.garnolia.client.crypto;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM via the JCA, in the form SMB3 uses it: a fixed 16-byte tag and a
 * 12-byte nonce.
 */
public final class AesGcm implements AeadCipher {

    /** 128-bit tag. */
    private static final int TAG_LENGTH = 16;
    /** 96-bit nonce. */
    private static final int NONCE_LENGTH = 12;

    private final int keyLength;

    public AesGcm(int keyLength) {
        if (keyLength != 16 && keyLength != 24 && keyLength != 32) {
            throw new IllegalArgumentException("AES key length must be 16, 24 or 32: " + keyLength);
        }
        this.keyLength = keyLength;
    }

    @Override public int keyLength() { return keyLength; }

    @Override public int nonceLength() { return NONCE_LENGTH; }

    @Override public String name() { return "AES-" + (keyLength * 8) + "-GCM"; }

    @Override
    public byte[] encrypt(byte[] key, byte[] nonce, byte[] aad, byte[] plaintext, int off, int len,
            byte[] tagOut) throws GeneralSecurityException {
        checkArgs(key, nonce, plaintext, off, len);
        if (tagOut == null || tagOut.length < TAG_LENGTH) {
            throw new IllegalArgumentException("tagOut must hold " + TAG_LENGTH + " bytes");
        }
        Cipher c = init(Cipher.ENCRYPT_MODE, key, nonce, aad);
        // JCA appends the tag to the output rather than returning two arrays.
        byte[] combined = c.doFinal(plaintext, off, len);
        // For len 100 the provider returns 116 bytes, with ciphertext in 0..99 and the tag in
        // 100..115.
        System.arraycopy(combined, len, tagOut, 0, TAG_LENGTH);
        return Arrays.copyOf(combined, len);
    }

    @Override
    public byte[] decrypt(byte[] key, byte[] nonce, byte[] aad, byte[] ciphertext, int off, int len,
            byte[] tag) throws GeneralSecurityException {
        checkArgs(key, nonce, ciphertext, off, len);
        if (tag == null || tag.length < TAG_LENGTH) {
            // A longer tag array is accepted, and only its first 16 bytes are used.
            throw new IllegalArgumentException("tag must hold " + TAG_LENGTH + " bytes");
        }
        // Rebuilds the ciphertext-then-tag layout the provider expects on decryption.
        byte[] combined = new byte[len + TAG_LENGTH];
        System.arraycopy(ciphertext, off, combined, 0, len);
        System.arraycopy(tag, 0, combined, len, TAG_LENGTH);
        Cipher c = init(Cipher.DECRYPT_MODE, key, nonce, aad);
        // Throws AEADBadTagException (a GeneralSecurityException) on mismatch.
        return c.doFinal(combined);
    }

    private Cipher init(int mode, byte[] key, byte[] nonce, byte[] aad)
            throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // 128 is TAG_LENGTH expressed in bits.
        c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        // Null and empty associated data give the same tag, since GCM authenticates zero-length
        // associated data the same as none.
        if (aad != null && aad.length > 0) {
            c.updateAAD(aad);
        }
        return c;
    }

    private void checkArgs(byte[] key, byte[] nonce, byte[] data, int off, int len) {
        if (key == null || key.length != keyLength) {
            throw new IllegalArgumentException("key must be " + keyLength + " bytes");
        }
        if (nonce == null || nonce.length != NONCE_LENGTH) {
            throw new IllegalArgumentException("nonce must be " + NONCE_LENGTH + " bytes");
        }
        if (off < 0 || len < 0 || off + len > data.length) {
            throw new IndexOutOfBoundsException("off=" + off + " len=" + len + " cap=" + data.length);
        }
    }
}
