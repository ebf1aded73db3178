/*
 * Round-trips SPNEGO NegTokenInit and NegTokenResp through their encoders and parsers. Truncated
 * input must raise Smb2DecodeException rather than return a partial token.
 */
package net.garnolia.client.auth.spnego;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.garnolia.client.smb2.Smb2DecodeException;

class SpnegoTokenTest {

    @Test
    void negTokenInitKeepsMechTypesTokenAndMic() {
        SpnegoNegTokenInit init = new SpnegoNegTokenInit(List.of(Oids.KERBEROS_V5, Oids.NTLMSSP));
        init.mechToken = new byte[] {1, 2, 3};
        // A 200-byte MIC is longer than 127 bytes, so its DER length needs the long form.
        init.mechListMic = new byte[200];
        Arrays.fill(init.mechListMic, (byte) 7);

        SpnegoNegTokenInit back = SpnegoNegTokenInit.parse(init.toGssToken());

        assertEquals(List.of(Oids.KERBEROS_V5, Oids.NTLMSSP), back.mechTypes);
        assertArrayEquals(init.mechToken, back.mechToken);
        assertArrayEquals(init.mechListMic, back.mechListMic);
        // The parser keeps the raw mechTypes bytes, and they must match the encoder's output
        // because the mechListMic is computed over them.
        assertArrayEquals(init.mechTypeListBytes(), back.rawMechTypeList);
    }

    @Test
    void negTokenRespRoundTrips() {
        SpnegoNegTokenResp resp = new SpnegoNegTokenResp();
        resp.negState = SpnegoNegTokenResp.ACCEPT_INCOMPLETE;
        resp.supportedMech = Oids.NTLMSSP;
        resp.responseToken = new byte[] {9, 8, 7};
        resp.mechListMic = new byte[] {4, 5};

        SpnegoNegTokenResp back = SpnegoNegTokenResp.parse(resp.encode());

        assertEquals(SpnegoNegTokenResp.ACCEPT_INCOMPLETE, back.negState);
        assertEquals(Oids.NTLMSSP, back.supportedMech);
        assertArrayEquals(resp.responseToken, back.responseToken);
        assertArrayEquals(resp.mechListMic, back.mechListMic);
    }

    @Test
    void truncatedTokenIsADecodeError() {
        SpnegoNegTokenInit init = new SpnegoNegTokenInit(List.of(Oids.NTLMSSP));
        init.mechToken = new byte[40];
        byte[] gss = init.toGssToken();
        // Cutting 5 bytes leaves the outer lengths claiming more data than remains.
        byte[] cut = Arrays.copyOf(gss, gss.length - 5);

        assertThrows(Smb2DecodeException.class, () -> SpnegoNegTokenInit.parse(cut));
        // A single byte keeps only the tag, so no length can be read.
        assertThrows(Smb2DecodeException.class,
                () -> SpnegoNegTokenResp.parse(Arrays.copyOf(new SpnegoNegTokenResp().encode(), 1)));
    }
}
