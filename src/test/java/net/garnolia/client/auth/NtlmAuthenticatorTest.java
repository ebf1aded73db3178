/*
 * Checks the NTLM authenticator against the published NTLMv2 example, its SPNEGO wrapping with MIC
 * and mechListMic, and anonymous login. challenge builds a CHALLENGE carrying the example's server
 * challenge, flags and target info, to which a test may add AV pairs. Each test calls nextToken
 * twice, first with null to get NEGOTIATE and then with the encoded challenge to get AUTHENTICATE.
 */
package net.garnolia.client.auth;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.garnolia.client.SmbConfig;
import net.garnolia.client.SmbCredentials;
import net.garnolia.client.auth.ntlm.NtlmAuthenticateMessage;
import net.garnolia.client.auth.ntlm.NtlmAvPair;
import net.garnolia.client.auth.ntlm.NtlmChallengeMessage;
import net.garnolia.client.auth.ntlm.NtlmFlags;
import net.garnolia.client.auth.ntlm.NtlmSigning;
import net.garnolia.client.auth.spnego.Oids;
import net.garnolia.client.auth.spnego.SpnegoNegTokenInit;
import net.garnolia.client.auth.spnego.SpnegoNegTokenResp;
import net.garnolia.client.crypto.Rc4;
import net.garnolia.client.util.FileTimes;

class NtlmAuthenticatorTest {

    private static byte[] hex(String s) {
        return HexFormat.of().parseHex(s);
    }

    /** A CHALLENGE with the MS-NLMP 4.2 server challenge, flags and target info. */
    private static NtlmChallengeMessage challenge(NtlmAvPair... extra) {
        NtlmChallengeMessage c = new NtlmChallengeMessage();
        c.flags = 0xe28a8233;
        c.serverChallenge = hex("0123456789abcdef");
        c.targetName = "Server";
        // Target info always carries the domain and computer names, and any extra pairs, such as a
        // timestamp, follow them.
        List<NtlmAvPair> pairs = new java.util.ArrayList<>(List.of(
                NtlmAvPair.ofString(NtlmAvPair.MSV_AV_NB_DOMAIN_NAME, "Domain"),
                NtlmAvPair.ofString(NtlmAvPair.MSV_AV_NB_COMPUTER_NAME, "Server")));
        pairs.addAll(List.of(extra));
        c.targetInfo = NtlmAvPair.encode(pairs);
        return c;
    }

    @Test
    void ntlmV2MatchesThePublishedExample() throws Exception {
        // MS-NLMP 4.2.4: time zero, client challenge aa..., random session key 55...
        NtlmAuthenticator ntlm = new NtlmAuthenticator(SmbConfig.defaults(),
                SmbCredentials.of("Domain", "User", "Password"),
                n -> {
                    // The requested length picks the filler, so the 8-byte request gets 0xaa and
                    // every other request, the session key, gets 0x55.
                    byte[] b = new byte[n];
                    Arrays.fill(b, (byte) (n == 8 ? 0xaa : 0x55));
                    return b;
                },
                () -> 0L);
        // The NEGOTIATE token is discarded, but it must still be produced to advance the
        // authenticator's state.
        ntlm.nextToken(null);
        NtlmAuthenticateMessage auth = NtlmAuthenticateMessage.decode(ntlm.nextToken(challenge().encode()));

        assertTrue(ntlm.isComplete());
        // Only the first 16 bytes, the NTProofStr, are fixed by the example; the rest is the blob
        // that carries the target info.
        assertArrayEquals(hex("68cd0ab851e51c96aabc927bebef6a1c"),
                Arrays.copyOf(auth.ntChallengeResponse, 16));
        assertArrayEquals(hex("c5dad2544fc9799094ce1ce90bc9d03e"), auth.encryptedRandomSessionKey);
        // The LMv2 response is a 16-byte HMAC followed by the 8-byte client challenge, here the aa
        // bytes.
        assertArrayEquals(hex("86c35097ac9cec102554764a57cccc19aaaaaaaaaaaaaaaa"), auth.lmChallengeResponse);
        // The session base key of the example unseals the exported key.
        byte[] exported = Rc4.crypt(hex("8de40ccadbc14a82f15cb0ad0de95ca3"), auth.encryptedRandomSessionKey);
        // sessionKey returns the exported key, not the base key.
        assertArrayEquals(exported, ntlm.sessionKey());
        assertEquals("User", auth.userName);
        assertEquals("Domain", auth.domainName);
    }

