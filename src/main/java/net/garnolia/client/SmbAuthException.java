/*
 * Exception for failed authentication, built from a status code and message, a message alone, or a
 * message with a cause.
 */
package net.garnolia.client;

/** Authentication failure. */
public class SmbAuthException extends SmbException {
    private static final long serialVersionUID = 1L;
    public SmbAuthException(int status, String message) { super(status, message); }
    public SmbAuthException(String m) { super(m); }
    public SmbAuthException(String m, Throwable c) { super(m, c); }
}
