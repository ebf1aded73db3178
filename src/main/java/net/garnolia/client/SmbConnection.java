/*
 * Drives one SMB2/3 connection. connect opens the transport with a Reader listener and runs
 * NEGOTIATE, which fixes the dialect, cipher, server signing requirement, I/O size limits and the
 * 3.1.1 pre-auth hash. login then runs the SESSION_SETUP legs and registers an SmbSession. Every
 * later request goes through submit, which takes credits, assigns message ids and records a Call
 * in pending before sending, and then await, which blocks on that Call. The Reader thread unseals
 * and splits incoming messages, adds granted credits, checks signatures and completes the matching
 * Call, while any transport failure is stored and fails every pending Call.
 */
package net.garnolia.client;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.garnolia.client.auth.Authenticator;
import net.garnolia.client.auth.KerberosAuthenticator;
import net.garnolia.client.auth.NtlmAuthenticator;
import net.garnolia.client.auth.SpnegoAuthenticator;
import net.garnolia.client.auth.spnego.Oids;
import net.garnolia.client.crypto.AeadCipher;
import net.garnolia.client.crypto.Crypto;
import net.garnolia.client.crypto.PreauthIntegrity;
import net.garnolia.client.crypto.Smb2Signing;
import net.garnolia.client.crypto.Smb3Ciphers;
import net.garnolia.client.crypto.Smb3Keys;
import net.garnolia.client.smb2.NtStatus;
import net.garnolia.client.smb2.Smb2CancelRequest;
import net.garnolia.client.smb2.Smb2Command;
import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.smb2.Smb2Dialect;
import net.garnolia.client.smb2.Smb2EchoRequest;
import net.garnolia.client.smb2.Smb2ErrorResponse;
import net.garnolia.client.smb2.Smb2Header;
import net.garnolia.client.smb2.Smb2NegotiateContext;
import net.garnolia.client.smb2.Smb2NegotiateRequest;
import net.garnolia.client.smb2.Smb2NegotiateResponse;
import net.garnolia.client.smb2.Smb2Request;
import net.garnolia.client.smb2.Smb2Response;
import net.garnolia.client.smb2.Smb2SessionSetupRequest;
import net.garnolia.client.smb2.Smb2SessionSetupResponse;
import net.garnolia.client.smb2.Smb2TransformHeader;
import net.garnolia.client.transport.SmbTransport;
import net.garnolia.client.transport.SmbTransports;
import net.garnolia.client.util.Buf;
import net.garnolia.client.util.SmbLog;

/**
 * A connection to one SMB server: the start of the library.
 *
 * <pre>
 * try (SmbConnection c = SmbConnection.connect("server", SmbConfig.defaults());
 *      SmbSession s = c.login(SmbCredentials.of("DOMAIN", "user", "secret"));
 *      SmbShare share = s.connectShare("data")) {
 *     ...
 * }
 * </pre>
 *
 * <p>{@link #connect} negotiates the dialect; {@link #login} runs SESSION_SETUP. Requests are
 * numbered and paced by the credits the server grants, and their responses are matched by
 * message id on the transport's reader thread, so several requests can be in flight at once.
 */
public final class SmbConnection implements AutoCloseable {

    private static final SmbLog LOG = SmbLog.of(SmbConnection.class);

    /** The MessageId of an unsolicited message (an oplock break). */
    private static final long UNSOLICITED = -1L;
    private static final int CAP_DFS = 0x01;
    private static final int CAP_LARGE_MTU = 0x04;
    private static final int CAP_ENCRYPTION = 0x40;
    /** Without multi-credit support every I/O is limited to 64 KiB. */
    private static final int SINGLE_CREDIT_IO = 65536;

