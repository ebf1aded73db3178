package net.garnolia.client;

/**
 * The share mode requested on open (or delete) is incompatible with sharing modes already granted
 * to other handles on the file; it may become available once those handles close.
 */
public class SmbSharingViolationException extends SmbException {
  private static final long serialVersionUID = 1L;

  /**
   * Built from the NT status and the open or delete operation that the server refused.
   */
  public SmbSharingViolationException(int status, String operation) { super(status, operation); }

  public SmbSharingViolationException(String message) { super(message); }
}
