/*
 * Produces the two NTLM tokens a client sends. The first nextToken call returns NEGOTIATE, the
 * second decodes the server's CHALLENGE and returns AUTHENTICATE, and later calls return null.
 * authenticate derives the NTLMv2 key from the NT hash, user and domain, and builds the NT
 * response over the server challenge and target info. It also picks the exported session key that
 * sessionKey, mechListMic and verifyMechListMic use afterwards. The NEGOTIATE message is kept,
 * because its flags and raw bytes are needed once the CHALLENGE arrives.
 */
package net.garnolia.client.auth;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.IntFunction;
import java.util.function.LongSupplier;

import net.garnolia.client.SmbAuthException;
import net.garnolia.client.SmbConfig;
import net.garnolia.client.SmbCredentials;
import net.garnolia.client.SmbException;
import net.garnolia.client.auth.ntlm.NtlmAuthenticateMessage;
import net.garnolia.client.auth.ntlm.NtlmAvPair;
import net.garnolia.client.auth.ntlm.NtlmChallengeMessage;
import net.garnolia.client.auth.ntlm.NtlmFlags;
import net.garnolia.client.auth.ntlm.NtlmNegotiateMessage;
import net.garnolia.client.auth.ntlm.NtlmSigning;
import net.garnolia.client.crypto.Crypto;
import net.garnolia.client.crypto.Md4;
import net.garnolia.client.crypto.Rc4;
import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.Buf;
import net.garnolia.client.util.FileTimes;
import net.garnolia.client.util.SmbLog;

/**
 * The NTLMv2 client (MS-NLMP 3.1.5): NEGOTIATE, then AUTHENTICATE in answer to the server's
 * CHALLENGE.
 *
 * <p>PASSWORD and GUEST credentials hash the password with MD4; NT_HASH credentials give that
 * hash directly. ANONYMOUS credentials send the anonymous AUTHENTICATE (NTLMSSP_ANONYMOUS, an
 * empty NT response, a one-byte zero LM response) and end with no session key.
 */
public final class NtlmAuthenticator implements Authenticator {

    private static final SmbLog LOG = SmbLog.of(NtlmAuthenticator.class);

    private final SmbConfig config;
    private final SmbCredentials credentials;
    private final IntFunction<byte[]> random;
    private final LongSupplier clock;

    /**
     * Kept from the first call: its flags bound the negotiated flags, and its raw bytes go into
     * the MIC.
     */
    private NtlmNegotiateMessage negotiate;
    /**
     * Set by authenticate and used later to sign and check the SPNEGO mechListMIC.
     */
    private int negotiatedFlags;
    /**
     * Null until AUTHENTICATE is built, and it stays null for anonymous logins, so sessionKey
     * returns null, mechListMic returns null and verifyMechListMic returns false.
     */
    private byte[] exportedSessionKey;
    private boolean complete;

    public NtlmAuthenticator(SmbConfig config, SmbCredentials credentials) {
        // Uses fresh random bytes from Crypto.random and the current FILETIME from FileTimes.now.
        this(config, credentials, Crypto::random, FileTimes::now);
    }

    /** With the random bytes and the clock (a FILETIME) given, for known-answer checks. */
    NtlmAuthenticator(SmbConfig config, SmbCredentials credentials, IntFunction<byte[]> random,
            LongSupplier clock) {
        if (config == null || credentials == null) {
            throw new IllegalArgumentException("config and credentials are required");
        }
        this.config = config;
        this.credentials = credentials;
        this.random = random;
        this.clock = clock;
    }

    @Override
    public String mechanismName() {
        return "NTLM";
    }

