package net.garnolia.client;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;

import net.garnolia.client.util.SmbLog;

/**
 * Buffers writes to an SmbFile and sends them at increasing offsets, starting at the given one.
 * Small writes are gathered into chunk-sized buffers, and full buffers go to a WritePipeline. No
 * method is synchronized. After any failure, every call except close throws.
 */
public final class SmbOutputStream extends OutputStream {
  private static final SmbLog LOG = SmbLog.of(SmbOutputStream.class);

  /**
   * The target that the stream and its pipeline write to. FileSink adapts an SmbFile to it.
   */
  interface Sink {
    void writeAt(long offset, byte[] src, int off, int len) throws IOException;
    void sync() throws IOException;
    void closeSink() throws IOException;
    String describe();

    /** What {@link #startWrite} returns, used to wait for (and settle) an in-flight write. */
    interface Pending {
      /**
       * Returns how many bytes were acknowledged. awaitOldest reissues the remainder when this is
       * fewer than requested and fails when it is more.
       */
      int await() throws IOException;
    }

    /**
     * Begin a write and return a handle to wait for its acknowledgement with {@link Pending#await()}.
     * The default completes the write synchronously and so offers no overlap. {@code src} must not be
     * modified until the returned write settles.
     */
    default Pending startWrite(long offset, byte[] src, int off, int len) throws IOException {
      writeAt(offset, src, off, len);
      // writeAt returned without throwing, so the whole length counts as acknowledged.
      return () -> len;
    }

    /**
     * How many writes to this sink can usefully be outstanding at once, given the size of the chunks
     * the caller will issue; returning 1 disables pipelining.
     */
    default int pipelineDepth(int chunkSize) { return 1; }
  }

  /**
   * Forwards every operation to the file. The file is closed only when the stream owns it.
   */
  private static final class FileSink implements Sink {
    private final SmbFile f;

    FileSink(SmbFile f) {
      if (f == null) throw new IllegalArgumentException("file == null");
      this.f = f;
    }
    @Override public void writeAt(long offset, byte[] src, int off, int len) throws IOException
      { f.write(offset, src, off, len); }
    @Override public Pending startWrite(long offset, byte[] src, int off, int len) throws IOException
      { return f.startWrite(offset, src, off, len); }
    @Override public int pipelineDepth(int chunkSize) { return f.pipelineDepth(chunkSize); }
    @Override public void sync() throws IOException { f.flush(); }
    @Override public void closeSink() { f.close(); }
    @Override public String describe() { return f.describe(); }
  }

  private final Sink sink;
  private final WritePipeline pipe;
  /**
   * When true, close() also closes the sink. The single-argument public constructor passes false.
   */
  private final boolean ownsSink;

  /** Size of the coalescing buffer; also the boundary at or above which a write is handled as large. */
  private final int chunkSize;
  /** The buffer being filled, or null before the next write. */
  private byte[] buf;
  /** Bytes currently buffered in {@link #buf}. */
  private int count;
  private boolean closed;
  /** Set when a write has failed; the stream cannot be used again. */
  private boolean failed;

  public SmbOutputStream(SmbFile f, long startOffset, boolean closeSharedFile) {
    // Arguments are evaluated left to right, so FileSink rejects a null file before
    // streamBufferSize is called.
    this(new FileSink(f), startOffset, f.streamBufferSize(), closeSharedFile);
  }
  public SmbOutputStream(SmbFile f, boolean closeSharedFile) { this(f, 0L, closeSharedFile); }
  public SmbOutputStream(SmbFile f) { this(f, 0L, false); }

  SmbOutputStream(Sink sink, long startOffset, int bufferBytes, boolean closeSinkOnClose) {
    if (sink == null) throw new IllegalArgumentException("sink == null");
    if (startOffset < 0) throw new IllegalArgumentException("negative offset: " + startOffset);
    this.sink = sink;
    this.ownsSink = closeSinkOnClose;
    // A zero or negative size becomes 1, which makes every non-empty array write a large one.
    this.chunkSize = Math.max(1, bufferBytes);
    this.pipe = new WritePipeline(sink, startOffset, chunkSize);
  }

