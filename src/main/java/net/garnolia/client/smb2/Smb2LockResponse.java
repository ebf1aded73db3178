package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/**
 * LOCK Response, MS-SMB2 2.2.27. The lock response body is a 2-byte structure size and
 * a 2-byte {@code Reserved} field (4 bytes in all).
 *
 * @see Smb2LockRequest
 */
public final class Smb2LockResponse extends Smb2Response
{
    public static final int STRUCTURE_SIZE = 4;

    public Smb2LockResponse()
    {
        super(Smb2Command.LOCK);
    }

    @Override
    public void decodeBody(Buf b)
    {
        expectStructureSize(b, STRUCTURE_SIZE, "LOCK response");
        b.skip(2); // Reserved
    }

    @Override
    public void encodeBody(Buf b)
    {
        // These are the same 4 bytes decodeBody expects: the size, then a zero Reserved.
        b.writeShort(STRUCTURE_SIZE);
        b.writeShort(0); // Reserved
    }

    @Override
    public int suggestedBufferSize()
    {
        return Smb2Header.SIZE + STRUCTURE_SIZE;
    }
}
