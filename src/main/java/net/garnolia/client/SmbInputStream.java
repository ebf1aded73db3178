/*
 * Buffered, forward-only InputStream over a source read by offset, normally an SmbFile wrapped in
 * FileSource. Reads are served from one chunk-sized buffer lent by ReadPipeline, which keeps
 * several chunk reads in flight ahead of the reader when the source allows. The stream tracks its
 * position as bufOrigin plus bufPos. skip() and large unbuffered reads move that position by
 * seeking the pipeline, which first waits out and discards reads already issued. close() drains
 * the pipeline and closes the source only when the stream owns it.
 */
package net.garnolia.client;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;

import net.garnolia.client.util.SmbLog;

public final class SmbInputStream extends InputStream {

    private static final SmbLog LOG = SmbLog.of(SmbInputStream.class);

    /**
     * Positioned-read contract the stream relies on; a returned count of zero or less is taken as
     * end of data.
     */
    interface Source {

        int readAt(long offset, byte[] dst, int off, int len) throws IOException;

        void closeSource() throws IOException;

        String describe();

        /**
         * The default runs the read synchronously and wraps the count it already has, so sources
         * without asynchronous reads still fit the pipeline.
         */
        default Pending startRead(long offset, byte[] dst, int off, int len) throws IOException {
            int n = readAt(offset, dst, off, len);
            return () -> n;
        }

        /**
         * Maximum number of chunk reads kept in flight. The default of 1 disables read-ahead and
         * lets large reads bypass the buffer.
         */
        default int pipelineDepth(int chunkSize) {
            return 1;
        }

        interface Pending {
            int await() throws IOException;
        }
    }

    private final Source source;

    /**
     * When true, close() also closes the source, as for SmbFile streams opened with ownsFile set.
     */
    private final boolean ownsSource;

    /**
     * Bytes per pipeline read, at least 1. It is also the length threshold for the direct-read
     * path.
     */
    private final int chunkSize;

    private final ReadPipeline pipe;

    /**
     * Array lent by the pipeline's current slot. It stays valid only until the next pipe.next(),
     * seek() or drain(), which hands it back to the spare pool.
     */
    private byte[] buf;

    private int bufPos;

    private int bufLen;

    /**
     * File offset of buf[0]; position() adds bufPos to it.
     */
    private long bufOrigin;

    /**
     * Once set, reads return -1 after the buffer is drained, without calling the source.
     */
    private boolean eof;

    private boolean closed;

    public SmbInputStream(SmbFile file, long offset, boolean ownsFile) {
        this(new FileSource(file), offset, file.streamBufferSize(), ownsFile);
    }

    public SmbInputStream(SmbFile file, boolean ownsFile) {
        this(file, 0L, ownsFile);
    }

    public SmbInputStream(SmbFile file) {
        this(file, 0L, false);
    }

    SmbInputStream(Source source, long offset, int bufferSize, boolean ownsSource) {
        if (source == null) {
            throw new IllegalArgumentException("source == null");
        }
        if (offset < 0) {
            throw new IllegalArgumentException("negative offset: " + offset);
        }
        this.source = source;
        this.ownsSource = ownsSource;
        // A zero or negative buffer size is raised to 1, giving 1-byte chunks.
        this.chunkSize = Math.max(1, bufferSize);
        this.pipe = new ReadPipeline(source, offset, chunkSize);
        this.bufOrigin = offset;
    }

