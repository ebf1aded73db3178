package net.garnolia.client;

/**
 * The server reported that the session is unusable: unknown, expired, or already torn down.
 * A new session must be established.
 */
public class SmbSessionExpiredException extends SmbException {
  private static final long serialVersionUID = 1L;

  /**
   * Built from the NT status and the operation whose reply reported it.
   */
  public SmbSessionExpiredException(int status, String operation) { super(status, operation); }

  public SmbSessionExpiredException(String message) { super(message); }
}
