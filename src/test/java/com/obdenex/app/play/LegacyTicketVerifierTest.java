/*
 * Plain JVM tests of LegacyTicketVerifier.verify with RSA keys generated per class. claims builds
 * a valid ticket for uid 42, issued 10 s before NOW and expiring 290 s after. verify signs the
 * UTF-8 JSON with SHA256withRSA. refused overwrites one claim and expects SecurityException.
 */
package com.obdenex.app.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;

public class LegacyTicketVerifierTest {
    /**
     * 32 lowercase hex characters; a nonce of another form is refused below.
     */
    private static final String NONCE = "0123456789abcdef0123456789abcdef";
    /**
     * A fixed clock in seconds, passed as now, so the results do not depend on the real time.
     */
    private static final long NOW = 1_800_000_000L;
    /**
     * other signs with a key whose public half verify is never given.
     */
    private static final KeyPair keys = pair(), other = pair();

    private static KeyPair pair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception error) { throw new AssertionError(error); }
    }

    private static JsonObject claims() {
        JsonObject claims = new JsonObject();
        claims.addProperty("purpose", "legacy-native-v1");
        claims.addProperty("origin", LegacyTicketVerifier.ORIGIN);
        claims.addProperty("nonce", NONCE);
        claims.addProperty("uid", 42);
        claims.addProperty("iat", NOW - 10);
        claims.addProperty("exp", NOW + 290);
        claims.addProperty("complete", false);
        return claims;
    }

    private static byte[] sign(PrivateKey key, byte[] payload) throws Exception {
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key);
        signer.update(payload);
        return signer.sign();
    }

    private LegacyTicketVerifier.Ticket verify(String payload, PrivateKey key, String nonce) throws Exception {
        byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
        // Verification always uses keys' public half; the key argument only chooses the signer.
        return LegacyTicketVerifier.verify(keys.getPublic(), bytes, sign(key, bytes), nonce, NOW);
    }

    private void refused(String name, Object value) {
        JsonObject claims = claims();
        // Numbers stay JSON numbers and anything else becomes a string, so refused("uid", "42")
        // checks the type: the right digits as a string are refused.
        claims.add(name, value instanceof Number ? new JsonPrimitive((Number) value) : new JsonPrimitive(value.toString()));
        assertThrows(name + "=" + value, SecurityException.class, () -> verify(claims.toString(), keys.getPrivate(), NONCE));
    }

    @Test
    public void aSignedTicketGivesItsUserAndCompletion() throws Exception {
        LegacyTicketVerifier.Ticket ticket = verify(claims().toString(), keys.getPrivate(), NONCE);
        assertEquals(42, ticket.uid);
        assertFalse(ticket.complete);
    }

    @Test
    public void eachBrokenRuleIsRefused() {
        String good = claims().toString();
        assertThrows(SecurityException.class, () -> verify(good, other.getPrivate(), NONCE));
        assertThrows(SecurityException.class, () -> verify(good, keys.getPrivate(), "fedcba9876543210fedcba9876543210"));
        assertThrows(SecurityException.class, () -> verify(good, keys.getPrivate(), "not-a-nonce"));
        // Trailing content after the JSON object only needs to fail somehow, not necessarily with
        // SecurityException.
        assertThrows(Exception.class, () -> verify(good + " {}", keys.getPrivate(), NONCE));
        refused("purpose", "legacy-native-v2");
        refused("origin", "https://evil.example");
        refused("uid", 0);
        refused("uid", "42");
        refused("iat", NOW + 301);
        refused("exp", NOW);
        // This is one second past the valid exp, which puts it 301 s after iat.
        refused("exp", NOW + 291);
        // A string "false" is refused where a boolean is required.
        refused("complete", "false");
    }
}
