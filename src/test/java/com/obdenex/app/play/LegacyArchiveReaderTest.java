/*
 * Tests LegacyArchiveReader built with 7, the userId in the primary value. Each test fills an
 * in-memory map of key to JSON text that read sees as a lookup giving a StringReader, or null for
 * an absent key. The values nest JSON inside JSON strings. The tests cover record extraction, a
 * signed-out user and malformed primary values.
 */
package com.obdenex.app.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LegacyArchiveReaderTest {
    private final Map<String, String> store = new HashMap<>();

    private LegacyArchiveReader.Archive read() throws IOException {
        return new LegacyArchiveReader(7).read(key -> store.containsKey(key) ? new StringReader(store.get(key)) : null);
    }

    @Test
    public void readsTheUsersLiveStateThenWhatTheArchiveAddsForThem() throws Exception {
        // At 2500 characters, the highlight is expected to split into notes of 2000 and 500
        // characters.
        String content = "x".repeat(2500);
        store.put("persist:primary", "{\"userId\":\"7\",\"isLoggedIn\":\"true\",\"_persist\":\"{}\"}");
        // chapterNo "1" is expected to yield chapter title "B", the second entry. The stray "bad"
        // string in textBooks produces no record.
        store.put("persist:reader", "{\"textBooks\":\"[{\\\"id\\\":1,\\\"chapterNo\\\":\\\"1\\\",\\\"bookContent\\\":"
                + "{\\\"chapters\\\":[{\\\"title\\\":\\\"A\\\"},{\\\"title\\\":\\\"B\\\"}]}},\\\"bad\\\"]\","
                + "\"savedHighlights\":\"[{\\\"bookId\\\":1,\\\"title\\\":\\\"T\\\",\\\"content\\\":\\\"" + content
                + "\\\",\\\"notes\\\":\\\"n\\\"}]\"}");
        store.put("persist:audioList", "{\"audioList\":\"[{\\\"bookId\\\":4}]\"}");
        // userId appears as number 7 and as string "8", and both become owners. Only user 7's
        // nano:10 is expected among the records, not user 8's nano:11.
        store.put("persist:appData", "{\"userData\":[{\"userId\":7,\"textBooks\":[{\"id\":9}],\"nanoBooks\":[{\"id\":10}]},"
                + "{\"userId\":\"8\",\"nanoBooks\":[{\"id\":11}]}]}");
        LegacyArchiveReader.Archive archive = read();
        assertTrue(archive.found);
        assertEquals(List.of(7L, 8L), new ArrayList<>(archive.owners));
        List<String> kinds = new ArrayList<>();
        for (Map<String, Object> record : archive.records)
            kinds.add(record.get("type") + " " + record.getOrDefault("key", record.get("bookKey")));
        // text came from the live state, so the archive's text:9 is not taken again; its nano:10 is.
        assertEquals(List.of("activity text:1", "note text:1", "note text:1", "activity audio:4", "activity nano:10"), kinds);
        assertEquals("B", archive.records.get(0).get("chapterTitle"));
        assertEquals(2000, ((String) archive.records.get(1).get("text")).length());
        assertEquals(500, ((String) archive.records.get(2).get("text")).length());
        assertEquals("n", archive.records.get(1).get("note"));
        // Only the first chunk of a split highlight carries the note; the later chunk has an empty
        // note.
        assertEquals("", archive.records.get(2).get("note"));
    }

    @Test
    public void aUserWhoIsNotSignedInHasNothing() throws Exception {
        // isLoggedIn "false" makes the archive not found and empty, even though reader data
        // exists.
        store.put("persist:primary", "{\"userId\":\"7\",\"isLoggedIn\":\"false\"}");
        store.put("persist:reader", "{\"textBooks\":[{\"id\":1}]}");
        LegacyArchiveReader.Archive archive = read();
        assertFalse(archive.found);
        assertTrue(archive.records.isEmpty() && archive.owners.isEmpty());
    }

    @Test
    public void malformedValuesThrow() {
        // The inputs are truncated JSON, a userId holding an object-like string, two top-level
        // values, and single-quoted keys. Each must fail with IOException.
        for (String primary : new String[] {"{\"userId\":", "{\"userId\":\"{\\\"a\\\"\"}", "{} {}", "{'userId':7}"}) {
            store.put("persist:primary", primary);
            assertThrows(primary, IOException.class, this::read);
        }
    }
}
