package net.garnolia.client.smb2;

import java.nio.charset.StandardCharsets;

import net.garnolia.client.util.Buf;

/**
 * TREE_CONNECT request (MS-SMB2 2.2.9): a UNC path {@code \\server\share}.
 */
public final class Smb2TreeConnectRequest extends Smb2Request {

    public static final int STRUCTURE_SIZE = 9;

    /** Flags (SMB 3.1.1); 0 for a plain connect. */
    public int flags;

    /** The share path, e.g. {@code \\server\share}. */
    public String path;

    public Smb2TreeConnectRequest() {
        super(Smb2Command.TREE_CONNECT);
    }

    public Smb2TreeConnectRequest(String path) {
        this();
        this.path = path;
    }

    @Override
    public void encodeBody(Buf b) {
        // An empty path is rejected, just as decodeBody rejects PathLength 0.
        if (path == null || path.isEmpty())
            throw new IllegalStateException("TREE_CONNECT requires a share path");
        // StandardCharsets.UTF_16LE writes no byte-order mark, so the bytes are exactly the path.
        byte[] unc = path.getBytes(StandardCharsets.UTF_16LE);
        b.writeShort(STRUCTURE_SIZE);
        b.writeShort(flags);
        // The fixed part is 8 bytes, so with the header at 0 the path starts at 64 + 8 = 72.
        int offPos = b.position();
        b.writeShort(0);            // PathOffset (patched)
        // This is a count of bytes, not characters: a 12-character path gives 24.
        b.writeShort(unc.length);   // PathLength (bytes)
        // the path follows the fixed part directly
        b.writeShortAt(offPos, b.position());
        b.writeBytes(unc);
    }

    @Override
    public void decodeBody(Buf b) {
        expectStructureSize(b, STRUCTURE_SIZE, "TREE_CONNECT request");
        flags = b.readUShort();                 // Flags (SMB 3.1.1), then PathOffset / PathLength
        int pathOff = b.readUShort();
        int pathLen = b.readUShort();
        // PathLength is unsigned, so this rejects only 0.
        if (pathLen <= 0) throw new Smb2DecodeException("TREE_CONNECT request carries no share path");
        // the path must lie past the header and inside the PDU
        if (pathOff < Smb2Header.SIZE || (long) pathOff + pathLen > b.limit())
            throw new Smb2DecodeException("TREE_CONNECT request path at offset "
                    + pathOff + " length " + pathLen + " lies outside the " + b.limit() + "-byte PDU");
        b.position(pathOff);
        path = b.readUnicode(pathLen);
    }

    /**
     * The header and request structure fit a default buffer, but the share path is unbounded
     * and PathLength counts UTF-16 bytes (2 per char). Reserve the path's length plus a margin,
     * with the default as the floor.
     */
    @Override
    public int suggestedBufferSize() {
        int chars = path == null ? 0 : path.length();
        // String.length counts UTF-16 code units, so 2 * chars equals the encoded byte count. For
        // example, 20 characters give 64 + 9 + 40 + 8 = 121, raised to 256.
        int raw = Smb2Header.SIZE + STRUCTURE_SIZE + 2 * chars + 8;   // path bytes + margin
        return Math.max(256, raw);
    }

    @Override public Smb2Response createResponse() { return new Smb2TreeConnectResponse(); }
}
