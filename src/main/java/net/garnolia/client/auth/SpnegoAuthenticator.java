package net.garnolia.client.auth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.garnolia.client.SmbAuthException;
import net.garnolia.client.SmbConfig;
import net.garnolia.client.SmbException;
import net.garnolia.client.auth.spnego.Oids;
import net.garnolia.client.auth.spnego.SpnegoNegTokenInit;
import net.garnolia.client.auth.spnego.SpnegoNegTokenResp;
import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.SmbLog;

/**
 * Wraps another Authenticator (usually {@link NtlmAuthenticator}) in SPNEGO/GSS-API framing
 * (MS-SPNG).
 *
 * The ASN.1 work lives in {@link SpnegoNegTokenInit} and {@link SpnegoNegTokenResp}; all the
 * NTLM-specific work stays in NtlmAuthenticator. The two meet here, through
 * {@link NtlmAuthenticator#mechListMic(byte[])} and
 * {@link NtlmAuthenticator#verifyMechListMic(byte[], byte[])}.
 *
 * Handshake shape:
 *
 * <pre>
 *   1. client->server  NegTokenInit  { mechTypes, mechToken = NTLM NEGOTIATE }
 *   2. server->client  NegTokenResp  { negState=accept-incomplete,
 *                                      responseToken = NTLM CHALLENGE }
 *   3. client->server  NegTokenResp  { responseToken = NTLM AUTHENTICATE }
 *   4. server->client  NegTokenResp  { negState=accept-completed }     (optional frame)
 * </pre>
 *
 * The mechListMIC is attached to the message that completes the inner exchange when the
 * configuration asks for it or the server has requested it. If the server requests one only after
 * the inner exchange is complete, it is sent on its own in a further NegTokenResp with no
 * responseToken.
 */
public final class SpnegoAuthenticator implements Authenticator {

    private static final SmbLog LOG = SmbLog.of(SpnegoAuthenticator.class);

    private final SmbConfig config;
    private final Authenticator delegate;
    private final List<String> mechTypes;

    /** The exact mechTypes-list bytes that were sent; the mechListMIC is computed over them. */
    private byte[] mechTypeList;

    private boolean sentInit;
    private boolean micSent;
    private boolean micRequested;
    private boolean complete;
    private boolean closed;

    /**
     * @param mechTypes OIDs to offer, most to least preferred. Must be non-empty.
     */
    public SpnegoAuthenticator(SmbConfig config, Authenticator delegate, List<String> mechTypes) {
        if (config == null || delegate == null) {
            throw new IllegalArgumentException("config and delegate are required");
        }
        if (mechTypes == null || mechTypes.isEmpty()) {
            throw new IllegalArgumentException("SPNEGO must offer at least one mechanism");
        }
        this.config = config;
        this.delegate = delegate;
        // The list is copied and made read-only, so the caller cannot change it after
        // construction. mechTypes() can then hand it out, and the offered list always matches the
        // encoded mechTypeList.
        this.mechTypes = Collections.unmodifiableList(new ArrayList<String>(mechTypes));
    }

    /** Convenience: wrap NTLM alone, offering only the NTLMSSP OID. */
    public SpnegoAuthenticator(SmbConfig config, NtlmAuthenticator delegate) {
        this(config, delegate, Collections.singletonList(Oids.NTLMSSP));
    }

    @Override
    public String mechanismName() {
        return "SPNEGO/" + delegate.mechanismName();
    }

    public List<String> mechTypes() {
        return mechTypes;
    }

    @Override
    public byte[] nextToken(byte[] serverToken) throws SmbException {
        // close() closes the delegate and wipes mechTypeList, so a closed instance refuses to
        // produce any further token.
        if (closed) {
            throw new SmbAuthException("this SPNEGO authenticator has already been closed");
        }
        // The first call always builds the NegTokenInit, and serverToken is not looked at, because
        // this side speaks first.
        if (!sentInit) {
            return initialToken();
        }
        return continueExchange(serverToken);
    }

    // ---------------------------------------------------------------------------------------
    // Step 1: NegTokenInit
    // ---------------------------------------------------------------------------------------

