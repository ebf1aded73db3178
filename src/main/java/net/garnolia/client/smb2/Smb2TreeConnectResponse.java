package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/**
 * TREE_CONNECT response (MS-SMB2 2.2.10): share type / flags / capabilities / maximal
 * access for the connected share.
 */
public final class Smb2TreeConnectResponse extends Smb2Response {

    public static final int STRUCTURE_SIZE = 16;

    /** ShareType: {@code 0x01} disk, {@code 0x02} pipe, {@code 0x03} print. */
    public int shareType;
    public int shareFlags;
    public int capabilities;
    public int maximalAccess;

    public Smb2TreeConnectResponse() {
        super(Smb2Command.TREE_CONNECT);
    }

    @Override
    public void decodeBody(Buf b) {
        expectStructureSize(b, STRUCTURE_SIZE, "TREE_CONNECT response");
        shareType = b.readUByte();
        b.skip(1);                  // Reserved
        // The body is 2 + 1 + 1 + 4 + 4 + 4 = 16 bytes, matching StructureSize.
        shareFlags = b.readInt();
        capabilities = b.readInt();
        maximalAccess = b.readInt();
    }

    @Override
    public void encodeBody(Buf b) {
        b.writeShort(STRUCTURE_SIZE);
        b.writeByte(shareType);
        b.writeByte(0);             // Reserved
        b.writeInt(shareFlags);
        b.writeInt(capabilities);
        b.writeInt(maximalAccess);
    }

    /**
     * A share type outside 1 to 3 makes all three of these false.
     */
    public boolean isDisk()  { return shareType == 0x1; }
    public boolean isPipe()  { return shareType == 0x2; }
    public boolean isPrint() { return shareType == 0x3; }

    /** Whether the server reported the share as a DFS share/root ({@code SHARE_FLAG_DFS = 0x01},
     * {@code SHARE_FLAG_DFS_ROOT = 0x02}) or with the DFS capability ({@code 0x8}). */
    public boolean isDfs() { return (shareFlags & 0x00000003) != 0 || (capabilities & 0x8) != 0; }

    /** {@code SHARE_FLAG_ENCRYPT_DATA = 0x8000}: the tree requires encryption. */
    public boolean encryptData() { return (shareFlags & 0x00008000) != 0; }

    /** {@code SHARE_CAP_CONTINUOUS_AVAILABILITY = 0x10}: a continuously available share. */
    public boolean isContinuouslyAvailable() { return (capabilities & 0x00000010) != 0; }
}
