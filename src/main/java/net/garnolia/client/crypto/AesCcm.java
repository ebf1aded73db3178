/*
 * Implements CCM authenticated encryption on top of a raw AES block encryptor, where each call
 * builds one ECB cipher that serves both the CTR keystream and the CBC-MAC. Encryption runs CTR
 * over the plaintext with counters from 1. It then computes the CBC-MAC over B0, the
 * length-prefixed associated data and the plaintext, and masks the truncated tag with the
 * keystream block for counter 0. Decryption undoes the CTR step first, recomputes the tag over the
 * recovered plaintext and compares it in constant time, zeroing the plaintext before throwing on
 * mismatch. Instances hold only lengths, so one object can serve many keys.
 */
package net.garnolia.client.crypto;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-CCM authenticated encryption, built from {@code AES/ECB/NoPadding}.
 *
 * <p>SMB3 uses an 11-byte nonce and a 16-byte tag, which is what the public
 * constructor selects. The general constructor is package-private.
 */
public final class AesCcm implements AeadCipher {

    /**
     * AES block size in bytes; CTR blocks, MAC blocks and the B0 and counter-block layouts all use
     * it.
     */
    private static final int BLOCK = 16;

    /** SMB3 nonce length (15 - L with L = 4). */
    private static final int SMB3_NONCE_LENGTH = 11;
    /** SMB3 tag length. */
    private static final int SMB3_TAG_LENGTH = 16;

    private final int keyLength;
    /**
     * Fixes L = 15 - nonceLength, the byte width of the length field in B0 and of the counter in
     * each counter block.
     */
    private final int nonceLength;
    /**
     * Number of MAC bytes kept as the tag; it is also encoded in the B0 flags as (tagLength - 2) /
     * 2.
     */
    private final int tagLength;

    /** SMB3 profile: 11-byte nonce, 16-byte tag. */
    public AesCcm(int keyLength) {
        // With an 11-byte nonce L is 4, so the four-byte length field holds any non-negative int
        // length.
        this(keyLength, SMB3_NONCE_LENGTH, SMB3_TAG_LENGTH);
    }

    /**
     * @param nonceLength 7..13; L = 15 - nonceLength
     * @param tagLength   even, 4..16
     */
    AesCcm(int keyLength, int nonceLength, int tagLength) {
        if (keyLength != 16 && keyLength != 24 && keyLength != 32) {
            throw new IllegalArgumentException("AES key length must be 16, 24 or 32: " + keyLength);
        }
        if (nonceLength < 7 || nonceLength > 13) {
            throw new IllegalArgumentException("CCM nonce length must be 7..13: " + nonceLength);
        }
        // Only even lengths are allowed because the flags byte stores (tagLength - 2) / 2 in three
        // bits: 4 becomes 1 and 16 becomes 7.
        if (tagLength < 4 || tagLength > 16 || (tagLength & 1) != 0) {
            throw new IllegalArgumentException("CCM tag length must be even, 4..16: " + tagLength);
        }
        this.keyLength = keyLength;
        this.nonceLength = nonceLength;
        this.tagLength = tagLength;
    }

    @Override public int keyLength() { return keyLength; }

    @Override public int nonceLength() { return nonceLength; }

    /**
     * Reports bits, so a 32-byte key gives AES-256-CCM.
     */
    @Override public String name() { return "AES-" + (keyLength * 8) + "-CCM"; }

    @Override
    public byte[] encrypt(byte[] key, byte[] nonce, byte[] aad, byte[] plaintext, int off, int len,
            byte[] tagOut) throws GeneralSecurityException {
        checkArgs(key, nonce, plaintext, off, len);
        if (tagOut == null || tagOut.length < tagLength) {
            throw new IllegalArgumentException("tagOut must hold " + tagLength + " bytes");
        }
        Cipher aes = ecb(key);
        byte[] ciphertext = new byte[len];
        // The keystream starts at counter 1; counter 0 is kept for masking the tag.
        ctr(aes, nonce, plaintext, off, len, ciphertext);
        // The MAC covers the plaintext, not the ciphertext, so its place relative to the CTR pass
        // does not change the result.
        byte[] tag = cbcMac(aes, nonce, aad, plaintext, off, len);
        maskTag(aes, nonce, tag);
        // Only tagLength bytes are written; any extra room in tagOut is left as it was.
        System.arraycopy(tag, 0, tagOut, 0, tagLength);
        return ciphertext;
    }