    @Override
    public int read() throws IOException {
        checkOpen();
        if (!fillIfEmpty()) {
            return -1;
        }
        // Masking with 0xff turns a byte of -1 into 255, so -1 is returned only at end of stream.
        return buf[bufPos++] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        checkOpen();
        if (b == null) {
            throw new NullPointerException("destination array is null");
        }
        // Written as off > b.length - len so that a large off plus len cannot overflow int and
        // slip past the check.
        if (off < 0 || len < 0 || off > b.length - len) {
            throw new IndexOutOfBoundsException("range " + off + "+" + len
                    + " is outside a " + b.length + "-byte array");
        }
        if (len == 0) {
            return 0;
        }
        int buffered = bufLen - bufPos;
        // Buffered bytes are returned alone even when there are fewer than len. The caller gets a
        // short read instead of waiting on the network.
        if (buffered > 0) {
            int n = Math.min(buffered, len);
            System.arraycopy(buf, bufPos, b, off, n);
            bufPos += n;
            return n;
        }
        if (eof) {
            return -1;
        }
        // large reads without pipelining go straight into the caller's array
        if (len >= chunkSize && source.pipelineDepth(chunkSize) <= 1) {
            // Reads at the pipeline's next issue offset. It then seeks the pipeline past the n
            // bytes and drops the buffer, so position() and the pipeline agree on at + n.
            long at = pipe.nextOffset();
            int n = source.readAt(at, b, off, len);
            if (n <= 0) {
                eof = true;
                return -1;
            }
            pipe.seek(at + n);
            buf = null;
            bufPos = 0;
            bufLen = 0;
            bufOrigin = at + n;
            return n;
        }
        // Smaller reads, or any read when the source pipelines, go through the chunk buffer. For
        // example, len 100 with 65536-byte chunks fetches a chunk and copies 100 bytes from it.
        if (!fillIfEmpty()) {
            return -1;
        }
        int n = Math.min(bufLen - bufPos, len);
        System.arraycopy(buf, bufPos, b, off, n);
        bufPos += n;
        return n;
    }

    @Override
    public int available() throws IOException {
        checkOpen();
        // Counts only bytes already buffered, never reads in flight.
        return bufLen - bufPos;
    }

    @Override
    public long skip(long n) throws IOException {
        checkOpen();
        if (n <= 0) {
            return 0L;
        }
        long skipped = 0L;
        int buffered = bufLen - bufPos;
        if (buffered > 0) {
            // The minimum never exceeds buffered, so the cast fits in an int.
            int fromBuffer = (int) Math.min(buffered, n);
            bufPos += fromBuffer;
            skipped += fromBuffer;
        }
        // The remainder is skipped by moving the pipeline, not by reading. With 10 bytes buffered,
        // skip(100) consumes those 10, seeks to position() + 90 and reports 100 without asking the
        // source. Once eof is set, only buffered bytes are skipped.
        if (skipped < n && !eof) {
            long rest = n - skipped;
            long target = position() + rest;
            pipe.seek(target);
            buf = null;
            bufPos = 0;
            bufLen = 0;
            bufOrigin = target;
            skipped = n;
        }
        return skipped;
    }

