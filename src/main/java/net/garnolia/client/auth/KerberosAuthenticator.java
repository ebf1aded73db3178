/*
 * Runs the client side of a Kerberos exchange for SESSION_SETUP. On the first nextToken call it
 * gets a Subject, either the caller's or a fresh JAAS login with the credentials' name and
 * password. It then acquires an initiator credential inside that Subject and returns the first GSS
 * token. Later calls feed the server's tokens into the same GSSContext until the context is
 * established, after which nextToken returns null. The session key is read from the established
 * context once and cached; close wipes the key and disposes the context.
 */
package net.garnolia.client.auth;

import java.security.AccessController;
import java.security.Key;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

import com.sun.security.jgss.ExtendedGSSContext;
import com.sun.security.jgss.InquireType;

import net.garnolia.client.SmbAuthException;
import net.garnolia.client.SmbCredentials;
import net.garnolia.client.SmbException;
import net.garnolia.client.auth.spnego.Oids;

/**
 * The Kerberos v5 client, on the JDK's GSS-API. KERBEROS_PASSWORD credentials get their ticket
 * through JAAS ({@code Krb5LoginModule}) with the principal and password; KERBEROS_SUBJECT
 * credentials use the Subject of the calling code. The KDC comes from the JDK's Kerberos
 * configuration ({@code java.security.krb5.conf}). The service is the credentials'
 * {@link SmbCredentials#servicePrincipalName()}, else {@code cifs/<host>}; mutual authentication
 * is requested.
 */
public final class KerberosAuthenticator implements Authenticator {

    private static final String LOGIN_MODULE = "com.sun.security.auth.module.Krb5LoginModule";
    /** The Kerberos principal name type, for names such as {@code cifs/host@REALM}. */
    private static final String KRB5_PRINCIPAL_NAME = "1.2.840.113554.1.2.2.1";

    private final SmbCredentials credentials;
    private final String servicePrincipal;
    /**
     * Created on the first nextToken call and null until then, which isComplete reports as not
     * complete.
     */
    private GSSContext context;
    /**
     * Cached copy of the GSS session key, filled by the first successful fullSessionKey call and
     * zeroed by close.
     */
    private byte[] key;

    public KerberosAuthenticator(SmbCredentials credentials, String host) {
        this.credentials = credentials;
        String spn = credentials.servicePrincipalName();
        // A null or empty service principal name falls back to cifs/ plus the host, so host fs1
        // gives cifs/fs1.
        this.servicePrincipal = spn != null && !spn.isEmpty() ? spn : "cifs/" + host;
    }

    @Override
    public String mechanismName() {
        return "Kerberos";
    }

    @Override
    public byte[] nextToken(byte[] serverToken) throws SmbException {
        try {
            if (context == null) {
                // The first call ignores serverToken: it logs in, builds the context and starts it
                // with an empty input.
                context = createContext(subject());
                return context.initSecContext(new byte[0], 0, 0);
            }
            // With mutual authentication requested, the context is established only after it
            // accepts the server's reply token. From then on there is nothing more to send.
            if (context.isEstablished()) {
                return null;
            }
            byte[] in = serverToken == null ? new byte[0] : serverToken;
            return context.initSecContext(in, 0, in.length);
        } catch (GSSException e) {
            throw new SmbAuthException("Kerberos to " + servicePrincipal + " failed: " + e.getMessage(), e);
        }
    }

