/*
 * Holds the mutable settings an SMB client reads: the dialect range, client identity, timeouts,
 * signing and encryption, I/O sizes, DFS, authentication mechanisms, transport and socket options.
 * Instances start from defaults() or secure(). Each fluent setter changes this instance and
 * returns it, so calls can be chained. Setting signingRequired or encryptionRequired to true also
 * turns on the matching enabled flag, so call order matters: signingRequired(true) followed by
 * signingEnabled(false) leaves signing required but disabled. copy() yields a separate instance
 * with its own GUID array.
 */
package net.garnolia.client;

import java.net.InetAddress;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Locale;

import net.garnolia.client.smb2.Smb2Dialect;
import net.garnolia.client.transport.SmbTransportType;

/**
 * Configuration for an SMB client.
 *
 * <p>By default SMB 2.0.2 - 3.1.1 is negotiable, signing and encryption
 * are enabled but not required, and NTLM, Kerberos and SPNEGO (with MIC
 * tokens) are enabled.
 *
 * <p>Use {@link SmbConfig#defaults()} as the starting point and override
 * individual settings via the fluent setters.
 */
public final class SmbConfig {

    /**
     * One generator shared by all instances; every new SmbConfig draws 16 fresh bytes from it for
     * its client GUID.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    // --- Connection --------------------------------------------------------

    private Smb2Dialect minDialect = Smb2Dialect.SMB_2_0_2;
    /**
     * Bounds of the negotiable range; secure() raises only the lower bound, to SMB 3.0, and keeps
     * 3.1.1 as the upper.
     */
    private Smb2Dialect maxDialect  = Smb2Dialect.SMB_3_1_1;

    /** Client GUID (16 bytes). Random at construction unless set explicitly. */
    private byte[] clientGuid = randomGuid();

    /** Workstation name; defaults to the short local host name in upper case. */
    private String workstationName = defaultWorkstation();

    /**
     * All three are milliseconds, 15 s to connect and 60 s for socket reads and requests; the
     * setters store any int unchecked.
     */
    private int connectTimeoutMs   = 15_000;
    private int socketTimeoutMs    = 60_000;
    private int requestTimeoutMs   = 60_000;

    // --- Security -----------------------------------------------------------

    private boolean signingEnabled = true;
    /**
     * The defaults offer signing and encryption without insisting on them; the required flags pull
     * the enabled flags on only through their setters.
     */
    private boolean signingRequired = false;
    private boolean allowUnsignedSessionSetup = false; // strict by default
    private boolean encryptionEnabled = true;
    private boolean encryptionRequired = false;

    // --- Buffer / pipeline sizes -------------------------------------------

    /** Maximum number of bytes per file read I/O. */
    private int maxReadSize = 1 << 20;     // 1 MiB

    /** Maximum number of bytes per file write I/O. */
    private int maxWriteSize = 1 << 20;

    /** Maximum buffer for IOCTL/FSCTL operations. */
    private int transactBufferSize = 1 << 20;

    /** Buffer size for the smb3 stream wrappers. */
    private int streamBufferSize = 1 << 20;

    /** Default pipelining depth — number of outstanding requests in flight. */
    private int pipelineDepth = 8;

    // --- DFS ----------------------------------------------------------------

    private boolean dfsEnabled = true;
    /**
     * 5 * 60_000 = 300,000 ms, so DFS cache entries live five minutes by default.
     */
    private int dfsCacheTtlMs = 5 * 60_000;

    // --- Auth ---------------------------------------------------------------

    private boolean useSpnego = true;
    /**
     * Each mechanism flag is independent; no setter checks that at least one of Kerberos or NTLM
     * stays enabled.
     */
    private boolean kerberosEnabled = true;
    private boolean ntlmEnabled = true;
    private boolean sendNtlmMic = true;
    private boolean sendMechListMic = true;
    /**
     * On by default; secure() turns it off.
     */
    private boolean allowGuestLogin = true;

