package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/**
 * A server-to-client SMB2 message (MS-SMB2 2.2).
 */
public abstract class Smb2Response extends Smb2Message {

    protected Smb2Response(int command) {
        super(new Smb2Header(command));
    }

    /** Decode this response's body (after the header) from {@code b}. */
    public abstract void decodeBody(Buf b);

    /**
     * Encode the body into {@code b}, after the header has already been written.
     */
    public abstract void encodeBody(Buf b);

    /**
     * How large a buffer {@link #encodeBody} will fill - header, structure, and the inline
     * payload. Variable-length responses override it; the fixed-size responses fit the
     * default.
     */
    public int suggestedBufferSize() {
        // Big enough for the fixed-size responses; encode() never allocates less than 128.
        return 512;
    }

    /** Header + body in one self-contained, array-backed buffer. */
    public final Buf encode() {
        // see Smb2Request#encode: size the buffer to the payload
        Buf b = new Buf(Math.max(128, suggestedBufferSize()));
        // Header first, so body offsets patched from b.position() count from the header start.
        header.encode(b);
        encodeBody(b);
        return b;
    }

    /**
     * Whether the body should still be decoded for the non-success {@code status}. The
     * default decodes on no other status; response types whose body carries meaningful
     * content on a warning or intermediate status override this.
     */
    public boolean decodesOnStatus(int status) {
        // A false result here means the body fields keep their defaults for any non-success
        // status.
        return false;
    }

    /** The header's status code. */
    public final int status() {
        return header.status;
    }

    /** {@code true} for {@code STATUS_SUCCESS} only. */
    public final boolean isSuccess() {
        // A status that decodesOnStatus accepts, such as a warning, still gives false here.
        return header.status == NtStatus.SUCCESS;
    }
}
