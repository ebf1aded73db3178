package net.garnolia.client.auth.spnego;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The object identifiers we send and recognize in SPNEGO negotiation (RFC 4178). Encoded DER is cached
 * for the well-known OIDs.
 */
public final class Oids {

    /** SPNEGO itself, {@code 1.3.6.1.5.5.2} — the outer mechanism in every GSS-API token we build. */
    public static final String SPNEGO = "1.3.6.1.5.5.2";

    /** NTLMSSP, {@code 1.3.6.1.4.1.311.2.2.10}. */
    public static final String NTLMSSP = "1.3.6.1.4.1.311.2.2.10";

    /** Kerberos v5, {@code 1.2.840.113554.1.2.2}. */
    public static final String KERBEROS_V5 = "1.2.840.113554.1.2.2";

    /** Kerberos v5, the legacy OID some clients still offer, {@code 1.2.840.48018.1.2.2}. */
    public static final String KERBEROS_V5_LEGACY = "1.2.840.48018.1.2.2";

    /** Kerberos v5 user-to-user, {@code 1.2.840.113554.1.2.2.3}. */
    public static final String KERBEROS_U2U = "1.2.840.113554.1.2.2.3";

    /** Every Kerberos mechanism OID we treat as interchangeable. */
    public static final List<String> KERBEROS_MECHS =
            Collections.unmodifiableList(Arrays.asList(KERBEROS_V5, KERBEROS_V5_LEGACY, KERBEROS_U2U));

    /**
     * Both maps are written only during class initialization and are read-only afterwards.
     */
    private static final Map<String, byte[]> ENCODED = new HashMap<>();
    private static final Map<String, String> NAMES = new HashMap<>();

    static {
        register(SPNEGO, "SPNEGO");
        register(NTLMSSP, "NTLMSSP");
        register(KERBEROS_V5, "Kerberos v5");
        register(KERBEROS_V5_LEGACY, "Kerberos v5 (legacy OID)");
        register(KERBEROS_U2U, "Kerberos v5 user-to-user");
    }

    private Oids() {
    }

    private static void register(String oid, String name) {
        // Each well-known OID is encoded once, here, and served from the cache from then on.
        ENCODED.put(oid, Der.oid(oid));
        NAMES.put(oid, name);
    }

    /** The DER encoding of {@code oid} (cached for the well-known OIDs). */
    public static byte[] encoded(String oid) {
        byte[] cached = ENCODED.get(oid);
        // Cached arrays are cloned so that a caller changing the returned bytes cannot corrupt the
        // cache. OIDs outside the cache are encoded again on every call.
        return cached != null ? cached.clone() : Der.oid(oid);
    }

    /** {@code true} if {@code oid} is one of the Kerberos mechanism OIDs (any of {@link #KERBEROS_MECHS}). */
    public static boolean isKerberos(String oid) {
        // Exact string match on the dotted form. A null oid simply returns false.
        return KERBEROS_MECHS.contains(oid);
    }

    /** {@code true} if {@code oid} is {@link #NTLMSSP}. */
    public static boolean isNtlm(String oid) {
        return NTLMSSP.equals(oid);
    }

    /** Human-friendly name for {@code oid}, or the dotted form if it is unknown. */
    public static String name(String oid) {
        String n = NAMES.get(oid);
        // String.valueOf makes an unknown null oid come out as "null" instead of throwing.
        return n != null ? n : String.valueOf(oid);
    }
}