    @Override
    public byte[] nextToken(byte[] serverToken) throws SmbException {
        if (complete) {
            return null;
        }
        if (negotiate == null) {
            // The first call ignores serverToken and offers the default client flags.
            negotiate = new NtlmNegotiateMessage(NtlmFlags.DEFAULT_CLIENT_FLAGS);
            return negotiate.encode();
        }
        if (serverToken == null || serverToken.length == 0) {
            throw new SmbAuthException("the server sent no NTLM CHALLENGE");
        }
        NtlmChallengeMessage challenge;
        try {
            challenge = NtlmChallengeMessage.decode(serverToken);
        } catch (Smb2DecodeException e) {
            throw new SmbAuthException("the NTLM CHALLENGE could not be parsed: " + e.getMessage(), e);
        }
        LOG.debug("{0}", challenge);
        byte[] token = authenticate(challenge);
        // complete is set only after AUTHENTICATE is built, so a CHALLENGE that fails to parse
        // leaves the state unchanged.
        complete = true;
        return token;
    }

    private byte[] authenticate(NtlmChallengeMessage challenge) {
        // The server's answer narrows what this side offered.
        int flags = challenge.flags & negotiate.flags | NtlmFlags.NTLMSSP_NEGOTIATE_UNICODE;
        NtlmAuthenticateMessage auth = new NtlmAuthenticateMessage();
        auth.workstation = config.workstationName();

        if (credentials.isAnonymous()) {
            // ANONYMOUS is added and KEY_EXCH removed, so no key is exchanged and
            // exportedSessionKey stays null.
            negotiatedFlags = (flags | NtlmFlags.NTLMSSP_ANONYMOUS) & ~NtlmFlags.NTLMSSP_NEGOTIATE_KEY_EXCH;
            auth.flags = negotiatedFlags;
            auth.lmChallengeResponse = new byte[1];
            return auth.encode();
        }

        byte[] ntowf = ntowfV2(ntHash(), credentials.username(), credentials.domain());
        List<NtlmAvPair> pairs = challenge.avPairs();
        boolean timestamped = challenge.hasTimestamp();
        // The MIC is sent only when the CHALLENGE carries a timestamp and the configuration allows
        // it. In that case the MsvAvFlags pair keeps its other bits and gains MIC_PRESENT, and the
        // NT response covers the changed target info.
        boolean mic = timestamped && config.sendNtlmMic();
        if (mic) {
            NtlmAvPair old = NtlmAvPair.find(pairs, NtlmAvPair.MSV_AV_FLAGS);
            NtlmAvPair.put(pairs, NtlmAvPair.ofFlags(
                    (old == null ? 0 : old.asInt()) | NtlmAvPair.MSV_AV_FLAG_MIC_PRESENT));
        }
        // A CHALLENGE without target info gives an empty one; otherwise the pairs are re-encoded,
        // including any flag added above.
        byte[] targetInfo = challenge.targetInfo == null ? new byte[0] : NtlmAvPair.encode(pairs);
        byte[] clientChallenge = random.apply(8);
        // The server's timestamp takes precedence, and the local clock is used only when the
        // CHALLENGE has none.
        long time = timestamped ? challenge.timestamp() : clock.getAsLong();

        byte[] ntResponse = ntlmV2Response(ntowf, challenge.serverChallenge, clientChallenge, time,
                targetInfo);
        // The first 16 bytes of the NT response are NTProofStr, and HMAC-MD5 over them, keyed with
        // NTOWFv2, gives the session base key.
        byte[] sessionBaseKey = Crypto.hmacMd5(ntowf, Arrays.copyOf(ntResponse, 16));
        auth.ntChallengeResponse = ntResponse;
        // With a server timestamp the LMv2 response is left as Z(24) (MS-NLMP 3.1.5.1.2).
        if (!timestamped) {
            // The LMv2 response is the 16-byte HMAC-MD5 of the server and client challenges
            // followed by the 8-byte client challenge, 24 bytes in all.
            auth.lmChallengeResponse = new Buf(24)
                    .writeBytes(Crypto.hmacMd5(ntowf, challenge.serverChallenge, clientChallenge))
                    .writeBytes(clientChallenge).toBytes();
        }

        negotiatedFlags = flags;
        // With key exchange, a fresh 16-byte key is chosen and sent RC4-encrypted under the base
        // key. Without key exchange, the base key itself becomes the exported key.
        if ((flags & NtlmFlags.NTLMSSP_NEGOTIATE_KEY_EXCH) != 0) {
            exportedSessionKey = random.apply(16);
            auth.encryptedRandomSessionKey = Rc4.crypt(sessionBaseKey, exportedSessionKey);
        } else {
            exportedSessionKey = sessionBaseKey;
        }
        auth.domainName = credentials.domain();
        auth.userName = credentials.username();
        auth.flags = flags;
        if (mic) {
            // The MIC covers the raw NEGOTIATE, CHALLENGE and AUTHENTICATE bytes and is keyed with
            // the exported session key, which must therefore be settled first.
            return auth.encodeWithMic(exportedSessionKey, negotiate.raw, challenge.raw);
        }
        return auth.encode();
    }

