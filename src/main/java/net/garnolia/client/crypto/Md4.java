package net.garnolia.client.crypto;

/**
 * Minimal MD4 (RFC 1320) message digest, used for the NTLM password hash
 * ({@code NT hash = MD4(UTF-16LE(password))}).
 *
 * <p>64-byte blocks, three rounds, little-endian word order, length-encoded padding.
 * Not thread-safe; one instance per use.
 */
public final class Md4 {

  /**
   * MD4 works on 64-byte blocks. The padding, length and buffering arithmetic below all assume
   * this value.
   */
  private static final int BLOCK = 64;

  /** Padding is a single 0x80 byte followed by zeros. */
  private static final byte[] PAD_ONE = {-128}; // 0x80
  /**
   * 63 zeros is the most padding ever needed: after the 0x80 byte a buffer of 57 needs 63 more to
   * reach 56 mod 64.
   */
  private static final byte[] PAD_ZEROS = new byte[BLOCK - 1];

  private final int[] state = new int[4];
  private final byte[] buffer = new byte[BLOCK];
  /**
   * Per-block scratch words shared across calls, which is one reason an instance must not be used
   * concurrently.
   */
  private final int[] x = new int[16];
  private int bufferLen;
  private long byteCount;

  public Md4() { reset(); }

  private void reset() {
    state[0] = 0x67452301;
    state[1] = 0xefcdab89;
    state[2] = 0x98badcfe;
    state[3] = 0x10325476;
    bufferLen = 0;
    byteCount = 0;
  }

  /** Absorb data. Safe to call repeatedly. */
  public void update(byte[] data) { update(data, 0, data.length); }

  public void update(byte[] data, int off, int len) {
    if (off < 0 || len < 0 || off + len > data.length) {
      throw new IndexOutOfBoundsException("off=" + off + " len=" + len + " cap=" + data.length);
    }
    // This counts every absorbed byte, padding included, so digest() reads it before padding.
    byteCount += len;
    int i = off;
    int remaining = len;
    // Finish any partial block before reading whole blocks from the input, so bytes stay in order.
    if (bufferLen > 0) { // top up the partial block first
      int copy = Math.min(BLOCK - bufferLen, remaining);
      System.arraycopy(data, i, buffer, bufferLen, copy);
      bufferLen += copy;
      i += copy;
      remaining -= copy;
      if (bufferLen == BLOCK) { transform(buffer, 0); bufferLen = 0; }
    }
    // Full blocks are hashed in place from the caller's array without copying into the buffer.
    while (remaining >= BLOCK) { // whole blocks straight from the input
      transform(data, i);
      i += BLOCK;
      remaining -= BLOCK;
    }
    if (remaining > 0) { // stash the tail
      System.arraycopy(data, i, buffer, 0, remaining);
      bufferLen = remaining;
    }
  }

  /** Finish and return the 16-byte digest. The instance is reset afterwards (safe to reuse). */
  public byte[] digest() {
    // Capture the message length before the padding updates below raise byteCount. The multiply
    // wraps modulo 2^64, which is how MD4 encodes the length.
    final long bits = byteCount * 8L;
    update(PAD_ONE, 0, 1); // append 1 bit (0x80)
    // bufferLen already includes the 0x80 byte. For example, 5 gives 51 zeros and 5+51+8 = 64. 60
    // gives 60 zeros and 60+60+8 = 128, a second block.
    int pad = (BLOCK - 8 - bufferLen + BLOCK) % BLOCK; // zeros to reach 56 mod 64
    if (pad > 0) update(PAD_ZEROS, 0, pad);
    // 64-bit little-endian bit length finishes the block
    byte[] lenBytes = new byte[8];
    for (int i = 0; i < 8; i++) lenBytes[i] = (byte) (bits >>> (8 * i));
    // These 8 bytes complete a block, so the last transform runs here and bufferLen returns to 0.
    update(lenBytes, 0, 8);

    byte[] out = new byte[16];
    for (int i = 0; i < 4; i++) {
      final int v = this.state[i];
      out[i * 4] = (byte) v; // little-endian
      out[i * 4 + 1] = (byte) (v >>> 8);
      out[i * 4 + 2] = (byte) (v >>> 16);
      out[i * 4 + 3] = (byte) (v >>> 24);
    }
    // Clear state, buffer count and length so the next update starts a new message.
    reset();
    return out;
  }

