// Stand-in for the web app's page at LegacyTicketVerifier.ORIGIN, a host that is not rebuilt here.
// It speaks the page's side of the legacy hand-over and signs its proofs with the private half of
// the key whose public half is src/main/assets/legacy-public-key.json.
package com.obdenex.app.play.hosts;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obdenex.app.play.LegacyTicketVerifier;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

public class Page {
    private static final String KEY =
            "MIIEvQIBADANBgkqhkiG9w0BAQEFAASCBKcwggSjAgEAAoIBAQCT6qGDf+D7IBkugCAdd/lC/djsPU/y2ThAR9WpI+latAHc"
            + "p0O1IuoJT7oAbE8PDRxqOKn2LYzZgl0MVdRY1Q8Tz3yxJonZiVAxj/MBq2yq9Zv3rLQzMuN5g+PNZ96ypxudF4TH1vZnqQbb"
            + "TtjTY9g8AvgEMK2QYmOxnTo3f9uf9t3avG/Dd4ujIhGf/Y5XN37BXlv0rlB+G3b0qt13ZK4pWVO9DrBfuT5jO65lkrGmCksf"
            + "n32q12jAvNcvPYUU7wEr4nestBR95d+G6x4EPLPKI+13gEamwCMK7pOVVjx5vNd8Zq4FXFTC4diMPbqv1UBcAb5Fx/hbWm5B"
            + "x2mi8ajtAgMBAAECggEAAUe2SNuDpZRfFN/aFdiomSO8AA04JxfM5XacmWbGzIFXOD0x+xZWLRe6ABjv3dvAvDOx4q63glfZ"
            + "TWU1feTGg3KPQFawl0TrC+/aLBZYWWoOkH9al4Z6ZyQAnSkcJo/YlWykxf5Yik4Ioz+dWa7+5Cyc8uFs99ePPGiM7/o02ByN"
            + "X9wN15qPxquOzb+nqHSwdbmbon69LY2XOqWeiwZyenbXt1pJ/VVaNqIqPCwfDSaXzIkot6xwdcILpkLN5+6LRWRNS6MwD0wR"
            + "s9+gnbNDcsfLnfMUiEuKj2l5Bv1qmcsCU8io9fNF1asgb42SuHuqWZXjs1xTij31I8ox20/U7QKBgQDH3jFi5cWGL9kiqfwy"
            + "eZpFzSVnQW8otojCEYn8E8rXDr0LeKq4tsQC3fPGmszmNV2WcZ/kr3MOUMvt1MX+ll+a840v3vkuCa72djok2eEHyP9hBQfh"
            + "WRx+NJJ31P0Gmh3GGkeY53XRs4tN6jAucnUdFPgoaRz0g7cA2YhZDC+G3wKBgQC9dVAOs+gNrN3UpOH9pZJOEA2BJeLbffFN"
            + "VnTUIconcai3NlBnmiezllf3pHOrmXUBuJqLRU1lodAwZ+0B3879XuQXNTNNY93UXqrs/sET1lF2sS5ceeE3bO7jNI59qt2r"
            + "eH1d4PG6j95PpnB533vT7ldA2nss3T2JQk3+9mwFswKBgQDBGcUxPbmHGbd5rC3DPoV0pu1aQ3f4J9MdXQCpkR3KhazT5nNb"
            + "Hwllk7cwzOLmD+0pqwHGWlSZIirEz2uzuukHtgNUmuK4PhbSfAtVC0RE10cVH10rtYK31Gcma5tCw6e8fCtsaUQFpKgUUQzX"
            + "8zF/NYFE2bll69PleEYpcoKAlQKBgDTzrd1+IPR5hUKilts6xIp26B9ZhG9OYvv3lw2XKBYgKUSTtKNQLZp/AbUgTIgAivhh"
            + "LSiRxRELydFNqqtkb0jXla562wzdRanOj71Pco1l0Dz5RnjoQ68nDhmIne63q975/SgY79bx0PO4FCWr9cMFEXP53IVsjH9p"
            + "fb0uCIELAoGAbLRXWz51tFX1huU6J9mO/rR0fv9ynu5pAMSQw6+L5JC/qCjMPk6ejKjW+jQ4eIxpb77s+amDRjwkVp8oCV7h"
            + "t9kxd0Q3yF7LrMtFlQyNLgRscFqmPNGZDLt3jz6/wYc7uRG7C+zpU6K/PyxJKYq/LqQ717b+jSNT0If9W2IWZlM=";

    private final long uid;
    private final PrivateKey key;
    /** Set once the app has closed the exchange. */
    public boolean finished;

    /** The page with user {@code uid} signed in. */
    public Page(long uid) throws Exception {
        this(uid, KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(KEY))));
    }

    public Page(long uid, PrivateKey key) {
        this.uid = uid;
        this.key = key;
    }

    /** The page's answer to one message from the app, or null when it has none. */
    public String answer(String message) throws Exception {
        JsonObject in = JsonParser.parseString(message).getAsJsonObject(), out = new JsonObject();
        String type = in.get("type").getAsString(), nonce = in.get("nonce").getAsString();
        out.addProperty("nonce", nonce);
        switch (type) {
            case "obdenex-legacy-hello":
                out.addProperty("type", "legacy-request");
                out.add("proof", proof(nonce, false));
                break;
            case "legacy-records":
                out.addProperty("type", "legacy-ack");
                out.add("uid", in.get("uid"));
                out.add("seq", in.get("seq"));
                break;
            case "legacy-end":
                out.addProperty("type", "legacy-completed");
                out.add("proof", proof(nonce, true));
                break;
            default:
                finished = true;
                return null;
        }
        return out.toString();
    }

    private JsonObject proof(String nonce, boolean complete) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        JsonObject claims = new JsonObject();
        claims.addProperty("purpose", "legacy-native-v1");
        claims.addProperty("origin", LegacyTicketVerifier.ORIGIN);
        claims.addProperty("nonce", nonce);
        claims.addProperty("uid", uid);
        claims.addProperty("iat", now);
        claims.addProperty("exp", now + 300);
        claims.addProperty("complete", complete);
        byte[] payload = claims.toString().getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key);
        signer.update(payload);
        JsonObject proof = new JsonObject();
        proof.addProperty("payload", Base64.getEncoder().encodeToString(payload));
        proof.addProperty("signature", Base64.getEncoder().encodeToString(signer.sign()));
        return proof;
    }
}
