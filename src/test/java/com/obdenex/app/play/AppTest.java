/*
 * Drives the app end to end under Robolectric through MainActivity, LegacyMigrationActivity and
 * the legacy hand-over, with the Browser and Page host classes on the other side. StartExample
 * seeds the old database and runs the launch loop. The run helper collects every JSON message that
 * Browser logs in either direction and returns their types in order. Assertions can then read
 * whole messages through the messages field by index.
 */
package com.obdenex.app.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obdenex.app.play.hosts.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<JsonObject> messages = new ArrayList<>();

    private void legacyData() throws Exception {
        // The path resolves against the process working directory, and store reads each top-level
        // value with getAsString, so every value in the file must be a JSON string.
        StartExample.store(app, JsonParser.parseString(Files.readString(Paths.get("example/legacy.json"))).getAsJsonObject());
    }

    /** The types of the messages that went over the channel, both ways, in order. */
    private List<String> run(Page page) throws Exception {
        // Cleared per run so that indexes such as messages.get(2) always refer to the latest
        // exchange.
        messages.clear();
        StartExample.run(app, "sabketoapp://obdenex", page, line -> {
            // Browser logs traffic as "app -> page: {...}" and "page -> app: {...}", so the JSON
            // starts at the first brace.
            if (line.contains(" page: ") || line.contains(" app: "))
                messages.add(JsonParser.parseString(line.substring(line.indexOf('{'))).getAsJsonObject());
        });
        List<String> types = new ArrayList<>();
        for (JsonObject message : messages) types.add(message.get("type").getAsString());
        return types;
    }

    private Intent start(Class<? extends android.app.Activity> activity, Intent intent) {
        // setup runs the activity through create, start and resume. getNextStartedActivity then
        // returns and removes the next recorded start, or null if there is none.
        Robolectric.buildActivity(activity, intent).setup();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void mainActivityHandsPendingDataToTheMigrationOrOpensTheLink() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("obdenex://obdenex"));
        Intent opened = start(MainActivity.class, link);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // With no legacy database, the obdenex link is expected to open LaunchPolicy.ACCOUNT in a
        // view intent.
        assertEquals(LaunchPolicy.ACCOUNT, opened.getDataString());
        legacyData();
        Intent migration = start(MainActivity.class, link);
        assertEquals(LegacyMigrationActivity.class.getName(), migration.getComponent().getClassName());
        // Once data is pending, the same link goes to the migration, which receives the
        // unsanitized link in launchUrl.
        assertEquals("obdenex://obdenex", migration.getStringExtra("launchUrl"));
    }

    @Test
    public void withoutABrowserTheMigrationFallsBackToTheLink() throws Exception {
        legacyData();
        // No browser is installed here, so the test expects the migration to send MainActivity
        // back with skipLegacyBridge set and HOME in place of the outside link.
        Intent main = start(LegacyMigrationActivity.class, new Intent().putExtra("launchUrl", "https://evil.example/"));
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("skipLegacyBridge", false));
        assertEquals(LaunchPolicy.HOME, main.getDataString());
        // Relaunching that intent opens HOME directly, because skipLegacyBridge bypasses the
        // pending check even though legacy data remains.
        assertEquals(LaunchPolicy.HOME, start(MainActivity.class, main).getDataString());
    }

    @Test
    public void handsEachOwnerTheirRecordsInAcknowledgedBatches() throws Exception {
        legacyData();
        // Index trace: 0 hello, 1 request, 2 records, 3 ack, 4 records, 5 ack. User 1's 25 records
        // come in batches of 20 and 5, and the second batch carries seq 1.
        assertEquals(List.of("obdenex-legacy-hello", "legacy-request", "legacy-records", "legacy-ack",
                "legacy-records", "legacy-ack", "legacy-end", "legacy-completed", "legacy-already-complete"), run(new Page(1)));
        assertEquals(20, messages.get(2).getAsJsonArray("records").size());
        assertEquals(5, messages.get(4).getAsJsonArray("records").size());
        assertEquals(1, messages.get(4).get("seq").getAsInt());
        // User 1 is done, but the archive also lists user 2, so pending stays true until that
        // owner finishes too.
        assertTrue("archived user 2 is still to come", LegacyStorage.pending(app));
        run(new Page(2));
        assertEquals(1, messages.get(2).getAsJsonArray("records").size());
        assertFalse(LegacyStorage.pending(app));
    }

    @Test
    public void aBrokenProofChangesNothingAndAUserWithNothingIsTold() throws Exception {
        legacyData();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // A freshly generated key cannot match the public key the app checks against. The app
        // sends nothing after the request, and run stops only after its idle limit.
        assertEquals(List.of("obdenex-legacy-hello", "legacy-request"),
                run(new Page(1, generator.generateKeyPair().getPrivate())));
        // The migration preferences file stays empty, so no owner was recorded or marked done.
        assertTrue(app.getSharedPreferences("legacy-migration-v1", Context.MODE_PRIVATE).getAll().isEmpty());
        // User 3 has no records and is told legacy-unavailable, and the data stays pending.
        assertEquals(List.of("obdenex-legacy-hello", "legacy-request", "legacy-unavailable"), run(new Page(3)));
        assertTrue(LegacyStorage.pending(app));
    }
}