    private final SmbConfig config;
    private final SmbTransport transport;
    /**
     * Calls waiting for a response, keyed by the message id they were sent with. submit adds them,
     * the Reader removes them on a final response, and onDisconnect clears them all.
     */
    private final Map<Long, Call> pending = new ConcurrentHashMap<>();
    /**
     * Sessions by id, filled by established, so the Reader can find the keys to unseal and verify
     * a message.
     */
    private final Map<Long, SmbSession> sessions = new ConcurrentHashMap<>();
    /** Keeps message ids in the order they are sent. */
    private final Object sendLock = new Object();
    /**
     * Guards credits and nextMessageId. Senders in submit wait on it, and the Reader wakes them
     * when credits arrive or the connection drops.
     */
    private final Object creditLock = new Object();
    /**
     * Starts at 1 so that NEGOTIATE, sent before the server has granted anything, can go out.
     */
    private int credits = 1;
    /**
     * Advances by the credit charge of each request. A request charging 3 credits takes ids n, n+1
     * and n+2, and the next request starts at n+3.
     */
    private long nextMessageId;
    /**
     * Set by the Reader or onDisconnect to the first failure; checkOpen throws it, wrapped, for
     * every later request.
     */
    private volatile IOException failure;

    private Smb2Dialect dialect;
    private boolean serverSigningRequired;
    /**
     * Left at 0 unless NEGOTIATE picks a cipher; cipher() looks it up with Smb3Ciphers.forId.
     */
    private int cipherId;
    /**
     * These start at 64 KiB until NEGOTIATE replaces them with the smallest of the configured
     * limit, the server's limit and the dialect cap.
     */
    private int maxReadSize = SINGLE_CREDIT_IO;
    private int maxWriteSize = SINGLE_CREDIT_IO;
    private int maxTransactSize = SINGLE_CREDIT_IO;
    /** The 3.1.1 pre-auth hash over the NEGOTIATE exchange; null before 3.1.1. */
    private PreauthIntegrity preauth;

    private SmbConnection(SmbConfig config, SmbTransport transport) {
        this.config = config;
        this.transport = transport;
    }

    /** Connects to {@code host} on the configured transport's default port and negotiates. */
    public static SmbConnection connect(String host, SmbConfig config) throws IOException {
        return connect(host, config.transport().defaultPort(), config);
    }

    /** Connects to {@code host:port} (139 runs the NetBIOS session service) and negotiates. */
    public static SmbConnection connect(String host, int port, SmbConfig config) throws IOException {
        // Reader is an inner class, so it is built from this connection and reaches its pending
        // map, sessions and credits.
        SmbConnection c = new SmbConnection(config, SmbTransports.create(host, port, config));
        try {
            c.transport.connect(c.new Reader());
            c.negotiate();
        } catch (IOException | RuntimeException e) {
            c.close();
            throw e;
        }
        return c;
    }

    // ---- negotiate --------------------------------------------------------------------------

