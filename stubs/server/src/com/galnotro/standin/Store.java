/*
 * Part of the stand-in for the app's backend servers: the data it holds, loaded from the seed
 * file and changed by writes. Each collection of the seed is a list of JSON objects with an "id".
 * Seed strings may name days relative to today, so the data stays current:
 *   "{{day+1}}"        the date one day after today, yyyy-MM-dd
 *   "{{day+1 09:30}}"  that day at 09:30 in the seed's time zone, yyyy-MM-dd'T'HH:mm:ssXXX
 *   "{{minutes-90}}"   the instant 90 minutes ago, yyyy-MM-dd'T'HH:mm:ss'Z' (UTC)
 *   "{{stamp-90}}"     the same instant as yyyy-MM-dd'T'HH:mm:ss+0000
 *   "{{epoch-90}}"     the same instant in seconds since 1970, as a number
 */
package com.galnotro.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

final class Store {
    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
    static final DateTimeFormatter INSTANT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx");
    private static final Pattern MACRO = Pattern.compile("\\{\\{(day|minutes|stamp|epoch)([+-]\\d+)(?: (\\d\\d:\\d\\d))?}}");

    final Map<String, List<JsonObject>> data = new LinkedHashMap<>();
    final JsonObject settings;
    final ZoneId zone;
    private int nextId = 1;

    Store(File seed) throws Exception {
        JsonObject root = JsonParser.parseString(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        settings = root.has("settings") ? root.getAsJsonObject("settings") : new JsonObject();
        zone = ZoneId.of(settings.has("timezone") ? settings.get("timezone").getAsString() : "UTC");
        for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
            if (!entry.getValue().isJsonArray()) continue;
            List<JsonObject> items = new ArrayList<>();
            for (JsonElement e : entry.getValue().getAsJsonArray()) items.add(expand(e).getAsJsonObject());
            data.put(entry.getKey(), items);
        }
    }

    private JsonElement expand(JsonElement e) {
        if (e.isJsonObject()) {
            JsonObject o = new JsonObject();
            e.getAsJsonObject().entrySet().forEach(m -> o.add(m.getKey(), expand(m.getValue())));
            return o;
        }
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            e.getAsJsonArray().forEach(x -> a.add(expand(x)));
            return a;
        }
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            Matcher m = MACRO.matcher(e.getAsString());
            StringBuffer out = new StringBuffer();
            boolean found = false;
            while (m.find()) {
                found = true;
                int n = Integer.parseInt(m.group(2));
                String value;
                if (m.group(1).equals("epoch")) {
                    long seconds = System.currentTimeMillis() / 1000 + n * 60L;
                    if (m.start() == 0 && m.end() == e.getAsString().length()) return new JsonPrimitive(seconds);
                    value = String.valueOf(seconds);
                } else if (m.group(1).equals("minutes") || m.group(1).equals("stamp")) {
                    value = OffsetDateTime.now(ZoneOffset.UTC).plusMinutes(n).format(m.group(1).equals("stamp") ? STAMP : INSTANT);
                } else if (m.group(3) == null) {
                    value = LocalDate.now(zone).plusDays(n).toString();
                } else {
                    value = ZonedDateTime.of(LocalDate.now(zone).plusDays(n), LocalTime.parse(m.group(3)), zone).format(DATE_TIME);
                }
                m.appendReplacement(out, value);
            }
            if (found) {
                m.appendTail(out);
                return new JsonPrimitive(out.toString());
            }
        }
        return e;
    }

    List<JsonObject> all(String collection) {
        return data.computeIfAbsent(collection, k -> new ArrayList<>());
    }

    List<JsonObject> where(String collection, Predicate<JsonObject> predicate) {
        return all(collection).stream().filter(predicate).collect(Collectors.toList());
    }

    JsonObject find(String collection, String id) {
        if (id == null) return null;
        for (JsonObject o : all(collection)) if (id.equals(str(o, "id"))) return o;
        return null;
    }

    JsonObject first(String collection, Predicate<JsonObject> predicate) {
        for (JsonObject o : all(collection)) if (predicate.test(o)) return o;
        return null;
    }

    /** Adds the item, giving it a new id when it has none, and a revision. */
    JsonObject add(String collection, JsonObject item) {
        if (!item.has("id") || item.get("id").isJsonNull()) item.addProperty("id", newId(collection));
        touch(item);
        all(collection).add(item);
        return item;
    }

    boolean remove(String collection, Predicate<JsonObject> predicate) {
        return all(collection).removeIf(predicate);
    }

    String newId(String collection) {
        return collection.replaceAll("[^a-zA-Z]", "").substring(0, Math.min(3, collection.length())) + "-" + (1000 + nextId++);
    }

    /** Marks a changed item with a new revision, so delta loads fetch it again. */
    static void touch(JsonObject item) {
        int revision = item.has("revision") ? item.get("revision").getAsInt() : 0;
        item.addProperty("revision", revision + 1);
    }

    static String str(JsonObject o, String key) {
        if (o == null) return null;
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static boolean bool(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonPrimitive() && (e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean() : "true".equalsIgnoreCase(e.getAsString()));
    }

    static List<String> strings(JsonObject o, String key) {
        List<String> out = new ArrayList<>();
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || e.isJsonNull()) return out;
        if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) {
                if (x.isJsonPrimitive()) out.add(x.getAsString());
                else if (x.isJsonObject()) {
                    String v = str(x.getAsJsonObject(), "id");
                    if (v == null) v = str(x.getAsJsonObject(), "name");
                    if (v != null) out.add(v);
                    String n = str(x.getAsJsonObject(), "name");
                    if (n != null && !n.equals(v)) out.add(n);
                }
            }
        } else if (e.isJsonPrimitive()) out.add(e.getAsString());
        else if (e.isJsonObject()) {
            String v = str(e.getAsJsonObject(), "id");
            if (v != null) out.add(v);
        }
        return out;
    }

    static JsonObject copy(JsonObject o) {
        return o == null ? null : o.deepCopy();
    }

    ZonedDateTime time(String iso) {
        if (iso == null) return null;
        try {
            return ZonedDateTime.parse(iso, DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        } catch (Exception e) {
            try {
                return LocalDate.parse(iso.substring(0, 10)).atStartOfDay(zone);
            } catch (Exception e2) {
                return null;
            }
        }
    }

    String now() {
        return OffsetDateTime.now(ZoneOffset.UTC).format(INSTANT);
    }

    String stamp() {
        return OffsetDateTime.now(ZoneOffset.UTC).format(STAMP);
    }
}
