/*
 * Robolectric tests of LegacyStorage over the RKStorage database that StartExample.store writes.
 */
package com.obdenex.app.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class LegacyStorageTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void streamsValuesWholeAndRefusesWhatItMustNotRead() throws Exception {
        // No database has been written yet.
        assertFalse(LegacyStorage.exists(app));
        JsonObject values = new JsonObject();
        // Each repetition is four Java chars, since the emoji is a surrogate pair, so 120000 chars
        // in all. An exact read-back shows that no pair was split or lost while streaming.
        String value = "a😀é".repeat(30000);
        values.addProperty("persist:reader", value);
        values.addProperty("persist:nano", "n".repeat(8388609));
        StartExample.store(app, values);
        try (LegacyStorage storage = new LegacyStorage(app)) {
            StringWriter read = new StringWriter();
            try (Reader reader = storage.open("persist:reader")) {
                reader.transferTo(read);
            }
            assertEquals(value, read.toString());
            // An expected key that is absent reads as null.
            assertNull(storage.open("persist:primary"));
            // An unexpected key throws even though it is not stored at all. An oversized stored
            // value also throws instead of being read.
            assertThrows(IOException.class, () -> storage.open("persist:other"));
            assertThrows(IOException.class, () -> storage.open("persist:nano"));
        }
    }

    @Test
    public void pendingUntilEveryOwnerIsDone() {
        assertFalse(LegacyStorage.pending(app));
        StartExample.store(app, new JsonObject());
        // An existing database with no owners recorded counts as pending.
        assertTrue(LegacyStorage.pending(app));
        SharedPreferences prefs = app.getSharedPreferences("legacy-migration-v1", Context.MODE_PRIVATE);
        prefs.edit().putStringSet("owners", Set.of("1", "2")).putBoolean("done:1", true).commit();
        // Pending stays true until every id in the owners set has its done:<id> flag set to true.
        assertTrue(LegacyStorage.pending(app));
        prefs.edit().putBoolean("done:2", true).commit();
        assertFalse(LegacyStorage.pending(app));
    }
}