  @Override
  public void write(int b) throws IOException {
    checkOpen();
    // A write that exactly fills the buffer leaves it held. It is sent here, when the next byte
    // arrives.
    if (buf != null && count == buf.length) flushBuffer();
    if (buf == null) buf = acquire();
    buf[count++] = (byte) b;
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    checkOpen();
    if (b == null) throw new NullPointerException("source array is null");
    // Written as a subtraction so that off + len cannot overflow. For example, off =
    // Integer.MAX_VALUE and len = 1 would wrap to a negative sum.
    if (off < 0 || len < 0 || off > b.length - len)
      throw new IndexOutOfBoundsException("range " + off + "+" + len + " is outside a "
          + b.length + "-byte array");
    if (len == 0) return;
    if (len >= chunkSize) {
      // With no pipelining, large data bypasses the buffer and is written from the caller's array,
      // and the call waits for it to settle.
      if (sink.pipelineDepth(chunkSize) <= 1) {
        flushBuffer();                    // preserve write order ahead of this large write
        guard(() -> pipe.writeThrough(b, off, len));
        return;
      }
      // Pipelined sink: copy through the chunk buffers, issuing each one as soon as it is full.
      int pos = 0;
      while (pos < len) {
        if (buf == null) buf = acquire();
        int room = Math.min(len - pos, buf.length - count);
        System.arraycopy(b, off + pos, buf, count, room);
        count += room; pos += room;
        if (count == buf.length) flushBuffer();
      }
      return;
    }
    if (buf == null) buf = acquire();
    // Data that does not fit is not split. The current buffer is sent first, and since len <
    // chunkSize the data fits in the fresh one.
    if (count + len > buf.length) { flushBuffer(); buf = acquire(); }
    System.arraycopy(b, off, buf, count, len);
    count += len;
  }

  /**
   * Issues the buffered bytes and settles the writes still in the pipeline, so on return all earlier
   * data has been sent; the bytes are not made durable (see {@link #sync()}).
   */
  @Override
  public void flush() throws IOException {
    checkOpen();
    flushBuffer();                        // a failed write stays failed here
    guard(pipe::finish);
  }

  /**
   * Sends everything written so far, then asks the sink to make it stable on the server.
   *
   * <p>Unlike {@link #flush}, this also flushes the file on the server, which is comparatively costly.
   */
  public void sync() throws IOException {
    checkOpen();
    flushBuffer();
    guard(pipe::finish);                  // all writes must be settled before the server flush
    sink.sync();
  }

  @Override
  public void close() throws IOException {
    // A second close returns at once and leaves the sink alone.
    if (closed) return;
    // Set before any I/O, so a close that fails is not repeated and later writes report the stream
    // as closed.
    closed = true;
    try {
      // flushBuffer throws at once if an earlier write failed. The finally block still drains and
      // closes an owned sink.
      flushBuffer();
      guard(pipe::finish);                // wait for the pending writes to be performed
    } finally {
      // Recover the buffers of any writes still in flight on a failure path.
      pipe.drain();
      if (ownsSink) sink.closeSink();
    }
  }

  /** The file offset just past the last byte written, sent or buffered. */
  long position() { return pipe.position() + count; }

  /** Submits the coalesced bytes at the current position; the write may still be in flight on return. */
  private void flushBuffer() throws IOException {
    checkNotFailed();
    // Nothing is sent for an empty buffer, and the buffer is kept for reuse.
    if (count == 0) return;
    int len = count;
    guard(() -> pipe.submit(len));
    // The buffer is released only after submit succeeds. On failure the stream is latched as
    // failed anyway.
    count = 0;
    buf = null;                           // its content now belongs to the wire until recycled
  }

  /** Obtains a buffer to fill, recycled or newly allocated; may wait for an earlier write to settle. */
  private byte[] acquire() throws IOException {
    checkNotFailed();
    // buf and the pipeline's current buffer are the same array. This is called only while buf is
    // null, when the pipeline holds no current buffer, so counting from zero loses no data.
    byte[] r = guardFor(pipe::acquire);
    count = 0;
    return r;
  }

  /**
   * Performs a pipelined operation, latching any failure: once a write has failed, where the earlier
   * data lies is unknown, so no further write may be attempted and the stream must be discarded.
   */
  private void guard(PipelineOp op) throws IOException {
    // RuntimeExceptions also latch, because the state of the pipeline after one is just as
    // unknown.
    try { op.run(); }
    catch (IOException | RuntimeException e) { failed = true; throw e; }
  }

  private byte[] guardFor(BufferOp op) throws IOException {
    try { return op.run(); }
    catch (IOException | RuntimeException e) { failed = true; throw e; }
  }

  private interface PipelineOp { void run() throws IOException; }
  private interface BufferOp { byte[] run() throws IOException; }