    @Override
    public void close() throws IOException {
        // Repeated close() calls return at once.
        if (closed) {
            return;
        }
        closed = true;
        buf = null;
        bufPos = 0;
        bufLen = 0;
        // Awaits every read already issued, so none is still pending when the source is closed.
        pipe.drain();
        if (ownsSource) {
            source.closeSource();
        }
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    /**
     * Offset of the byte the next read() would return.
     */
    long position() {
        return bufOrigin + bufPos;
    }

    /**
     * Refills only after every buffered byte has been consumed. bufOrigin first moves past the
     * spent chunk, then takes the slot's own offset. That second step matters after a seek, when
     * the new chunk does not follow the old buffer.
     */
    private boolean fillIfEmpty() throws IOException {
        if (bufPos < bufLen) {
            return true;
        }
        if (eof) {
            return false;
        }
        bufOrigin += bufLen;
        bufPos = 0;
        bufLen = 0;
        int n = pipe.next();
        // The pipeline has already reclaimed the previous array, so the reference is cleared along
        // with setting end of stream.
        if (n <= 0) {
            buf = null;
            eof = true;
            return false;
        }
        buf = pipe.buffer();
        bufOrigin = pipe.offset();
        bufLen = n;
        return true;
    }

    private void checkOpen() throws IOException {
        if (closed) {
            throw new IOException("stream over " + source.describe() + " is closed");
        }
    }

    @Override
    public String toString() {
        return "SmbInputStream[" + source.describe() + " @" + position()
                + " buffered=" + (bufLen - bufPos)
                + (eof ? " eof" : "") + (closed ? " closed" : "") + "]";
    }

    /**
     * Adapts SmbFile to Source. It passes through the file's asynchronous reads and pipeline
     * depth, so the stream can read ahead.
     */
    private static final class FileSource implements Source {

        private final SmbFile file;

        FileSource(SmbFile file) {
            if (file == null) {
                throw new IllegalArgumentException("file == null");
            }
            this.file = file;
        }

        @Override
        public int readAt(long offset, byte[] dst, int off, int len) throws IOException {
            return file.read(offset, dst, off, len);
        }

        @Override
        public Pending startRead(long offset, byte[] dst, int off, int len) throws IOException {
            return file.startRead(offset, dst, off, len);
        }

        @Override
        public int pipelineDepth(int chunkSize) {
            return file.pipelineDepth(chunkSize);
        }

        @Override
        public void closeSource() {
            // Closes the SmbFile itself; the stream calls this only when it owns the file.
            file.close();
        }

        @Override
        public String describe() {
            return file.describe();
        }
    }

    /**
     * Read-ahead queue that issues chunk-sized reads at consecutive offsets and returns them in
     * issue order. Chunk arrays are reused through a spare pool. The first failure is kept and
     * rethrown by every later next(). A short or empty chunk marks end of data, and the reads
     * queued beyond it are drained.
     */
    static final class ReadPipeline {

        private final Source source;
        private final int chunkSize;

        /**
         * Slots in issue order; each starts where the previous one ends.
         */
        private final ArrayDeque<Slot> inFlight = new ArrayDeque<>();

        /**
         * Chunk arrays free for reuse. An array is added only after its read has finished or has
         * been awaited.
         */
        private final ArrayDeque<byte[]> spare = new ArrayDeque<>();

        /**
         * Number of arrays ever created, capped by the window in force when each was allocated.
         */
        private int allocated;
        private int window = 1;

        /**
         * File offset of the next read to issue. It runs ahead of the stream's position by the
         * chunks in flight.
         */
        private long issueOffset;
        /**
         * Slot whose array the stream is reading; it is recycled at the start of the next next(),
         * seek() or drain().
         */
        private Slot current;
        private boolean eof;

        /**
         * First failure, kept for good: next() rethrows it without touching the source again, and
         * seek() does not clear it.
         */
        private IOException failure;

        ReadPipeline(Source source, long start, int chunkSize) {
            if (source == null) {
                throw new IllegalArgumentException("source == null");
            }
            if (start < 0) {
                throw new IllegalArgumentException("negative offset: " + start);
            }
            this.source = source;
            this.chunkSize = Math.max(1, chunkSize);
            this.issueOffset = start;
        }

        /**
         * Each call invalidates the array returned by the previous buffer(). The oldest slot is
         * collected. On failure its array goes back to the pool, the error is recorded and the
         * remaining reads are drained before rethrowing.
         */
        int next() throws IOException {
            if (failure != null) {
                throw failure;
            }
            recycleCurrent();
            topUp();
            if (inFlight.isEmpty()) {
                return -1;
            }
            Slot s = inFlight.poll();
            int got;
            try {
                got = collect(s);
            } catch (IOException | RuntimeException e) {
                spare.push(s.buf);
                fail(e);
                drainQuietly();
                throw failure;
            }
            if (got <= 0) {
                spare.push(s.buf);
                eof = true;
                drainQuietly();
                return -1;
            }
            current = s;
            // A short chunk means the data ends inside it. Reads queued past it are drained, and
            // no more are issued until a seek.
            if (got < s.wanted) {
                eof = true;
                drainQuietly();
            }
            return got;
        }

        byte[] buffer() {
            return current == null ? null : current.buf;
        }

        long offset() {
            return current == null ? issueOffset : current.offset;
        }

        long nextOffset() {
            return issueOffset;
        }

        /**
         * Discards the current chunk and every read in flight, then restarts issuing at target.
         * eof is cleared because the new offset may have data.
         */
        void seek(long target) {
            recycleCurrent();
            drainQuietly();
            issueOffset = target;
            eof = false;
        }

        void drain() {
            recycleCurrent();
            drainQuietly();
        }

        // issues reads until the window is full, doubling the window up to the source's depth
        private void topUp() throws IOException {
            if (eof) {
                return;
            }
            int allowed = Math.max(1, source.pipelineDepth(chunkSize));
            // The window doubles on each call, starting at 2, and is capped by the source depth.
            // With depth 8, successive calls use 2, 4, 8, 8. With depth 1, or 0 and below (which
            // count as 1), it stays at 1.
            window = Math.min(allowed, Math.max(2, window * 2));
            while (inFlight.size() < window) {
                byte[] b = spare.poll();
                if (b == null) {
                    // New arrays are allocated only while fewer than the window exist, which bounds
                    // memory to the largest depth seen.
                    if (allocated >= window) {
                        return;
                    }
                    b = new byte[chunkSize];
                    allocated++;
                }
                // Every slot asks for a full chunk at issueOffset, written from index 0 of its
                // array.
                Slot s = new Slot(b, issueOffset, chunkSize);
                try {
                    s.pending = source.startRead(s.offset, b, 0, s.wanted);
                } catch (IOException | RuntimeException e) {
                    // No read was started into this array, so it can go straight back to the pool.
                    spare.push(b);
                    fail(e);
                    drainQuietly();
                    throw failure;
                }
                inFlight.add(s);
                issueOffset += s.wanted;
            }
        }

        // waits for a slot and fills any short read with follow-up reads
        private int collect(Slot s) throws IOException {
            int n = s.pending.await();
            if (n <= 0) {
                return 0;
            }
            // A count above the request cannot match the bytes placed in the array, so it is
            // treated as a protocol error.
            if (n > s.wanted) {
                throw new SmbProtocolException("a read of " + s.wanted + " bytes at " + s.offset
                        + " on " + source.describe() + " answered with " + n);
            }
            int got = n;
            // Example: with wanted 65536 and a first answer of 40000, a follow-up read of 25536
            // bytes at offset + 40000 fills the array from index 40000. The loop ends early only
            // on an empty answer, which leaves a short chunk.
            while (got < s.wanted) {
                // Follow-up reads are issued and awaited one at a time, outside the window.
                int m = source.startRead(s.offset + got, s.buf, got, s.wanted - got).await();
                if (m <= 0) {
                    break;
                }
                if (m > s.wanted - got) {
                    throw new SmbProtocolException("a read of " + (s.wanted - got) + " bytes at "
                            + (s.offset + got) + " on " + source.describe()
                            + " answered with " + m);
                }
                got += m;
            }
            return got;
        }

        private void recycleCurrent() {
            if (current == null) {
                return;
            }
            spare.push(current.buf);
            current = null;
        }

        /**
         * Awaits each outstanding read before its array returns to the pool, so a reused array is
         * no longer the target of a pending read. Errors here are only logged because an earlier
         * outcome already decided the result.
         */
        private void drainQuietly() {
            while (!inFlight.isEmpty()) {
                Slot s = inFlight.poll();
                try {
                    s.pending.await();
                } catch (IOException | RuntimeException e) {
                    LOG.debug("draining a read at {0} on {1} after an earlier outcome: {2}",
                            s.offset, source.describe(), String.valueOf(e));
                }
                spare.push(s.buf);
            }
        }

        /**
         * Causes that are not IOExceptions are wrapped in SmbException. Only the first failure is
         * kept; later, different ones are logged, and the same instance seen again is ignored.
         */
        private void fail(Throwable cause) {
            IOException e = cause instanceof IOException
                    ? (IOException) cause
                    : new SmbException("reading " + source.describe() + " failed", cause);
            if (failure == null) {
                failure = e;
            } else if (failure != e) {
                LOG.debug("a further failure reading {0} follows the first: {1}", source.describe(), String.valueOf(e));
            }
        }

        /**
         * One issued read: the target array, its file offset, the requested length and the handle
         * to await.
         */
        private static final class Slot {
            final byte[] buf;
            final long offset;
            final int wanted;
            Source.Pending pending;

            Slot(byte[] buf, long offset, int wanted) {
                this.buf = buf;
                this.offset = offset;
                this.wanted = wanted;
            }
        }
    }
}
