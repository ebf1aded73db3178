/*
 * Signals that the target name already exists; forStatus creates it for OBJECT_NAME_COLLISION.
 */
package net.garnolia.client;

public class SmbFileExistsException extends SmbException {

    private static final long serialVersionUID = 1L;

    public SmbFileExistsException(int status, String message) {
        super(status, message);
    }

    public SmbFileExistsException(String message) {
        super(message);
    }
}
