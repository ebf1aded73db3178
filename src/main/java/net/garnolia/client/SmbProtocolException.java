/*
 * Signals a reply that breaks the protocol, such as a write acknowledged as more bytes than
 * SmbOutputStream requested.
 */
package net.garnolia.client;

public class SmbProtocolException extends SmbException {
  private static final long serialVersionUID = 1L;

  public SmbProtocolException(String message) { super(message); }

  public SmbProtocolException(String message, Throwable cause) { super(message, cause); }

  /** @param status the NT status code */
  public SmbProtocolException(int status, String operation) { super(status, operation); }
}