    // --- Transport ----------------------------------------------------------

    private SmbTransportType transport =
        SmbTransportType.TCP;
    /** Whether to verify the QUIC server certificate chain (default {@code true}). */
    private boolean quicVerifyCertificate = true;
    /** Custom TrustStore for QUIC cert verification; may be {@code null}. */
    private KeyStore quicTrustStore = null;
    /** Hostname to send as SNI in the QUIC TLS handshake; {@code null} = not set. */
    private String quicServerName = null;

    // --- Misc ---------------------------------------------------------------

    private boolean tcpNoDelay = true;
    /**
     * Both socket buffer sizes start at 0, and their setters store whatever int they are given.
     */
    private int soRcvBuf = 0;
    private int soSndBuf = 0;

    // --- Construction -------------------------------------------------------

    /** Default configuration. */
    public static SmbConfig defaults() { return new SmbConfig(); }

    /** Configuration requiring SMB 3.0+, signing and encryption, without guest login. */
    public static SmbConfig secure() {
        // A fresh instance, so it gets its own random GUID. The two required setters also switch
        // on signingEnabled and encryptionEnabled, and every other field keeps its default.
        return new SmbConfig()
            .minDialect(Smb2Dialect.SMB_3_0)
            .signingRequired(true)
            .encryptionRequired(true)
            .allowGuestLogin(false);
    }

    /**
     * The 16 bytes are used exactly as drawn; no UUID version or variant bits are set.
     */
    private static byte[] randomGuid() {
        byte[] g = new byte[16];
        RANDOM.nextBytes(g);
        return g;
    }

    /**
     * Runs as a field initializer on every construction, including inside copy(). For a host named
     * "pc7.lan" it returns "PC7".
     */
    private static String defaultWorkstation() {
        try {
            String h = InetAddress.getLocalHost().getHostName();
            // A null or empty host name falls back to "JAVA".
            if (h == null || h.isEmpty()) return "JAVA";
            // Uppercase, no domain.
            int dot = h.indexOf('.');
            // The test is dot > 0 rather than >= 0, so a name beginning with '.' is kept whole and
            // only upper-cased.
            if (dot > 0) h = h.substring(0, dot);
            // Locale.ROOT keeps the result independent of the default locale, so letters such as
            // 'i' upper-case the same everywhere.
            return h.toUpperCase(Locale.ROOT);
        } catch (Exception e) {
            // Any failure, such as the local name not resolving, yields "JAVA", so building a
            // config never fails here.
            return "JAVA";
        }
    }

    // --- Accessors and mutators ---------------------------------------------

