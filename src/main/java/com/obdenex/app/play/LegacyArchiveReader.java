/*
 * Reads an account's old persisted app state through a Source keyed by store name and flattens it
 * into activity and note records. The primary store gives the logged-in user. If that user matches
 * uid, the reader, nano and audio stores are read, and each text or nano store that parses fully
 * marks its kind authoritative. Last, the per-user archive in appData is merged, but only for the
 * entry owned by uid and only for kinds not already authoritative. Records, owners, the byte total
 * and authoritative kinds live in instance fields, so they accumulate across calls to read.
 */
package com.obdenex.app.play;

import com.google.gson.Gson;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class LegacyArchiveReader {
  /**
   * A null Reader from open is treated as an absent store and skipped.
   */
  public interface Source { Reader open(String key) throws IOException; }

  /**
   * found is true when the persisted login or an archived user entry matched uid.
   */
  public static final class Archive {
    public final boolean found;
    public final List<Map<String, Object>> records;
    public final Set<Long> owners;
    Archive(boolean found, List<Map<String, Object>> records, Set<Long> owners) {
      this.found = found; this.records = records; this.owners = owners;
    }
  }

  /**
   * Parser callback, so field can run the same code on a plain value or on JSON stored inside a
   * string.
   */
  private interface ReadField { void read(JsonReader reader) throws IOException; }
  private final long uid;
  /**
   * Keyed by dedup key ("activity:kind:id" or a note id). Insertion order is kept for the returned
   * list.
   */
  private final LinkedHashMap<String, Map<String, Object>> records = new LinkedHashMap<>();
  private final Set<Long> owners = new LinkedHashSet<>();
  private final Gson gson = new Gson();
  /**
   * Kinds ("text", "nano") whose live state was read. Archived records of these kinds are not
   * merged.
   */
  private final Set<String> authoritativeKinds = new HashSet<>();
  /**
   * Running UTF-8 size of stored records plus attached chapter titles, capped at 8388608 bytes.
   */
  private int byteCount;

  public LegacyArchiveReader(long uid) {
    if (uid <= 0) throw new IllegalArgumentException("account");
    this.uid = uid;
  }

  /**
   * Strict mode makes lenient JSON fail with an IOException instead of being accepted.
   */
  private static JsonReader json(Reader reader) {
    JsonReader value = new JsonReader(reader);
    value.setStrictness(Strictness.STRICT);
    return value;
  }

  // A persisted value may itself be a JSON document stored inside a string.
  private static void field(JsonReader reader, ReadField body) throws IOException {
    if (reader.peek() == JsonToken.STRING) {
      String raw = reader.nextString();
      try (JsonReader inner = json(new StringReader(raw))) {
        body.read(inner);
        // Trailing text after the embedded document is rejected, not ignored.
        if (inner.peek() != JsonToken.END_DOCUMENT) throw new IOException("persist field");
      }
    } else body.read(reader);
  }

  /**
   * Always consumes exactly one value. Numbers and strings come back as text, and null, booleans,
   * objects and arrays become "".
   */
  private static String scalar(JsonReader reader) throws IOException {
    if (reader.peek() == JsonToken.NULL) {
      reader.nextNull();
      return "";
    }
    if (reader.peek() == JsonToken.NUMBER || reader.peek() == JsonToken.STRING) return reader.nextString();
    reader.skipValue();
    return "";
  }

  /**
   * Accepts only 1 to 13 ASCII digits, which always fit in a long. Anything else yields 0, which
   * callers treat as absent. Example: "0042" gives 42, while "-5" and "" give 0.
   */
  private static long id(String raw) {
    try {
      return raw.matches("[0-9]{1,13}") ? Long.parseLong(raw) : 0;
    } catch (NumberFormatException ignored) {
      return 0;
    }
  }

  /**
   * Over-long notes abort the read rather than being truncated.
   */
  private static String text(JsonReader reader) throws IOException {
    String value = scalar(reader);
    if (value.length() > 1000000) throw new IOException("note size");
    return value;
  }

  /**
   * The first record for a key wins, and duplicates are dropped without counting. Size is measured
   * as Gson's JSON output. Passing 20000 records or the byte cap throws, which aborts the whole
   * read.
   */
  private void add(String key, Map<String, Object> record) throws IOException {
    if (records.containsKey(key)) return;
    int size = gson.toJson(record).getBytes(StandardCharsets.UTF_8).length;
    if (records.size() >= 20000 || byteCount + size > 8388608) throw new IOException("archive size");
    records.put(key, record);
    byteCount += size;
  }

  /**
   * Ids outside 1 to 999,999,999 are dropped. Kind "text" with id 17 stores key "text:17" under
   * map key "activity:text:17".
   */
  private void activity(String kind, long id) throws IOException {
    if (id > 0 && id <= 999_999_999) {
      Map<String, Object> record = new LinkedHashMap<>();
      record.put("type", "activity"); record.put("key", kind + ":" + id);
      add("activity:" + kind + ":" + id, record);
    }
  }

  /**
   * Splits into chunks of at most max code points, so surrogate pairs stay whole. Example: 4500
   * code points with max 2000 give 2000, 2000 and 500. Empty input gives one "" chunk.
   */
  private static List<String> parts(String value, int max) {
    List<String> output = new ArrayList<>();
    for (int start = 0; start < value.length();) {
      int end = value.offsetByCodePoints(start, Math.min(max, value.codePointCount(start, value.length())));
      output.add(value.substring(start, end)); start = end;
    }
    if (output.isEmpty()) output.add("");
    return output;
  }

  private void note(String kind, long bookId, String title, String content, String notes, String chapter) throws IOException {
    if (bookId <= 0 || bookId > 999_999_999 || (content.isEmpty() && notes.isEmpty())) return;
    String book = kind + ":" + bookId, identity;
    try {
      // The digest covers uid, book, chapter and both texts, so the same highlight read twice
      // produces the same ids and add drops the repeat.
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      StringBuilder hex = new StringBuilder();
      for (byte value : digest.digest((uid + "\n" + book + "\n" + chapter + "\n" + content + "\n" + notes)
          .getBytes(StandardCharsets.UTF_8))) hex.append(String.format(Locale.ROOT, "%02x", value & 255));
      identity = hex.toString();
    } catch (Exception e) { throw new IOException("digest", e); }
    List<String> contentParts = parts(content, 2000), noteParts = parts(notes, 1500);
    // One record per chunk of the longer text. Example: content of 4500 code points and a
    // 100-code-point note give three records, with note "" on the last two. Surplus note chunks
    // repeat the first content chunk.
    for (int index = 0; index < Math.max(contentParts.size(), noteParts.size()); index++) {
      Map<String, Object> record = new LinkedHashMap<>(); String id = "legacy_" + identity + "_" + index;
      record.put("type", "note"); record.put("id", id); record.put("bookKey", book);
      record.put("title", parts(title, 240).get(0));
      record.put("text", index < contentParts.size() ? contentParts.get(index) : contentParts.get(0));
      record.put("note", index < noteParts.size() ? noteParts.get(index) : "");
      add(id, record);
    }
  }

  /**
   * Each array element takes one slot, even if it is not an object or has an over-long title (""
   * then), so indices line up with chapterNo. More than 2000 entries throw.
   */
  private List<String> chapterTitles(JsonReader reader) throws IOException {
    List<String> output = new ArrayList<>();
    if (reader.peek() != JsonToken.BEGIN_OBJECT) { reader.skipValue(); return output; }
    reader.beginObject();
    while (reader.hasNext()) if (reader.nextName().equals("chapters") && reader.peek() == JsonToken.BEGIN_ARRAY) {
      reader.beginArray();
      while (reader.hasNext()) {
        String title = "";
        if (reader.peek() == JsonToken.BEGIN_OBJECT) {
          reader.beginObject(); String read = "";
          while (reader.hasNext()) if (reader.nextName().equals("title")) read = scalar(reader); else reader.skipValue();
          reader.endObject(); title = read.length() <= 200 ? read : "";
        } else reader.skipValue();
        if (output.size() >= 2000) throw new IOException("chapter count");
        output.add(title);
      }
      reader.endArray();
    } else reader.skipValue();
    reader.endObject(); return output;
  }

  /**
   * Every entry yields an activity. For text books, chapterNo is a 0-based index into
   * bookContent's chapter list, and that chapter's title is attached to the stored activity.
   */
  private void books(JsonReader reader, String kind) throws IOException {
    if (reader.peek() != JsonToken.BEGIN_ARRAY) { reader.skipValue(); return; }
    reader.beginArray();
    while (reader.hasNext()) {
      if (reader.peek() != JsonToken.BEGIN_OBJECT) { reader.skipValue(); continue; }
      List<String> chapters = Collections.emptyList(); reader.beginObject();
      long book = 0; int chapter = -1;
      while (reader.hasNext()) switch (reader.nextName()) {
        case "id": book = id(scalar(reader)); break;
        case "bookContent": chapters = chapterTitles(reader); break;
        case "chapterNo":
          String raw = scalar(reader); if (raw.matches("[0-9]{1,4}")) chapter = Integer.parseInt(raw); break;
        default: reader.skipValue();
      }
      reader.endObject(); activity(kind, book);
      if (kind.equals("text") && chapter >= 0 && chapter < chapters.size() && !chapters.get(chapter).isEmpty()) {
        // Null when the activity was not stored because the id was invalid.
        Map<String, Object> annotation = records.get("activity:" + kind + ":" + book);
        if (annotation != null) {
          // Attached titles bypass add, so their bytes are charged to the same cap here.
          byteCount += chapters.get(chapter).getBytes(StandardCharsets.UTF_8).length;
          if (byteCount > 8388608) throw new IOException("archive size");
          annotation.put("chapterTitle", chapters.get(chapter));
        }
      }
    }
    reader.endArray();
  }

  /**
   * Fields may arrive in any order. The note is built only after the object closes.
   */
  private void notes(JsonReader reader, String kind) throws IOException {
    if (reader.peek() != JsonToken.BEGIN_ARRAY) { reader.skipValue(); return; }
    reader.beginArray();
    while (reader.hasNext()) {
      if (reader.peek() != JsonToken.BEGIN_OBJECT) { reader.skipValue(); continue; }
      reader.beginObject(); long book = 0; String title = "", body = "", note = "", chapter = "";
      while (reader.hasNext()) switch (reader.nextName()) {
        case "bookId": book = id(scalar(reader)); break;
        case "title": title = text(reader); break;
        case "content": body = text(reader); break;
        case "notes": note = text(reader); break;
        case "chapter": chapter = scalar(reader); break;
        default: reader.skipValue();
      }
      reader.endObject(); note(kind, book, title, body, note, chapter);
    }
    reader.endArray();
  }


  /**
   * nano selects which pair of keys is read and the kind label given to records.
   */
  private void state(JsonReader reader, boolean nano) throws IOException {
    if (reader.peek() != JsonToken.BEGIN_OBJECT) { reader.skipValue(); return; }
    reader.beginObject();
    while (reader.hasNext()) {
      String name = reader.nextName();
      if (name.equals(nano ? "nanoBooks" : "textBooks")) field(reader, inner -> books(inner, nano ? "nano" : "text"));
      else if (name.equals(nano ? "savedNanoHighlights" : "savedHighlights")) field(reader, inner -> notes(inner, nano ? "nano" : "text"));
      else reader.skipValue();
    }
    reader.endObject();
  }

  /**
   * Returns true when an entry's userId equals uid.
   */
  private boolean archiveUsers(JsonReader reader) throws IOException {
    if (reader.peek() != JsonToken.BEGIN_ARRAY) { reader.skipValue(); return false; }
    reader.beginArray();
    boolean current = false;
    while (reader.hasNext()) {
      if (reader.peek() != JsonToken.BEGIN_OBJECT) { reader.skipValue(); continue; }
      // A fresh reader per entry holds its records until userId, which may come after the data, is
      // known. Merging then goes through this instance's add and caps.
      LegacyArchiveReader inner = new LegacyArchiveReader(uid); long owner = 0; reader.beginObject();
      while (reader.hasNext()) switch (reader.nextName()) {
        case "userId":
          owner = id(scalar(reader)); break;
        case "textBooks":
          field(reader, value -> inner.books(value, "text")); break;
        case "savedHighlights":
          field(reader, value -> inner.notes(value, "text")); break;
        case "nanoBooks":
          field(reader, value -> inner.books(value, "nano")); break;
        case "savedNanoHighlights":
          field(reader, value -> inner.notes(value, "nano")); break;
        default:
          reader.skipValue();
      }
      // Every positive userId is reported as an owner, matching or not.
      reader.endObject(); if (owner > 0) owners.add(owner);
      if (owner == uid) {
        for (Map.Entry<String, Map<String, Object>> entry : inner.records.entrySet()) {
          Map<String, Object> value = entry.getValue();
          String key = String.valueOf(value.containsKey("bookKey") ? value.get("bookKey") : value.get("key"));
          // The kind is the prefix of bookKey or key, e.g. "text:17" gives "text".
          if (!authoritativeKinds.contains(key.split(":")[0])) add(entry.getKey(), value);
        }
        current = true;
      }
    }
    reader.endArray(); return current;
  }

  private void audioIds(JsonReader reader) throws IOException {
    if (reader.peek() != JsonToken.BEGIN_ARRAY) { reader.skipValue(); return; }
    reader.beginArray();
    while (reader.hasNext()) {
      long id = 0;
      if (reader.peek() == JsonToken.BEGIN_OBJECT) {
        // Entries without a valid bookId keep id 0, which activity ignores.
        reader.beginObject(); while (reader.hasNext()) if (reader.nextName().equals("bookId")) id = id(scalar(reader)); else reader.skipValue();
        reader.endObject();
      } else reader.skipValue();
      activity("audio", id);
    }
    reader.endArray();
  }


  public Archive read(Source source) throws IOException {
    // Single-element arrays let the lambdas below write results.
    long[] userId = {0}; boolean[] loggedIn = {false}, current = {false};
    try (Reader reader = source.open("persist:primary")) {
      if (reader != null) try (JsonReader json = json(reader)) {
        json.beginObject();
        while (json.hasNext()) switch (json.nextName()) {
          case "userId":
            field(json, value -> { userId[0] = id(scalar(value)); }); break;
          case "isLoggedIn":
            field(json, value -> { if (value.peek() == JsonToken.BOOLEAN) { loggedIn[0] = value.nextBoolean(); } else value.skipValue(); }); break;
          default:
            json.skipValue();
        }
        json.endObject();
        if (json.peek() != JsonToken.END_DOCUMENT) throw new IOException("persist primary");
      }
    }
    // Logged-in users are reported as owners even when they are not uid.
    if (loggedIn[0] && userId[0] > 0) owners.add(userId[0]);
    if (loggedIn[0] && userId[0] == uid) {
      current[0] = true;
      // A missing store is not marked authoritative, so the archive can still supply that kind.
      for (String key : new String[]{"persist:reader", "persist:nano"}) try (Reader reader = source.open(key)) {
        if (reader != null) try (JsonReader json = json(reader)) {
          state(json, key.equals("persist:nano"));
          if (json.peek() != JsonToken.END_DOCUMENT) throw new IOException("persist state");
          // Reached only after the whole store parsed, so a failed store never blocks archive
          // records.
          authoritativeKinds.add(key.equals("persist:nano") ? "nano" : "text");
        }
      }
    }
    if (loggedIn[0] && userId[0] == uid) try (Reader reader = source.open("persist:audioList")) {
      if (reader != null) try (JsonReader json = json(reader)) {
        json.beginObject();
        while (json.hasNext()) if (json.nextName().equals("audioList")) field(json, this::audioIds); else json.skipValue();
        json.endObject();
        if (json.peek() != JsonToken.END_DOCUMENT) throw new IOException("persist audio ids");
      }
    }
    try (Reader reader = source.open("persist:appData")) {
      if (reader == null) return new Archive(current[0], new ArrayList<>(records.values()), new LinkedHashSet<>(owners));
      try (JsonReader json = json(reader)) {
        json.beginObject();
        while (json.hasNext()) if (json.nextName().equals("userData")) field(json, value -> { current[0] |= archiveUsers(value); }); else json.skipValue();
        json.endObject();
        if (json.peek() != JsonToken.END_DOCUMENT) throw new IOException("persist archive");
      }
    }
    // Returns copies, so later reads do not change this result.
    return new Archive(current[0], new ArrayList<>(records.values()), new LinkedHashSet<>(owners));
  }
}
