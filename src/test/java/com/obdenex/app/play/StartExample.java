package com.obdenex.app.play;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obdenex.app.play.hosts.Browser;
import com.obdenex.app.play.hosts.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The start: the host's part of a device, with the browser and page stand-ins.
 * mvn test -Dtest=StartExample [-Dlegacy=FILE] [-Duid=N] [-Durl=LINK]
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Optional inputs: legacy file, uid (default 1) and launch url.
        String legacy = System.getProperty("legacy");
        if (legacy != null) store(app, JsonParser.parseString(Files.readString(Paths.get(legacy))).getAsJsonObject());
        run(app, System.getProperty("url"), new Page(Long.getLong("uid", 1)), System.out::println);
        System.out.println("pending: " + LegacyStorage.pending(app));
    }

    /** Writes the old app's database RKStorage from a JSON object of key to string value. */
    static void store(Context context, JsonObject values) {
        File file = context.getDatabasePath("RKStorage");
        // The databases directory may not exist yet on a fresh application.
        file.getParentFile().mkdirs();
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null)) {
            db.execSQL("CREATE TABLE IF NOT EXISTS catalystLocalStorage (key TEXT PRIMARY KEY, value TEXT)");
            for (Map.Entry<String, JsonElement> entry : values.entrySet()) {
                ContentValues row = new ContentValues();
                row.put("key", entry.getKey());
                row.put("value", entry.getValue().getAsString());
                db.insertWithOnConflict("catalystLocalStorage", null, row, SQLiteDatabase.CONFLICT_REPLACE);
            }
        }
    }

    /**
     * Launches MainActivity with the link and follows each activity that the app starts, as a device
     * would, until the page has seen the exchange end, a link is opened for the user, or a second passes
     * with nothing to do.
     */
    static void run(Application app, String url, Page page, Consumer<String> log) throws Exception {
        Browser browser = Browser.install(app);
        browser.page = page;
        browser.log = log;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // A null url leaves the intent without data, which MainActivity then sanitizes.
        Intent next = new Intent(app, MainActivity.class).setData(url == null ? null : Uri.parse(url));
        // quiet counts 10 ms idle sleeps, so 100 is about one second with nothing started and the
        // main looper idle. Any work resets it.
        for (int quiet = 0; quiet < 100 && !page.finished; ) {
            if (next != null) {
                log.accept("started: " + (next.getComponent() != null
                        ? next.getComponent().getShortClassName() : next.getAction()) + " " + next.getDataString());
                // An explicit component is one of the app's own activities, so it is built and set
                // up here.
                if (next.getComponent() != null) {
                    Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                            .asSubclass(Activity.class), next).setup();
                } else if (Browser.PACKAGE.equals(next.getPackage())) {
                    browser.open(next);
                } else {
                    // An intent that is neither explicit nor for the browser is a link opened for
                    // the user, which ends the run.
                    return;
                }
                quiet = 0;
            } else if (!main.isIdle()) {
                // Runs posted work, such as service binding callbacks, that the page exchange
                // depends on.
                main.idle();
                quiet = 0;
            } else {
                Thread.sleep(10);
                quiet++;
            }
            // Null when nothing was started since the last check.
            next = shadowOf(app).getNextStartedActivity();
        }
    }
}
