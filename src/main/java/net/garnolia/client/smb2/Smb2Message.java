package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/**
 * Shared base for anything with an {@link Smb2Header header} that crosses the wire as
 * part of a PDU, i.e. an {@link Smb2Request} or {@link Smb2Response}. It only knows what
 * every such message carries ({@link #header}) and the codec helpers both directions
 * use; encoding and decoding of the body live on the concrete subclass.
 *
 * @see Smb2Request
 * @see Smb2Response
 */
public abstract class Smb2Message
{
    public final Smb2Header header;

    protected Smb2Message(Smb2Header header)
    {
        // The header is fixed for the life of the message; only the body fields change.
        this.header = header;
    }

    /**
     * The raw bytes of this message.
     */
    public byte[] raw;

    /**
     * Reads the leading 2-byte {@code StructureSize} field that every MS-SMB2 message
     * body begins with and checks it against the value the caller expects, failing with
     * the body named in the message. Used by the concrete {@code decodeBody}
     * implementations which call this before reading the rest of their
     * (command-specific) body.
     *
     * @throws Smb2DecodeException if the field holds a different size
     */
    protected static void expectStructureSize(Buf b, int expected, String what)
    {
        // This is read unsigned and consumes the 2 bytes, so callers carry on at the next field. A
        // value above 32767 is compared as positive.
        int actual = b.readUShort();
        if (actual != expected)
            throw new Smb2DecodeException(what + ": expected StructureSize " + expected + " but got " + actual);
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + " " + header;
    }
}
