package com.branevik.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.StandardSocketOptions;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An in-memory {@link Socket} substitute: one end of a TCP-like byte stream that never touches
 * the network stack. {@link #newPair()} returns two MemorySockets joined back-to-back - bytes
 * written to one appear on the other.
 *
 * <p>Addresses are reported as the loopback {@code 127.0.0.1}, and ports come from a
 * process-local counter so each end reports a distinct, stable port.
 */
public class MemorySocket extends Socket {
	/** Default per-direction buffer size in bytes. Sets the memory ceiling of each direction.
	 * Override with {@code -Dbranevik.mem_socket_buffer=<bytes>}. */
	public static final int DEFAULT_BUFFER_SIZE = Integer.getInteger("branevik.mem_socket_buffer", 1024 * 1024);
	/** Initial backing-array size for a freshly-paired buffer. Each direction's buffer starts
	 * here and grows geometrically (up to its maximum size) as writes need it. Set it equal to
	 * {@code DEFAULT_BUFFER_SIZE} to disable growth and allocate the ceiling up front.
	 * Override with {@code -Dbranevik.mem_socket_buffer_initial=<bytes>}. */
	public static final int INITIAL_BUFFER_SIZE = Integer.getInteger("branevik.mem_socket_buffer_initial", 128 * 1024);

	/** Source of distinct fake port numbers. */
	private static final AtomicInteger PORT_COUNTER = new AtomicInteger(1);

	private final Buffer readSide;
	private final Buffer writeSide;
	private final InputStream in;
	private final OutputStream out;
	private final int localPort;
	private final int remotePort;
	private volatile int soTimeout = 0;
	private volatile boolean closed = false;

	/** Creates a connected {@link MemorySocket} pair with the default buffer size. */
	public static MemorySocket[] newPair() {
		return newPair(DEFAULT_BUFFER_SIZE);
	}

	/**
	 * Creates a connected {@link MemorySocket} pair: elements [0] and [1] are the two ends; each
	 * end's bytes flow to the other. The ends are symmetric. Each direction is bounded at
	 * {@code bufferSize} bytes (at least 1).
	 */
	public static MemorySocket[] newPair(int bufferSize) {
		// Clamp to 1 so every direction can hold at least one byte and the ring arithmetic never
		// divides by zero.
		if (bufferSize < 1) {
			bufferSize = 1;
		}
		Buffer oneToTwo = new Buffer(bufferSize);
		Buffer twoToOne = new Buffer(bufferSize);
		int port1 = nextPort();
		int port2 = nextPort();
		// Swap so end1 reads what end2 writes, and vice versa.
		MemorySocket sock1 = new MemorySocket(twoToOne, oneToTwo, port1, port2);
		MemorySocket sock2 = new MemorySocket(oneToTwo, twoToOne, port2, port1);
		return new MemorySocket[] {sock1, sock2};
	}

	/**
	 * Creates a connected {@link MemorySocket} pair for the given listener port with the default
	 * buffer size. [0] has {@code localPort=listenerPort}, {@code remotePort=peer}; [1] is the
	 * mirror. Each call allocates a fresh peer port.
	 */
	public static MemorySocket[] newAcceptedPair(int listenerPort) {
		Buffer oneToTwo = new Buffer(DEFAULT_BUFFER_SIZE);
		Buffer twoToOne = new Buffer(DEFAULT_BUFFER_SIZE);
		int peer = nextPort();
		// This is the same swap as newPair. [0] reads what [1] writes, and [0] carries the
		// listener port.
		return new MemorySocket[] {new MemorySocket(twoToOne, oneToTwo, listenerPort, peer),
				new MemorySocket(oneToTwo, twoToOne, peer, listenerPort)};
	}

	/** Allocates the next fake port, wrapping at 65536 (zero is skipped, it is never a valid port). */
	public static int nextPort() {
		// The counter is masked to 16 bits. When the counter hits 65536 the result is 0, which is
		// skipped, and the next call gives 1.
		int p = PORT_COUNTER.getAndIncrement() & 0xFFFF;
		if (p == 0) {
			p = PORT_COUNTER.getAndIncrement() & 0xFFFF;
		}
		return p;
	}

	private MemorySocket(Buffer read, Buffer write, int localPort, int remotePort) {
		this.readSide = read;
		this.writeSide = write;
		this.localPort = localPort;
		this.remotePort = remotePort;
		this.in = new BufferInputStream();
		this.out = new BufferOutputStream();
	}

	public InputStream getInputStream() throws IOException {
		// The check only applies when the stream is fetched. Streams obtained earlier stay usable
		// and then fail through the buffer's closed flags.
		if (closed) {
			throw new SocketException("Socket closed");
		}
		return in;
	}

	public OutputStream getOutputStream() throws IOException {
		if (closed) {
			throw new SocketException("Socket closed");
		}
		return out;
	}

	public void close() {
		if (closed) {
			return;
		}
		// The flag is set before the buffers are closed, so the stream getters start failing
		// immediately. Closing writeSide lets the peer drain and then see EOF. Closing readSide
		// makes the peer's writes fail with "Broken pipe".
		closed = true;
		writeSide.closeWriter();
		readSide.closeReader();
	}

	/** Half-close of the output: the peer reads pending bytes then EOF (-1). */
	public void shutdownOutput() {
		writeSide.closeWriter();
	}

	/**
	 * Half-close of the input: buffered incoming data is dropped, our own reads fail with
	 * "Socket closed" and the peer's writes fail with a broken pipe. The socket itself stays
	 * open until {@link #close()}.
	 */
	public void shutdownInput() {
		readSide.closeReader();
	}

	public boolean isOutputShutdown() {
		return writeSide.isWriterClosed();
	}

	public boolean isInputShutdown() {
		return readSide.isReaderClosed();
	}

	public boolean isClosed() {
		return closed;
	}

	public boolean isConnected() {
		// isConnected and isBound report true for the socket's whole life, including after
		// close().
		return true;
	}

	public boolean isBound() {
		return true;
	}

	public void setSoTimeout(int timeout) {
		// A negative timeout is stored as 0, which means reads wait without limit.
		this.soTimeout = timeout < 0 ? 0 : timeout;
	}

	public int getSoTimeout() {
		return soTimeout;
	}

	// Loopback (127.0.0.1), since an in-memory socket has no other interface.
	//
	// Built via getByAddress so it is always the IPv4 address: InetAddress.getLoopbackAddress()
	// may return ::1 instead.
	static final java.net.InetAddress LOOPBACK_V4 = loopbackV4();

	private static java.net.InetAddress loopbackV4() {
		try {
			return java.net.InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
		} catch (Exception e) {
			// Fall back to whatever loopback the JVM hands us.
			return java.net.InetAddress.getLoopbackAddress();
		}
	}

	/** Remote end address (the loopback IP, since the socket is virtual). */
	public java.net.InetAddress getInetAddress() {
		return LOOPBACK_V4;
	}

	/** Local end address (the loopback IP). */
	public java.net.InetAddress getLocalAddress() {
		return LOOPBACK_V4;
	}

	/** Remote port - the peer's local port. */
	public int getPort() {
		return remotePort;
	}

	/** Local port - this end's own port. */
	public int getLocalPort() {
		return localPort;
	}

	/** Remote socket address (the loopback IP with the peer's port). */
	public java.net.SocketAddress getRemoteSocketAddress() {
		// A new address object is built on each call from the fixed loopback and the remote port.
		return new java.net.InetSocketAddress(LOOPBACK_V4, remotePort);
	}

	/** Local socket address (reflects this socket's {@code localPort}). */
	public java.net.SocketAddress getLocalSocketAddress() {
		return new java.net.InetSocketAddress(LOOPBACK_V4, localPort);
	}

	/** Send-buffer size hint, which here is the write-side ring capacity in bytes. */
	public int getSendBufferSize() {
		// This reports maxSize, the ceiling, not the current length of the growable backing array.
		return writeSide.capacity();
	}

	/** Receive-buffer size hint, which here is the read-side ring capacity in bytes. */
	public int getReceiveBufferSize() {
		return readSide.capacity();
	}

	// --- Socket-option accessors. None of these map to a kernel option (there is no kernel),
	// so the setters are deliberate no-ops and the getters report constant values. ---

	/** No-op; Nagle is irrelevant for an in-memory pipe. */
	public void setTcpNoDelay(boolean on) {
	}

	public boolean getTcpNoDelay() {
		return true;
	}

	/** No-op; keepalive cannot apply to a socket with no kernel timer. */
	public void setKeepAlive(boolean on) {
	}

	public boolean getKeepAlive() {
		return false;
	}

	/** No-op; linger has no meaning on an in-memory pipe. */
	public void setSoLinger(boolean on, int linger) {
	}

	public int getSoLinger() {
		return -1;
	}

	/** No-op; the read/write buffer sizes are fixed at construction. */
	public void setSendBufferSize(int size) {
	}

	public void setReceiveBufferSize(int size) {
	}

	/** No-op; addresses do not bind on an in-memory pipe. */
	public void setReuseAddress(boolean on) {
	}

	public boolean getReuseAddress() {
		return true;
	}

	/** No-op; traffic-class is an IP-header concept. */
	public void setTrafficClass(int tc) {
	}

	public int getTrafficClass() {
		return 0;
	}

	/** No-op; urgent data has no meaning on an in-memory pipe. */
	public void setOOBInline(boolean on) {
	}

	public boolean getOOBInline() {
		return false;
	}

	// --- SocketOption accessors. ---

	/** SocketOption setter. Every option is ignored (no kernel exists). */
	public <T> Socket setOption(java.net.SocketOption<T> name, T value) throws IOException {
		// Silently accepting is correct because there is no kernel to push the value to.
		return this;
	}

	public <T> T getOption(java.net.SocketOption<T> name) throws IOException {
		// Report the same values the plain getters above return.
		if (name == StandardSocketOptions.SO_RCVBUF) {
			// The casts are unchecked, and each returned value matches its plain getter above.
			return (T) Integer.valueOf(readSide.capacity());
		}
		if (name == StandardSocketOptions.SO_SNDBUF) {
			return (T) Integer.valueOf(writeSide.capacity());
		}
		if (name == StandardSocketOptions.TCP_NODELAY) {
			return (T) Boolean.TRUE;
		}
		if (name == StandardSocketOptions.SO_KEEPALIVE) {
			return (T) Boolean.FALSE;
		}
		if (name == StandardSocketOptions.SO_REUSEADDR) {
			return (T) Boolean.TRUE;
		}
		// Options that setOption silently accepts but that are not listed here throw on read.
		throw new UnsupportedOperationException("'" + name + "' not supported on a MemorySocket.");
	}

	public java.util.Set<java.net.SocketOption<?>> supportedOptions() {
		// This is the same unmodifiable set for every instance, so callers cannot change it.
		return SUPPORTED_OPTIONS;
	}

	private static final java.util.Set<java.net.SocketOption<?>> SUPPORTED_OPTIONS;
	static {
		java.util.Set<java.net.SocketOption<?>> s = new java.util.HashSet<java.net.SocketOption<?>>();
		s.add(StandardSocketOptions.SO_RCVBUF);
		s.add(StandardSocketOptions.SO_SNDBUF);
		s.add(StandardSocketOptions.TCP_NODELAY);
		s.add(StandardSocketOptions.SO_KEEPALIVE);
		s.add(StandardSocketOptions.SO_REUSEADDR);
		SUPPORTED_OPTIONS = java.util.Collections.unmodifiableSet(s);
	}

	// --- SocketException throwers for the few surface methods that make no sense ---

	/** Urgent data has no meaning on an in-memory pipe. */
	public void sendUrgentData(int data) throws IOException {
		throw new SocketException("Urgent data not supported on a MemorySocket.");
	}

	/** A MemorySocket is connected from creation, so {@code connect} always fails. */
	public void connect(java.net.SocketAddress endpoint) throws IOException {
		throw new SocketException("MemorySocket is already connected.");
	}

	public void connect(java.net.SocketAddress endpoint, int timeout) throws IOException {
		throw new SocketException("MemorySocket is already connected.");
	}

	/** A MemorySocket cannot be bound; it has no address to bind to. */
	public void bind(java.net.SocketAddress bindpoint) throws IOException {
		throw new SocketException("MemorySocket cannot be bound.");
	}

	public String toString() {
		return "MemorySocket[local=" + localPort + ",remote=" + remotePort + (closed ? ",closed" : "") + "]";
	}

	// --- I/O plumbing: InputStream / OutputStream over a Buffer. Closing either stream
	// closes the whole socket. ---

	private class BufferInputStream extends InputStream {
		// Reused so single-byte I/O does not allocate per call.
		private final byte[] one = new byte[1];

		public int read() throws IOException {
			int n = readSide.read(one, 0, 1, soTimeout);
			// The one-byte read never returns 0, so n <= 0 only maps -1 to -1. The mask returns
			// the byte as 0 to 255.
			return n <= 0 ? -1 : (one[0] & 0xFF);
		}

		public int read(byte[] b, int off, int len) throws IOException {
			// A zero-length read returns 0 without consulting the buffer, even when the reader is
			// closed.
			if (len == 0) {
				// Per InputStream contract: reads of length 0 return 0 immediately.
				return 0;
			}
			return readSide.read(b, off, len, soTimeout);
		}

		public int available() throws IOException {
			return readSide.available();
		}

		public void close() {
			MemorySocket.this.close();
		}
	}

	private class BufferOutputStream extends OutputStream {
		private final byte[] one = new byte[1];

		public void write(int b) throws IOException {
			one[0] = (byte) b;
			writeSide.write(one, 0, 1);
		}

		public void write(byte[] b, int off, int len) throws IOException {
			writeSide.write(b, off, len);
		}

		public void flush() {
			// In-memory pipe; no buffering to flush.
		}

		public void close() {
			MemorySocket.this.close();
		}
	}

	// --- Single-direction buffer: a bounded byte ring with blocking read/write, guarded by
	// one lock with notEmpty/notFull conditions.
	//
	// Invariants under the lock: 0 <= head < buf.length, 0 <= count <= buf.length. write()
	// signals notEmpty after each chunk it commits, read() signals notFull after each read.
	// Capacity caps out at maxSize but the backing array starts at INITIAL_BUFFER_SIZE and
	// grows by doubling on demand (see grow()). ---
	private static class Buffer {
		private byte[] buf;
		private final int maxSize;
		private final java.util.concurrent.locks.ReentrantLock lock = new java.util.concurrent.locks.ReentrantLock();
		private final java.util.concurrent.locks.Condition notEmpty = lock.newCondition();
		private final java.util.concurrent.locks.Condition notFull = lock.newCondition();
		private int head = 0;
		private int count = 0;
		private boolean writerClosed = false;
		private boolean readerClosed = false;

		Buffer(int maxSize) {
			this.maxSize = maxSize;
			// Start small; grow() doubles the backing array (capped at maxSize) only as write() needs the room.
			this.buf = new byte[maxSize < INITIAL_BUFFER_SIZE ? maxSize : INITIAL_BUFFER_SIZE];
		}

		int capacity() {
			return maxSize;
		}

		/** Doubles the backing array (capped at {@code maxSize}) and un-wraps the circular content. Called under lock. */
		private void grow() {
			int newSize = buf.length * 2;
			// newSize < 0 catches int overflow when doubling. The array goes from 128K to 256K to
			// 512K and then 1M, where it stops at maxSize.
			if (newSize > maxSize || newSize < 0) {
				newSize = maxSize;
			}
			byte[] bigger = new byte[newSize];
			// Un-wrap the head: copy the region from head to end-of-array followed by start-of-array to head-1.
			int firstPart = buf.length - head;
			// grow() is only called when count equals buf.length, so the wrapped content is laid
			// out from index 0 to count-1 of the new array.
			if (firstPart > count) {
				firstPart = count;
			}
			System.arraycopy(buf, head, bigger, 0, firstPart);
			if (count > firstPart) {
				System.arraycopy(buf, 0, bigger, firstPart, count - firstPart);
			}
			buf = bigger;
			// head is reset because the content now starts at 0, and write() then recomputes
			// writeHead from it.
			head = 0;
		}

		/** Reads up to {@code len} bytes into {@code b[off..]}; blocks until at least one byte is available or the
		 * writer has closed (-1). Throws if the reader is closed. {@code timeoutMs>0} throws
		 * {@link java.net.SocketTimeoutException} if exceeded. */
		int read(byte[] b, int off, int len, int timeoutMs) throws IOException {
			lock.lock();
			// The timeout is tracked as nanoseconds remaining, and the 1_000_000L literal keeps
			// the multiply in long so large values cannot overflow int. For example, 500 ms
			// becomes 500_000_000 ns. Each awaitNanos call returns what is left, and once that
			// reaches zero or below the next empty pass throws SocketTimeoutException.
			long deadline = timeoutMs > 0 ? timeoutMs * 1_000_000L : 0L;
			try {
				// This is a loop, not an if, so a wakeup that finds the buffer still empty waits
				// again. Buffered bytes are always returned before -1, so a peer's shutdownOutput
				// never loses pending data.
				while (count == 0) {
					// readerClosed is tested before writerClosed, so after shutdownInput or close
					// a read throws even when the writer has also closed.
					if (readerClosed) {
						throw new SocketException("Socket closed");
					}
					if (writerClosed) {
						return -1;
					}
					if (timeoutMs > 0) {
						if (deadline <= 0) {
							throw new java.net.SocketTimeoutException("Read timed out");
						}
						deadline = awaitNanos(notEmpty, deadline, 0);
					} else {
						// With no timeout, the reader waits until a write, closeWriter or
						// closeReader signals notEmpty.
						await(notEmpty, 0);
					}
				}
				int toRead = count < len ? count : len;
				// Copy out of the ring in up to two spans: head..end, then 0..rest.
				int firstSpan = buf.length - head;
				if (firstSpan > toRead) {
					firstSpan = toRead;
				}
				System.arraycopy(buf, head, b, off, firstSpan);
				if (toRead > firstSpan) {
					System.arraycopy(buf, 0, b, off + firstSpan, toRead - firstSpan);
				}
				// Wrap the read position. With buf.length 8, head 6 and toRead 4, head becomes 2.
				head = (head + toRead) % buf.length;
				count -= toRead;
				notFull.signalAll();
				return toRead;
			} finally {
				lock.unlock();
			}
		}

		/** Writes {@code len} bytes from {@code b[off..]}; blocks until all bytes fit. Throws if the reader has closed
		 * (broken pipe) or the writer is already closed. */
		void write(byte[] b, int off, int len) throws IOException {
			int written = 0;
			lock.lock();
			try {
				// A zero-length write copies nothing and returns without checking either closed
				// flag.
				while (len > 0) {
					while (count == buf.length) {
						if (writerClosed) {
							throw new SocketException("Socket closed");
						}
						if (readerClosed) {
							throw new IOException("Broken pipe");
						}
						// Grow the backing store before blocking on space.
						if (buf.length < maxSize) {
							grow();
							// After grow() the array is larger than count, so re-testing the loop
							// condition exits and the copy proceeds without blocking.
							continue;
						}
						// Passing the bytes already committed in this call lets
						// InterruptedIOException.bytesTransferred report a partial write.
						await(notFull, written);
					}
					// These checks are repeated here because the inner loop is skipped whenever
					// there is already room. A write of one or more bytes after either end has
					// closed still fails.
					if (writerClosed) {
						throw new SocketException("Socket closed");
					}
					if (readerClosed) {
						throw new IOException("Broken pipe");
					}
					int space = buf.length - count;
					int chunk = space > len ? len : space;
					// The next free slot is count bytes past head, wrapped. With length 8, head 6
					// and count 3, writing starts at 1.
					int writeHead = (head + count) % buf.length;
					int firstSpan = buf.length - writeHead;
					if (firstSpan > chunk) {
						firstSpan = chunk;
					}
					System.arraycopy(b, off, buf, writeHead, firstSpan);
					if (chunk > firstSpan) {
						System.arraycopy(b, off + firstSpan, buf, 0, chunk - firstSpan);
					}
					count += chunk;
					off += chunk;
					len -= chunk;
					written += chunk;
					notEmpty.signalAll();
				}
			} finally {
				lock.unlock();
			}
		}

		/** Number of unread bytes currently in the buffer. */
		int available() {
			lock.lock();
			try {
				// After closeReader, this reports 0 so callers do not try to read discarded bytes.
				return readerClosed ? 0 : count;
			} finally {
				lock.unlock();
			}
		}

		/** Marks the write end closed; subsequent reads see -1 once the buffer is drained. */
		void closeWriter() {
			lock.lock();
			try {
				writerClosed = true;
				// Both conditions are signalled. A blocked reader wakes to return -1, and a
				// blocked writer wakes to throw "Socket closed".
				notEmpty.signalAll();
				notFull.signalAll();
			} finally {
				lock.unlock();
			}
		}

		/** Marks the read end closed; drops any buffered data and wakes any blocked writers (-> broken pipe). */
		void closeReader() {
			lock.lock();
			try {
				readerClosed = true;
				// Discarding the data forces count back to 0, so later reads reach the
				// readerClosed check instead of returning stale bytes.
				count = 0;
				head = 0;
				notEmpty.signalAll();
				notFull.signalAll();
			} finally {
				lock.unlock();
			}
		}

		boolean isWriterClosed() {
			lock.lock();
			try {
				return writerClosed;
			} finally {
				lock.unlock();
			}
		}

		boolean isReaderClosed() {
			lock.lock();
			try {
				return readerClosed;
			} finally {
				lock.unlock();
			}
		}

		private void await(java.util.concurrent.locks.Condition c, int bytesTransferred) throws IOException {
			try {
				c.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw interrupted(bytesTransferred);
			}
		}

		private long awaitNanos(java.util.concurrent.locks.Condition c, long nanos, int bytesTransferred) throws IOException {
			try {
				return c.awaitNanos(nanos);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw interrupted(bytesTransferred);
			}
		}

		private InterruptedIOException interrupted(int bytesTransferred) {
			InterruptedIOException e = new InterruptedIOException("Interrupted while waiting on a MemorySocket.");
			e.bytesTransferred = bytesTransferred;
			return e;
		}
	}
}
