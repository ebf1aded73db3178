/*
 * Checks how SmbConnection.connect rejects NEGOTIATE answers, using a loopback peer thread that
 * reads the client's first length-prefixed PDU and replies with a hand-built response. serve
 * starts the peer, answer builds a response for one dialect, and connect joins them and closes the
 * client. Each case expects its own exception: a dialect below the configured minimum, encryption
 * required with no cipher negotiated, and no reply within the request timeout.
 */
package net.garnolia.client;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

import net.garnolia.client.smb2.Smb2Dialect;
import net.garnolia.client.smb2.Smb2Header;
import net.garnolia.client.smb2.Smb2NegotiateContext;
import net.garnolia.client.smb2.Smb2NegotiateResponse;

/** The NEGOTIATE rules, against a peer that answers with a NEGOTIATE response of the test's own. */
class SmbConnectionRulesTest {

    /** Answers the first PDU with {@code response}, or never when it is null. */
    private static ServerSocket serve(Smb2NegotiateResponse response) throws IOException {
        // Port 0 picks a free port, a backlog of 1 fits the single client, and loopback keeps the
        // peer local.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread peer = new Thread(() -> {
            try (Socket s = server.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                // readInt takes the 4-byte big-endian length, then that many bytes of the client's
                // NEGOTIATE are read and discarded.
                in.readFully(new byte[in.readInt()]);
                if (response != null) {
                    // Marks the PDU as server-to-client so the client treats it as a response.
                    response.header.flags = Smb2Header.FLAGS_SERVER_TO_REDIR;
                    byte[] pdu = response.encode().toBytes();
                    DataOutputStream out = new DataOutputStream(s.getOutputStream());
                    // The reply is framed the same way, as a 4-byte length followed by the PDU.
                    out.writeInt(pdu.length);
                    out.write(pdu);
                    out.flush();
                }
                // Blocks until the client closes, so the client fails on its own rules rather than
                // on a dropped socket.
                in.read();
            } catch (IOException ignore) {
                // the client has gone
            }
        });
        // The thread is a daemon, so a peer stuck in accept or read never keeps the JVM alive.
        peer.setDaemon(true);
        peer.start();
        return server;
    }

    private static Smb2NegotiateResponse answer(Smb2Dialect dialect) {
        Smb2NegotiateResponse resp = new Smb2NegotiateResponse();
        resp.dialectRevision = dialect.value();
        resp.maxReadSize = resp.maxWriteSize = resp.maxTransactSize = 65536;
        // A 3.1.1 answer needs a preauth-integrity context, but no encryption context is added,
        // and the second case below relies on that.
        resp.contexts.add(Smb2NegotiateContext.preauthIntegrity(new byte[32]));
        return resp;
    }

    private static void connect(Smb2NegotiateResponse response, SmbConfig config) throws Exception {
        try (ServerSocket server = serve(response)) {
            SmbConnection.connect("127.0.0.1", server.getLocalPort(), config).close();
        }
    }

    @Test
    void negotiateRefusals() {
        SmbConfig only311 = SmbConfig.defaults().minDialect(Smb2Dialect.SMB_3_1_1);
        assertThrows(SmbProtocolException.class, () -> connect(answer(Smb2Dialect.SMB_2_1), only311));
        // 3.1.1 without an encryption context gives no cipher.
        assertThrows(SmbProtocolException.class,
                () -> connect(answer(Smb2Dialect.SMB_3_1_1), SmbConfig.defaults().encryptionRequired(true)));
        // With a null response the peer stays silent, so the 300 ms request timeout must fire.
        assertThrows(SmbTimeoutException.class,
                () -> connect(null, SmbConfig.defaults().requestTimeoutMs(300)));
    }
}
