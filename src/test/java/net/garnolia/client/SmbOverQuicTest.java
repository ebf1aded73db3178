/*
 * Runs SMB over the QUIC transport, selected in SmbConfig, through a relay whose certificate file
 * is named by smb.quic.cert. One case trusts that certificate and pushes a 300 KiB file up and
 * back through the streams. Another shows that an empty trust store fails to connect while turning
 * verification off succeeds. The last drives an SmbTransport directly to check that the server
 * ending the stream reaches the listener exactly once.
 */
package net.garnolia.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import net.garnolia.client.smb2.NtCreate;
import net.garnolia.client.transport.SmbTransport;
import net.garnolia.client.transport.SmbTransportType;
import net.garnolia.client.transport.SmbTransports;

/** SMB over QUIC through stubs/QuicRelay, which scripts/test starts in front of the standalone smbd. */
class SmbOverQuicTest {

    private static SmbConfig quic() {
        return SmbConfig.defaults().transport(SmbTransportType.QUIC);
    }

    /** A trust store holding the relay's certificate, or an empty one when {@code withCertificate} is false. */
    private static KeyStore trustStore(boolean withCertificate) throws Exception {
        // load(null, null) initialises an empty store, which must happen before any entry is
        // added.
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        store.load(null, null);
        if (withCertificate) {
            try (InputStream in = new FileInputStream(TestServer.property("smb.quic.cert"))) {
                store.setCertificateEntry("relay", CertificateFactory.getInstance("X.509").generateCertificate(in));
            }
        }
        return store;
    }

    @Test
    void trustedRelayCarriesLoginStreamsAndEcho() throws Exception {
        // 300 << 10 is 300 KiB, with a fixed seed so the content repeats across runs.
        byte[] content = new byte[300 << 10];
        new Random(7).nextBytes(content);
        String path = "quic-" + UUID.randomUUID() + ".bin";
        SmbConfig config = quic().quicTrustStore(trustStore(true)).quicServerName("localhost");
        try (SmbConnection c = TestServer.connect(config);
                SmbSession s = c.login(TestServer.credentials());
                SmbShare data = s.connectShare("data")) {
            // The true argument goes with a file that is closed nowhere else in this test.
            try (SmbOutputStream out = new SmbOutputStream(
                    data.open(path, NtCreate.ACCESS_READ_WRITE, NtCreate.FILE_CREATE, 0), true)) {
                out.write(content);
            }
            ByteArrayOutputStream back = new ByteArrayOutputStream();
            try (SmbInputStream in = new SmbInputStream(data.open(path, NtCreate.ACCESS_READ, NtCreate.FILE_OPEN, 0), true)) {
                in.transferTo(back);
            }
            assertArrayEquals(content, back.toByteArray());
            data.delete(path);
            c.echo();
        }
    }

    @Test
    void untrustedCertificateFailsUnlessVerificationIsOff() throws Exception {
        // With nothing trusted the connect throws IOException, and close runs only if the connect
        // did not throw.
        assertThrows(IOException.class, () -> TestServer.connect(quic().quicTrustStore(trustStore(false))).close());
        try (SmbConnection c = TestServer.connect(quic().quicVerifyCertificate(false));
                SmbSession s = c.login(TestServer.credentials());
                SmbShare data = s.connectShare("data")) {
            c.echo();
        }
    }

    @Test
    void serverEndingTheStreamIsReportedOnce() throws Exception {
        List<Throwable> disconnects = new CopyOnWriteArrayList<>();
        SmbTransport transport = SmbTransports.create(TestServer.host(), TestServer.port(),
                quic().quicVerifyCertificate(false));
        // Only onDisconnect matters here; incoming packets are ignored.
        transport.connect(new SmbTransport.Listener() {
            @Override
            public void onPacket(byte[] pdu) {
            }

            @Override
            public void onDisconnect(Throwable cause) {
                disconnects.add(cause);
            }
        });
        // Not an SMB2 message: smbd drops the connection, and the relay ends the stream.
        transport.send(new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
        // Polls at most 100 times at 50 ms, 5 seconds in all, and stops as soon as a disconnect
        // arrives.
        for (int i = 0; i < 100 && disconnects.isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertFalse(transport.isConnected());
        // Sending after the disconnect fails, and the following close must not add a second
        // report.
        assertThrows(IOException.class, () -> transport.send(new byte[64]));
        transport.close();
        // Exactly one report, even though the stream ended and close was then called.
        assertEquals(1, disconnects.size());
        assertInstanceOf(IOException.class, disconnects.get(0));
    }
}