    private byte[] initialToken() throws SmbException {
        // A null server token asks the delegate for its opening token, for example the NTLM
        // NEGOTIATE.
        byte[] inner = delegate.nextToken(null);

        SpnegoNegTokenInit init = new SpnegoNegTokenInit(mechTypes);
        init.mechToken = inner;

        // The MIC is computed over exactly the bytes we are about to put on the wire, so snapshot
        // them now rather than re-encoding later and hope the encoder is deterministic.
        mechTypeList = init.mechTypeListBytes();
        sentInit = true;

        // If the delegate completed without a challenge, the MIC is attached here and this is
        // also the only message this side sends.
        if (delegate.isComplete()) {
            // micRequested is always false at this point, so only config.sendMechListMic() decides
            // whether a MIC goes into the init.
            byte[] mic = mechListMic();
            if (mic != null) {
                init.mechListMic = mic;
                micSent = true;
            }
            // The exchange is marked complete even when no MIC was produced, so a later empty
            // server buffer is accepted instead of treated as a stall.
            complete = true;
        }

        LOG.debug("SPNEGO NegTokenInit: {0}", init);
        return init.toGssToken();
    }

    // ---------------------------------------------------------------------------------------
    // Steps 3-4: responses
    // ---------------------------------------------------------------------------------------

    private byte[] continueExchange(byte[] serverToken) throws SmbException {
        if (serverToken == null || serverToken.length == 0) {
            // Server is waiting for us and sent nothing. If we are still due to speak, that is a
            // stall; if we are done, it is harmless.
            if (complete) {
                return null;
            }
            throw new SmbAuthException(
                    "the SPNEGO exchange is unfinished but the server returned an empty security buffer");
        }

        SpnegoNegTokenResp resp;
        try {
            resp = SpnegoNegTokenResp.parse(serverToken);
        } catch (Smb2DecodeException e) {
            throw new SmbAuthException("the SPNEGO NegTokenResp could not be parsed: " + e.getMessage(), e);
        }
        LOG.debug("SPNEGO {0}", resp);

        // Rejection is checked before supportedMech, so the error reports the negState. When the
        // server names no mechanism, the error names the first offered one.
        if (resp.isRejected()) {
            throw new SmbAuthException(
                    "the server rejected the SPNEGO exchange (negState="
                            + SpnegoNegTokenResp.negStateName(resp.negState)
                            + ") for mechanism "
                            + Oids.name(resp.supportedMech == null ? mechTypes.get(0) : resp.supportedMech));
        }

        checkSupportedMech(resp);

        // micRequested is never cleared once set, so a request seen in any response still forces a
        // MIC later.
        if (resp.isMicRequested()) {
            micRequested = true;
        }

        // Verify the server's MIC if it sent one; a mismatch means something rewrote the mechanism
        // list in transit or the keys disagree.
        verifyServerMic(resp);

        // checkSupportedMech and verifyServerMic run before the delegate sees this token. A server
        // MIC that arrives together with the CHALLENGE is therefore skipped, because no key exists
        // yet.
        if (!delegate.isComplete()) {
            // Step 3: hand the server's token to the inner mechanism and send whatever it
            // produces. If that completes the inner exchange, respond() may attach the MIC.
            byte[] ntlmToken = delegate.nextToken(resp.responseToken);
            return respond(ntlmToken);
        }

        if (micRequested && !micSent) {
            // The inner exchange is finished and the server asked for a MIC that has not been
            // sent yet: this is the standalone MIC message.
            if (mechListMic() == null) {
                throw new SmbAuthException(
                        "the server asked for a SPNEGO mechListMIC but " + delegate.mechanismName()
                                + " produced no key that can compute one; an anonymous logon cannot"
                                + " satisfy a server that requires a MIC");
            }
            LOG.debug("SPNEGO acceptor asked for a mechListMIC; sending it on its own");
            return respond(null);
        }

        // A response with no negState is treated the same as an acceptance. Any other state with
        // nothing left to send is an error.
        if (resp.isAccepted() || resp.negState == SpnegoNegTokenResp.STATE_ABSENT) {
            complete = true;
            return null;
        }
        throw new SmbAuthException(
                "the SPNEGO exchange ended in negState="
                        + SpnegoNegTokenResp.negStateName(resp.negState)
                        + " with no further token to send");
    }