    @Override
    public byte[] decrypt(byte[] key, byte[] nonce, byte[] aad, byte[] ciphertext, int off, int len,
            byte[] tag) throws GeneralSecurityException {
        checkArgs(key, nonce, ciphertext, off, len);
        if (tag == null || tag.length < tagLength) {
            throw new IllegalArgumentException("tag must hold " + tagLength + " bytes");
        }
        Cipher aes = ecb(key);
        byte[] plaintext = new byte[len];
        // Decryption must come first because the tag is defined over the plaintext.
        ctr(aes, nonce, ciphertext, off, len, plaintext);
        // Over the *decrypted* message, exactly as the sender did.
        byte[] expected = cbcMac(aes, nonce, aad, plaintext, 0, len);
        maskTag(aes, nonce, expected);
        // Only the first tagLength bytes of tag are compared, so a longer array is accepted and
        // its trailing bytes are ignored.
        if (!Crypto.constantTimeEquals(expected, 0, tag, 0, tagLength)) {
            // The unauthenticated plaintext is wiped before the exception leaves the method.
            Arrays.fill(plaintext, (byte) 0);
            throw new AEADBadTagException("CCM authentication tag mismatch");
        }
        return plaintext;
    }

    private void checkArgs(byte[] key, byte[] nonce, byte[] data, int off, int len) {
        if (key == null || key.length != keyLength) {
            throw new IllegalArgumentException("key must be " + keyLength + " bytes");
        }
        if (nonce == null || nonce.length != nonceLength) {
            throw new IllegalArgumentException("nonce must be " + nonceLength + " bytes");
        }
        // Bounds are checked before any array is allocated, so a bad range fails without touching
        // AES.
        if (off < 0 || len < 0 || off + len > data.length) {
            throw new IndexOutOfBoundsException("off=" + off + " len=" + len + " cap=" + data.length);
        }
        int L = 15 - nonceLength;
        // With L of 4 or more every non-negative int fits, so only 12- and 13-byte nonces (L = 3
        // or 2) can reject a length. For L = 2, a 65536-byte payload has len >>> 16 equal to 1 and
        // is refused.
        if (L < 4) {
            // The message length must fit in L bytes.
            if ((len >>> (8 * L)) != 0) {
                throw new IllegalArgumentException("payload too long for L=" + L + ": " + len);
            }
        }
    }

    private Cipher ecb(byte[] key) throws GeneralSecurityException {
        // ECB without padding is the bare block function; every input given to it here is exactly
        // one 16-byte block.
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return aes;
    }

    // ---- formatting --------------------------------------------------------

    private byte[] cbcMac(Cipher aes, byte[] nonce, byte[] aad, byte[] message, int off, int len)
            throws GeneralSecurityException {
        int L = 15 - nonceLength;
        boolean hasAad = aad != null && aad.length > 0;

        byte[] b0 = new byte[BLOCK];
        // In the flags byte, bit 6 marks associated data, bits 3-5 hold the tag code and bits 0-2
        // hold L - 1. For the SMB3 profile with associated data this is 0x40 | 7 << 3 | 3 = 0x7B.
        b0[0] = (byte) ((hasAad ? 0x40 : 0)
                | (((tagLength - 2) / 2) << 3)
                | (L - 1));
        System.arraycopy(nonce, 0, b0, 1, nonceLength);
        // The message length goes into the last L bytes of B0, big-endian. It is shifted as a long,
        // since an int shift by 32 or more would wrap and repeat the low bytes when L > 4.
        for (int i = 0; i < L; i++) {
            b0[BLOCK - 1 - i] = (byte) ((long) len >>> (8 * i));
        }

        // X1 = E(B0) starts the CBC chain.
        byte[] x = aes.doFinal(b0);

        if (hasAad) {
            // The associated data is covered by integrity but not encrypted.
            byte[] header = encodeAadLength(aad.length);
            byte[] block = new byte[BLOCK];
            int fill = 0;
            for (int i = 0; i < header.length; i++) {
                block[fill++] = header[i];
            }
            for (int i = 0; i < aad.length; i++) {
                // A block is flushed only when another byte needs room, so a block that ends
                // exactly full is left for the check after the loop.
                if (fill == BLOCK) {
                    x = macBlock(aes, x, block, 0);
                    Arrays.fill(block, (byte) 0);
                    fill = 0;
                }
                block[fill++] = aad[i];
            }
            if (fill > 0) {
                Arrays.fill(block, fill, BLOCK, (byte) 0);
                x = macBlock(aes, x, block, 0);
            }
        }

        // Whole message blocks are MACed straight from the caller's array at off, with no copy.
        int full = len / BLOCK;
        for (int i = 0; i < full; i++) {
            x = macBlock(aes, x, message, off + i * BLOCK);
        }
        int tail = len - full * BLOCK;
        if (tail > 0) {
            byte[] block = new byte[BLOCK];           // already zero-padded
            System.arraycopy(message, off + full * BLOCK, block, 0, tail);
            x = macBlock(aes, x, block, 0);
        }
        // The chain value is truncated to tagLength before masking; maskTag only touches those
        // bytes.
        return Arrays.copyOf(x, tagLength);
    }

