/*
 * Produces an RC4 keystream: the constructor permutes the 256-byte table s from the key, then each
 * update call XORs input bytes with successive keystream bytes, advancing i and j, so consecutive
 * calls continue one stream rather than restarting it.
 */
package net.garnolia.client.crypto;

/**
 * RC4 (ARCFOUR) stream cipher.
 */
public final class Rc4 {

  private final byte[] s = new byte[256];
  private int i;
  private int j;

  public Rc4(byte[] key) {
    if (key == null || key.length == 0 || key.length > 256) {
      throw new IllegalArgumentException("RC4 key must be 1..256 bytes");
    }
    for (int k = 0; k < 256; k++) s[k] = (byte) k;
    int keyIndex = 0;
    int stateIndex = 0;
    for (int k = 0; k < 256; k++) {
      // Key bytes repeat cyclically, so with a 5-byte key step k=5 reuses key[0].
      stateIndex = (stateIndex + (s[k] & 0xff) + (key[keyIndex % key.length] & 0xff)) & 0xff;
      byte tmp = s[k];
      s[k] = s[stateIndex];
      s[stateIndex] = tmp;
      keyIndex++;
    }
    this.i = 0;
    this.j = 0;
  }

  /** Encrypt/decrypt (RC4 is symmetric) {@code in} and return a fresh buffer. */
  public byte[] update(byte[] in) {
    byte[] out = new byte[in.length];
    update(in, 0, in.length, out, 0);
    return out;
  }

  public void update(byte[] in, int off, int len, byte[] out, int outOff) {
    for (int n = 0; n < len; n++) {
      i = (i + 1) & 0xff;
      j = (j + (s[i] & 0xff)) & 0xff;
      byte tmp = s[i];
      s[i] = s[j];
      s[j] = tmp;
      // The keystream byte is the table entry at the sum of the two just-swapped values, mod 256.
      int keyByte = s[((s[i] & 0xff) + (s[j] & 0xff)) & 0xff];
      out[outOff + n] = (byte) (in[off + n] ^ keyByte);
    }
  }

  /** One-shot convenience for a fresh key + full buffer. */
  public static byte[] crypt(byte[] key, byte[] data) { return new Rc4(key).update(data); }
}
