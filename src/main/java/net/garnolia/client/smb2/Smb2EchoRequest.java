package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/**
 * SMB2 ECHO Request (MS-SMB2 2.2.28).
 *
 * <pre>
 *   Offset  Size  Field
 *    0       2    StructureSize (4)
 *    2       2    Reserved
 * </pre>
 *
 * The entire body is just the 4-byte fixed part.
 */
public final class Smb2EchoRequest extends Smb2Request {

    public static final int STRUCTURE_SIZE = 4;

    public Smb2EchoRequest() {
        super(Smb2Command.ECHO);
    }

    @Override
    public void encodeBody(Buf b) {
        // StructureSize 4 covers the whole body, so nothing follows the Reserved field.
        b.writeShort(STRUCTURE_SIZE);
        b.writeShort(0); // Reserved
    }

    @Override
    public void decodeBody(Buf b) {
        expectStructureSize(b, STRUCTURE_SIZE, "ECHO request");
        b.skip(2); // Reserved
    }

    @Override
    public Smb2Response createResponse() {
        // ECHO replies are decoded with the ECHO response layout.
        return new Smb2EchoResponse();
    }
}
