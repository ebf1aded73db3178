package net.garnolia.client.auth.spnego;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * RFC 4178 §4.2.1 — the SPNEGO {@code NegTokenInit}. The client's opening offer:
 *
 * <pre>
 *   NegotiationToken ::= CHOICE {
 *       negTokenInit   [0] NegTokenInit                   -- A0
 *   }
 *   NegTokenInit ::= SEQUENCE {
 *       mechTypes      [0] MechTypeList,        -- SEQUENCE OF MechType            -- A0
 *       reqFlags       [1] ContextFlags  OPTIONAL,                                  -- A1
 *       mechToken      [2] OCTET STRING  OPTIONAL,                                  -- A2
 *       mechListMIC    [3] OCTET STRING  OPTIONAL                                   -- A3
 *       -- NegHints (Windows-defined) may appear inside the optional [3]
 *   }
 *   NegHints ::= SEQUENCE { hintName [0] GeneralString, hintAddress [1] OCTET STRING }
 * </pre>
 *
 * The {@code mechTypes} ordering is preserved exactly, and the mech list is exposed raw through
 * {@link #mechTypeListBytes()} because a mechListMIC is computed over it. We also capture the raw bytes of
 * the inner A0 element when parsing, so a MIC over the <em>received</em> list stays valid even if our
 * re-encoding of the same OIDs isn't byte-identical.
 */
public final class SpnegoNegTokenInit {

    /** The offered mechanisms, in wire order. */
    public List<String> mechTypes = new ArrayList<>();
    /** A2 — a mechanism token bundled with the NegTokenInit (usually {@code null}). */
    public byte[] mechToken;
    /** mechListMIC, or {@code null} when absent. */
    public byte[] mechListMic;
    /** The received bytes of the A0 mech-type list element, when this was parsed from the wire. */
    public byte[] rawMechTypeList;
    /** In parsed Init tokens, whether the peer sent the NegTokenInit2 form (NegHints in A3, or a MIC in A4). */
    public boolean negTokenInit2;
    /** In parsed Init tokens, hintName from NegHints. */
    public String hintName;
    /** In parsed Init tokens, OCTET STRING hintAddress from NegHints. */
    public byte[] hintAddress;

    /** An empty NegTokenInit — add mechanisms with {@code mechTypes.add} or {@link #SpnegoNegTokenInit(List)}. */
    public SpnegoNegTokenInit() {
    }

    /** A NegTokenInit offering {@code mechTypes} in order. */
    public SpnegoNegTokenInit(List<String> mechTypes) {
        // Copies the argument, so later changes to the caller's list do not alter the offer, and
        // mechTypes stays mutable whatever list was passed in.
        this.mechTypes = new ArrayList<>(mechTypes);
    }

    // ---- parse ------------------------------------------------------------------------------

    /**
     * Parses a SPNEGO NegTokenInit. The mechanism list and optional mechToken / mechListMIC are extracted;
     * the mech-type-list bytes are also retained raw. The input may be:
     *
     * <ul>
     *   <li>the full GSS-API application header {@code 0x60 <len> <mech-OID=SPNEGO> <NegTokenInit>};</li>
     *   <li>the {@code [0]}-wrapped NegTokenInit {@code 0xA0 …};</li>
     *   <li>the raw inner {@code 0x30 …} SEQUENCE.</li>
     * </ul>
     */
    public static SpnegoNegTokenInit parse(byte[] token) {
        if (token == null || token.length == 0) {
            throw new Der.DerException("empty SPNEGO NegTokenInit");
        }
        byte[] body = token;
        // The SPNEGO mechanism check applies only to the application-wrapped form. Bare 0xA0 or
        // 0x30 input is taken to be SPNEGO already.
        if ((body[0] & 0xFF) == GssApiToken.APPLICATION_TAG) {
            GssApiToken gss = GssApiToken.unwrap(body);
            // A wrapped token that names Kerberos or NTLMSSP directly is rejected here rather than
            // parsed as a NegTokenInit.
            if (!gss.isSpnego()) {
                throw new Der.DerException(
                        "GSS-API token names mechanism " + Oids.name(gss.mechanism) + ", expected SPNEGO");
            }
            body = gss.innerToken;
            // Checked here so that the error states that the SPNEGO body is missing.
            if (body.length == 0) {
                throw new Der.DerException("GSS-API token has no inner SPNEGO token");
            }
        }

        Der.Reader r = new Der.Reader(body);
        int first = r.peekTag();
        Der.Reader seq;
        if (first == 0xA0) {
            // CHOICE [0] NegTokenInit, wrapping the SEQUENCE.
            seq = r.enter(0xA0).enter(0x30);
        } else if (first == 0x30) {
            // Raw NegTokenInit SEQUENCE without the [0] wrapper.
            seq = r.enter(0x30);
        } else {
            throw new Der.DerException(String.format(
                    "not a NegTokenInit: leading tag 0x%02X is neither 0xA0 nor 0x30", first));
        }

        SpnegoNegTokenInit init = new SpnegoNegTokenInit();
        // Fields are accepted in any order. A field that repeats overwrites the earlier value.
        while (seq.hasMore()) {
            int tag = seq.peekTag();
            switch (tag) {
                case 0xA0:
                    // mechTypes: [0] SEQUENCE OF mech — keep the raw inner SEQUENCE for MIC fidelity.
                    Der.Reader mt = seq.enter(0xA0);
                    // Keeps the exact 30 … SEQUENCE found inside [0], which is the MIC input.
                    // mechTypes is decoded from this same copy in wire order.
                    init.rawMechTypeList = mt.readElement();
                    Der.Reader lr = new Der.Reader(init.rawMechTypeList).enter(0x30);
                    // An empty SEQUENCE leaves mechTypes empty, but rawMechTypeList is still set,
                    // so encode() accepts the result.
                    while (lr.hasMore()) {
                        init.mechTypes.add(lr.readOid());
                    }
                    break;
                case 0xA1:
                    seq.skipElement(); // reqFlags — not used
                    break;
                case 0xA2:
                    init.mechToken = seq.enter(0xA2).readOctetString();
                    break;
                case 0xA3: {
                    Der.Reader bucket = seq.enter(0xA3);
                    // Inside [3], a SEQUENCE means NegHints (the NegTokenInit2 form), and anything
                    // else is read as an OCTET STRING MIC. This tag is the only thing that tells
                    // the two apart.
                    if (bucket.peekIs(0x30)) {
                        init.negTokenInit2 = true;
                        parseNegHints(bucket.enter(0x30), init);
                    } else {
                        init.mechListMic = bucket.readOctetString();
                    }
                    break;
                }
                case 0xA4:
                    // NegTokenInit2 form places the MIC here.
                    init.negTokenInit2 = true;
                    // If both [3] and [4] carry a MIC, whichever comes later on the wire wins.
                    init.mechListMic = seq.enter(0xA4).readOctetString();
                    break;
                default:
                    seq.skipElement(); // tolerate unknown context fields
                    break;
            }
        }
        return init;
    }

    private static void parseNegHints(Der.Reader hints, SpnegoNegTokenInit init) {
        while (hints.hasMore()) {
            int tag = hints.peekTag();
            if (tag == 0xA0) {
                Der.Reader hintName = hints.enter(0xA0);
                // A hintName sent as an OCTET STRING instead of a GeneralString is decoded
                // as ISO-8859-1, one char per byte, so no byte value can fail to decode.
                if (hintName.peekIs(Der.OCTET_STRING)) {
                    init.hintName = new String(hintName.readOctetString(), StandardCharsets.ISO_8859_1);
                } else {
                    init.hintName = hintName.readGeneralString();
                }
            } else if (tag == 0xA1) {
                init.hintAddress = hints.enter(0xA1).readOctetString();
            } else {
                hints.skipElement();
            }
        }
    }

    // ---- encode -----------------------------------------------------------------------------

    /**
     * The {@code [0]}-wrapped NegTokenInit DER, without the GSS-API application wrapper. Uses the raw
     * mech-type-list bytes when this token was parsed from the wire.
     */
    public byte[] encode() {
        // A parsed token with an empty list passes this check, because its raw list bytes are
        // present.
        if (mechTypes.isEmpty() && rawMechTypeList == null) {
            throw new IllegalStateException("a NegTokenInit must offer at least one mechanism");
        }
        Der.Writer w = new Der.Writer();
        // Outer [0] CHOICE, then the NegTokenInit SEQUENCE, then the mechTypes [0]. Each begin is
        // closed in reverse order by a matching end.
        w.begin(0xA0);
        w.begin(0x30);
        w.begin(0xA0);            // mechTypes [0]
        // These bytes already include their own 30 SEQUENCE header, so they are written raw rather
        // than re-wrapped.
        w.raw(mechTypeListBytes());
        w.end();
        // Only [2] and [3] are written. reqFlags, NegHints and the [4] MIC that parse() reads are
        // never emitted, so a parsed NegTokenInit2 re-encodes in the plain form with any MIC in
        // [3].
        if (mechToken != null) {
            w.begin(0xA2).octetString(mechToken).end();
        }
        if (mechListMic != null) {
            w.begin(0xA3).octetString(mechListMic).end();
        }
        w.end();
        w.end();
        return w.toBytes();
    }

    /** The token framed with the {@link Oids#SPNEGO} OID in a GSS-API application wrapper. */
    public byte[] toGssToken() {
        return GssApiToken.wrap(Oids.SPNEGO, encode());
    }

    /** The DER of this token's mech-type list ({@code 30 ...}) — {@code MIC} input, byte-exact. */
    public byte[] mechTypeListBytes() {
        // The raw list wins. After parsing, edits to mechTypes do not change the encoded list or
        // the MIC input. The clone keeps callers from altering the stored bytes.
        return rawMechTypeList != null ? rawMechTypeList.clone() : encodeMechTypeList(mechTypes);
    }

    /** The DER of a {@code SEQUENCE OF MechType}. */
    public static byte[] encodeMechTypeList(List<String> mechTypes) {
        Der.Writer w = new Der.Writer();
        w.begin(0x30);
        // List order becomes wire order and therefore MIC input. Duplicates are encoded as given.
        for (String oid : mechTypes) {
            w.oid(oid);
        }
        w.end();
        return w.toBytes();
    }

    /** Whether this token offers {@code mechanismOid}. */
    public boolean offers(String mechanismOid) {
        return mechTypes.contains(mechanismOid);
    }

    /** Whether this token offers any Kerberos mechanism (any of {@link Oids#KERBEROS_MECHS}). */
    public boolean offersKerberos() {
        for (String oid : mechTypes) {
            if (Oids.isKerberos(oid)) {
                return true;
            }
        }
        return false;
    }

    /** Whether this token offers NTLMSSP. */
    public boolean offersNtlm() {
        return offers(Oids.NTLMSSP);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(negTokenInit2 ? "NegTokenInit2[" : "NegTokenInit[");
        for (int i = 0; i < mechTypes.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(Oids.name(mechTypes.get(i)));
        }
        if (mechToken != null) {
            sb.append(", mechToken ").append(mechToken.length).append(" bytes");
        }
        if (mechListMic != null) {
            sb.append(", mic ").append(mechListMic.length).append(" bytes");
        }
        return sb.append(']').toString();
    }
}