    /**
     * Build a NegTokenResp carrying the given inner token (which may be null). When the delegate
     * is complete, the mechListMIC is attached if one is warranted and the exchange is marked
     * complete on this side.
     */
    private byte[] respond(byte[] mechToken) {
        // respond(null) produces a NegTokenResp that carries only the mechListMIC and no
        // responseToken.
        SpnegoNegTokenResp out = new SpnegoNegTokenResp();
        out.responseToken = mechToken;

        if (delegate.isComplete()) {
            byte[] mic = mechListMic();
            if (mic != null) {
                out.mechListMic = mic;
                micSent = true;
            }
            // Completion does not depend on a MIC having been attached, only on the delegate being
            // done.
            complete = true;
        }
        LOG.debug("SPNEGO {0}", out);
        return out.encode();
    }

    /**
     * Compute the mechListMIC, or null when none is warranted.
     *
     * A MIC is produced when the configuration asks for one or the server has requested one, and
     * only an NTLM delegate can produce it.
     */
    private byte[] mechListMic() {
        if (!config.sendMechListMic() && !micRequested) {
            return null;
        }
        // Only an NTLM delegate can compute a MIC. With any other delegate a server request for
        // one ends in the error in continueExchange.
        if (!(delegate instanceof NtlmAuthenticator)) {
            return null;
        }
        return ((NtlmAuthenticator) delegate).mechListMic(mechTypeList);
    }

    private void verifyServerMic(SpnegoNegTokenResp resp) throws SmbException {
        byte[] mic = resp.mechListMic;
        if (mic == null) {
            return;
        }
        // Before the inner exchange has completed there is no key to check it with.
        if (!micSent && !delegate.isComplete()) {
            return;
        }
        // A MIC from the server is not verified for a non-NTLM delegate.
        if (!(delegate instanceof NtlmAuthenticator)) {
            return;
        }
        if (!((NtlmAuthenticator) delegate).verifyMechListMic(mechTypeList, mic)) {
            throw new SmbAuthException(
                    "the server's SPNEGO mechListMIC does not verify; the mechanism list was"
                            + " altered in transit or the session keys disagree");
        }
    }

    private void checkSupportedMech(SpnegoNegTokenResp resp) throws SmbException {
        // A response without supportedMech passes. Only a mechanism that was never offered is
        // refused.
        if (resp.supportedMech != null && !mechTypes.contains(resp.supportedMech)) {
            throw new SmbAuthException(
                    "the server selected mechanism " + Oids.name(resp.supportedMech)
                            + ", which this client did not offer (offered: " + describeMechs() + ")");
        }
    }

    private String describeMechs() {
        StringBuilder sb = new StringBuilder();
        for (String oid : mechTypes) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(Oids.name(oid));
        }
        return sb.toString();
    }

    @Override
    public boolean isComplete() {
        return complete;
    }

    @Override
    public byte[] sessionKey() {
        // The key comes straight from the delegate, and before completion it is whatever the
        // delegate holds.
        return delegate.sessionKey();
    }

    @Override
    public byte[] fullSessionKey() {
        return delegate.fullSessionKey();
    }

    /** True once a mechListMIC has been sent. */
    public boolean micSent() {
        return micSent;
    }

    @Override
    public void close() {
        // closed is set first, so nextToken refuses from here on. A repeated close() closes the
        // delegate again, and mechTypeList is then already null.
        closed = true;
        delegate.close();
        if (mechTypeList != null) {
            Arrays.fill(mechTypeList, (byte) 0);
        }
        mechTypeList = null;
    }

    @Override
    public String toString() {
        return "SpnegoAuthenticator[" + describeMechs() + ", " + delegate
                + (complete ? ", complete" : ", in progress") + "]";
    }
}