    public Smb2Dialect minDialect() { return minDialect; }
    /**
     * Stored as given, null included, and never compared with maxDialect.
     */
    public SmbConfig minDialect(Smb2Dialect d) { this.minDialect = d; return this; }
    public Smb2Dialect maxDialect() { return maxDialect; }
    public SmbConfig maxDialect(Smb2Dialect d) { this.maxDialect = d; return this; }
    /**
     * Returns the stored array itself, so changes a caller makes to it change this configuration's
     * GUID.
     */
    public byte[] clientGuid() { return clientGuid; }
    public SmbConfig clientGuid(byte[] guid) {
        // Anything other than exactly 16 bytes is rejected. The clone means later edits to the
        // caller's array leave this configuration unchanged.
        if (guid == null || guid.length != 16) throw new IllegalArgumentException("GUID must be 16 bytes");
        this.clientGuid = guid.clone(); return this;
    }
    public String workstationName() { return workstationName; }
    /**
     * Replaces the host-derived default as given, without trimming or upper-casing.
     */
    public SmbConfig workstationName(String name) { this.workstationName = name; return this; }
    public int connectTimeoutMs() { return connectTimeoutMs; }
    public SmbConfig connectTimeoutMs(int ms) { this.connectTimeoutMs = ms; return this; }
    public int socketTimeoutMs() { return socketTimeoutMs; }
    public SmbConfig socketTimeoutMs(int ms) { this.socketTimeoutMs = ms; return this; }
    public int requestTimeoutMs() { return requestTimeoutMs; }
    public SmbConfig requestTimeoutMs(int ms) { this.requestTimeoutMs = ms; return this; }
    public boolean signingEnabled() { return signingEnabled; }
    public SmbConfig signingEnabled(boolean b) { this.signingEnabled = b; return this; }
    public boolean signingRequired() { return signingRequired; }
    /**
     * true forces signingEnabled to true as well; false clears only the required flag and leaves
     * signingEnabled as it was.
     */
    public SmbConfig signingRequired(boolean b) { this.signingRequired = b; if (b) signingEnabled = true; return this; }
    public boolean allowUnsignedSessionSetup() { return allowUnsignedSessionSetup; }
    public SmbConfig allowUnsignedSessionSetup(boolean b) { this.allowUnsignedSessionSetup = b; return this; }
    public boolean encryptionEnabled() { return encryptionEnabled; }
    public SmbConfig encryptionEnabled(boolean b) { this.encryptionEnabled = b; return this; }
    public boolean encryptionRequired() { return encryptionRequired; }
    /**
     * Same coupling as signing: encryptionRequired(true) also enables encryption, while false
     * leaves encryptionEnabled untouched.
     */
    public SmbConfig encryptionRequired(boolean b) { this.encryptionRequired = b; if (b) encryptionEnabled = true; return this; }
    public int maxReadSize() { return maxReadSize; }
    /**
     * Sizes are stored unchecked; zero or negative values are not rejected here.
     */
    public SmbConfig maxReadSize(int bytes) { this.maxReadSize = bytes; return this; }
    public int maxWriteSize() { return maxWriteSize; }
    public SmbConfig maxWriteSize(int bytes) { this.maxWriteSize = bytes; return this; }
    public int transactBufferSize() { return transactBufferSize; }
    public SmbConfig transactBufferSize(int bytes) { this.transactBufferSize = bytes; return this; }
    public int streamBufferSize() { return streamBufferSize; }
    public SmbConfig streamBufferSize(int bytes) { this.streamBufferSize = bytes; return this; }
    public int pipelineDepth() { return pipelineDepth; }
    public SmbConfig pipelineDepth(int depth) {
        // Depth 0 or less throws; 1 means one outstanding request at a time, and the default is 8.
        if (depth < 1) {
            throw new IllegalArgumentException("pipelineDepth must be >= 1: " + depth);
        }
        this.pipelineDepth = depth;
        return this;
    }
    public boolean dfsEnabled() { return dfsEnabled; }
    public SmbConfig dfsEnabled(boolean b) { this.dfsEnabled = b; return this; }
    public int dfsCacheTtlMs() { return dfsCacheTtlMs; }
    public SmbConfig dfsCacheTtlMs(int ms) { this.dfsCacheTtlMs = ms; return this; }
    public boolean useSpnego() { return useSpnego; }
    public SmbConfig useSpnego(boolean b) { this.useSpnego = b; return this; }
    public boolean kerberosEnabled() { return kerberosEnabled; }
    public SmbConfig kerberosEnabled(boolean b) { this.kerberosEnabled = b; return this; }
    public boolean ntlmEnabled() { return ntlmEnabled; }
    public SmbConfig ntlmEnabled(boolean b) { this.ntlmEnabled = b; return this; }
    public boolean sendNtlmMic() { return sendNtlmMic; }
    public SmbConfig sendNtlmMic(boolean b) { this.sendNtlmMic = b; return this; }
    public boolean sendMechListMic() { return sendMechListMic; }
    public SmbConfig sendMechListMic(boolean b) { this.sendMechListMic = b; return this; }
    public boolean allowGuestLogin() { return allowGuestLogin; }
    public SmbConfig allowGuestLogin(boolean b) { this.allowGuestLogin = b; return this; }
    public boolean tcpNoDelay() { return tcpNoDelay; }
    public SmbConfig tcpNoDelay(boolean b) { this.tcpNoDelay = b; return this; }
    public int soRcvBuf() { return soRcvBuf; }
    public SmbConfig soRcvBuf(int bytes) { this.soRcvBuf = bytes; return this; }
    public int soSndBuf() { return soSndBuf; }
    public SmbConfig soSndBuf(int bytes) { this.soSndBuf = bytes; return this; }