    private void negotiate() throws IOException {
        // The offered dialects come from the configured range, and the server's answer must be one
        // of them, as checked below.
        int[] dialects = Smb2NegotiateRequest.dialectRange(config.minDialect(), config.maxDialect());
        int capabilities = CAP_DFS | CAP_LARGE_MTU | (config.encryptionEnabled() ? CAP_ENCRYPTION : 0);
        Smb2NegotiateRequest req = new Smb2NegotiateRequest(dialects, securityMode(), capabilities,
                config.clientGuid());
        // Only a request that offers 3.1.1 carries negotiate contexts: a random salt for the
        // pre-auth integrity hash and, when encryption is enabled, the preferred ciphers.
        if (req.offersDialect(Smb2Dialect.SMB_3_1_1.value())) {
            req.contexts.add(Smb2NegotiateContext.preauthIntegrity(
                    Crypto.random(Smb2NegotiateContext.DEFAULT_SALT_LENGTH)));
            if (config.encryptionEnabled()) {
                req.contexts.add(Smb2NegotiateContext.encryption(Smb3Ciphers.preferred()));
            }
        }
        // NEGOTIATE is sent with no session and no encryption; dialect is still null here, so
        // submit charges it one credit.
        Call call = submit(req, null, false);
        Smb2NegotiateResponse resp = (Smb2NegotiateResponse) await(call, "NEGOTIATE");
        Smb2Dialect d = resp.dialect();
        // Rejected when the answer maps to no Smb2Dialect or names a revision outside the offered
        // list; connect's catch then closes the connection.
        if (d == null || !req.offersDialect(resp.dialectRevision)) {
            throw new SmbProtocolException(String.format(
                    "the server chose dialect 0x%04X, outside the offered %s to %s",
                    resp.dialectRevision, config.minDialect(), config.maxDialect()));
        }
        if (d == Smb2Dialect.SMB_3_1_1) {
            if (resp.hashAlgorithm() != PreauthIntegrity.HASH_SHA512) {
                throw new SmbProtocolException("SMB 3.1.1 negotiated without a SHA-512 pre-auth hash");
            }
            // The 3.1.1 pre-auth hash starts from the exact NEGOTIATE request and response bytes,
            // and sessionSetup copies it for each login.
            preauth = new PreauthIntegrity();
            preauth.update(call.sent, 0, call.sent.length);
            preauth.update(call.response, 0, call.response.length);
            cipherId = config.encryptionEnabled() ? resp.cipherId() : 0;
        } else if (d.isSmb3() && config.encryptionEnabled() && resp.supportsEncryptionCapability()) {
            cipherId = Smb3Ciphers.AES_128_CCM;
        }
        // This check comes after cipher selection because cipher() reads cipherId.
        if (config.encryptionRequired() && cipher() == null) {
            throw new SmbProtocolException("encryption is required but " + d
                    + " with this server gives no cipher");
        }
        dialect = d;
        serverSigningRequired = resp.signingRequired();
        // Example: a configured 8 MiB, a server limit of 1 MiB and a multi-credit dialect give 1
        // MiB, while a dialect without multi-credit gives 65536.
        long ioCap = d.supportsMultiCredit() ? Integer.MAX_VALUE : SINGLE_CREDIT_IO;
        maxReadSize = (int) Math.min(Math.min(config.maxReadSize(), resp.maxReadSize), ioCap);
        maxWriteSize = (int) Math.min(Math.min(config.maxWriteSize(), resp.maxWriteSize), ioCap);
        maxTransactSize = (int) Math.min(Math.min(config.transactBufferSize(), resp.maxTransactSize), ioCap);
        LOG.debug("negotiated {0}", resp);
    }

    private int securityMode() {
        // Bit 1 means signing is enabled and bit 2 means signing is required, so a configuration
        // with both sends 3.
        return (config.signingEnabled() ? 1 : 0) | (config.signingRequired() ? 2 : 0);
    }

    // ---- login ------------------------------------------------------------------------------

    /**
     * Authenticates with SESSION_SETUP: Kerberos for Kerberos credentials, NTLM for password,
     * hash, guest and anonymous ones, each in SPNEGO when {@link SmbConfig#useSpnego()}.
     *
     * @throws SmbAuthException when the server refuses the credentials, the configuration refuses
     *         the mechanism, or the server makes a guest of a configuration that refuses guests
     */
    public SmbSession login(SmbCredentials credentials) throws IOException {
        // The authenticator is closed once setup returns or throws; the session gets the keys
        // taken from it in established.
        try (Authenticator auth = authenticator(credentials)) {
            return sessionSetup(auth, credentials);
        }
    }

    private Authenticator authenticator(SmbCredentials credentials) throws SmbException {
        // Kerberos credentials use a Kerberos authenticator for the transport's host, and all
        // others go to NTLM. With SPNEGO on, the Kerberos wrapper is limited to the Kerberos OID,
        // while the NTLM wrapper gets no explicit mechanism list.
        if (credentials.isKerberos()) {
            if (!config.kerberosEnabled()) {
                throw new SmbAuthException("Kerberos is disabled by the configuration");
            }
            KerberosAuthenticator kerberos = new KerberosAuthenticator(credentials, transport.host());
            return config.useSpnego()
                    ? new SpnegoAuthenticator(config, kerberos, List.of(Oids.KERBEROS_V5)) : kerberos;
        }
        if (!config.ntlmEnabled()) {
            throw new SmbAuthException("NTLM is disabled by the configuration");
        }
        NtlmAuthenticator ntlm = new NtlmAuthenticator(config, credentials);
        return config.useSpnego() ? new SpnegoAuthenticator(config, ntlm) : ntlm;
    }

