package net.garnolia.client.smb2;

/**
 * Thrown when wire bytes cannot be decoded as a well-formed SMB2 PDU — bad
 * protocol id, wrong {@code StructureSize}, or a field that points outside
 * the packet.
 */
public class Smb2DecodeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so every decode path can throw it without declaring it.
     */
    public Smb2DecodeException(String message) {
        super(message);
    }

    public Smb2DecodeException(String message, Throwable cause) {
        super(message, cause);
    }
}
