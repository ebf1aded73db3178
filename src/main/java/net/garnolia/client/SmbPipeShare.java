package net.garnolia.client;

import java.io.IOException;
import java.util.Locale;

import net.garnolia.client.smb2.NtCreate;
import net.garnolia.client.smb2.Smb2CreateRequest;
import net.garnolia.client.smb2.Smb2CreateResponse;

/**
 * A tree on which named pipes are opened by name, relative to the share.
 */
public final class SmbPipeShare extends SmbShare {

  /** SYNCHRONIZE | FILE_WRITE_ATTRIBUTES | FILE_READ_ATTRIBUTES | WRITE_DATA | READ_DATA. */
  private static final int PIPE_ACCESS = 0x00100183;

  SmbPipeShare(SmbSession session, String shareName, int treeId, boolean encryptTree, boolean dfsTree) {
    super(session, shareName, treeId, encryptTree, dfsTree);
  }

  /**
   * Open a named pipe on this share. Leading separators and a leading {@code PIPE\} in
   * {@code pipeName} are stripped; {@code /} is accepted in place of {@code \}.
   *
   * @param pipeName the pipe name, e.g. {@code svcctl}; never {@code null} or empty
   * @return the opened pipe
   * @throws IOException if the pipe cannot be opened
   */
  public SmbNamedPipe openPipe(String pipeName) throws IOException {
    String rel = normalizePipeName(pipeName);
    Smb2CreateRequest req = new Smb2CreateRequest(rel, PIPE_ACCESS, NtCreate.FILE_ATTRIBUTE_NORMAL,
        NtCreate.FILE_SHARE_READ | NtCreate.FILE_SHARE_WRITE, NtCreate.FILE_OPEN, 0);
    Smb2CreateResponse resp = (Smb2CreateResponse) send(req, "CREATE " + unc(rel));
    return new SmbNamedPipe(this, rel, resp.fileId);
  }

  /** Strip leading slashes and a "PIPE\" directory so the result is the bare pipe name, e.g. {@code "svcctl"}. */
  private static String normalizePipeName(String pipeName) {
    if (pipeName == null || pipeName.isEmpty()) throw new IllegalArgumentException("pipe name is required");
    // Accept '/' as a separator: convert it before stripping so a leading '/' is removed too
    String s = pipeName.replace('/', '\\');
    while (s.startsWith("\\")) s = s.substring(1);                               // strip all leading separators
    // Case-insensitive, and only one prefix is removed. For example, "/pipe/svcctl" becomes
    // "\pipe\svcctl", then "pipe\svcctl", then "svcctl".
    if (s.toUpperCase(Locale.ROOT).startsWith("PIPE\\")) s = s.substring("PIPE\\".length());
    // Rejects names made only of separators or the prefix, such as "\PIPE\".
    if (s.isEmpty()) throw new IllegalArgumentException("pipe name is required: " + pipeName);
    return s;
  }
}
