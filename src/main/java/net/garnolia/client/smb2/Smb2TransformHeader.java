package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/**
 * The SMB2 TRANSFORM_HEADER (MS-SMB2 2.2.41) – the clear-text envelope that wraps an
 * encrypted SMB2 message ({@code Protocol-ID 0xFD 'S' 'M' 'B'}).
 *
 * <pre>
 * ProtocolId(4) ‖ Signature(16) ‖ Nonce(16) ‖ OriginalMessageSize(4)
 *   ‖ Reserved(2) ‖ Flags/EncryptionAlgorithm(2) ‖ SessionId(8)   = 52 bytes
 * </pre>
 *
 * The {@link #signature} is the 16-byte AEAD authentication tag. {@link #nonce} holds the
 * 11-byte CCM nonce or the 12-byte GCM nonce, zero-padded to 16. The {@link #AAD_LENGTH}
 * bytes from {@link #AAD_OFFSET} (nonce through session id) are the AEAD associated data.
 */
public final class Smb2TransformHeader {

    /** Bytes on the wire. */
    public static final int SIZE = 52;
    /** The transform Protocol ID: the wire bytes {@code FD 'S' 'M' 'B'}, big-endian {@code 0xFD534D42}. */
    public static final int PROTOCOL_ID = 0xFD534D42;

    /** Offset of the 16-byte signature within the transform header. */
    public static final int SIGNATURE_OFFSET = 4;
    /** Offset of the associated data, just past the signature ({@code SIGNATURE_OFFSET + 16}). */
    public static final int AAD_OFFSET = 20;
    /** Length of the associated data: the rest of the transform header. */
    public static final int AAD_LENGTH = 32;

    /** The 16-byte nonce field; zero-padded to 16 on the wire. */
    public static final int NONCE_FIELD_SIZE = 16;
    /** Actual nonce length for AES-CCM. */
    public static final int CCM_NONCE_LENGTH = 11;
    /** Actual nonce length for AES-GCM. */
    public static final int GCM_NONCE_LENGTH = 12;

    /** {@code Flags/EncryptionAlgorithm} value {@code 0x0001} (encrypted). */
    public static final int FLAG_ENCRYPTED = 0x0001;

    /** 16-byte AEAD authentication tag. */
    public byte[] signature = new byte[16];
    /**
     * The nonce field, {@link #NONCE_FIELD_SIZE} bytes; the first {@link #CCM_NONCE_LENGTH}
     * (CCM) or {@link #GCM_NONCE_LENGTH} (GCM) bytes are the cipher nonce.
     */
    public byte[] nonce = new byte[16];
    /** OriginalMessageSize. */
    public int originalMessageSize;
    /** The flags field; {@link #FLAG_ENCRYPTED}. */
    public int flags = FLAG_ENCRYPTED;
    /** The session the encrypted message belongs to. */
    public long sessionId;

    /** Encode this transform header (52 bytes) into {@code b}. */
    public void encode(Buf b) {
        // The Protocol ID is written byte by byte, so the wire order is FD 'S' 'M' 'B' whatever
        // byte order writeInt uses.
        b.writeByte(0xFD).writeByte('S').writeByte('M').writeByte('B');
        b.writeBytes(signature, 0, 16);
        // The whole 16-byte field is written, zero padding included, so nonce must hold at least
        // 16 bytes.
        b.writeBytes(nonce, 0, NONCE_FIELD_SIZE);
        b.writeInt(originalMessageSize);
        b.writeShort(0);            // Reserved
        b.writeShort(flags);
        // The header ends at 52 bytes, which equals AAD_OFFSET 20 + AAD_LENGTH 32: nonce 16 + size
        // 4 + reserved 2 + flags 2 + session id 8.
        b.writeLong(sessionId);
    }

    /** Decode a transform header from {@code b} (positioned at its start), checking the Protocol ID. */
    public static Smb2TransformHeader decode(Buf b) {
        // Four unsigned byte reads keep the check independent of int byte order. Only the Protocol
        // ID is validated here.
        int p0 = b.readUByte(), p1 = b.readUByte(), p2 = b.readUByte(), p3 = b.readUByte();
        if (p0 != 0xFD || p1 != 'S' || p2 != 'M' || p3 != 'B')
            throw new Smb2DecodeException(String.format(
                    "not an SMB2 TRANSFORM_HEADER: %02X %02X %02X %02X", p0, p1, p2, p3));
        Smb2TransformHeader h = new Smb2TransformHeader();
        h.signature = b.readBytes(16);
        h.nonce = b.readBytes(NONCE_FIELD_SIZE);
        h.originalMessageSize = b.readInt();
        b.skip(2);                  // Reserved
        h.flags = b.readUShort();
        h.sessionId = b.readLong();
        return h;
    }

    /** {@code true} if {@code pdu} begins with the transform Protocol ID ({@code FD 'S' 'M' 'B'}). */
    public static boolean isTransformed(byte[] pdu) {
        // The length test comes first, so a short array gives false instead of throwing. The &
        // 0xFF is needed because Java bytes are signed and 0xFD reads as -3.
        return pdu.length >= 4
                && (pdu[0] & 0xFF) == 0xFD && pdu[1] == 'S' && pdu[2] == 'M' && pdu[3] == 'B';
    }
}
