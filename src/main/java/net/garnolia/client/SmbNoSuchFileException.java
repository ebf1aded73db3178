/*
 * Signals a missing file or path; forStatus maps the not-found statuses and DELETE_PENDING here.
 */
package net.garnolia.client;

public class SmbNoSuchFileException extends SmbException {

    private static final long serialVersionUID = 1L;

    public SmbNoSuchFileException(int status, String message) {
        super(status, message);
    }

    public SmbNoSuchFileException(String message) {
        super(message);
    }
}