    private SmbSession sessionSetup(Authenticator auth, SmbCredentials credentials) throws IOException {
        // Each login hashes its own legs on a copy of the NEGOTIATE hash, so every login starts
        // from the same value.
        PreauthIntegrity hash = preauth == null ? null : preauth.copy();
        // Zero on the first leg. The id from each response is sent back on the next leg and
        // becomes the session id.
        long sessionId = 0;
        byte[] token = auth.nextToken(null);
        while (true) {
            Smb2SessionSetupRequest req = new Smb2SessionSetupRequest(token, securityMode(), CAP_DFS);
            req.header.sessionId = sessionId;
            Call call = submit(req, null, false);
            Smb2SessionSetupResponse resp = (Smb2SessionSetupResponse) await(call, "SESSION_SETUP");
            sessionId = resp.header.sessionId;
            // Every request leg is hashed, but responses only when they are not final, so the
            // final response stays out of the value used for key derivation.
            if (hash != null) {
                hash.update(call.sent, 0, call.sent.length);
            }
            if (resp.isFinal()) {
                // The final response may still carry a token, or the mechanism may still be
                // incomplete, so the authenticator takes it before any key is read.
                if (resp.securityBuffer.length > 0 || !auth.isComplete()) {
                    auth.nextToken(resp.securityBuffer);
                }
                return established(auth, credentials, sessionId, resp, call,
                        hash == null ? null : hash.value());
            }
            if (hash != null) {
                hash.update(call.response, 0, call.response.length);
            }
            token = auth.nextToken(resp.securityBuffer);
            // A null token while the server asks for more legs means the two sides disagree, so
            // the login fails instead of looping.
            if (token == null) {
                throw new SmbAuthException("the server wants another SESSION_SETUP leg but "
                        + auth.mechanismName() + " has nothing more to send");
            }
        }
    }

    private SmbSession established(Authenticator auth, SmbCredentials credentials, long sessionId,
            Smb2SessionSetupResponse resp, Call call, byte[] preauthHash) throws IOException {
        boolean guest = resp.isGuest();
        boolean anonymous = resp.isNull() || credentials.isAnonymous();
        // A server that grants guest access while allowGuestLogin is false fails here, before any
        // key is used.
        if (guest && !config.allowGuestLogin()) {
            throw new SmbAuthException("the server made this login a guest session, which the configuration refuses");
        }
        byte[] key = auth.sessionKey();
        // Signing is on when either side requires it, but never for guest or anonymous sessions.
        boolean signing = (config.signingRequired() || serverSigningRequired) && !guest && !anonymous;
        boolean encrypt = config.encryptionRequired() || resp.encryptData();
        byte[] signingKey = null;
        byte[] encryptionKey = null;
        byte[] decryptionKey = null;
        // Guest and anonymous sessions neither sign nor encrypt.
        if (key != null && !guest && !anonymous) {
            // SMB3 derives separate signing, encryption and decryption keys from the session key,
            // the full key, the pre-auth hash and the cipher id; SMB 2.x signs with the session
            // key itself.
            if (dialect.isSmb3()) {
                Smb3Keys keys = Smb3Keys.derive(dialect, key, auth.fullSessionKey(), preauthHash, cipherId);
                signingKey = keys.signingKey;
                encryptionKey = keys.encryptionKey;
                decryptionKey = keys.decryptionKey;
            } else {
                signingKey = key;
            }
        }
        // A guest or anonymous login that must be encrypted fails here, because no encryption key
        // was made for it.
        if ((signing && signingKey == null) || (encrypt && encryptionKey == null)) {
            throw new SmbAuthException("signing or encryption is required but the " + auth.mechanismName()
                    + " login gave no session key");
        }
        if (encrypt && cipher() == null) {
            throw new SmbProtocolException("the session needs encryption but " + dialect
                    + " with this configuration gives no cipher");
        }
        // The final response is verified here because the Reader leaves SESSION_SETUP out of its
        // signature checks. An unsigned final response passes only when signing is off or the
        // configuration allows it.
        if (resp.header.isSigned() && signingKey != null) {
            if (!Smb2Signing.verify(dialect, signingKey, call.response, 0, call.response.length)) {
                throw new SmbProtocolException("the signature of the final SESSION_SETUP response does not verify");
            }
        } else if (signing && !config.allowUnsignedSessionSetup()) {
            throw new SmbProtocolException("the final SESSION_SETUP response is unsigned while signing is required");
        }
        SmbSession session = new SmbSession(this, sessionId, signing, signingKey, encrypt, encryptionKey,
                decryptionKey);
        // The session is registered before it is returned, so the Reader can unseal and verify
        // traffic for this id.
        sessions.put(sessionId, session);
        LOG.debug("session {0} established ({1}{2}{3})", Long.toHexString(sessionId),
                auth.mechanismName(), signing ? ", signed" : "", encrypt ? ", encrypted" : "");
        return session;
    }

