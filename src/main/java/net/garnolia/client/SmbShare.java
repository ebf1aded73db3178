package net.garnolia.client;

import java.io.IOException;

import net.garnolia.client.smb2.Smb2Ioctl;
import net.garnolia.client.smb2.Smb2IoctlRequest;
import net.garnolia.client.smb2.Smb2IoctlResponse;
import net.garnolia.client.smb2.Smb2Request;
import net.garnolia.client.smb2.Smb2Response;
import net.garnolia.client.smb2.Smb2TreeDisconnectRequest;
import net.garnolia.client.util.SmbPaths;

/**
 * A connected share (tree), made by {@link SmbSession#connectShare}.
 */
public class SmbShare implements AutoCloseable {

    /** The FileId of an IOCTL that names no file. */
    public static final byte[] NO_FILE_ID = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

    protected final SmbSession session;
    private final String shareName;
    private final int treeId;
    /** Messages of this tree are encrypted even when the session's are not. */
    private final boolean encryptTree;
    private final boolean dfsTree;
    private volatile boolean closed;

    SmbShare(SmbSession session, String shareName, int treeId, boolean encryptTree, boolean dfsTree) {
        this.session = session;
        this.shareName = shareName;
        this.treeId = treeId;
        this.encryptTree = encryptTree;
        this.dfsTree = dfsTree;
    }

    /**
     * Sends {@code request} on this tree, with the tree and session ids filled in, and returns its
     * response. A failure status is thrown as {@link SmbException#forStatus}, named by
     * {@code operation}.
     */
    public Smb2Response send(Smb2Request request, String operation) throws IOException {
        request.header.treeId = treeId;
        return session.send(request, encryptTree, operation);
    }

    /** {@code \\server\share\path}. */
    public String unc(String path) {
        return SmbPaths.toUnc(session.connection().host(), shareName, path);
    }

    /** Sends an IOCTL or FSCTL and returns its output. */
    public byte[] ioctl(int ctlCode, byte[] fileId, byte[] input, int maxOutput, boolean isFsctl)
            throws IOException {
        Smb2IoctlResponse resp = (Smb2IoctlResponse) send(
                new Smb2IoctlRequest(ctlCode, fileId, input, maxOutput, isFsctl),
                Smb2Ioctl.name(ctlCode) + " on " + unc(""));
        return resp.output;
    }

    /** Sends TREE_DISCONNECT. */
    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        send(new Smb2TreeDisconnectRequest(), "TREE_DISCONNECT " + unc(""));
    }

    @Override
    public String toString() {
        return "SmbShare[" + unc("") + "]";
    }
}
