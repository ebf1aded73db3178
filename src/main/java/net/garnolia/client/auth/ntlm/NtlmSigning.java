package net.garnolia.client.auth.ntlm;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import net.garnolia.client.crypto.Crypto;
import net.garnolia.client.crypto.Rc4;
import net.garnolia.client.util.Buf;

/**
 * NTLM message signing and sealing under an established session.
 *
 * <p><b>Scope.</b> This is the {@code EXTENDED_SESSIONSECURITY} form and nothing else. The
 * constructor refuses negotiation results without it rather than signing with the wrong key.
 *
 * <p><b>Sequence number.</b> It starts at 0 and is incremented by every {@link #sign} and
 * {@link #verify} call; it is written into each signature.
 *
 * <p><b>Keys.</b> Signing and sealing keys are {@code MD5(K, magic)} under the same exported
 * session key, with different magic strings per direction.
 * <ul>
 *   <li>{@code NTLMSSP_NEGOTIATE_128} &rarr; the sealing key uses all 16 bytes. Without it only
 *       the first 7 ({@code NTLMSSP_NEGOTIATE_56}) or 5 bytes are used.
 *   <li>{@code NTLMSSP_NEGOTIATE_KEY_EXCH}: the signature's checksum field is run through the
 *       seal stream (RC4).
 * </ul>
 */
public final class NtlmSigning {

    /** {@code Version + Checksum + SeqNum}. */
    public static final int SIGNATURE_SIZE = 16;

    /**
     * Written as the first four bytes of every signature.
     */
    public static final int SIGNATURE_VERSION = 1;

    /** The NUL is part of the magic. */
    private static final byte[] CLIENT_SIGN_MAGIC = magic("session key to client-to-server signing key magic constant");
    /**
     * Each direction has its own signing and sealing magic, so the two ends derive different keys.
     */
    private static final byte[] SERVER_SIGN_MAGIC = magic("session key to server-to-client signing key magic constant");
    private static final byte[] CLIENT_SEAL_MAGIC = magic("session key to client-to-server sealing key magic constant");
    private static final byte[] SERVER_SEAL_MAGIC = magic("session key to server-to-client sealing key magic constant");

    private final byte[] signKey;
    private final byte[] sealKey;
    private final boolean keyExchange;

    /** The keystream, held in one piece for the lifetime of this object. */
    private final Rc4 seal;

    /**
     * Shared by sign and verify; one instance serves one direction.
     */
    private int sequenceNumber;

    /**
     * @param negotiateFlags the negotiated flags
     * @param sessionKey the 16 byte exported session key
     * @param clientToServer {@code true} for a request we originate, {@code false} for one we verify
     */
    public NtlmSigning(int negotiateFlags, byte[] sessionKey, boolean clientToServer) {
        // Refused here so that no key is derived for a mode this class does not implement.
        if ((negotiateFlags & NtlmFlags.NTLMSSP_NEGOTIATE_EXTENDED_SESSIONSECURITY) == 0) {
            throw new IllegalArgumentException(
                    "NTLM signing without extended session security is not supported: "
                            + NtlmFlags.describe(negotiateFlags));
        }

        this.signKey = signingKey(sessionKey, clientToServer);
        this.sealKey = sealingKey(negotiateFlags, sessionKey, clientToServer);
        this.keyExchange = (negotiateFlags & NtlmFlags.NTLMSSP_NEGOTIATE_KEY_EXCH) != 0;
        // Keyed once; the RC4 state carries over between calls for as long as the object lives.
        this.seal = new Rc4(sealKey);
    }

    /** {@code MD5(exportedSessionKey, signing magic)} for the given direction. */
    public static byte[] signingKey(byte[] exportedSessionKey, boolean clientToServer) {
        requireKey(exportedSessionKey);
        return Crypto.md5(exportedSessionKey, clientToServer ? CLIENT_SIGN_MAGIC : SERVER_SIGN_MAGIC);
    }

