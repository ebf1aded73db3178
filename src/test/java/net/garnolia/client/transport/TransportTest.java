/*
 * Checks the server side of Transport over an in-memory socket pair. The test's end performs a
 * NetBIOS session request, then sends a keep-alive followed by one framed 3-byte message, and then
 * closes. The listener must receive exactly that payload and never the keep-alive, and it must be
 * told of the disconnect exactly once.
 */
package net.garnolia.client.transport;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import com.branevik.client.MemorySocket;

import net.garnolia.client.SmbConfig;

class TransportTest {

  @Test
  void serverSideAnswersSessionRequestDeliversPduSkipsKeepAliveAndReportsDisconnectOnce()
      throws Exception {
    MemorySocket[] pair = MemorySocket.newPair();
    BlockingQueue<byte[]> packets = new LinkedBlockingQueue<>();
    AtomicInteger disconnects = new AtomicInteger();
    // pair[0] is the end under test; the test plays the peer on pair[1].
    Transport server = new Transport(pair[0], SmbConfig.defaults());
    server.connect(new SmbTransport.Listener() {
      @Override
      public void onPacket(byte[] pdu) {
        packets.add(pdu);
      }

      @Override
      public void onDisconnect(Throwable cause) {
        disconnects.incrementAndGet();
      }
    });

    InputStream in = pair[1].getInputStream();
    OutputStream out = pair[1].getOutputStream();
    // Returns only on a POSITIVE RESPONSE.
    NetbiosSession.request(in, out, "SERVER", "CLIENT");

    // This keep-alive frame is a type byte and a zero 24-bit length with no payload, and it must
    // not reach onPacket.
    out.write(new byte[] {(byte) NetbiosSession.KEEP_ALIVE, 0, 0, 0});
    // Session-message frame: type 0, a big-endian 24-bit length of 3, then the 3 payload bytes
    // that onPacket must deliver unchanged.
    out.write(new byte[] {0, 0, 0, 3, 'S', 'M', 'B'});
    assertArrayEquals(new byte[] {'S', 'M', 'B'}, packets.poll(5, TimeUnit.SECONDS));

    pair[1].close();
    // onDisconnect is counted by the listener rather than returned to this thread, so the test
    // polls for up to five seconds instead of checking at once.
    long deadline = System.currentTimeMillis() + 5000;
    while (disconnects.get() == 0 && System.currentTimeMillis() < deadline) {
      Thread.sleep(10);
    }
    // Closing after the peer has gone must not cause a second onDisconnect, which the count of 1
    // below checks.
    server.close();
    assertEquals(1, disconnects.get());
    assertEquals(0, packets.size());
  }
}