    // ---- requests ---------------------------------------------------------------------------

    /** The dialect in force. */
    public Smb2Dialect dialect() {
        return dialect;
    }

    /** Sends SMB2 ECHO and waits for the answer. */
    public void echo() throws IOException {
        await(submit(new Smb2EchoRequest(), null, false), "ECHO");
    }

    SmbConfig config() {
        return config;
    }

    String host() {
        return transport.host();
    }

    int maxReadSize() {
        return maxReadSize;
    }

    int maxWriteSize() {
        return maxWriteSize;
    }

    int maxTransactSize() {
        return maxTransactSize;
    }

    /** The negotiated cipher, or null. */
    AeadCipher cipher() {
        return Smb3Ciphers.forId(cipherId);
    }

    /** Credits that one I/O of {@code bytes} charges. */
    int creditsFor(int bytes) {
        // One credit is charged per started 64 KiB: 100000 bytes gives (100000 + 65535) / 65536 =
        // 2, and 0 bytes still gives 1. Dialects without multi-credit always charge 1.
        return dialect.supportsMultiCredit() ? Math.max(1, (bytes + SINGLE_CREDIT_IO - 1) / SINGLE_CREDIT_IO) : 1;
    }

    /** The credits at hand now. */
    int credits() {
        synchronized (creditLock) {
            return credits;
        }
    }

    void forget(SmbSession session) {
        sessions.remove(session.id());
    }

    /**
     * Numbers, signs or encrypts and sends {@code req}; the response is collected with
     * {@link #await}.
     */
    Call submit(Smb2Request req, SmbSession session, boolean encrypt) throws IOException {
        // Before NEGOTIATE completes, dialect is null, so early requests charge one credit and
        // send a CreditCharge of 0.
        boolean multiCredit = dialect != null && dialect.supportsMultiCredit();
        int charge = multiCredit ? Math.max(1, req.creditCharge()) : 1;
        Smb2Header h = req.header;
        h.creditCharge = multiCredit ? charge : 0;
        if (req.isDfsOperation()) {
            h.flags |= Smb2Header.FLAGS_DFS_OPERATIONS;
        }
        if (session != null) {
            h.sessionId = session.id();
        }
        Call call = new Call(req, session, encrypt);
        // sendLock is held from numbering through sending, so message ids reach the transport in
        // increasing order. creditLock is nested inside it and released before encoding.
        synchronized (sendLock) {
            synchronized (creditLock) {
                // The deadline is set once, so repeated wake-ups still end at the request timeout;
                // a timeout of 0 or less waits without limit.
                long deadline = System.currentTimeMillis() + config.requestTimeoutMs();
                while (credits < charge) {
                    // checkOpen inside the loop lets a dropped connection, which notifies
                    // creditLock, end the wait with an exception.
                    checkOpen();
                    long left = deadline - System.currentTimeMillis();
                    if (config.requestTimeoutMs() > 0 && left <= 0) {
                        throw new SmbTimeoutException("no credits for " + Smb2Command.name(h.command)
                                + " within " + config.requestTimeoutMs() + " ms");
                    }
                    try {
                        creditLock.wait(config.requestTimeoutMs() > 0 ? left : 0);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new InterruptedIOException("interrupted waiting for credits");
                    }
                }
                credits -= charge;
                h.messageId = nextMessageId;
                nextMessageId += charge;
                // Asks for the charge back plus enough to reach creditTarget. Example: a target of
                // 513 with 100 credits left after charging 2 gives a request of 2 + 413 = 415.
                h.credits = charge + Math.max(0, creditTarget() - credits);
            }
            checkOpen();
            byte[] pdu = req.encode().toBytes();
            byte[] wire = protect(pdu, h, session, encrypt);
            // The PDU before any sealing is kept for the pre-auth hash in negotiate and
            // sessionSetup.
            call.sent = pdu;
            // The Call is registered before sending, so a response that arrives at once on the
            // reader thread finds it. It is removed again if the send fails.
            pending.put(h.messageId, call);
            try {
                transport.send(wire);
            } catch (IOException | RuntimeException e) {
                pending.remove(h.messageId);
                throw e;
            }
        }
        return call;
    }