    /**
     * The session key limited down to what was negotiated, then hashed with the sealing magic.
     *
     * <p>All three cases must be handled, not just 128/56: leaving one out would hand back all 16
     * bytes and seal with the wrong key.
     */
    public static byte[] sealingKey(int negotiateFlags, byte[] sessionKey, boolean clientToServer) {
        requireKey(sessionKey);
        byte[] base;
        if ((negotiateFlags & NtlmFlags.NTLMSSP_NEGOTIATE_128) != 0) {
            base = sessionKey;
        } else if ((negotiateFlags & NtlmFlags.NTLMSSP_NEGOTIATE_56) != 0) {
            // Without 128, 56 keeps the first 7 key bytes; with neither bit only 5 remain, and
            // each is then hashed to a 16-byte key.
            base = Arrays.copyOf(sessionKey, 7);
        } else {
            base = Arrays.copyOf(sessionKey, 5);
        }
        return Crypto.md5(base, clientToServer ? CLIENT_SEAL_MAGIC : SERVER_SEAL_MAGIC);
    }

    /**
     * Seal the next message.
     *
     * <p>It draws from the same stream as {@link #sign} under key exchange, so the two interleave into
     * one continuous keystream. Consequently both ends must agree on the order of their calls.
     */
    public byte[] seal(byte[] plain) {
        // Advances the shared keystream, so it changes what the next signature's checksum is XORed
        // with under key exchange.
        return seal.update(plain);
    }

    /** Sign {@code message}, returning the 16-byte signature, and advance the sequence number. */
    public byte[] sign(byte[] message) {
        return sign(message, 0, message.length);
    }

    public byte[] sign(byte[] message, int off, int len) {
        if (message == null || off < 0 || len < 0 || off + len > message.length) {
            throw new IndexOutOfBoundsException("off=" + off + " len=" + len);
        }

        // Encoded once and used both in the HMAC input and as the last 4 bytes of the signature,
        // so the two always agree.
        byte[] seq = new Buf(4).writeInt(sequenceNumber).toBytes();
        // Copied so the MAC covers only off..off+len.
        byte[] signed = Arrays.copyOfRange(message, off, off + len);

        // Checksum = HMAC-MD5(signingkey, SeqNum + Message)[0:8]
        byte[] checksum = Arrays.copyOf(Crypto.hmacMd5(signKey, seq, signed), 8);

        // With KEY_EXCH the checksum itself is RC4'd before it is transmitted.
        if (keyExchange) {
            // Encrypts in place and uses up 8 keystream bytes, the same stream seal() draws from.
            seal.update(checksum, 0, 8, checksum, 0);
        }

        Buf out = new Buf(SIGNATURE_SIZE);
        out.writeInt(SIGNATURE_VERSION);
        out.writeBytes(checksum);
        out.writeBytes(seq);

        // Incremented after use, so the first signature carries 0.
        sequenceNumber++;
        return out.toBytes();
    }

    /** Verify an incoming signature, advancing the sequence number either way. */
    public boolean verify(byte[] message, int off, int len, byte[] signature) {
        // Recomputing through sign advances the sequence number and, under key exchange, the
        // keystream even when the signature does not match.
        byte[] expected = sign(message, off, len);
        // Compares in constant time so timing does not reveal how many leading bytes matched.
        return Crypto.constantTimeEquals(expected, signature);
    }

    /** The next sequence number to be used. */
    public int sequenceNumber() {
        return sequenceNumber;
    }

    /**
     * Lets a caller put the counter back in step with the peer.
     */
    public void sequenceNumber(int value) {
        this.sequenceNumber = value;
    }

    /** A copy of the signing key. Never log it. */
    public byte[] signingKey() {
        return signKey.clone();
    }

    public byte[] sealingKey() {
        return sealKey.clone();
    }

    /**
     * Sign the SPNEGO {@code mechListMIC}.
     *
     * <p>Signed with the client-to-server key at sequence number 0, using a fresh instance.
     */
    public static byte[] mechListMic(int negotiateFlags, byte[] sessionKey, byte[] mechTypes) {
        // A fresh instance starts at sequence 0 with a fresh RC4 state, leaving every existing
        // instance's counter and stream untouched.
        return new NtlmSigning(negotiateFlags, sessionKey, true).sign(mechTypes);
    }

    private static void requireKey(byte[] key) {
        // Every derivation here needs exactly the 16-byte exported session key.
        if (key == null || key.length != 16) {
            throw new IllegalArgumentException("the exported session key must be 16 bytes");
        }
    }

    /** The magic as hashed, trailing NUL included. */
    private static byte[] magic(String s) {
        byte[] ascii = s.getBytes(StandardCharsets.US_ASCII);
        // copyOf pads with one zero byte, which supplies the trailing NUL.
        return Arrays.copyOf(ascii, ascii.length + 1);
    }
}
