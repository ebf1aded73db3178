package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/**
 * A client-to-server SMB2 message (MS-SMB2 2.2). Subclasses supply the body.
 * {@link #creditCharge()} advertises large-file I/O so the credit-aware sender can pace
 * against the server window.
 */
public abstract class Smb2Request extends Smb2Message {

    protected Smb2Request(int command) {
        super(new Smb2Header(command));
    }

    /** Encode this request's body (after the header) into {@code b}. */
    public abstract void encodeBody(Buf b);

    /** Decode this request's body (after the header) from {@code b}. */
    public abstract void decodeBody(Buf b);

    /** A fresh response object of the matching type. */
    public abstract Smb2Response createResponse();

    /**
     * Credits this request charges (MS-SMB2 2.2.1.1). Data-transfer requests override this;
     * everything else is 1.
     */
    public int creditCharge() {
        // The minimum charge, used for control requests that move no bulk data.
        return 1;
    }

    /**
     * A capacity estimate for the encoded message - header plus body plus the largest
     * inline variable payload - so {@link #encode()} allocates a buffer large enough for
     * whatever {@link #encodeBody} writes. Subclasses with variable-length payloads
     * override this; control messages fit in the default.
     */
    public int suggestedBufferSize() {
        // Fixed-size requests stay well under this, and encode() never allocates less than 128.
        return 512;
    }

    /**
     * Whether this request targets a DFS path. Defaults to {@code false}.
     */
    public boolean isDfsOperation() {
        return false;
    }

    /** Encode header + body into a fresh, array-backed buffer ready for sending/signing. */
    public final Buf encode() {
        // allocate a buffer big enough for this message, so a large body is not truncated
        Buf b = new Buf(Math.max(128, suggestedBufferSize()));
        // The header goes first into a fresh buffer. Offsets that subclasses patch from
        // b.position() are then measured from the header start, as the protocol requires.
        header.encode(b);
        encodeBody(b);
        return b;
    }

    /**
     * The credits a data transfer of {@code payloadBytes} charges (MS-SMB2 2.2.1.1): one
     * credit per 64 KiB unit of payload, and exactly 1 for a zero-length payload.
     */
    protected static int creditsFor(long payloadBytes) {
        // Integer ceiling: 1 byte gives 1, 65536 gives 1, 65537 gives 2, and 0 or a negative value
        // gives 1.
        return payloadBytes <= 0 ? 1 : (int) ((payloadBytes - 1) / 65536 + 1);
    }
}
