/*
 * Tests the AEAD ciphers that Smb3Ciphers offers. Each preferred cipher id must decrypt its own
 * output back to the plaintext, and must throw once a ciphertext byte is flipped. AesCcm with a
 * 7-byte nonce and a 4-byte tag must reproduce a published test vector.
 */
package net.garnolia.client.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class Smb3CiphersTest {

    @Test
    void eachCipherRoundTripsAndRejectsATamperedByte() throws Exception {
        // Every id that preferred() lists is resolved through forId, so a cipher added to the
        // preferred list is covered here without changing the test.
        for (int id : Smb3Ciphers.preferred()) {
            AeadCipher c = Smb3Ciphers.forId(id);
            byte[] key = new byte[c.keyLength()];
            byte[] nonce = new byte[c.nonceLength()];
            // Key bytes are i * 7 + id, so each cipher gets a different key; for an id of 1 the
            // key begins 1, 8, 15.
            for (int i = 0; i < key.length; i++) {
                key[i] = (byte) (i * 7 + id);
            }
            byte[] aad = "header".getBytes(StandardCharsets.US_ASCII);
            byte[] plain = "an SMB2 message that spans more than one AES block"
                    .getBytes(StandardCharsets.US_ASCII);
            // encrypt writes the tag into this 16-byte array, and decrypt is given the same array,
            // so nothing may change it between the two calls.
            byte[] tag = new byte[16];

            byte[] sealed = c.encrypt(key, nonce, aad, plain, 0, plain.length, tag);
            assertArrayEquals(plain, c.decrypt(key, nonce, aad, sealed, 0, sealed.length, tag), c.name());

            // Flipping one bit of the sealed output must make decrypt throw rather than return
            // altered plaintext.
            sealed[5] ^= 1;
            assertThrows(GeneralSecurityException.class,
                    () -> c.decrypt(key, nonce, aad, sealed, 0, sealed.length, tag), c.name());
        }
    }

    @Test
    void ccmWithASevenByteNonceMatchesTheStandardExample() throws Exception {
        // NIST SP 800-38C, example 1: L = 8, so the length fills 8 bytes of B0.
        HexFormat hex = HexFormat.of();
        // The arguments are a 16-byte key, a 7-byte nonce and a 4-byte tag, sized to the example's
        // key, nonce and tag below.
        AesCcm ccm = new AesCcm(16, 7, 4);
        byte[] tag = new byte[4];
        byte[] sealed = ccm.encrypt(hex.parseHex("404142434445464748494a4b4c4d4e4f"),
                hex.parseHex("10111213141516"), hex.parseHex("0001020304050607"),
                hex.parseHex("20212223"), 0, 4, tag);
        // The expected hex is the 4 ciphertext bytes followed by the 4 tag bytes.
        assertEquals("7162015b4dac255d", hex.formatHex(sealed) + hex.formatHex(tag));
    }
}