    /** Copy of this configuration; the client GUID is cloned. */
    public SmbConfig copy() {
        // The constructor runs first, so a new random GUID and workstation name are produced and
        // then overwritten below. Every field must be listed here, or the copy silently takes its
        // default instead.
        SmbConfig c = new SmbConfig();
        c.minDialect = minDialect;
        c.maxDialect = maxDialect;
        // Cloned so the copy and the original never share GUID bytes.
        c.clientGuid = clientGuid.clone();
        c.workstationName = workstationName;
        c.connectTimeoutMs = connectTimeoutMs;
        c.socketTimeoutMs = socketTimeoutMs;
        c.requestTimeoutMs = requestTimeoutMs;
        c.signingEnabled = signingEnabled;
        c.signingRequired = signingRequired;
        c.allowUnsignedSessionSetup = allowUnsignedSessionSetup;
        c.encryptionEnabled = encryptionEnabled;
        c.encryptionRequired = encryptionRequired;
        c.maxReadSize = maxReadSize;
        c.maxWriteSize = maxWriteSize;
        c.transactBufferSize = transactBufferSize;
        c.streamBufferSize = streamBufferSize;
        c.pipelineDepth = pipelineDepth;
        c.dfsEnabled = dfsEnabled;
        c.dfsCacheTtlMs = dfsCacheTtlMs;
        c.useSpnego = useSpnego;
        c.kerberosEnabled = kerberosEnabled;
        c.ntlmEnabled = ntlmEnabled;
        c.sendNtlmMic = sendNtlmMic;
        c.sendMechListMic = sendMechListMic;
        c.allowGuestLogin = allowGuestLogin;
        c.transport = transport;
        c.quicVerifyCertificate = quicVerifyCertificate;
        // The KeyStore reference is shared, so the copy and the original use the same trust store
        // object.
        c.quicTrustStore = quicTrustStore;
        c.quicServerName = quicServerName;
        c.tcpNoDelay = tcpNoDelay;
        c.soRcvBuf = soRcvBuf;
        c.soSndBuf = soSndBuf;
        return c;
    }

    public SmbTransportType transport() { return transport; }
    public SmbConfig transport(SmbTransportType t) {
        // Unlike most setters, this one rejects null, so transport() never returns null.
        if (t == null) throw new IllegalArgumentException("transport == null");
        this.transport = t;
        return this;
    }

    /** QUIC: whether to verify the server's TLS certificate. Default true. */
    public boolean quicVerifyCertificate() { return quicVerifyCertificate; }
    /**
     * Stored as given; certificate checking is on unless this is called with false.
     */
    public SmbConfig quicVerifyCertificate(boolean verify) { this.quicVerifyCertificate = verify; return this; }

    /** QUIC: custom TrustStore for cert verification. May be null. */
    public KeyStore quicTrustStore() { return quicTrustStore; }
    /**
     * null is accepted and is also the default.
     */
    public SmbConfig quicTrustStore(KeyStore trustStore) { this.quicTrustStore = trustStore; return this; }

    /** QUIC: hostname sent as SNI in the TLS handshake. Null = not set. */
    public String quicServerName() { return quicServerName; }
    /**
     * null is accepted and means no SNI name has been set.
     */
    public SmbConfig quicServerName(String name) { this.quicServerName = name; return this; }
}
