package net.garnolia.client.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import org.junit.jupiter.api.Test;

class Smb3CiphersTest {

    @Test
    void eachCipherRoundTripsAndRejectsATamperedByte() throws Exception {
        for (int id : Smb3Ciphers.preferred()) {
            AeadCipher c = Smb3Ciphers.forId(id);
            byte[] key = new byte[c.keyLength()];
            byte[] nonce = new byte[c.nonceLength()];
            for (int i = 0; i < key.length; i++) {
                key[i] = (byte) (i * 7 + id);
            }
            byte[] aad = "header".getBytes(StandardCharsets.US_ASCII);
            byte[] plain = "an SMB2 message that spans more than one AES block"
                    .getBytes(StandardCharsets.US_ASCII);
            byte[] tag = new byte[16];

            byte[] sealed = c.encrypt(key, nonce, aad, plain, 0, plain.length, tag);
            assertArrayEquals(plain, c.decrypt(key, nonce, aad, sealed, 0, sealed.length, tag), c.name());

            sealed[5] ^= 1;
            assertThrows(GeneralSecurityException.class,
                    () -> c.decrypt(key, nonce, aad, sealed, 0, sealed.length, tag), c.name());
        }
    }
}
