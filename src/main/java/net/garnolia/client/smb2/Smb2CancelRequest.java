package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/**
 * SMB2/3 CANCEL request.
 * <p>
 * A CANCEL names the command to cancel only through its header, so it carries a four-byte body.
 */
public final class Smb2CancelRequest extends Smb2Request {

    public static final int STRUCTURE_SIZE = 4;

    public Smb2CancelRequest() {
        super(Smb2Command.CANCEL);
    }

    @Override
    public void encodeBody(Buf b) {
        // StructureSize 4 counts the whole body: this field plus two reserved bytes.
        b.writeShort(STRUCTURE_SIZE);
        b.writeShort(0); // Reserved
    }

    @Override
    public void decodeBody(Buf b) {
        expectStructureSize(b, STRUCTURE_SIZE, "CANCEL request");
        b.skip(2); // Reserved
    }

    /** A cancel consumes no credits. */
    @Override
    public int creditCharge() {
        return 0;
    }

    /** A cancel gets no response. */
    @Override
    public Smb2Response createResponse() {
        return null;
    }
}
