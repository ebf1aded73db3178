/*
 * Reads the Samba server's host, port and login from system properties and builds credentials and
 * connections from them. property fails the calling test at once when a value is missing or empty,
 * so the other helpers never see null.
 */
package net.garnolia.client;

import static org.junit.jupiter.api.Assertions.fail;

/** The Samba server that scripts/test starts, named by system properties. */
final class TestServer {

    private TestServer() {
    }

    static String property(String name) {
        String value = System.getProperty(name);
        if (value == null || value.isEmpty()) {
            // fail throws, so the return is reached only with a non-empty value.
            fail("system property " + name + " is not set; run the tests with scripts/test");
        }
        return value;
    }

    static String host() {
        return property("smb.host");
    }

    static int port() {
        return Integer.parseInt(property("smb.port"));
    }

    static String user() {
        return property("smb.user");
    }

    static String password() {
        return property("smb.password");
    }

    static SmbCredentials credentials() {
        // The domain is left empty.
        return SmbCredentials.of("", user(), password());
    }

    static SmbConnection connect(SmbConfig config) throws Exception {
        return SmbConnection.connect(host(), port(), config);
    }
}
