/*
 * An SmbException subtype, built from a status code and operation or from a message alone.
 */
package net.garnolia.client;

public class SmbShareNotFoundException extends SmbException {
  private static final long serialVersionUID = 1L;

  public SmbShareNotFoundException(int status, String operation) { super(status, operation); }

  public SmbShareNotFoundException(String message) { super(message); }
}