  private void checkOpen() throws IOException {
    // Closed is checked first, so a stream that failed and was then closed reports that it is
    // closed.
    if (closed) throw new IOException("stream over " + sink.describe() + " is closed");
    checkNotFailed();
  }

  private void checkNotFailed() throws IOException {
    if (failed) throw new IOException("an earlier write to " + sink.describe()
      + " failed; this stream cannot be used again");
  }

  @Override
  public String toString() {
    return "SmbOutputStream[" + sink.describe() + " @" + position()
      + " buffered=" + count + (closed ? " closed" : "") + "]";
  }

  /**
   * Overlaps writes in a small pipeline. The caller fills one chunk while earlier ones are
   * transferred, so it only blocks when every write slot is busy. Acknowledgements are taken in the
   * order the writes were issued.
   *
   * <p>Not thread-safe. A failure is latched, since a short write leaves the file with a hole in it.
   */
  static final class WritePipeline {
    private final Sink sink;
    private final int chunkSize;

    /** Writes issued but not yet acknowledged, oldest first. */
    private final ArrayDeque<Slot> inFlight = new ArrayDeque<>();
    /** Buffers ready for reuse. */
    private final ArrayDeque<byte[]> spare = new ArrayDeque<>();
    /**
     * Buffers ever created. This never decreases, so the number of chunk buffers is bounded by the
     * largest window reached.
     */
    private int allocated;
    /** The window currently in use; grown toward the allowed depth on each acquire. */
    private int window = 1;

    /** The buffer being filled; it stays here until {@link #submit} sends it. */
    private byte[] current;
    private long writeOffset;
    /**
     * The first failure, kept for good. Every later operation rethrows it.
     */
    private IOException failure;

    WritePipeline(Sink sink, long startOffset, int chunkSize) {
      if (sink == null) throw new IllegalArgumentException("sink == null");
      if (startOffset < 0) throw new IllegalArgumentException("negative offset: " + startOffset);
      this.sink = sink;
      this.chunkSize = Math.max(1, chunkSize);
      this.writeOffset = startOffset;
    }

    /** The offset at which the next write will be sent. */
    long position() { return writeOffset; }

    /**
     * A writable buffer: the one being filled if any, else a recycled or freshly allocated one. The
     * window doubles on each call (to at least 2) and is capped by the depth the sink permits.
     */
    byte[] acquire() throws IOException {
      if (failure != null) throw failure;
      if (current != null) return current;
      int allowed = Math.max(1, sink.pipelineDepth(chunkSize));
      // Doubling from the initial 1 gives 2, 4, 8, then stays at 8 when the sink allows 8. A depth
      // of 1 keeps the window at 1.
      window = Math.min(allowed, Math.max(2, window * 2));
      // Wait for the oldest writes until a buffer is spare or the window has room for a new one.
      while (spare.isEmpty() && allocated >= window) awaitOldest();
      byte[] b = spare.poll();
      if (b == null) { b = new byte[chunkSize]; allocated++; }
      current = b;
      return b;
    }

    /** Sends the current buffer at the next offset and advances it; {@link #acquire} must have been called. */
    void submit(int len) throws IOException {
      if (failure != null) throw failure;
      byte[] b = current;
      if (b == null) throw new IllegalStateException("submit without acquire");
      if (len < 0 || len > b.length)
        throw new IllegalArgumentException("submitting " + len + " bytes of a " + b.length + "-byte buffer");
      current = null;
      // A zero-length submit returns the buffer to the pool without sending anything.
      if (len == 0) { spare.push(b); return; }
      issue(b, 0, len, true);
    }

    /** Writes a large buffer directly at the current offset and waits for it. */
    void writeThrough(byte[] src, int off, int len) throws IOException {
      if (failure != null) throw failure;
      if (len <= 0) return;
      // The source is the caller's array, so it must not be recycled into the pool.
      issue(src, off, len, false);
      // Waits for every pending write, including earlier pooled ones, before the caller's array
      // can change.
      finish();
    }

    /** Waits for every pending write and rethrows the first failure. */
    void finish() throws IOException {
      // After a failure, nothing is awaited and the latched exception is thrown.
      if (failure != null) throw failure;
      while (!inFlight.isEmpty()) awaitOldest();
    }

