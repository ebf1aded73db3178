/*
 * Holds one session's id and keys and sits between shares and the connection. SmbShare.submit
 * stamps its tree id and calls submit here, which asks the connection to encrypt when either the
 * whole session or that tree requires it. The connection calls back into signing, signingKey, seal
 * and unseal to protect messages; seal and unseal use the connection's negotiated cipher with this
 * session's keys. connectShare turns a TREE_CONNECT reply into an SmbShare or SmbPipeShare, and
 * close sends LOGOFF and then has the connection forget the session.
 */
package net.garnolia.client;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import net.garnolia.client.crypto.AeadCipher;
import net.garnolia.client.crypto.Crypto;
import net.garnolia.client.smb2.Smb2LogoffRequest;
import net.garnolia.client.smb2.Smb2Request;
import net.garnolia.client.smb2.Smb2Response;
import net.garnolia.client.smb2.Smb2TransformHeader;
import net.garnolia.client.smb2.Smb2TreeConnectRequest;
import net.garnolia.client.smb2.Smb2TreeConnectResponse;
import net.garnolia.client.util.Buf;

/**
 * An authenticated session, made by {@link SmbConnection#login}. It holds the keys that sign and
 * encrypt its messages, and connects shares.
 */
public final class SmbSession implements AutoCloseable {

    private final SmbConnection connection;
    private final long id;
    private final boolean signing;
    private final byte[] signingKey;
    /** Every message of this session is encrypted, with the connection's cipher. */
    private final boolean encrypt;
    private final byte[] encryptionKey;
    private final byte[] decryptionKey;
    /**
     * Set before LOGOFF goes out, so the body of close runs at most once.
     */
    private volatile boolean closed;

    SmbSession(SmbConnection connection, long id, boolean signing, byte[] signingKey, boolean encrypt,
            byte[] encryptionKey, byte[] decryptionKey) {
        this.connection = connection;
        this.id = id;
        this.signing = signing;
        this.signingKey = signingKey;
        this.encrypt = encrypt;
        this.encryptionKey = encryptionKey;
        this.decryptionKey = decryptionKey;
    }

    /**
     * Connects the share {@code name} with TREE_CONNECT. A pipe share such as IPC$ comes back as an
     * {@link SmbPipeShare}.
     *
     * @throws SmbShareNotFoundException when the server has no such share
     */
    public SmbShare connectShare(String name) throws IOException {
        // Each backslash pair in the literal is one character, so host fs1 and name docs give
        // \\fs1\docs.
        String unc = "\\\\" + connection.host() + "\\" + name;
        Smb2TreeConnectResponse resp = (Smb2TreeConnectResponse) send(new Smb2TreeConnectRequest(unc),
                "TREE_CONNECT " + unc);
        // A tree needs its own encryption only when the server asks for it and the session does
        // not already encrypt everything. Such a tree is refused at once when the session has no
        // encryption key or the connection negotiated no cipher.
        boolean encryptTree = resp.encryptData() && !encrypt;
        if (encryptTree && (encryptionKey == null || connection.cipher() == null)) {
            throw new SmbProtocolException(unc + " requires encryption, which this session cannot do");
        }
        // The tree id comes from the response header, and SmbShare.submit stamps it on every later
        // request of that tree.
        int treeId = resp.header.treeId;
        if (resp.isPipe()) {
            return new SmbPipeShare(this, name, treeId, encryptTree, resp.isDfs());
        }
        return new SmbShare(this, name, treeId, encryptTree, resp.isDfs());
    }

    /** Connects IPC$, the share of named pipes. */
    public SmbPipeShare connectIpc() throws IOException {
        // The cast holds only when the server reports IPC$ as a pipe share; any other reply raises
        // ClassCastException.
        return (SmbPipeShare) connectShare("IPC$");
    }

    SmbConnection connection() {
        return connection;
    }

    long id() {
        return id;
    }

    boolean signing() {
        return signing;
    }

    byte[] signingKey() {
        return signingKey;
    }

    /** Sends a request of this session that belongs to no tree. */
    private Smb2Response send(Smb2Request request, String operation) throws IOException {
        // Passes false for the tree flag, so TREE_CONNECT and LOGOFF are encrypted only when the
        // whole session is.
        return connection.await(submit(request, false), operation);
    }

