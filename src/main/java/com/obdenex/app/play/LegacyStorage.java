/*
 * Gives read-only access to a SQLite database named RKStorage, exposing the values of five fixed
 * keys in its catalystLocalStorage table. Values come through Readers that fetch 65,536-character
 * slices on demand, so a whole value is never loaded at once. pending combines the database's
 * presence with the owners set and done flags written by LegacyMigrationActivity. Closing the
 * instance closes the database that its readers query.
 */
package com.obdenex.app.play;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.Set;

public final class LegacyStorage implements LegacyArchiveReader.Source, Closeable {
    private final SQLiteDatabase db;

    public static boolean exists(Context context) {
        return context.getDatabasePath("RKStorage").isFile();
    }

    /**
     * With no owners stored yet, migration counts as pending; otherwise it stays pending until
     * every stored owner has a done flag, and an empty set means nothing is pending.
     */
    public static boolean pending(Context context) {
        if (!exists(context)) return false;
        SharedPreferences prefs = context.getSharedPreferences("legacy-migration-v1", Context.MODE_PRIVATE);
        Set<String> owners = prefs.getStringSet("owners", null);
        if (owners == null) return true;
        for (String owner : owners) if (!prefs.getBoolean("done:" + owner, false)) return true;
        return false;
    }

    public LegacyStorage(Context context) {
        String path = context.getDatabasePath("RKStorage").getAbsolutePath();
        db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
    }

    @Override
    public Reader open(final String key) throws IOException {
        // Only these five keys can be read; any other throws before a query runs.
        if (!Arrays.asList("persist:primary", "persist:appData", "persist:reader",
                "persist:nano", "persist:audioList").contains(key)) throw new IOException("key");
        try (Cursor cursor = db.rawQuery("SELECT length(value) FROM catalystLocalStorage WHERE key=?",
                new String[]{key})) {
            // A missing key returns null instead of a reader, and a value longer than 8,388,608
            // units is refused up front.
            if (!cursor.moveToFirst()) return null;
            if (cursor.getLong(0) > 8388608L)
                throw new IOException("legacy value size");
        }
        return new Reader() {
            // SQLite substr positions start at 1.
            private long position = 1;
            private boolean done;
            private boolean closed;
            private String chunk = "";
            private int offset;

            @Override
            public int read(char[] destination, int requestedOffset, int count) throws IOException {
                if (closed) throw new IOException("closed");
                // Reading nothing returns 0 without touching the database.
                if (count == 0) return 0;
                // A new slice is fetched only once the current one is used up; an empty or null
                // slice marks the end for good.
                if (offset == chunk.length()) {
                    if (done) return -1;
                    try (Cursor cursor = db.rawQuery(
                            "SELECT substr(value,?,65536) FROM catalystLocalStorage WHERE key=?",
                            new String[]{Long.toString(position), key})) {
                        chunk = cursor.moveToFirst() ? cursor.getString(0) : "";
                    } catch (RuntimeException error) { throw new IOException("legacy read", error); }
                    offset = 0;
                    if (chunk == null || chunk.isEmpty()) {
                        done = true;
                        return -1;
                    }
                    // SQLite substr() positions count characters, i.e. code points
                    position += chunk.codePointCount(0, chunk.length());
                }
                // A call copies only from the current slice, so it can return fewer characters
                // than requested.
                int copied = Math.min(count, chunk.length() - offset);
                chunk.getChars(offset, offset + copied, destination, requestedOffset);
                offset += copied;
                return copied;
            }

            @Override
            public void close() {
                closed = true;
                chunk = "";
            }
        };
    }

    @Override
    public void close() { db.close(); }
}