    /**
     * The bytes to send for {@code pdu}: sealed in a TRANSFORM_HEADER when {@code encrypt}, else
     * signed in place when the session signs it.
     */
    private byte[] protect(byte[] pdu, Smb2Header h, SmbSession session, boolean encrypt) throws IOException {
        // The encrypt flag needs a session, whose keys do the sealing; a sealed message is not
        // signed as well.
        if (encrypt) {
            return session.seal(pdu);
        }
        if (session != null && (session.signing() || signsTreeConnect(h, session))) {
            Smb2Signing.sign(dialect, session.signingKey(), pdu, 0, pdu.length);
        }
        return pdu;
    }

    /** SMB 3.1.1 signs TREE_CONNECT in every session that has a key (MS-SMB2 3.3.5.7). */
    private boolean signsTreeConnect(Smb2Header h, SmbSession session) {
        return h.command == Smb2Command.TREE_CONNECT && dialect == Smb2Dialect.SMB_3_1_1
                && session.signingKey() != null;
    }

    /** Enough credits for {@code pipelineDepth} reads of the max read size to be in flight. */
    private int creditTarget() {
        if (dialect == null) {
            return 1;
        }
        // Example: a pipeline depth of 4 and an 8 MiB max read size charging 128 credits per read
        // give 4 * 128 + 1 = 513.
        return config.pipelineDepth() * creditsFor(maxReadSize) + 1;
    }

    /**
     * Waits for the response of {@code call} and decodes it. A status that the response type does
     * not decode is thrown as {@link SmbException#forStatus}.
     */
    Smb2Response await(Call call, String operation) throws IOException {
        waitFor(call, operation);
        // The response object comes from the request itself, so each caller's cast matches the
        // request it sent.
        Smb2Response resp = call.request.createResponse();
        Buf b = new Buf(call.response);
        try {
            Smb2Header h = Smb2Header.decode(b);
            copyHeader(h, resp.header);
            // A status other than SUCCESS is decoded only when the response type accepts it.
            // Otherwise the error body is decoded just for the debug log and an SmbException for
            // the status is thrown.
            if (h.status != NtStatus.SUCCESS && !resp.decodesOnStatus(h.status)) {
                Smb2ErrorResponse error = new Smb2ErrorResponse(h.command);
                error.decodeBody(b);
                LOG.debug("{0} failed: {1}", operation, error);
                throw SmbException.forStatus(h.status, operation);
            }
            resp.decodeBody(b);
        } catch (Smb2DecodeException e) {
            throw new SmbProtocolException(operation + ": malformed response: " + e.getMessage(), e);
        }
        resp.raw = call.response;
        return resp;
    }

    private void waitFor(Call call, String operation) throws IOException {
        long timeout = config.requestTimeoutMs();
        long deadline = System.currentTimeMillis() + timeout;
        boolean interrupted = false;
        synchronized (call) {
            while (!call.done) {
                try {
                    // A timeout of 0 or less also waits without limit.
                    if (call.interim || timeout <= 0) {
                        // Once the server has answered STATUS_PENDING, the wait has no limit.
                        call.wait();
                    } else {
                        // The deadline is fixed before the loop, so spurious wake-ups do not
                        // extend it.
                        long left = deadline - System.currentTimeMillis();
                        if (left <= 0) {
                            throw new SmbTimeoutException(operation + ": no response within " + timeout + " ms");
                        }
                        call.wait(left);
                    }
                } catch (InterruptedException e) {
                    // The loop is left rather than the exception thrown, so CANCEL is sent outside
                    // this monitor; cancel takes the monitor again itself.
                    interrupted = true;
                    break;
                }
            }
        }
        if (interrupted) {
            cancel(call);
            Thread.currentThread().interrupt();
            throw new InterruptedIOException(operation + ": interrupted; the request was cancelled");
        }
        if (call.error != null) {
            // Thrown as it is, so that a bad signature stays an SmbProtocolException.
            throw call.error;
        }
    }

