/*
 * Runs Kerberos logins against the domain controller named by the smb.dc.* system properties. One
 * login succeeds with signing required and reaches netlogon. Two are refused, a wrong password and
 * a config with Kerberos turned off, and each refusal surfaces as SmbAuthException.
 */
package net.garnolia.client;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class KerberosTest {

    private static SmbConnection connectDc(SmbConfig config) throws Exception {
        return SmbConnection.connect(TestServer.property("smb.dc.host"),
                Integer.parseInt(TestServer.property("smb.dc.port")), config);
    }

    /**
     * Each call builds fresh credentials, because the password is turned into a new char array
     * every time.
     */
    private static SmbCredentials kerberos(String password) {
        return SmbCredentials.kerberos(TestServer.property("smb.dc.user"), password.toCharArray())
                .servicePrincipalName(TestServer.property("smb.dc.spn"));
    }

    @Test
    void kerberosLoginConnectsNetlogon() throws Exception {
        // Signing is required here, so the Kerberos session must support a signed tree connect and
        // echo.
        try (SmbConnection c = connectDc(SmbConfig.defaults().signingRequired(true));
                SmbSession s = c.login(kerberos(TestServer.property("smb.dc.password")));
                SmbShare netlogon = s.connectShare("netlogon")) {
            c.echo();
        }
    }

    @Test
    void wrongPasswordAndDisabledKerberos() throws Exception {
        try (SmbConnection c = connectDc(SmbConfig.defaults())) {
            assertThrows(SmbAuthException.class, () -> c.login(kerberos("wrong-password")));
        }
        try (SmbConnection c = connectDc(SmbConfig.defaults().kerberosEnabled(false))) {
            assertThrows(SmbAuthException.class,
                    () -> c.login(kerberos(TestServer.property("smb.dc.password"))));
            // The refused login leaves the connection usable, which the echo confirms.
            c.echo();
        }
    }
}
