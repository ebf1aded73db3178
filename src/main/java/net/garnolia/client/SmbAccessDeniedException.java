package net.garnolia.client;

/** Thrown when the server denies access. */
public class SmbAccessDeniedException extends SmbException {
    /**
     * Keeps the server's status code along with the message.
     */
    private static final long serialVersionUID = 1L;
    public SmbAccessDeniedException(int status, String message) { super(status, message); }
    public SmbAccessDeniedException(String m) { super(m); }
}
