package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/**
 * TREE_DISCONNECT request (MS-SMB2 2.2.11): a bare 4-byte structure header; the target
 * share is named by the header's {@code tid}.
 */
public final class Smb2TreeDisconnectRequest extends Smb2Request {

    public static final int STRUCTURE_SIZE = 4;

    public Smb2TreeDisconnectRequest() {
        super(Smb2Command.TREE_DISCONNECT);
    }

    @Override public void encodeBody(Buf b) {
        // A fixed 4-byte structure with no variable part, so no pad byte is written.
        b.writeShort(STRUCTURE_SIZE);
        b.writeShort(0);                // Reserved
    }

    @Override public void decodeBody(Buf b) {
        // The body is only StructureSize plus 2 reserved bytes; the share is taken from the
        // header.
        expectStructureSize(b, STRUCTURE_SIZE, "TREE_DISCONNECT request");
        b.skip(2);                      // Reserved
    }

    @Override public Smb2Response createResponse() { return new Smb2TreeDisconnectResponse(); }
}