    /** Sends SMB2 CANCEL for a request that is still waiting. */
    private void cancel(Call call) {
        Smb2CancelRequest cancel = new Smb2CancelRequest();
        Smb2Header h = cancel.header;
        Smb2Header target = call.request.header;
        // CANCEL reuses the target's message id, session and tree, and it bypasses submit, so it
        // takes no credits and no new id.
        h.messageId = target.messageId;
        h.sessionId = target.sessionId;
        h.treeId = target.treeId;
        synchronized (call) {
            // A response that has already arrived makes CANCEL needless. After an interim
            // response, the request is named by its async id instead.
            if (call.done) {
                return;
            }
            if (call.interim) {
                h.flags |= Smb2Header.FLAGS_ASYNC_COMMAND;
                h.asyncId = call.asyncId;
            }
        }
        try {
            byte[] pdu = cancel.encode().toBytes();
            // Sent under sendLock so its bytes do not interleave with another request, and it is
            // signed or sealed like the request it cancels.
            synchronized (sendLock) {
                transport.send(protect(pdu, h, call.session, call.encrypt));
            }
        } catch (IOException | RuntimeException e) {
            // A failed CANCEL is only logged, since the caller goes on to throw
            // InterruptedIOException anyway.
            LOG.debug("CANCEL of {0} not sent: {1}", target, e);
        }
    }

    private void checkOpen() throws IOException {
        IOException f = failure;
        if (f != null) {
            throw new SmbException("the connection to " + transport.host() + " is closed", f);
        }
    }

    private static void copyHeader(Smb2Header from, Smb2Header to) {
        // Every field is copied into the response's own header, so callers read status, credits
        // and ids from the decoded response.
        to.creditCharge = from.creditCharge;
        to.status = from.status;
        to.command = from.command;
        to.credits = from.credits;
        to.flags = from.flags;
        to.nextCommand = from.nextCommand;
        to.messageId = from.messageId;
        to.treeId = from.treeId;
        to.asyncId = from.asyncId;
        to.sessionId = from.sessionId;
        to.signature = from.signature;
    }

    /** Closes the connection; every waiting request fails. */
    @Override
    public void close() {
        transport.close();
    }

    @Override
    public String toString() {
        return "SmbConnection[" + transport.host() + ":" + transport.port() + " " + dialect + "]";
    }

    // ---- the reader thread ------------------------------------------------------------------

    /** Matches responses to requests by message id; runs on the transport's reader thread. */
    private final class Reader implements SmbTransport.Listener {

        @Override
        public void onPacket(byte[] pdu) {
            try {
                // An encrypted message is unsealed with the keys of the session named in its
                // transform header; an unknown session ends the connection.
                boolean encrypted = Smb2TransformHeader.isTransformed(pdu);
                byte[] plain = pdu;
                if (encrypted) {
                    Smb2TransformHeader t = Smb2TransformHeader.decode(new Buf(pdu));
                    SmbSession s = sessions.get(t.sessionId);
                    if (s == null) {
                        throw new SmbProtocolException("an encrypted message for unknown session "
                                + Long.toHexString(t.sessionId));
                    }
                    plain = s.unseal(pdu, t);
                }
                // A compound response holds several messages. Each header's nextCommand gives the
                // offset to the next one, and 0 marks the last. Example: nextCommand 120 in a
                // 300-byte buffer gives a 120-byte message followed by a 180-byte one at offset
                // 120.
                int off = 0;
                while (true) {
                    Smb2Header h = Smb2Header.decode(new Buf(plain, off, plain.length - off));
                    int len = h.nextCommand == 0 ? plain.length - off : h.nextCommand;
                    // A lone message is passed on without copying.
                    deliver(h, off == 0 && len == plain.length ? plain
                            : Arrays.copyOfRange(plain, off, off + len), encrypted);
                    if (h.nextCommand == 0) {
                        break;
                    }
                    off += h.nextCommand;
                }
            } catch (IOException | RuntimeException e) {
                // Any decode, unseal or runtime error drops the whole connection. The failure is
                // stored first, so onDisconnect and checkOpen report this cause, and then the
                // transport is closed.
                failure = e instanceof IOException ? (IOException) e : new SmbProtocolException(e.getMessage(), e);
                LOG.debug("dropping the connection to {0}: {1}", transport.host(), e);
                transport.close();
            }
        }

