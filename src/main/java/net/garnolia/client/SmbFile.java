/*
 * Wraps one open FileId on a share and turns reads, writes, flushes and closes into SMB2 requests
 * sent through that share. Reads and writes come in two steps. startRead and startWrite submit the
 * request at once and return a Pending whose await later blocks for the answer and decodes it,
 * which lets the streams keep several requests in flight; read and write are the blocking forms.
 * Buffer sizes and pipeline depth are held to the connection's negotiated limits and the credits
 * at hand.
 */
package net.garnolia.client;

import java.io.IOException;

import net.garnolia.client.smb2.NtStatus;
import net.garnolia.client.smb2.Smb2CloseRequest;
import net.garnolia.client.smb2.Smb2FlushRequest;
import net.garnolia.client.smb2.Smb2ReadRequest;
import net.garnolia.client.smb2.Smb2ReadResponse;
import net.garnolia.client.smb2.Smb2WriteRequest;
import net.garnolia.client.smb2.Smb2WriteResponse;
import net.garnolia.client.util.SmbLog;

/**
 * An open file or directory, made by {@link SmbShare#open}. Reads and writes go to absolute
 * offsets; {@link SmbInputStream} and {@link SmbOutputStream} buffer and pipeline them. Other
 * requests on the open (LOCK, CHANGE_NOTIFY, QUERY_INFO, SET_INFO) are sent through
 * {@link SmbShare#send} with {@link #fileId()}.
 */
public final class SmbFile implements AutoCloseable {

    private static final SmbLog LOG = SmbLog.of(SmbFile.class);

    private final SmbShare share;
    private final String path;
    private final byte[] fileId;
    private volatile boolean closed;

    SmbFile(SmbShare share, String path, byte[] fileId) {
        this.share = share;
        this.path = path;
        this.fileId = fileId;
    }

    /** The 16-byte FileId of this open. */
    public byte[] fileId() {
        // Returned as a copy, so callers cannot change the id this open sends.
        return fileId.clone();
    }

    /**
     * Reads at most {@code len} bytes (and at most the max read size) at {@code offset}.
     *
     * @return the bytes read; 0 at the end of the file
     */
    public int read(long offset, byte[] dst, int off, int len) throws IOException {
        return startRead(offset, dst, off, len).await();
    }

    SmbInputStream.Source.Pending startRead(long offset, byte[] dst, int off, int len) throws IOException {
        // At most the max read size is asked for, so the caller may get fewer bytes than len and
        // must loop.
        int n = Math.min(len, connection().maxReadSize());
        SmbConnection.Call call = share.submit(new Smb2ReadRequest(fileId, offset, n));
        return () -> {
            try {
                Smb2ReadResponse resp = (Smb2ReadResponse) connection().await(call, "READ " + describe());
                return resp.copyInto(dst, off, n);
            } catch (SmbException e) {
                // END_OF_FILE becomes a return of 0, which read uses to signal the end of the
                // file.
                if (e.is(NtStatus.END_OF_FILE)) {
                    return 0;
                }
                throw e;
            }
        };
    }

    /** Writes all {@code len} bytes at {@code offset}, in as many WRITEs as the max write size needs. */
    public int write(long offset, byte[] src, int off, int len) throws IOException {
        // Example: 200000 bytes with a 65536 max write size go out as WRITEs of 65536, 65536,
        // 65536 and 3392, each awaited before the next is sent.
        int done = 0;
        while (done < len) {
            int n = startWrite(offset + done, src, off + done, len - done).await();
            // A zero count would never advance done, so it ends the write instead.
            if (n <= 0) {
                throw new SmbProtocolException("WRITE " + describe() + ": the server acknowledged no bytes");
            }
            done += n;
        }
        return done;
    }

    SmbOutputStream.Sink.Pending startWrite(long offset, byte[] src, int off, int len) throws IOException {
        int n = Math.min(len, connection().maxWriteSize());
        SmbConnection.Call call = share.submit(new Smb2WriteRequest(fileId, offset, src, off, n));
        return () -> (int) ((Smb2WriteResponse) connection().await(call, "WRITE " + describe())).count;
    }

    /** Sends FLUSH: the server writes its cached data for this file to storage. */
    public void flush() throws IOException {
        share.send(new Smb2FlushRequest(fileId), "FLUSH " + describe());
    }

    /** The stream buffer size of the configuration, held to the server's max read and write sizes. */
    int streamBufferSize() {
        SmbConnection c = connection();
        // Example: a 1 MiB configured buffer with 8 MiB reads and 64 KiB writes gives 65536; the
        // floor of 1 keeps the size positive.
        return Math.max(1, Math.min(c.config().streamBufferSize(), Math.min(c.maxReadSize(), c.maxWriteSize())));
    }

    /** The configured pipeline depth, held to the credits at hand for chunks of {@code chunkSize}. */
    int pipelineDepth(int chunkSize) {
        SmbConnection c = connection();
        // Example: 10 credits, 64 KiB chunks charging 1 each and a configured depth of 4 give 4.
        // With no credits at hand, the depth is still 1.
        return Math.max(1, Math.min(c.config().pipelineDepth(), c.credits() / c.creditsFor(chunkSize)));
    }

    /** The UNC path of this file. */
    public String describe() {
        return share.unc(path);
    }

    private SmbConnection connection() {
        return share.session.connection();
    }

    /** Sends CLOSE; a failure is logged, not thrown. */
    @Override
    public void close() {
        // Only the first close sends CLOSE; later calls return at once.
        if (closed) {
            return;
        }
        closed = true;
        try {
            share.send(new Smb2CloseRequest(fileId), "CLOSE " + describe());
        } catch (IOException e) {
            LOG.debug("CLOSE {0} failed: {1}", describe(), e);
        }
    }

    @Override
    public String toString() {
        return "SmbFile[" + describe() + "]";
    }
}
