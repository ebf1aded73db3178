/*
 * Reads and writes the four-byte ECHO response body: the structure size, checked on decode,
 * followed by two reserved bytes that are skipped on read and zeroed on write.
 */
package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/**
 * SMB2 ECHO Response (MS-SMB2 2.2.29): StructureSize=4 + Reserved.
 */
public final class Smb2EchoResponse extends Smb2Response {

    public static final int STRUCTURE_SIZE = 4;

    public Smb2EchoResponse() {
        super(Smb2Command.ECHO);
    }

    @Override
    public void decodeBody(Buf b) {
        expectStructureSize(b, STRUCTURE_SIZE, "ECHO response");
        b.skip(2); // Reserved
    }

    @Override
    public void encodeBody(Buf b) {
        // Writing STRUCTURE_SIZE here keeps encoded responses acceptable to decodeBody's own size
        // check.
        b.writeShort(STRUCTURE_SIZE);
        b.writeShort(0); // Reserved
    }
}
