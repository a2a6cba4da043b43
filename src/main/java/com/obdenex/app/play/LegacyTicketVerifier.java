/*
 * Checks a signed proof: first its sizes and the nonce's shape, then a SHA256withRSA signature
 * over the raw payload bytes, then a strict JSON parse and its claims. The claims are purpose,
 * origin, nonce, uid range and a short validity window. A passing proof yields the uid and its
 * completion flag; any failure throws, and callers treat a throw as rejection.
 */
package com.obdenex.app.play;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;

public final class LegacyTicketVerifier {
    public static final String ORIGIN = "https://app.example";

    public static final class Ticket {
        public final long uid;
        public final boolean complete;

        Ticket(long uid, boolean complete) {
            this.uid = uid;
            this.complete = complete;
        }
    }

    public static Ticket verify(
            PublicKey key,
            byte[] payload,
            byte[] signature,
            String expectedNonce,
            long nowSeconds) throws Exception {
        // Size limits and the nonce's form, 32 lowercase hex characters as made by randomNonce,
        // are checked before any cryptography.
        if (payload.length > 2048 || signature.length > 1024 ||
                expectedNonce == null || !expectedNonce.matches("[a-f0-9]{32}"))
            throw new SecurityException("proof size");
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        verifier.update(payload);
        // The signature covers the exact bytes, so a payload is verified before it is parsed.
        if (!verifier.verify(signature)) throw new SecurityException("proof signature");
        JsonObject object;
        try (JsonReader reader = new JsonReader(new StringReader(
                new String(payload, StandardCharsets.UTF_8)))) {
            // Strict mode and the END_DOCUMENT check reject lenient syntax and anything after the
            // object.
            reader.setStrictness(Strictness.STRICT);
            object = JsonParser.parseReader(reader).getAsJsonObject();
            if (reader.peek() != JsonToken.END_DOCUMENT)
                throw new SecurityException("proof JSON");
        }
        long uid = number(object, "uid");
        long issued = number(object, "iat");
        long expires = number(object, "exp");
        // Missing string claims throw as well. With now at 1,000,000, iat 999,900 and exp
        // 1,000,100 pass: iat is not over 300 seconds ahead, exp is later than now, and the
        // 200-second lifetime stays within 300.
        if (!"legacy-native-v1".equals(object.get("purpose").getAsString()) ||
                !ORIGIN.equals(object.get("origin").getAsString()) ||
                !expectedNonce.equals(object.get("nonce").getAsString()) ||
                uid <= 0 || uid > 9_999_999_999_999L ||
                issued > nowSeconds + 5 * 60 ||
                expires <= nowSeconds || expires - issued > 5 * 60 ||
                expires <= issued)
            throw new SecurityException("proof claims");
        JsonElement complete = object.get("complete");
        // complete must be a JSON boolean, not a string or number.
        if (complete == null || !complete.isJsonPrimitive() ||
                !complete.getAsJsonPrimitive().isBoolean())
            throw new SecurityException("proof completion");
        return new Ticket(uid, complete.getAsBoolean());
    }

    /**
     * Only plain 1- to 13-digit integers pass, so signs, decimals and exponents are refused, and
     * the value always fits in a long.
     */
    private static long number(JsonObject object, String name) {
        JsonElement element = object.get(name);
        if (element == null || !element.isJsonPrimitive() ||
                !element.getAsJsonPrimitive().isNumber() ||
                !element.toString().matches("[0-9]{1,13}"))
            throw new SecurityException("proof number");
        return element.getAsLong();
    }
}
