package net.garnolia.client.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The SP 800-108 counter-mode KDF that derives SMB 3.x session keys:
 *
 * <pre>  K(i) = PRF(Key, [i]32 || Label || 0x00 || Context || [L]32)</pre>
 *
 * with {@code PRF = HMAC-SHA-256} and {@code L} the output length in bits.
 * As one MAC block is 256 bits, requesting more than 32 bytes simply takes
 * further counter values.
 */
public final class Kdf {

    /** HMAC-SHA-256 output block size, in bytes. */
    private static final int PRF_OUTPUT = 32;

    private Kdf() {
    }

    /**
     * @param key    the KDF key
     * @param label  the label (see {@link #label(String)})
     * @param context the per-use context; {@code null} is the empty string
     * @param outBytes requested output length; may exceed one PRF block
     */
    public static byte[] derive(byte[] key, byte[] label, byte[] context, int outBytes) {
        if (key == null || key.length == 0) {
            throw new IllegalArgumentException("empty KDF key");
        }
        if (outBytes <= 0) {
            throw new IllegalArgumentException("outBytes must be positive");
        }
        byte[] safeLabel = label == null ? new byte[0] : label;
        byte[] safeContext = context == null ? new byte[0] : context;
        // L is given in bits; for example, 16 bytes becomes 128, encoded as 00 00 00 80.
        byte[] lengthInBits = be32(outBytes * 8);

        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));

            byte[] out = new byte[outBytes];
            int produced = 0;
            // The counter starts at 1. Asking for 48 bytes uses i = 1 and 2, taking 32 bytes and
            // then 16.
            for (int i = 1; produced < outBytes; i++) {
                mac.reset();
                mac.update(be32(i));
                mac.update(safeLabel);
                // This is the separator after the label. Labels built by label() already end in a
                // zero, so two zero bytes appear in a row.
                mac.update((byte) 0x00);
                mac.update(safeContext);
                mac.update(lengthInBits);
                byte[] block = mac.doFinal();
                int n = Math.min(PRF_OUTPUT, outBytes - produced);
                System.arraycopy(block, 0, out, produced, n);
                // Each PRF block is wiped once its bytes have been copied out.
                Arrays.fill(block, (byte) 0);
                produced += n;
            }
            return out;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HmacSHA256 unavailable", e);
        }
    }

    /** Labels are ASCII plus a zero terminator. */
    public static byte[] label(String text) {
        // US-ASCII encoding replaces characters it cannot map with '?'.
        byte[] ascii = text.getBytes(StandardCharsets.US_ASCII);
        // The extra last byte stays zero and acts as the terminator; "ab" becomes 61 62 00.
        byte[] out = new byte[ascii.length + 1];
        System.arraycopy(ascii, 0, out, 0, ascii.length);
        return out;
    }

    private static byte[] be32(int v) {
        return new byte[] {
                (byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v
        };
    }
}