    private byte[] ntHash() {
        // NT_HASH credentials supply the hash itself; all others take MD4 of the password encoded
        // as UTF-16LE.
        if (credentials.type() == SmbCredentials.Type.NT_HASH) {
            return credentials.ntHash();
        }
        return Md4.hash(new String(credentials.password()).getBytes(StandardCharsets.UTF_16LE));
    }

    /** NTOWFv2: HMAC-MD5 keyed by the NT hash over the upper-cased user and the domain. */
    private static byte[] ntowfV2(byte[] ntHash, String user, String domain) {
        // Only the user is upper-cased, so user1 in domain Corp gives the text USER1Corp before
        // encoding.
        return Crypto.hmacMd5(ntHash,
                (user.toUpperCase(Locale.ROOT) + domain).getBytes(StandardCharsets.UTF_16LE));
    }

    /** NTProofStr followed by the client blob that it covers (MS-NLMP 3.3.2). */
    private static byte[] ntlmV2Response(byte[] ntowf, byte[] serverChallenge, byte[] clientChallenge,
            long time, byte[] targetInfo) {
        // The blob holds two version bytes of 1, six zero bytes, the 8-byte time, the 8-byte
        // client challenge, four zero bytes, the target info and four more zero bytes. The fixed
        // parts add up to 32 bytes, so 100 bytes of target info give a 132-byte blob and, with the
        // 16-byte NTProofStr in front, a 148-byte response.
        byte[] blob = new Buf(32 + targetInfo.length).writeByte(1).writeByte(1).writeZero(6).writeLong(time)
                .writeBytes(clientChallenge).writeZero(4).writeBytes(targetInfo).writeZero(4).toBytes();
        return new Buf(16 + blob.length).writeBytes(Crypto.hmacMd5(ntowf, serverChallenge, blob))
                .writeBytes(blob).toBytes();
    }

    @Override
    public boolean isComplete() {
        return complete;
    }

    @Override
    public byte[] sessionKey() {
        return exportedSessionKey == null ? null : exportedSessionKey.clone();
    }

    @Override
    public byte[] fullSessionKey() {
        return sessionKey();
    }

    /** The SPNEGO mechListMIC over {@code mechTypeList}, or {@code null} without a session key. */
    public byte[] mechListMic(byte[] mechTypeList) {
        if (exportedSessionKey == null) {
            return null;
        }
        // Signs with the flags that authenticate settled on and with the exported key.
        return NtlmSigning.mechListMic(negotiatedFlags, exportedSessionKey, mechTypeList);
    }

    /** Checks the server's mechListMIC, signed with the server-to-client key. */
    public boolean verifyMechListMic(byte[] mechTypeList, byte[] mic) {
        if (exportedSessionKey == null) {
            return false;
        }
        // false selects the server-to-client direction, so the check uses the key and sequence the
        // server signs with.
        return new NtlmSigning(negotiatedFlags, exportedSessionKey, false)
                .verify(mechTypeList, 0, mechTypeList.length, mic);
    }

    @Override
    public void close() {
        if (exportedSessionKey != null) {
            // Zeroes the key before dropping it, so sessionKey afterwards returns null.
            Arrays.fill(exportedSessionKey, (byte) 0);
            exportedSessionKey = null;
        }
    }

    @Override
    public String toString() {
        return "NtlmAuthenticator[" + credentials + (complete ? ", complete" : ", in progress") + "]";
    }
}
