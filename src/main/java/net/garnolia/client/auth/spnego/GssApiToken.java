package net.garnolia.client.auth.spnego;

import net.garnolia.client.util.Buf;

/**
 * RFC 2743 §3.1 — the generic GSS-API token framing. A GSS-API token is:
 *
 * <pre>
 *   [APPLICATION 0] {                 -- tag 0x60, definite length
 *       OBJECT IDENTIFIER mech,       -- which security mechanism follows (e.g. SPNEGO)
 *       <arbitrary inner token>       -- mechanism-specific, framed by its own DER (NegTokenInit …)
 *   }
 * </pre>
 *
 * SPNEGO ({@link SpnegoNegTokenInit#toGssToken()}) uses this as its outer wrapper.
 *
 * <p>Some mechanisms ship an inner token <em>without</em> the application wrapper. {@link #unwrap(byte[])}
 * accepts both; a token whose first octet is {@code 0x60} must parse as a clean application block or it
 * throws. {@link #wrap} always emits the wrapper.
 */
public final class GssApiToken {

    /** The {@code APPLICATION 0} (0x60) tag that opens every GSS-API token. */
    public static final int APPLICATION_TAG = 0x60;

    /** The mechanism OID, e.g. "1.3.6.1.5.5.2" (SPNEGO) or a Kerberos OID. {@code null} for an unwrapped
     *  token. */
    public final String mechanism;
    /** The mechanism-specific inner token. */
    public final byte[] innerToken;
    /** Whether this token carried the {@code APPLICATION 0} wrapper. */
    public final boolean applicationWrapped;

    /**
     * Stores the array as given without copying; unwrap passes it either a clone or bytes read out
     * of the application block.
     */
    private GssApiToken(String mechanism, byte[] innerToken, boolean applicationWrapped) {
        this.mechanism = mechanism;
        this.innerToken = innerToken;
        this.applicationWrapped = applicationWrapped;
    }

    /** Frames {@code innerToken} as {@code 0x60 <len> <mech-OID> <inner>}. */
    public static byte[] wrap(String mechanismOid, byte[] innerToken) {
        if (mechanismOid == null) {
            throw new IllegalArgumentException("no mechanism OID");
        }
        byte[] mechEncoding = Oids.encoded(mechanismOid);
        // A null inner token is framed as an empty one, so the result is the wrapper around the
        // OID alone.
        byte[] inner = innerToken == null ? new byte[0] : innerToken;

        Buf body = new Buf(mechEncoding.length + inner.length);
        body.writeBytes(mechEncoding).writeBytes(inner);
        return Der.element(APPLICATION_TAG, body.toBytes());
    }

    /**
     * Peels one GSS-API token off {@code token}. A buffer that does not start with
     * {@link #APPLICATION_TAG} is returned whole as an unwrapped inner token; otherwise the application
     * block is parsed and its mechanism OID and remaining bytes are extracted.
     */
    public static GssApiToken unwrap(byte[] token) {
        if (token == null || token.length == 0) {
            throw new Der.DerException("empty GSS-API token");
        }
        // Only the first octet decides. Any buffer starting with 0x60 goes down the
        // application-block parse, and a malformed one throws rather than falling back to the
        // unwrapped form.
        if ((token[0] & 0xFF) != APPLICATION_TAG) {
            // An unwrapped inner token was handed in. Keep it whole.
            return new GssApiToken(null, token.clone(), false);
        }

        // Looks wrapped. A DER error here is real corruption and throws.
        Der.Reader app = new Der.Reader(token).enter(APPLICATION_TAG);
        // The OID must come first inside the block. Whatever follows it, even nothing, becomes the
        // inner token.
        String mechanism = app.readOid();
        byte[] inner = app.readRemaining();
        return new GssApiToken(mechanism, inner, true);
    }

    /** Whether this token names the SPNEGO mechanism. */
    public boolean isSpnego() {
        // Called on the constant, so an unwrapped token's null mechanism gives false instead of
        // throwing.
        return Oids.SPNEGO.equals(mechanism);
    }

    @Override
    public String toString() {
        return "GssApiToken[" + (applicationWrapped ? Oids.name(mechanism) : "unwrapped")
                + ", " + innerToken.length + " bytes]";
    }
}