    @SuppressWarnings("removal")
    private Subject subject() throws SmbException {
        if (credentials.type() == SmbCredentials.Type.KERBEROS_SUBJECT) {
            // Takes the Subject bound to the calling code's access control context; when none is
            // bound, authentication cannot proceed.
            Subject s = Subject.getSubject(AccessController.getContext());
            if (s == null) {
                throw new SmbAuthException("Kerberos from the caller's Subject, but the caller runs in none");
            }
            return s;
        }
        try {
            // The inline Configuration returns the same Krb5LoginModule entry for any name, so the
            // name smb selects nothing. With useTicketCache set to false, the ticket always comes
            // from the given name and password, which answer supplies.
            LoginContext login = new LoginContext("smb", new Subject(), this::answer, new Configuration() {
                @Override
                public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                    return new AppConfigurationEntry[] {new AppConfigurationEntry(LOGIN_MODULE,
                            AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
                            Map.of("useTicketCache", "false", "isInitiator", "true"))};
                }
            });
            login.login();
            return login.getSubject();
        } catch (LoginException e) {
            throw new SmbAuthException("Kerberos login of " + credentials.username() + " failed: "
                    + e.getMessage(), e);
        }
    }

    private void answer(Callback[] callbacks) throws UnsupportedCallbackException {
        // Any callback other than a name or password callback makes the login fail with
        // UnsupportedCallbackException.
        for (Callback c : callbacks) {
            if (c instanceof NameCallback) {
                ((NameCallback) c).setName(credentials.username());
            } else if (c instanceof PasswordCallback) {
                ((PasswordCallback) c).setPassword(credentials.password());
            } else {
                throw new UnsupportedCallbackException(c);
            }
        }
    }

    @SuppressWarnings("removal")
    private GSSContext createContext(Subject subject) throws GSSException, SmbException {
        GSSManager manager = GSSManager.getInstance();
        Oid krb5 = new Oid(Oids.KERBEROS_V5);
        GSSCredential credential;
        try {
            // The credential is acquired inside Subject.doAs so that the JDK draws the Kerberos
            // ticket from that Subject. A failure there arrives wrapped in
            // PrivilegedActionException and is unwrapped into SmbAuthException.
            credential = Subject.doAs(subject, (PrivilegedExceptionAction<GSSCredential>) () ->
                    manager.createCredential(null, GSSCredential.DEFAULT_LIFETIME, krb5, GSSCredential.INITIATE_ONLY));
        } catch (PrivilegedActionException e) {
            throw new SmbAuthException("no Kerberos credential for " + credentials.username() + ": "
                    + e.getCause().getMessage(), e.getCause());
        }
        // The target name is built from servicePrincipal as a Kerberos principal name, such as
        // cifs/fs1.
        GSSName target = manager.createName(servicePrincipal, new Oid(KRB5_PRINCIPAL_NAME));
        GSSContext c = manager.createContext(target, krb5, credential, GSSContext.DEFAULT_LIFETIME);
        c.requestMutualAuth(true);
        return c;
    }

    @Override
    public boolean isComplete() {
        return context != null && context.isEstablished();
    }

    @Override
    public byte[] sessionKey() {
        // A 32-byte key keeps only its first 16 bytes, and an 8-byte key gets 8 zero bytes
        // appended.
        byte[] full = fullSessionKey();
        // SMB takes the first 16 bytes of the GSS session key, zero-padded when it is shorter.
        return full == null ? null : Arrays.copyOf(full, 16);
    }

    @SuppressWarnings("deprecation")
    @Override
    public byte[] fullSessionKey() {
        // The key is fetched only after the context is established, so before that the result is
        // null. A GSSException returns null without caching anything, so a later call tries again.
        if (key == null && isComplete()) {
            try {
                key = ((Key) ((ExtendedGSSContext) context).inquireSecContext(InquireType.KRB5_GET_SESSION_KEY))
                        .getEncoded();
            } catch (GSSException e) {
                return null;
            }
        }
        // A copy is returned, so a caller that wipes its bytes leaves the cached key intact.
        return key == null ? null : key.clone();
    }

    @Override
    public void close() {
        if (key != null) {
            // The cached key is zeroed before the reference is dropped, so no copy held here keeps
            // the key bytes.
            Arrays.fill(key, (byte) 0);
            key = null;
        }
        if (context != null) {
            try {
                context.dispose();
            } catch (GSSException ignore) {
                // nothing is left to release
            }
        }
    }

    @Override
    public String toString() {
        return "KerberosAuthenticator[" + credentials + " -> " + servicePrincipal + "]";
    }
}
