/*
 * Holds one SMB login as a Type plus the domain, username and secret that type needs. Static
 * factories normalize the input: domain and username are never null, and caller-supplied password
 * and hash arrays are cloned. Callers read the parts through accessors and may attach a service
 * principal name afterwards through the fluent setter. clear() zeroes the secret arrays in place
 * once the login is no longer needed.
 */
package net.garnolia.client;

import java.util.Arrays;

public final class SmbCredentials {

    /**
     * Decides which secret the other fields carry. PASSWORD and KERBEROS_PASSWORD use password,
     * NT_HASH uses ntHash, and KERBEROS_SUBJECT carries neither.
     */
    public enum Type {
        PASSWORD, NT_HASH, ANONYMOUS, GUEST, KERBEROS_PASSWORD, KERBEROS_SUBJECT
    }

    private final Type type;
    private final String domain;
    private final String username;
    /**
     * Not final because clear() zeroes and then drops it. It is null for NT_HASH and
     * KERBEROS_SUBJECT, which password() hides by returning an empty array.
     */
    private char[] password;
    private byte[] ntHash;
    /**
     * Null until set through servicePrincipalName(String) after construction.
     */
    private String servicePrincipalName;

    private SmbCredentials(Type type, String domain, String username, char[] password, byte[] ntHash) {
        this.type = type;
        // Null domain and username become empty strings, so the accessors and toString() never see
        // null.
        this.domain = domain == null ? "" : domain;
        this.username = username == null ? "" : username;
        this.password = password;
        this.ntHash = ntHash;
    }

    public static SmbCredentials of(String domain, String username, char[] password) {
        return new SmbCredentials(Type.PASSWORD, domain, username,
                password == null ? new char[0] : password.clone(), null);
    }

    public static SmbCredentials of(String domain, String username, String password) {
        return of(domain, username, password == null ? new char[0] : password.toCharArray());
    }

    public static SmbCredentials of(String user, char[] password) {
        String d = "";
        String u = user == null ? "" : user;
        int bs = u.indexOf('\\');
        if (bs < 0) {
            bs = u.indexOf('/');
        }
        if (bs >= 0) {
            d = u.substring(0, bs);
            u = u.substring(bs + 1);
        } else {
            int at = u.indexOf('@');
            if (at > 0) {
                d = u.substring(at + 1);
                u = u.substring(0, at);
            }
        }
        // Goes through the char[] overload, which clones the password, so the caller may wipe its
        // own array afterwards.
        return of(d, u, password);
    }

    public static SmbCredentials of(String user, String password) {
        return of(user, password == null ? new char[0] : password.toCharArray());
    }

    /**
     * Accepts only an exact 16-byte hash and stores a clone, so later changes to the caller's
     * array have no effect here.
     */
    public static SmbCredentials ntHash(String domain, String username, byte[] ntHash16) {
        if (ntHash16 == null || ntHash16.length != 16) {
            throw new IllegalArgumentException("NT hash must be 16 bytes");
        }
        return new SmbCredentials(Type.NT_HASH, domain, username, null, ntHash16.clone());
    }

    public static SmbCredentials anonymous() {
        return new SmbCredentials(Type.ANONYMOUS, "", "", new char[0], null);
    }

    public static SmbCredentials guest(String username) {
        // A null username falls back to the literal "guest", and the password is empty.
        return new SmbCredentials(Type.GUEST, "", username == null ? "guest" : username, new char[0], null);
    }

    /**
     * The principal is stored as the username with an empty domain; a null principal becomes an
     * empty username through the constructor.
     */
    public static SmbCredentials kerberos(String principal, char[] password) {
        return new SmbCredentials(Type.KERBEROS_PASSWORD, "", principal,
                password == null ? new char[0] : password.clone(), null);
    }

    public static SmbCredentials kerberosFromSubject() {
        return new SmbCredentials(Type.KERBEROS_SUBJECT, "", "", null, null);
    }

    public Type type() {
        return type;
    }

    public String domain() {
        return domain;
    }

    public String username() {
        return username;
    }

    /**
     * Returns the stored array itself, so clear() also wipes arrays that callers obtained earlier.
     * After clear(), or for a type without a password, it returns a fresh empty array.
     */
    public char[] password() {
        return password == null ? new char[0] : password;
    }

    public byte[] ntHash() {
        return ntHash;
    }

    public boolean isAnonymous() {
        return type == Type.ANONYMOUS;
    }

    public boolean isKerberos() {
        return type == Type.KERBEROS_PASSWORD || type == Type.KERBEROS_SUBJECT;
    }

    public String servicePrincipalName() {
        return servicePrincipalName;
    }

    /**
     * Mutates this instance and returns it for chaining, so every holder of these credentials sees
     * the new value.
     */
    public SmbCredentials servicePrincipalName(String spn) {
        this.servicePrincipalName = spn;
        return this;
    }

    /**
     * Overwrites the arrays with zeros before dropping them, so references handed out earlier see
     * zeros too. A second call does nothing because both fields are then null.
     */
    public void clear() {
        if (password != null) {
            Arrays.fill(password, '\0');
        }
        if (ntHash != null) {
            Arrays.fill(ntHash, (byte) 0);
        }
        password = null;
        ntHash = null;
    }

    @Override
    public String toString() {
        // Secrets are never printed: the result looks like SmbCredentials[PASSWORD CORP\alice], or
        // SmbCredentials[ANONYMOUS] when both names are empty.
        String who = domain.isEmpty() ? username : domain + "\\" + username;
        return "SmbCredentials[" + type + (who.isEmpty() ? "" : " " + who) + "]";
    }
}
