/*
 * Signals that a directory still has entries; forStatus creates it for DIRECTORY_NOT_EMPTY.
 */
package net.garnolia.client;

public class SmbNotEmptyException extends SmbException {

    private static final long serialVersionUID = 1L;

    public SmbNotEmptyException(int status, String message) {
        super(status, message);
    }

    public SmbNotEmptyException(String message) {
        super(message);
    }
}
