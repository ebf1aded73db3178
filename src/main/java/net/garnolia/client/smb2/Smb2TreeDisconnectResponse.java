/*
 * Encodes and decodes the TREE_DISCONNECT response body: StructureSize, checked on decode, then
 * two Reserved bytes that are skipped on read and written as zero.
 */
package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** TREE_DISCONNECT response (MS-SMB2 2.2.12): a bare 4-byte structure echo. */
public final class Smb2TreeDisconnectResponse extends Smb2Response {

    public static final int STRUCTURE_SIZE = 4;

    public Smb2TreeDisconnectResponse() {
        super(Smb2Command.TREE_DISCONNECT);
    }

    @Override public void decodeBody(Buf b) {
        expectStructureSize(b, STRUCTURE_SIZE, "TREE_DISCONNECT response");
        // Skipping moves the read position past the whole 4-byte body.
        b.skip(2);                  // Reserved
    }

    @Override public void encodeBody(Buf b) {
        b.writeShort(STRUCTURE_SIZE);
        b.writeShort(0);            // Reserved
    }
}
