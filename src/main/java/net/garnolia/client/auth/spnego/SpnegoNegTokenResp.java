package net.garnolia.client.auth.spnego;

/**
 * RFC 4178 §4.2.2 — the SPNEGO {@code NegTokenResp}. The ASN.1:
 *
 * <pre>
 *   NegotiationToken ::= CHOICE {
 *       negTokenResp   [1] NegTokenResp                  -- A1
 *   }
 *   NegTokenResp ::= SEQUENCE {
 *       negState       [0] ENUMERATED { accept-completed(0), accept-incomplete(1),
 *                                       reject(2), request-mic(3) } OPTIONAL,   -- A0
 *       supportedMech  [1] MechType OPTIONAL,                                  -- A1
 *       responseToken  [2] OCTET STRING OPTIONAL,                              -- A2
 *       mechListMIC    [3] OCTET STRING OPTIONAL                               -- A3
 *   }
 * </pre>
 *
 * {@code accept-incomplete} means another leg follows carrying {@link #responseToken},
 * {@code accept-completed} ends the negotiation, and {@code request-mic} asks the initiator to include a
 * MIC of its own.
 */
public final class SpnegoNegTokenResp {

    /** {@link #negState} value when the optional field was absent. */
    public static final int STATE_ABSENT = -1;
    /** accept-completed (0) — negotiation done; a mechListMIC may follow. */
    public static final int ACCEPT_COMPLETED = 0;
    /** accept-incomplete (1) — the named mechanism should run another GSS-API exchange leg. */
    public static final int ACCEPT_INCOMPLETE = 1;
    /** reject (2). */
    public static final int REJECT = 2;
    /** request-mic (3) — peer should include a MIC of its own. */
    public static final int REQUEST_MIC = 3;

    /** The {@code negState} ENUMERATED value, or {@link #STATE_ABSENT} when the optional field was omitted.
     *  Use {@link #isAccepted()} / {@link #isIncomplete()} / etc. rather than comparing to the constants. */
    public int negState = STATE_ABSENT;
    /** Picked mechanism (typically the echo of the one we offered). May be {@code null}. */
    public String supportedMech;
    /** Token bytes for the named mechanism, fed back into the next leg. */
    public byte[] responseToken;
    /** Optional mechanism list MIC (RFC 4178 §4.2.2). */
    public byte[] mechListMic;

    /**
     * Parses an SPNEGO NegTokenResp, either in the {@code [1]}-wrapped CHOICE form or as a bare
     * {@code SEQUENCE}.
     */
    public static SpnegoNegTokenResp parse(byte[] token) {
        if (token == null || token.length == 0) {
            throw new Der.DerException("empty SPNEGO NegTokenResp");
        }
        // Unlike NegTokenInit.parse, this does not strip a 0x60 GSS-API application wrapper. Such
        // a token fails the tag check below.
        Der.Reader r = new Der.Reader(token);
        int first = r.peekTag();
        Der.Reader seq;
        if (first == 0xA1) {
            // CHOICE [1] NegTokenResp, where NegTokenResp is a SEQUENCE.
            seq = r.enter(0xA1).enter(0x30);
        } else if (first == 0x30) {
            // Bare (already-extracted) SEQUENCE — the SEQUENCE *is* the NegTokenResp.
            seq = r.enter(0x30);
        } else {
            throw new Der.DerException(String.format(
                    "not a NegTokenResp: leading tag 0x%02X is neither 0xA1 nor 0x30", first));
        }

        SpnegoNegTokenResp resp = new SpnegoNegTokenResp();
        while (seq.hasMore()) {
            // Fields are accepted in any order, a repeated field overwrites the earlier one, and
            // unknown tags are skipped.
            switch (seq.peekTag()) {
                case 0xA0:
                    // negState [0] ENUMERATED — read as a small integer.
                    resp.negState = seq.enter(0xA0).readEnumerated();
                    break;
                case 0xA1:
                    resp.supportedMech = seq.enter(0xA1).readOid();
                    break;
                case 0xA2:
                    resp.responseToken = seq.enter(0xA2).readOctetString();
                    break;
                case 0xA3:
                    resp.mechListMic = seq.enter(0xA3).readOctetString();
                    break;
                default:
                    seq.skipElement();
                    break;
            }
        }
        return resp;
    }

    /** Encodes to the {@code [1]}-wrapped {@code NegTokenResp} SEQUENCE; absent fields are omitted. */
    public byte[] encode() {
        Der.Writer w = new Der.Writer();
        // Always emits the [1] CHOICE form, which parse() accepts, so encode and parse round-trip.
        w.begin(0xA1).begin(0x30);
        // -1 is the sentinel for an omitted field, so it is never encoded. Any other value is
        // written as is, including undefined ones.
        if (negState != STATE_ABSENT) {
            w.begin(0xA0).enumerated(negState).end();
        }
        if (supportedMech != null) {
            w.begin(0xA1).oid(supportedMech).end();
        }
        if (responseToken != null) {
            w.begin(0xA2).octetString(responseToken).end();
        }
        if (mechListMic != null) {
            w.begin(0xA3).octetString(mechListMic).end();
        }
        w.end();
        w.end();
        return w.toBytes();
    }

    /** {@code negState == accept-completed}: the peer is done and any mechListMIC should now be verified. */
    public boolean isAccepted() {
        // When negState is absent, this and the other three predicates all return false.
        return negState == ACCEPT_COMPLETED;
    }

    /** {@code negState == accept-incomplete}: continue with another GSS-API leg using {@link #responseToken}. */
    public boolean isIncomplete() {
        return negState == ACCEPT_INCOMPLETE;
    }

    /** {@code negState == reject}: negotiation failed. */
    public boolean isRejected() {
        return negState == REJECT;
    }

    /** {@code negState == request-mic}: the peer asks for a MIC. */
    public boolean isMicRequested() {
        return negState == REQUEST_MIC;
    }

    /** Human-friendly name of {@link #negState}, or "absent" / "unknown(n)" when it isn't one of the four
     *  defined values. */
    public static String negStateName(int state) {
        // STATE_ABSENT is handled too, so toString can report an omitted field without a separate
        // check.
        switch (state) {
            case STATE_ABSENT:
                return "absent";
            case ACCEPT_COMPLETED:
                return "accept-completed";
            case ACCEPT_INCOMPLETE:
                return "accept-incomplete";
            case REJECT:
                return "reject";
            case REQUEST_MIC:
                return "request-mic";
            default:
                return "unknown(" + state + ")";
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("NegTokenResp[").append(negStateName(negState));
        if (supportedMech != null) {
            sb.append(", ").append(Oids.name(supportedMech));
        }
        if (responseToken != null) {
            sb.append(", token ").append(responseToken.length).append(" bytes");
        }
        if (mechListMic != null) {
            sb.append(", mic ").append(mechListMic.length).append(" bytes");
        }
        return sb.append(']').toString();
    }
}
