/*
 * An SmbException subtype carrying only a message, with no status code.
 */
package net.garnolia.client;

public class SmbTimeoutException extends SmbException {
  private static final long serialVersionUID = 1L;

  public SmbTimeoutException(String message) { super(message); }
}