    @Test
    void spnegoCarriesAuthenticateWithMicAndMechListMic() throws Exception {
        NtlmAuthenticator ntlm = new NtlmAuthenticator(SmbConfig.defaults(),
                SmbCredentials.of("Domain", "User", "Password"));
        // SPNEGO wraps the NTLM authenticator, so ntlm.sessionKey() below reads the key produced
        // during the SPNEGO exchange.
        SpnegoAuthenticator spnego = new SpnegoAuthenticator(SmbConfig.defaults(), ntlm);

        SpnegoNegTokenInit init = SpnegoNegTokenInit.parse(spnego.nextToken(null));
        byte[] negotiate = init.mechToken;
        // The timestamp pair leads the client to add a MIC, which the MSV_AV_FLAGS check below
        // confirms.
        NtlmChallengeMessage challenge = challenge(NtlmAvPair.ofTimestamp(FileTimes.now()));
        SpnegoNegTokenResp resp = new SpnegoNegTokenResp();
        resp.negState = SpnegoNegTokenResp.ACCEPT_INCOMPLETE;
        resp.supportedMech = Oids.NTLMSSP;
        resp.responseToken = challenge.encode();

        SpnegoNegTokenResp reply = SpnegoNegTokenResp.parse(spnego.nextToken(resp.encode()));
        NtlmAuthenticateMessage auth = NtlmAuthenticateMessage.decode(reply.responseToken);
        byte[] key = ntlm.sessionKey();

        // The MIC covers NEGOTIATE, CHALLENGE and AUTHENTICATE, so it is checked against the raw
        // bytes of the first two.
        assertTrue(auth.verifyMic(key, negotiate, challenge.raw));
        // Offset 44 skips the 16-byte NTProofStr and the 28-byte fixed blob header to reach the AV
        // pairs; the final 4 bytes are trailing padding.
        List<NtlmAvPair> sent = NtlmAvPair.decode(Arrays.copyOfRange(auth.ntChallengeResponse, 44,
                auth.ntChallengeResponse.length - 4));
        assertEquals(NtlmAvPair.MSV_AV_FLAG_MIC_PRESENT,
                NtlmAvPair.find(sent, NtlmAvPair.MSV_AV_FLAGS).asInt());
        byte[] mechList = init.mechTypeListBytes();
        // The mechListMic is computed over the mechTypes bytes exactly as sent in NegTokenInit.
        assertArrayEquals(NtlmSigning.mechListMic(auth.flags, key, mechList), reply.mechListMic);

        // The acceptor's MIC is signed server-to-client; SPNEGO checks it on the final leg.
        byte[] serverMic = new NtlmSigning(auth.flags, key, false).sign(mechList);
        // The client's own MIC fails the check, because verification uses the server-to-client
        // direction.
        assertFalse(ntlm.verifyMechListMic(mechList, reply.mechListMic));
        SpnegoNegTokenResp done = new SpnegoNegTokenResp();
        done.negState = SpnegoNegTokenResp.ACCEPT_COMPLETED;
        done.mechListMic = serverMic;
        // A valid server MIC ends the exchange with no further token, and the authenticator then
        // reports completion.
        assertNull(spnego.nextToken(done.encode()));
        assertTrue(spnego.isComplete());
    }

    @Test
    void anonymousCompletesWithoutASessionKey() throws Exception {
        NtlmAuthenticator ntlm = new NtlmAuthenticator(SmbConfig.defaults(), SmbCredentials.anonymous());
        ntlm.nextToken(null);
        NtlmAuthenticateMessage auth = NtlmAuthenticateMessage.decode(ntlm.nextToken(challenge().encode()));

        assertTrue(ntlm.isComplete());
        // Anonymous login yields no session key and an empty NT response, and the anonymous flag
        // must be set.
        assertNull(ntlm.sessionKey());
        assertEquals(0, auth.ntChallengeResponse.length);
        assertNotEquals(0, auth.flags & NtlmFlags.NTLMSSP_ANONYMOUS);
    }
}
