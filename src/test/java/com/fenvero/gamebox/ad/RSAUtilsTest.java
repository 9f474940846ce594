/*
 * Checks RSAUtils with freshly generated 1024-bit key pairs: both directions of encryption,
 * signing, the URL-safe Base64 helpers and the report encryption. Keys are passed as standard
 * Base64 of their encoded forms, public first.
 */
package com.fenvero.gamebox.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RSAUtilsTest {

    private static final String TEXT = "{\"header\":{\"platform\":\"android\",\"onlyId\":\"42\"},"
            + "\"body\":{\"nleeGameConfig\":{\"ecpm\":13,\"adUpId\":\"unit-1\"}},\"padding\":\"0123456789abcdefghij\"}";

    private static String[] keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        return new String[] {
            Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()),
            Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded())
        };
    }

    @Test
    public void encryptionRoundTripsOverSeveralBlocksAndTheWrongKeyGivesNull() throws Exception {
        // Longer than 117 bytes, so the text needs two 128-byte blocks and the result decodes to
        // 256 bytes.
        assertTrue(TEXT.getBytes().length > 117);
        String[] keys = keys();
        String[] other = keys();

        String secret = RSAUtils.publicEncrypt(TEXT, keys[0]);
        assertEquals(256, Base64.getUrlDecoder().decode(secret).length);
        assertEquals(TEXT, RSAUtils.privateDecrypt(secret, keys[1]));
        // Encrypting with the private key and decrypting with the public key must round-trip as
        // well.
        assertEquals(TEXT, RSAUtils.publicDecrypt(RSAUtils.privateEncrypt(TEXT, keys[1]), keys[0]));
        // Decrypting with another pair's private key returns null rather than throwing.
        assertNull(RSAUtils.privateDecrypt(secret, other[1]));
    }

    @Test
    public void signaturesVerifyOnlyTheSignedDataAndAMalformedKeyThrows() throws Exception {
        String[] keys = keys();
        String sign = RSAUtils.rsaSign(TEXT, keys[1]);
        assertTrue(RSAUtils.verifySign(TEXT, sign, keys[0]));
        // A single appended space must already fail verification.
        assertFalse(RSAUtils.verifySign(TEXT + " ", sign, keys[0]));
        try {
            // A Base64 string that is not a valid key encoding must make verifySign throw rather
            // than return false.
            RSAUtils.verifySign(TEXT, sign, "bm90IGEga2V5");
            fail("a malformed key must throw");
        } catch (Exception expected) {
        }
    }

    @Test
    public void urlSafeBase64AndTheReportEncryption() {
        // urlsafe_encode swaps + for - and / for _ and drops the trailing =; urlsafe_decode
        // reverses the swap and restores padding, turning 6 characters back into 8.
        assertEquals("ab-_cQ", RSAUtils.urlsafe_encode("ab+/cQ=="));
        assertEquals("ab+/cQ==", RSAUtils.urlsafe_decode("ab-_cQ"));

        // Empty input gives empty output, with no encryption.
        assertEquals("", RSAUtils.getEntryData(""));
        String entry = RSAUtils.getEntryData(TEXT);
        assertTrue(entry.matches("[A-Za-z0-9_-]+"));
        // The report form is URL-safe Base64 without padding; this text takes two blocks, 256
        // bytes.
        assertEquals(256, Base64.getUrlDecoder().decode(entry).length);
    }
}
