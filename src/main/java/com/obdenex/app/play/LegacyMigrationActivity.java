/*
 * Launches the web app in a Trusted Web Activity and, once the site's origin is validated and a
 * page has finished loading, opens a postMessage channel to hand the site records from the legacy
 * on-device database. The site sends a signed proof, which LegacyTicketVerifier checks against the
 * RSA key from assets and the current nonce. A single worker thread then reads the archive through
 * LegacyStorage, and the main thread sends it in batches that the site must acknowledge one by
 * one. Failing to bind, create a session or launch falls back to MainActivity with the sanitized
 * launch URL.
 */
package com.obdenex.app.play;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

import com.google.androidbrowserhelper.trusted.QualityEnforcer;
import com.google.androidbrowserhelper.trusted.SharedPreferencesTokenStore;
import com.google.androidbrowserhelper.trusted.TwaProviderPicker;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class LegacyMigrationActivity extends Activity {
    /**
     * Parsed once from the verifier's constant, so validation results, channel requests and proof
     * claims are all checked against the same origin.
     */
    private static final Uri ORIGIN = Uri.parse(LegacyTicketVerifier.ORIGIN);
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs archive reads one after another, and the extracting flag stops the main
     * side from starting a second read while one is running.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Gson gson = new Gson();

    private CustomTabsServiceConnection connection;
    private CustomTabsSession session;
    private PublicKey key;
    /**
     * Records for the current uid once read; null means no transfer is under way, and sendBatch
     * then does nothing.
     */
    private List<Map<String, Object>> records;
    private boolean destroyed;
    /**
     * Result of the most recent relationship validation for ORIGIN; channel and receive refuse to
     * act while it is false.
     */
    private boolean validated;
    /**
     * True only after a page finishes loading and before the next navigation starts.
     */
    private boolean navigated;
    private boolean bound;
    private boolean extracting;
    /**
     * Set when the site answers; it stops the channel retry loop and is cleared on each new
     * navigation or channel.
     */
    private boolean acknowledged;
    private long uid;
    /**
     * offset is the first record not yet acknowledged, batchEnd is the exclusive end of the batch
     * last sent, and sequence counts acknowledged batches and is echoed as seq.
     */
    private int offset;
    private int batchEnd;
    private int sequence;
    /**
     * Holds a request for a different uid that arrived while a read was running; it is replayed
     * when that read finishes, and a later one overwrites it.
     */
    private String pendingRequest;
    /**
     * Replaced on each new message channel, so messages and proofs bound to an earlier channel
     * stop matching.
     */
    private String nonce = randomNonce();

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        try (InputStream input = getAssets().open("legacy-public-key.json");
             Reader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            // The key's n and e are URL-safe base64 without line wraps, read as unsigned
            // big-endian integers through signum 1; any failure here, including a missing asset,
            // reaches the catch and falls back.
            key = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                    new BigInteger(1, Base64.decode(json.get("n").getAsString(), Base64.URL_SAFE | Base64.NO_WRAP)),
                    new BigInteger(1, Base64.decode(json.get("e").getAsString(), Base64.URL_SAFE | Base64.NO_WRAP))));
            String provider = TwaProviderPicker.pickProvider(getPackageManager()).provider;
            // No provider able to host a Trusted Web Activity means the web app cannot be shown
            // here.
            if (provider == null) {
                fallback();
                return;
            }
            connection = new CustomTabsServiceConnection() {
                @Override
                public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                    // The connection can arrive after onDestroy, when nothing should be launched.
                    if (destroyed) return;
                    try {
                        client.warmup(0);
                        // The session carries the QualityEnforcer below, so validation, navigation
                        // and message events reach it.
                        session = client.newSession(callback, getTaskId());
                        if (session == null) {
                            fallback();
                            return;
                        }
                        new SharedPreferencesTokenStore(LegacyMigrationActivity.this)
                                .setVerifiedProvider(provider, getPackageManager());
                        // The result arrives later in onRelationshipValidationResult; the launch
                        // below does not wait for it.
                        session.validateRelationship(CustomTabsService.RELATION_USE_AS_ORIGIN, ORIGIN, null);
                        try {
                            Uri url = Uri.parse(LaunchPolicy.sanitize(getIntent().getStringExtra("launchUrl")));
                            Intent intent = new TrustedWebActivityIntentBuilder(url).build(session).getIntent();
                            // Request code 100 is the one onActivityResult checks to close this
                            // activity when the web app returns.
                            startActivityForResult(intent, 100);
                        } catch (RuntimeException ignored) {
                            fallback();
                        }
                    } catch (RuntimeException ignored) {
                        fallback();
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // With no session, send, channel and validateOrigin do nothing from then on.
                    session = null;
                }
            };
            // Remembered so onDestroy unbinds only a connection that was actually bound.
            bound = CustomTabsClient.bindCustomTabsService(this, provider, connection);
            if (!bound) fallback();
        } catch (Exception error) {
            fallback();
        }
    }

    private final QualityEnforcer callback = new QualityEnforcer() {
        @Override
        public void onRelationshipValidationResult(int relation, Uri origin, boolean ok, Bundle extra) {
            // Results for other relations or origins are ignored.
            if (relation != CustomTabsService.RELATION_USE_AS_ORIGIN || !ORIGIN.equals(origin)) return;
            validated = ok;
            if (!ok) {
                main.removeCallbacks(validateOrigin);
                // Removing first keeps at most one revalidation pending, retried once 30 seconds
                // later.
                main.postDelayed(validateOrigin, 30_000);
            }
            channel();
        }

        @Override
        public void onNavigationEvent(int event, Bundle extra) {
            if (event == CustomTabsCallback.NAVIGATION_STARTED) {
                // Until the new page finishes, channel requests and incoming messages are refused,
                // and the retry loop may run again.
                acknowledged = navigated = false;
            }
            if (event == CustomTabsCallback.NAVIGATION_FINISHED) {
                navigated = true;
                channel();
                // If a transfer is under way, the current batch is sent again with the same offset
                // and sequence, since a new page may have missed it.
                if (records != null) sendBatch();
            }
        }

        @Override
        public void onMessageChannelReady(Bundle extra) {
            // A new channel rotates the nonce and resets all transfer state; a worker result still
            // in flight then fails its nonce check and is dropped.
            nonce = randomNonce();
            uid = 0;
            pendingRequest = null;
            records = null;
            offset = sequence = 0;
            acknowledged = false;
            send(map("type", "obdenex-legacy-hello", "nonce", nonce));
        }

        @Override
        public void onPostMessage(String message, Bundle extra) {
            receive(message);
        }
    };

    /**
     * Asks for validation again only while the session lives and the origin is still unvalidated.
     */
    private final Runnable validateOrigin = () -> {
        if (!destroyed && session != null && !validated) {
            try { session.validateRelationship(CustomTabsService.RELATION_USE_AS_ORIGIN, ORIGIN, null); }
            catch (RuntimeException ignored) {}
        }
    };

    /**
     * channel reposts this every 3 seconds, so the request repeats until the site acknowledges,
     * the activity ends or 20 runs have passed; attempts counts over the activity's whole life.
     */
    private final Runnable retry = new Runnable() {
        private int attempts;
        @Override
        public void run() {
            if (destroyed || acknowledged || attempts++ >= 20) return;
            channel();
        }
    };

    private void channel() {
        if (destroyed || !validated || !navigated || session == null) return;
        try { session.requestPostMessageChannel(ORIGIN, ORIGIN, new Bundle()); }
        catch (RuntimeException ignored) {}
        // Removing before posting keeps a single retry pending.
        main.removeCallbacks(retry);
        main.postDelayed(retry, 3_000);
    }

    private void receive(String message) {
        // Messages longer than 8192 characters, or arriving before validation and a finished load,
        // are dropped unparsed.
        if (destroyed || !validated || !navigated || message == null || message.length() > 8192) return;
        try {
            JsonObject payload = JsonParser.parseString(message).getAsJsonObject();
            // Every message must echo the current nonce; missing fields or wrong types throw and
            // end in the catch below.
            if (!nonce.equals(payload.get("nonce").getAsString())) return;
            String type = payload.get("type").getAsString();
            if (type.equals("legacy-hello-ack")) {
                acknowledged = true;
                return;
            }
            if (type.equals("legacy-request")) {
                // proof throws on any invalid proof, so the message is ignored by the outer catch.
                LegacyTicketVerifier.Ticket ticket = proof(payload.getAsJsonObject("proof"));
                acknowledged = true;
                // A signed ticket saying the uid is already complete marks it done locally and
                // answers without reading the database.
                if (ticket.complete) {
                    markComplete(ticket.uid);
                    send(map("type", "legacy-already-complete", "nonce", nonce, "uid", ticket.uid));
                    return;
                }
                if (extracting) {
                    // A repeat request for the uid being read is dropped; one for another uid
                    // waits in pendingRequest.
                    if (ticket.uid != uid) pendingRequest = message;
                    return;
                }
                uid = ticket.uid;
                records = null;
                offset = sequence = 0;
                extracting = true;
                // Captured copies let the main-thread callback tell whether the nonce or uid
                // changed during the read.
                long requestUid = uid;
                String requestNonce = nonce;
                worker.execute(() -> {
                    LegacyArchiveReader.Archive archive = null;
                    // Any read failure, including OutOfMemoryError, leaves archive null, reported
                    // below as legacy-unavailable; the database is closed by try-with-resources.
                    try (LegacyStorage storage = new LegacyStorage(LegacyMigrationActivity.this)) {
                        archive = new LegacyArchiveReader(requestUid).read(storage);
                    } catch (Exception | OutOfMemoryError ignored) {}
                    LegacyArchiveReader.Archive result = archive;
                    main.post(() -> {
                        extracting = false;
                        if (destroyed) return;
                        if (result != null) {
                            // Stores the owners found so LegacyStorage.pending can check each
                            // one's done flag.
                            Set<String> owners = new HashSet<>();
                            for (long owner : result.owners) owners.add(Long.toString(owner));
                            getSharedPreferences("legacy-migration-v1", MODE_PRIVATE).edit()
                                    .putStringSet("owners", owners).apply();
                        }
                        String queued = pendingRequest;
                        // A queued request replaces this result: receive runs it again, and since
                        // extracting is now false it starts a fresh read if its nonce still
                        // matches.
                        if (queued != null) {
                            pendingRequest = null;
                            receive(queued);
                            return;
                        }
                        if (!requestNonce.equals(nonce) || requestUid != uid) return;
                        if (result == null || !result.found) {
                            send(map("type", "legacy-unavailable", "nonce", nonce, "uid", uid));
                            return;
                        }
                        records = result.records;
                        sendBatch();
                    });
                });
                return;
            }
            // The ack must name the current uid and sequence, so stale or repeated acks are
            // ignored; for example, an ack with seq 0 for records 0 to 19 sets offset to 20 and
            // sequence to 1, then sends the next batch.
            if (type.equals("legacy-ack") && payload.get("uid").getAsLong() == uid
                    && payload.get("seq").getAsInt() == sequence && records != null) {
                acknowledged = true;
                offset = batchEnd;
                ++sequence;
                sendBatch();
                return;
            }
            if (type.equals("legacy-completed")) {
                LegacyTicketVerifier.Ticket ticket = proof(payload.getAsJsonObject("proof"));
                // Completion needs a fresh signed proof marked complete for the same uid; clearing
                // records ends the transfer.
                if (ticket.complete && ticket.uid == uid) {
                    markComplete(uid);
                    records = null;
                    send(map("type", "legacy-already-complete", "nonce", nonce, "uid", uid));
                }
            }
        } catch (Exception ignored) {
            // Site messages are treated as untrusted. Invalid input is ignored.
        }
    }

    private LegacyTicketVerifier.Ticket proof(JsonObject proof) throws Exception {
        // Proof fields are standard base64, unlike the key's URL-safe form, and time is passed in
        // whole seconds.
        return LegacyTicketVerifier.verify(key,
                Base64.decode(proof.get("payload").getAsString(), Base64.DEFAULT),
                Base64.decode(proof.get("signature").getAsString(), Base64.DEFAULT),
                nonce, System.currentTimeMillis() / 1000);
    }

    private void sendBatch() {
        if (records == null) return;
        // Once every record is acknowledged, or at once for an empty list, the site gets
        // legacy-end instead of a batch.
        if (offset == records.size()) {
            send(map("type", "legacy-end", "nonce", nonce, "uid", uid));
            return;
        }
        batchEnd = offset;
        int bytes = 0;
        // A batch holds up to 20 records and about 48,000 UTF-8 bytes of their JSON, but always at
        // least one record so it moves forward; with sizes 30,000 and 25,000, the second would
        // make 55,000, so the batch is the first alone.
        while (batchEnd < records.size() && batchEnd - offset < 20) {
            int next = gson.toJson(records.get(batchEnd)).getBytes(StandardCharsets.UTF_8).length;
            if (batchEnd > offset && bytes + next > 48_000) break;
            bytes += next;
            ++batchEnd;
        }
        send(map("type", "legacy-records", "nonce", nonce, "uid", uid, "seq", sequence,
                "records", records.subList(offset, batchEnd)));
    }

    /**
     * Post failures are dropped silently; lost batches are resent only after the next finished
     * navigation.
     */
    private void send(Object message) {
        if (!destroyed && session != null) {
            try { session.postMessage(gson.toJson(message), null); }
            catch (RuntimeException ignored) {}
        }
    }

    /**
     * Writes the done:<uid> flag that LegacyStorage.pending reads.
     */
    private void markComplete(long owner) {
        getSharedPreferences("legacy-migration-v1", MODE_PRIVATE).edit()
                .putBoolean("done:" + owner, true).apply();
    }

    private void fallback() {
        if (destroyed) return;
        // Any failed step still opens the app in MainActivity with the same sanitized launch URL,
        // and this activity closes.
        startActivity(new Intent(this, MainActivity.class)
                .putExtra("skipLegacyBridge", true)
                .setData(Uri.parse(LaunchPolicy.sanitize(getIntent().getStringExtra("launchUrl")))));
        finish();
    }

    /**
     * 16 random bytes become 32 lowercase hex characters, the shape LegacyTicketVerifier.verify
     * requires of the nonce.
     */
    private static String randomNonce() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder value = new StringBuilder();
        for (byte item : bytes) value.append(String.format(Locale.ROOT, "%02x", item & 0xFF));
        return value.toString();
    }

    private static Map<String, Object> map(Object... value) {
        Map<String, Object> output = new LinkedHashMap<>();
        // Arguments alternate key and value; keys must be Strings and the count even, and
        // LinkedHashMap keeps the given order in the JSON.
        for (int index = 0; index < value.length; index += 2) output.put((String) value[index], value[index + 1]);
        return output;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the web app closes, this activity closes too.
        if (requestCode == 100) finish();
    }

    @Override
    protected void onDestroy() {
        // The destroyed flag turns late callbacks and worker results into no-ops; pending posts
        // are cleared and a running read is interrupted.
        destroyed = true;
        main.removeCallbacksAndMessages(null);
        worker.shutdownNow();
        if (bound && connection != null) {
            try { unbindService(connection); }
            catch (IllegalArgumentException ignored) {}
        }
        session = null;
        records = null;
        super.onDestroy();
    }
}
