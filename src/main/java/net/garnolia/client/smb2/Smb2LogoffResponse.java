package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/**
 * LOGOFF Response.
 *
 * <p>The Response Body 4 bytes in total = StructureSize + 2-Bytes unused Reserved
 *
 * @see Smb2LogoffRequest
 */
public final class Smb2LogoffResponse extends Smb2Response
{
    public static final int STRUCTURE_SIZE = 4;

    public Smb2LogoffResponse()
    {
        super(Smb2Command.LOGOFF);
    }

    @Override
    public void decodeBody(Buf b)
    {
        expectStructureSize(b, STRUCTURE_SIZE, "LOGOFF response");
        // The body is fully read after this, and there are no fields to keep.
        b.skip(2); // Reserved
    }

    @Override
    public void encodeBody(Buf b)
    {
        // This is the same 4-byte body as the request: the size, then a zero Reserved.
        b.writeShort(STRUCTURE_SIZE);
        b.writeShort(0); // Reserved
    }
}
