package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/**
 * LOGOFF Request.
 *
 * <p>The LOGOFF request body is just a StructureSize field plus a 2-byte Reserved unused
 * field (4 bytes total).
 *
 * @see Smb2LogoffResponse
 */
public final class Smb2LogoffRequest extends Smb2Request
{
    public static final int STRUCTURE_SIZE = 4;

    public Smb2LogoffRequest()
    {
        super(Smb2Command.LOGOFF);
    }

    @Override
    public void encodeBody(Buf b)
    {
        // StructureSize equals the whole body length, 4 bytes, and nothing follows Reserved.
        b.writeShort(STRUCTURE_SIZE);
        b.writeShort(0); // Reserved
    }

    @Override
    public void decodeBody(Buf b)
    {
        // This consumes all 4 body bytes; nothing is kept.
        expectStructureSize(b, STRUCTURE_SIZE, "LOGOFF request");
        b.skip(2); // Reserved
    }

    @Override
    public Smb2Response createResponse()
    {
        return new Smb2LogoffResponse();
    }
}