    SmbConnection.Call submit(Smb2Request request, boolean encryptTree) throws IOException {
        return connection.submit(request, this, encrypt || encryptTree);
    }

    /** Wraps {@code msg} in a TRANSFORM_HEADER and encrypts it. */
    byte[] seal(byte[] msg) throws IOException {
        AeadCipher c = cipher();
        Smb2TransformHeader t = new Smb2TransformHeader();
        // The nonce has the cipher's own length and is zero-padded into the header's nonce field.
        // unseal cuts the field back to that length, so both sides use the same bytes.
        byte[] nonce = Crypto.random(c.nonceLength());
        t.nonce = Arrays.copyOf(nonce, Smb2TransformHeader.NONCE_FIELD_SIZE);
        t.originalMessageSize = msg.length;
        t.sessionId = id;
        Buf b = new Buf(Smb2TransformHeader.SIZE + msg.length);
        t.encode(b);
        // Grows the encoded header to the full message size with zeros, which leaves room for the
        // ciphertext after the header.
        byte[] out = Arrays.copyOf(b.toBytes(), Smb2TransformHeader.SIZE + msg.length);
        // The header bytes from AAD_OFFSET to the end, as encoded with the nonce, size and session
        // id, are authenticated but not encrypted. unseal takes the same range from the received
        // message.
        byte[] aad = Arrays.copyOfRange(out, Smb2TransformHeader.AAD_OFFSET, Smb2TransformHeader.SIZE);
        // The cipher writes its 16-byte tag here, and the tag goes into the header's signature
        // field only after encryption.
        byte[] tag = new byte[16];
        try {
            byte[] sealed = c.encrypt(encryptionKey, nonce, aad, msg, 0, msg.length, tag);
            System.arraycopy(sealed, 0, out, Smb2TransformHeader.SIZE, sealed.length);
        } catch (GeneralSecurityException e) {
            throw new SmbProtocolException("could not encrypt with " + c.name(), e);
        }
        System.arraycopy(tag, 0, out, Smb2TransformHeader.SIGNATURE_OFFSET, tag.length);
        return out;
    }

    /** Decrypts a message that came in a TRANSFORM_HEADER. */
    byte[] unseal(byte[] pdu, Smb2TransformHeader t) throws IOException {
        AeadCipher c = cipher();
        // The body is everything after the transform header, and originalMessageSize must equal it
        // exactly. For example, a 100-byte body that claims 120 is refused before any decryption.
        int len = pdu.length - Smb2TransformHeader.SIZE;
        if (t.originalMessageSize != len) {
            throw new SmbProtocolException("an encrypted message of " + len + " bytes claims "
                    + t.originalMessageSize);
        }
        try {
            // The header's signature field serves as the tag. A wrong key, nonce, header range or
            // body makes decryption fail, which is thrown as SmbProtocolException.
            return c.decrypt(decryptionKey, Arrays.copyOf(t.nonce, c.nonceLength()),
                    Arrays.copyOfRange(pdu, Smb2TransformHeader.AAD_OFFSET, Smb2TransformHeader.SIZE),
                    pdu, Smb2TransformHeader.SIZE, len, t.signature);
        } catch (GeneralSecurityException e) {
            throw new SmbProtocolException("an encrypted message does not decrypt with " + c.name(), e);
        }
    }

    /** The connection's cipher, when this session has the keys to use it. */
    private AeadCipher cipher() throws SmbProtocolException {
        AeadCipher c = connection.cipher();
        // Both a negotiated cipher and a decryption key are required; without either, seal and
        // unseal fail here.
        if (c == null || decryptionKey == null) {
            throw new SmbProtocolException("session " + Long.toHexString(id) + " has no encryption keys");
        }
        return c;
    }

    /** Sends LOGOFF. */
    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        // forget runs in finally, so the connection drops the session even when LOGOFF fails.
        try {
            send(new Smb2LogoffRequest(), "LOGOFF");
        } finally {
            connection.forget(this);
        }
    }

    @Override
    public String toString() {
        return "SmbSession[" + Long.toHexString(id) + (signing ? " signed" : "")
                + (encrypt ? " encrypted" : "") + "]";
    }
}
