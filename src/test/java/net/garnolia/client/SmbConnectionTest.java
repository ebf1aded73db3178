/*
 * Integration tests against the Samba server described by TestServer. They cover each dialect,
 * required signing and encryption, and several kinds of credentials: password, NT hash, raw NTLM
 * without SPNEGO, guest and anonymous. They also cover refusals and the NetBIOS session port. Most
 * cases go through reach, which logs in, connects a share and sends an echo, so passing means the
 * whole path from negotiate to tree connect worked.
 */
package net.garnolia.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import net.garnolia.client.crypto.Md4;
import net.garnolia.client.smb2.Smb2Dialect;

class SmbConnectionTest {

    /** Logs in with {@code credentials} and connects {@code share}, then closes all three. */
    private static void reach(SmbConfig config, SmbCredentials credentials, String share) throws Exception {
        // Try-with-resources closes the share, then the session, then the connection, the reverse
        // of the order they were opened.
        try (SmbConnection c = TestServer.connect(config);
                SmbSession s = c.login(credentials);
                SmbShare tree = s.connectShare(share)) {
            c.echo();
        }
    }

    @Test
    void eachDialectLogsInAndConnectsData() throws Exception {
        for (Smb2Dialect d : new Smb2Dialect[] {Smb2Dialect.SMB_2_0_2, Smb2Dialect.SMB_2_1,
                Smb2Dialect.SMB_3_0, Smb2Dialect.SMB_3_0_2, Smb2Dialect.SMB_3_1_1}) {
            // Setting min and max to the same dialect forces that exact one, which dialect() then
            // confirms.
            SmbConfig config = SmbConfig.defaults().minDialect(d).maxDialect(d);
            try (SmbConnection c = TestServer.connect(config)) {
                assertEquals(d, c.dialect());
                try (SmbSession s = c.login(TestServer.credentials());
                        SmbShare tree = s.connectShare("data")) {
                    c.echo();
                }
            }
        }
    }

    @Test
    void signingRequired() throws Exception {
        for (Smb2Dialect d : new Smb2Dialect[] {Smb2Dialect.SMB_2_1, Smb2Dialect.SMB_3_1_1}) {
            // Only the upper bound is set, so the signing check runs with the dialect capped first
            // at 2.1 and then at 3.1.1.
            reach(SmbConfig.defaults().maxDialect(d).signingRequired(true), TestServer.credentials(), "data");
        }
    }

    @Test
    void encryptionRequired() throws Exception {
        // Only SMB 3.x dialects are listed, since encryption does not exist before 3.0.
        for (Smb2Dialect d : new Smb2Dialect[] {Smb2Dialect.SMB_3_0, Smb2Dialect.SMB_3_0_2,
                Smb2Dialect.SMB_3_1_1}) {
            reach(SmbConfig.defaults().minDialect(d).maxDialect(d).encryptionRequired(true),
                    TestServer.credentials(), "data");
        }
    }

    @Test
    void encryptedShareWithoutAskingForEncryption() throws Exception {
        // Going by the test name, the secure share is encrypted even though this config never asks
        // for encryption.
        reach(SmbConfig.defaults(), TestServer.credentials(), "secure");
    }

    @Test
    void ntHashCredentials() throws Exception {
        // The NT hash is MD4 over the UTF-16LE password, so logging in with it must match logging
        // in with the password.
        byte[] hash = Md4.hash(TestServer.password().getBytes(StandardCharsets.UTF_16LE));
        reach(SmbConfig.defaults(), SmbCredentials.ntHash("", TestServer.user(), hash), "data");
    }

    @Test
    void rawNtlmWithoutSpnego() throws Exception {
        reach(SmbConfig.defaults().useSpnego(false), TestServer.credentials(), "data");
    }

    @Test
    void guestLoginAndItsRefusal() throws Exception {
        SmbCredentials unknown = SmbCredentials.of("", "no-such-user", "whatever");
        // The unknown user is let in as a guest, which the default config allows; with
        // allowGuestLogin(false) the same login must fail.
        reach(SmbConfig.defaults(), unknown, "data");
        try (SmbConnection c = TestServer.connect(SmbConfig.defaults().allowGuestLogin(false))) {
            assertThrows(SmbAuthException.class, () -> c.login(unknown));
        }
    }

    @Test
    void anonymousReachesIpc() throws Exception {
        try (SmbConnection c = TestServer.connect(SmbConfig.defaults());
                SmbSession s = c.login(SmbCredentials.anonymous());
                SmbPipeShare ipc = s.connectIpc()) {
            assertInstanceOf(SmbPipeShare.class, ipc);
        }
    }

    @Test
    void wrongPasswordAndMissingShare() throws Exception {
        try (SmbConnection c = TestServer.connect(SmbConfig.defaults())) {
            // The failed login leaves the connection usable for a second, correct login on it.
            assertThrows(SmbAuthException.class,
                    () -> c.login(SmbCredentials.of("", TestServer.user(), "wrong-password")));
            try (SmbSession s = c.login(TestServer.credentials())) {
                assertThrows(SmbShareNotFoundException.class, () -> s.connectShare("no-such-share"));
            }
        }
    }

    @Test
    void netbiosSessionServiceOnPort139() throws Exception {
        // The port comes from its own property and is reached through the NetBIOS session service
        // instead of direct TCP; the rest of the flow is unchanged.
        int port = Integer.parseInt(TestServer.property("smb.netbiosPort"));
        try (SmbConnection c = SmbConnection.connect("localhost", port, SmbConfig.defaults());
                SmbSession s = c.login(TestServer.credentials());
                SmbShare tree = s.connectShare("data")) {
            c.echo();
        }
    }
}