  /** One-shot convenience: {@code MD4(data)}. */
  public static byte[] hash(byte[] data) {
    Md4 m = new Md4();
    m.update(data, 0, data.length);
    return m.digest();
  }

  private void transform(byte[] block, int off) {
    // 16 little-endian 32-bit words
    for (int i = 0; i < 16; i++) {
      final int j = off + i * 4;
      // Mask each byte with 0xff so sign extension does not leak into the higher bits.
      x[i] = (block[j] & 0xff) | ((block[j + 1] & 0xff) << 8)
          | ((block[j + 2] & 0xff) << 16) | ((block[j + 3] & 0xff) << 24);
    }
    int a = state[0], b = state[1], c = state[2], d = state[3];

    // Round 1
    for (int i = 0; i < 16; i++) {
      // i & 3 rotates which register is updated, in the order a, d, c, b. Each of the 16 steps
      // uses the shift for its position.
      final int s = R1_S[i & 3];
      switch (i & 3) {
        case 0: a = rotl(a + f(b, c, d) + x[i], s); break;
        case 1: d = rotl(d + f(a, b, c) + x[i], s); break;
        case 2: c = rotl(c + f(d, a, b) + x[i], s); break;
        default: b = rotl(b + f(c, d, a) + x[i], s); break;
      }
    }
    // Round 2 (+0x5a827999)
    for (int i = 0; i < 16; i++) {
      final int s = R2_S[i & 3];
      final int k = R2_K[i];
      switch (i & 3) {
        case 0: a = rotl(a + g(b, c, d) + x[k] + R2_ADD, s); break;
        case 1: d = rotl(d + g(a, b, c) + x[k] + R2_ADD, s); break;
        case 2: c = rotl(c + g(d, a, b) + x[k] + R2_ADD, s); break;
        default: b = rotl(b + g(c, d, a) + x[k] + R2_ADD, s); break;
      }
    }
    // Round 3 (+0x6ed9eba1)
    for (int i = 0; i < 16; i++) {
      final int s = R3_S[i & 3];
      final int k = R3_K[i];
      switch (i & 3) {
        case 0: a = rotl(a + h(b, c, d) + x[k] + R3_ADD, s); break;
        case 1: d = rotl(d + h(a, b, c) + x[k] + R3_ADD, s); break;
        case 2: c = rotl(c + h(d, a, b) + x[k] + R3_ADD, s); break;
        default: b = rotl(b + h(c, d, a) + x[k] + R3_ADD, s); break;
      }
    }

    // Feed-forward add. int overflow wraps modulo 2^32, as MD4 requires.
    this.state[0] += a;
    this.state[1] += b;
    this.state[2] += c;
    this.state[3] += d;
  }

  private static final int R2_ADD = 0x5a827999;
  private static final int R3_ADD = 0x6ed9eba1;
  private static final int[] R1_S = {3, 7, 11, 19};
  private static final int[] R2_S = {3, 5, 9, 13};
  private static final int[] R3_S = {3, 9, 11, 15};
  /** Round-2 word selection: 0,4,8,12,1,5,9,13,2,6,10,14,3,7,11,15. */
  private static final int[] R2_K = {0, 4, 8, 12, 1, 5, 9, 13, 2, 6, 10, 14, 3, 7, 11, 15};
  /** Round-3 word selection: 0,8,4,12,2,10,6,14,1,9,5,13,3,11,7,15. */
  private static final int[] R3_K = {0, 8, 4, 12, 2, 10, 6, 14, 1, 9, 5, 13, 3, 11, 7, 15};

  /**
   * f picks y where x is set and z elsewhere. g is the bitwise majority, h the parity.
   */
  private static int f(int x, int y, int z) { return (x & y) | (~x & z); }

  private static int g(int x, int y, int z) { return (x & y) | (x & z) | (y & z); }

  private static int h(int x, int y, int z) { return x ^ y ^ z; }

  /**
   * n is always between 3 and 19 here, so neither shift reaches 32.
   */
  private static int rotl(int v, int n) { return (v << n) | (v >>> (32 - n)); }
}