    /**
     * Waits for the pending writes and recovers their buffers, ignoring the outcomes; the first
     * failure, if any, stays latched for a later {@link #finish}.
     */
    void drain() {
      // The buffer being filled goes back to the pool, and any unsent bytes in it are dropped.
      if (current != null) { spare.push(current); current = null; }
      while (!inFlight.isEmpty()) {
        Slot s = inFlight.poll();
        try { s.pending.await(); }
        catch (IOException | RuntimeException e) {
          LOG.debug("draining a write at {0} on {1} after an earlier outcome: {2}",
              s.offset, sink.describe(), String.valueOf(e));
        }
        // The caller's arrays from writeThrough never enter the pool.
        if (s.recyclable) spare.push(s.buf);
      }
    }

    private void issue(byte[] src, int off, int len, boolean recyclable) throws IOException {
      // The offset is captured before it advances. writeOffset moves only if startWrite does not
      // throw.
      Slot s = new Slot(src, off, len, writeOffset, recyclable);
      try { s.pending = sink.startWrite(s.offset, src, off, len); }
      catch (IOException | RuntimeException e) {
        // Earlier writes may still be in flight: latch the failure, then settle them.
        fail(e);
        drain();
        // Rethrows the latched failure, which may be a wrapped copy of e or an earlier one.
        throw failure;
      }
      inFlight.add(s);
      // Offsets advance at issue, not at acknowledgement, so consecutive writes get contiguous
      // ranges. For example, starting at 0, writes of 65536 and 100 bytes go to 0 and 65536, and
      // the next write goes to 65636.
      writeOffset += len;
    }

    /**
     * Waits for the oldest pending write, reissuing the rest of a short write, then recycles its
     * buffer. Empty is a no-op.
     */
    private void awaitOldest() throws IOException {
      Slot s = inFlight.poll();
      if (s == null) return;
      try {
        int done;
        // Example of a short write: 65536 bytes acknowledged as 40000 are followed by a reissue of
        // 25536 bytes at offset + 40000, taken from buf[off + 40000].
        for (done = s.pending.await(); done < s.len;) {
          if (done <= 0)
            throw new SmbException("a write of " + s.len + " bytes at " + s.offset
                + " to " + sink.describe() + " was accepted "
                + (done == 0 ? "in part only" : "not at all")
                + "; the server took " + done + " bytes");
          // Only the oldest write's remainder is reissued and awaited here. Later writes stay in
          // flight meanwhile.
          int more = sink.startWrite(s.offset + done, s.buf, s.off + done, s.len - done).await();
          // A zero or negative count for the remainder is a refusal, not completion.
          if (more <= 0)
            throw new SmbException("a write of " + (s.len - done) + " bytes at " + (s.offset + done)
                + " to " + sink.describe() + " was accepted not at all; the file would be left"
                + " with a hole");
          if (more > s.len - done)
            throw new SmbProtocolException("a write of " + (s.len - done) + " bytes at "
                + (s.offset + done) + " to " + sink.describe() + " was acknowledged as " + more);
          done += more;
        }
        // More acknowledged than was requested.
        if (done > s.len)
          throw new SmbProtocolException("a write of " + s.len + " bytes at " + s.offset
              + " to " + sink.describe() + " was acknowledged as " + done);
      } catch (IOException | RuntimeException e) {
        // The buffer returns to the pool before drain, so no pooled buffer is lost on failure.
        if (s.recyclable) spare.push(s.buf);
        fail(e);
        drain();
        throw failure;
      }
      if (s.recyclable) spare.push(s.buf);
    }

    /** Latches the first failure and logs any later one. */
    private void fail(Throwable cause) {
      // Runtime exceptions are wrapped with their cause, so the latched failure is always an
      // IOException.
      IOException e = cause instanceof IOException ? (IOException) cause
        : new SmbException("writing " + sink.describe() + " failed", cause);
      // The latched exception itself is not logged a second time.
      if (failure == null) failure = e;
      else if (failure != e)
        LOG.debug("a further failure writing {0} follows the first: {1}", sink.describe(), String.valueOf(e));
    }

    /**
     * One issued write. It keeps its source range and offset so that a short write can be reissued
     * from the same bytes.
     */
    private static final class Slot {
      final byte[] buf; final int off, len; final long offset;
      final boolean recyclable;
      /**
       * Set after construction, once startWrite has returned.
       */
      Sink.Pending pending;
      Slot(byte[] buf, int off, int len, long offset, boolean recyclable) {
        this.buf = buf; this.off = off; this.len = len; this.offset = offset;
        this.recyclable = recyclable;
      }
    }
  }
}
