/*
 * Computes AES-CMAC by deriving two subkeys from the encryption of a zero block. Every block
 * except the last is folded through a CBC chain that starts from zero. The last block is XORed
 * with the first subkey when it is full, or padded and XORed with the second. Each call builds its
 * own cipher and keeps no state.
 */
package net.garnolia.client.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-CMAC, built from {@code AES/ECB/NoPadding} so the module does not
 * depend on a provider offering CMAC directly.
 */
public final class AesCmac {

    private static final int BLOCK = 16;
    /** Rb, the field-reduction constant for GF(2^128). */
    private static final int RB = 0x87;

    private AesCmac() {}

    public static byte[] mac(byte[] key, byte[] data) {
        return mac(key, data, 0, data.length);
    }

    public static byte[] mac(byte[] key, byte[] data, int off, int len) {
        if (key == null) {
            throw new IllegalArgumentException("null CMAC key");
        }
        if (off < 0 || len < 0 || off + len > data.length) {
            throw new IndexOutOfBoundsException("off=" + off + " len=" + len + " cap=" + data.length);
        }
        try {
            Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));

            // K1 doubles E_K(0) in GF(2^128), and K2 doubles K1.
            byte[] k1 = shiftLeftXor(aes.doFinal(new byte[BLOCK]));
            byte[] k2 = shiftLeftXor(k1);

            // Block count, with an empty message still being one block.
            int n = (len + BLOCK - 1) / BLOCK;
            // An empty message counts as incomplete, so it is padded and masked with K2.
            boolean lastIsComplete = n != 0 && (len % BLOCK == 0);
            if (n == 0) {
                n = 1;
            }

            byte[] last = new byte[BLOCK];
            int lastOff = off + (n - 1) * BLOCK;
            if (lastIsComplete) {
                System.arraycopy(data, lastOff, last, 0, BLOCK);
                xorInto(last, k1);
            } else {
                // tail ranges over 0..15; for 17 bytes it is 1, so last holds one data byte, then
                // 0x80, then zeros.
                int tail = len - (n - 1) * BLOCK;
                System.arraycopy(data, lastOff, last, 0, tail);
                last[tail] = (byte) 0x80;          // the 10* padding
                xorInto(last, k2);
            }

            byte[] x = new byte[BLOCK];
            byte[] y = new byte[BLOCK];
            // All blocks but the last run through the chain straight from data; the masked last
            // block is applied after the loop.
            for (int i = 0; i < n - 1; i++) {
                for (int b = 0; b < BLOCK; b++) {
                    y[b] = (byte) (x[b] ^ data[off + i * BLOCK + b]);
                }
                x = aes.doFinal(y);
            }
            for (int b = 0; b < BLOCK; b++) {
                y[b] = (byte) (x[b] ^ last[b]);
            }
            return aes.doFinal(y);
        } catch (GeneralSecurityException e) {
            // Any GeneralSecurityException, including a key length AES rejects at init, surfaces
            // as an unchecked exception.
            throw new IllegalStateException("AES-CMAC unavailable", e);
        }
    }

    /** K1/K2 derivation: shift left by one bit and conditionally XOR Rb. */
    private static byte[] shiftLeftXor(byte[] in) {
        byte[] out = new byte[BLOCK];
        int carry = 0;
        // The walk starts at the low-order byte so each byte receives the top bit of the byte
        // after it as carry; the final carry is the top bit of byte 0.
        for (int i = BLOCK - 1; i >= 0; i--) {
            int v = (in[i] & 0xFF) << 1;
            out[i] = (byte) (v | carry);
            carry = (v >>> 8) & 1;
        }
        if (carry != 0) {
            // MSB of the block was set: fold Rb into the bottom byte.
            out[BLOCK - 1] ^= (byte) RB;
        }
        return out;
    }

    private static void xorInto(byte[] target, byte[] other) {
        for (int i = 0; i < BLOCK; i++) {
            target[i] ^= other[i];
        }
    }
}
