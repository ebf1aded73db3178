/*
 * Provides hashing, HMAC, random bytes and constant-time comparison over the JCA, where a
 * multi-part input is processed as the concatenation of its non-empty parts. The HMAC and digest
 * helpers create a fresh engine per call and turn a missing algorithm into an unchecked exception.
 * Random draws share one SecureRandom.
 */
package net.garnolia.client.crypto;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Thin, dependency-free primitives the rest of this module is built from.
 *
 * <p>Every method is a one-liner over a JCA algorithm, and each one returns
 * a fresh array.
 */
public final class Crypto {

    private static final SecureRandom RANDOM = new SecureRandom();

    private Crypto() {
    }

    /** HMAC-MD5. */
    public static byte[] hmacMd5(byte[] key, byte[]... data) {
        return hmac("HmacMD5", key, data);
    }

    /** HMAC-SHA-256. */
    public static byte[] hmacSha256(byte[] key, byte[]... data) {
        return hmac("HmacSHA256", key, data);
    }

    /** MD5. */
    public static byte[] md5(byte[]... data) {
        return digest("MD5", data);
    }

    /** SHA-256. */
    public static byte[] sha256(byte[]... data) {
        return digest("SHA-256", data);
    }

    /** SHA-512. */
    public static byte[] sha512(byte[]... data) {
        return digest("SHA-512", data);
    }

    /** Fresh random bytes. */
    public static byte[] random(int n) {
        byte[] out = new byte[n];
        // n = 0 gives an empty array, and a negative n fails at allocation.
        RANDOM.nextBytes(out);
        return out;
    }

    /**
     * Compare two byte arrays without leaking how many leading bytes match.
     */
    public static boolean constantTimeEquals(byte[] a, byte[] b) {
        if (a == null || b == null) {
            // Two nulls compare equal; a single null does not.
            return a == b;
        }
        if (a.length != b.length) {
            return false;
        }
        // The lengths are equal here, so the ranged form covers every byte.
        return constantTimeEquals(a, 0, b, 0, a.length);
    }

    /** As {@link #constantTimeEquals(byte[], byte[])} but over sub-ranges. */
    public static boolean constantTimeEquals(byte[] a, int aOff, byte[] b, int bOff, int len) {
        if (a == null || b == null) {
            return false;
        }
        // Null arrays and out-of-range slices report false instead of throwing.
        if (aOff < 0 || bOff < 0 || len < 0
                || aOff + len > a.length || bOff + len > b.length) {
            return false;
        }
        int diff = 0;
        // The loop always runs len times and ORs each XOR into diff, so timing does not depend on
        // where the first difference lies. Sign extension to int leaves an XOR of zero only for
        // equal bytes.
        for (int i = 0; i < len; i++) {
            diff |= a[aOff + i] ^ b[bOff + i];
        }
        return diff == 0;
    }

    private static byte[] hmac(String algorithm, byte[] key, byte[][] data) {
        try {
            Mac mac = Mac.getInstance(algorithm);
            // The key check runs after getInstance, and its IllegalArgumentException is not caught
            // below, so it reaches the caller unchanged.
            if (key == null || key.length == 0) {
                throw new IllegalArgumentException(algorithm + " requires a non-empty key");
            }
            mac.init(new SecretKeySpec(key, algorithm));
            for (byte[] part : data) {
                // Because null and empty parts are skipped, hmac(k, a, b) equals the MAC over a
                // followed by b, with null treated as empty.
                if (part != null && part.length > 0) {
                    mac.update(part);
                }
            }
            return mac.doFinal();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(algorithm + " unavailable", e);
        }
    }

    private static byte[] digest(String algorithm, byte[][] data) {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            for (byte[] part : data) {
                if (part != null && part.length > 0) {
                    md.update(part);
                }
            }
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(algorithm + " unavailable", e);
        }
    }
}