        private void deliver(Smb2Header h, byte[] msg, boolean encrypted) {
            synchronized (creditLock) {
                // Credits granted by any message count, even unsolicited or unmatched ones, and
                // they wake senders waiting in submit.
                credits += h.credits;
                creditLock.notifyAll();
            }
            if (h.messageId == UNSOLICITED) {
                LOG.debug("ignoring unsolicited {0}", h);
                return;
            }
            Call call = pending.get(h.messageId);
            if (call == null) {
                LOG.debug("no request waits for {0}", h);
                return;
            }
            // An async STATUS_PENDING is interim: the Call stays in pending with its async id, and
            // the final response later arrives under the same message id.
            if (h.status == NtStatus.PENDING && h.isAsync()) {
                call.interim(h.asyncId);
                return;
            }
            pending.remove(h.messageId);
            SmbSession s = sessions.get(h.sessionId);
            // Encrypted messages skip the signature check, SESSION_SETUP is left to established,
            // and messages of unknown sessions pass unchecked.
            if (!encrypted && s != null && h.command != Smb2Command.SESSION_SETUP) {
                // A signed message is verified whenever the session has a key; an unsigned one
                // fails only when the session requires signing.
                if (h.isSigned() && s.signingKey() != null) {
                    if (!Smb2Signing.verify(dialect, s.signingKey(), msg, 0, msg.length)) {
                        call.fail(new SmbProtocolException("the signature of " + h + " does not verify"));
                        return;
                    }
                } else if (s.signing()) {
                    call.fail(new SmbProtocolException(h + " is unsigned while signing is required"));
                    return;
                }
            }
            call.complete(msg);
        }

        @Override
        public void onDisconnect(Throwable cause) {
            IOException f = failure;
            // A failure already stored by onPacket is kept, so the first cause is the one
            // reported.
            if (f == null) {
                f = cause == null ? new SmbException("the connection was closed")
                        : new SmbException("the connection was lost: " + cause, cause);
                failure = f;
            }
            // Every waiting Call fails with the same exception, and credit waiters are woken so
            // they see it through checkOpen.
            for (Call call : pending.values()) {
                call.fail(f);
            }
            pending.clear();
            synchronized (creditLock) {
                creditLock.notifyAll();
            }
        }
    }

    /** One request on its way: the bytes sent, then the response or the failure. */
    static final class Call {
        final Smb2Request request;
        final SmbSession session;
        final boolean encrypt;
        /** The request as signed, before any encryption. */
        byte[] sent;
        /** The response message, after any decryption. */
        byte[] response;
        /**
         * error, done, interim and asyncId are guarded by the Call's monitor; waitFor waits on it
         * and the Reader notifies it.
         */
        private IOException error;
        private boolean done;
        private boolean interim;
        private long asyncId;

        Call(Smb2Request request, SmbSession session, boolean encrypt) {
            this.request = request;
            this.session = session;
            this.encrypt = encrypt;
        }

        /**
         * Does not set done, so waitFor keeps waiting, now with no time limit.
         */
        synchronized void interim(long id) {
            interim = true;
            asyncId = id;
            notifyAll();
        }

        synchronized void complete(byte[] msg) {
            response = msg;
            done = true;
            notifyAll();
        }

        synchronized void fail(IOException e) {
            // Only the first outcome counts: a Call already completed or failed keeps its result.
            if (!done) {
                error = e;
                done = true;
                notifyAll();
            }
        }
    }
}