    /**
     * One CBC step XORs the chain value with 16 bytes of src from srcOff and encrypts the result;
     * the caller must ensure those 16 bytes exist.
     */
    private static byte[] macBlock(Cipher aes, byte[] x, byte[] src, int srcOff)
            throws GeneralSecurityException {
        byte[] y = new byte[BLOCK];
        for (int i = 0; i < BLOCK; i++) {
            y[i] = (byte) (x[i] ^ src[srcOff + i]);
        }
        return aes.doFinal(y);
    }

    private static byte[] encodeAadLength(int aadLength) {
        // Lengths below 0xFF00 use two big-endian bytes; longer ones use the FF FE marker then
        // four bytes, so 65280 bytes takes the six-byte form.
        if (aadLength < 0x0000FF00) {
            return new byte[] { (byte) (aadLength >>> 8), (byte) aadLength };
        }
        return new byte[] {
                (byte) 0xFF, (byte) 0xFE,
                (byte) (aadLength >>> 24), (byte) (aadLength >>> 16),
                (byte) (aadLength >>> 8), (byte) aadLength
        };
    }

    private void maskTag(Cipher aes, byte[] nonce, byte[] tag) throws GeneralSecurityException {
        // S0 is the keystream block for counter 0, which ctr never produces, so the mask is not
        // reused as keystream.
        byte[] s0 = aes.doFinal(counterBlock(nonce, 0));
        for (int i = 0; i < tagLength; i++) {
            tag[i] ^= s0[i];
        }
    }

    private void ctr(Cipher aes, byte[] nonce, byte[] in, int inOff, int len, byte[] out)
            throws GeneralSecurityException {
        int done = 0;
        // The counter starts at 1 and is a long so counterBlock can fill up to 8 counter bytes. A
        // 40-byte input uses counters 1, 2 and 3, the last for only 8 bytes.
        long counter = 1;
        while (done < len) {
            byte[] s = aes.doFinal(counterBlock(nonce, counter));
            // The final block may be partial; its unused keystream bytes are dropped.
            int n = Math.min(BLOCK, len - done);
            for (int i = 0; i < n; i++) {
                out[done + i] = (byte) (in[inOff + done + i] ^ s[i]);
            }
            done += n;
            counter++;
        }
    }

    private byte[] counterBlock(byte[] nonce, long counter) {
        int L = 15 - nonceLength;
        byte[] block = new byte[BLOCK];
        // Counter blocks carry only L - 1 in the flags byte, with zero tag bits, and tagLength of
        // at least 4 makes those bits nonzero in B0, so the two never coincide.
        block[0] = (byte) (L - 1);
        System.arraycopy(nonce, 0, block, 1, nonceLength);
        // The counter fills the last L bytes, big-endian.
        for (int i = 0; i < L; i++) {
            block[BLOCK - 1 - i] = (byte) (counter >>> (8 * i));
        }
        return block;
    }
}
