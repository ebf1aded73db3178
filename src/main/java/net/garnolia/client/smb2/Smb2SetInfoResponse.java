/*
 * Encodes and decodes the SET_INFO response, whose body is only the StructureSize field; decoding
 * checks that field and reads nothing more.
 */
package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/**
 * SET_INFO response (MS-SMB2 2.2.40): a fixed 2-byte structure ({@code StructureSize = 2}),
 * nothing else.
 */
public final class Smb2SetInfoResponse extends Smb2Response {

    public static final int STRUCTURE_SIZE = 2;

    public Smb2SetInfoResponse() {
        super(Smb2Command.SET_INFO);
    }

    @Override
    public void decodeBody(Buf b) {
        expectStructureSize(b, STRUCTURE_SIZE, "SET_INFO response");
    }

    @Override
    public void encodeBody(Buf b) {
        // No other field follows, so encoding ends here.
        b.writeShort(STRUCTURE_SIZE);
    }

    @Override public String toString() { return "SET_INFO response"; }
}
