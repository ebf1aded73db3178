/*
 * Wraps a FileId opened on a pipe share and routes every request through that share, so the tree
 * id, session and encryption all come from it. transact sends one FSCTL_PIPE_TRANSCEIVE that asks
 * for up to the connection's maxTransactSize bytes of reply. read fetches the rest of a reply with
 * READ at offset 0. close sends CLOSE for the FileId at most once.
 */
package net.garnolia.client;

import java.io.IOException;

import net.garnolia.client.smb2.Smb2CloseRequest;
import net.garnolia.client.smb2.Smb2Ioctl;
import net.garnolia.client.smb2.Smb2ReadRequest;
import net.garnolia.client.smb2.Smb2ReadResponse;

/**
 * An open named pipe, made by {@link SmbPipeShare#openPipe}. {@link #transact} writes a message
 * and reads the reply in one FSCTL_PIPE_TRANSCEIVE; a reply larger than the output buffer comes
 * back in part (STATUS_BUFFER_OVERFLOW), and the rest is read with {@link #read}.
 */
public final class SmbNamedPipe implements AutoCloseable {

    private final SmbPipeShare share;
    private final String name;
    private final byte[] fileId;
    /**
     * Set before CLOSE is sent, so a second close returns at once even when the first send threw.
     */
    private volatile boolean closed;

    SmbNamedPipe(SmbPipeShare share, String name, byte[] fileId) {
        this.share = share;
        this.name = name;
        this.fileId = fileId;
    }

    /** Writes {@code message} and returns the reply, or as much of it as the buffer holds. */
    public byte[] transact(byte[] message) throws IOException {
        // The reply may be up to maxTransactSize bytes, and true marks the control code as an
        // FSCTL rather than an IOCTL.
        return share.ioctl(Smb2Ioctl.FSCTL_PIPE_TRANSCEIVE, fileId, message,
                share.session.connection().maxTransactSize(), true);
    }

    /** Reads at most {@code max} bytes of the pipe's next message. */
    public byte[] read(int max) throws IOException {
        // The request never asks for more than the connection's maxReadSize. For example, max
        // 1,000,000 with a maxReadSize of 65,536 reads at most 65,536 bytes.
        int len = Math.min(max, share.session.connection().maxReadSize());
        Smb2ReadResponse resp = (Smb2ReadResponse) share.send(new Smb2ReadRequest(fileId, 0, len),
                "READ " + share.unc(name));
        return resp.data();
    }

    /** Closes the pipe. */
    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        share.send(new Smb2CloseRequest(fileId), "CLOSE " + share.unc(name));
    }

    @Override
    public String toString() {
        return "SmbNamedPipe[" + share.unc(name) + "]";
    }
}
