// Stand-in for the app's server: the in-memory data (tables from /seed.json), sessions, uploads and small helpers.
package com.obtania.salesmanage.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Store {
    /** An uploaded file, served back at the path saveUpload returns. */
    public static class Upload {
        public final String name, type;
        public final byte[] bytes;

        public Upload(String name, String type, byte[] bytes) {
            this.name = name;
            this.type = type;
            this.bytes = bytes;
        }
    }

    private static final Pattern TODAY = Pattern.compile("^today([+-]\\d+)?(.*)$", Pattern.DOTALL);

    /** Whole seed: tables are arrays of objects, plus "settings". */
    public final JsonObject db;
    public final Map<String, String> tokens = new HashMap<>();   // token -> uid
    public final Map<String, Upload> files = new HashMap<>();    // path -> file
    public final Map<String, Integer> cursors = new HashMap<>(); // per-user "next batch" positions

    public Store() {
        try (InputStreamReader r = new InputStreamReader(Store.class.getResourceAsStream("/seed.json"), StandardCharsets.UTF_8)) {
            db = JsonParser.parseReader(r).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException("seed.json not readable", e);
        }
        resolveDates(db);
    }

    /** Seed strings "today", "today+2 10:00:00", "today-5 09:30" become dates relative to now. */
    private static JsonElement resolveDates(JsonElement e) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) en.setValue(resolveDates(en.getValue()));
        } else if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < a.size(); i++) a.set(i, resolveDates(a.get(i)));
        } else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            Matcher m = TODAY.matcher(e.getAsString());
            if (m.matches()) return new JsonPrimitive(day(m.group(1) == null ? 0 : Integer.parseInt(m.group(1).replace("+", ""))) + m.group(2));
        }
        return e;
    }

    public JsonObject settings() {
        return db.getAsJsonObject("settings");
    }

    public JsonArray table(String name) {
        if (!db.has(name)) db.add(name, new JsonArray());
        return db.getAsJsonArray(name);
    }

    public List<JsonObject> rows(String table) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : table(table)) l.add(e.getAsJsonObject());
        return l;
    }

    public List<JsonObject> where(String table, Predicate<JsonObject> p) {
        List<JsonObject> l = rows(table);
        l.removeIf(p.negate());
        return l;
    }

    public List<JsonObject> where(String table, String key, String val) {
        return where(table, o -> val != null && val.equals(s(o, key)));
    }

    public JsonObject row(String table, String key, String val) {
        List<JsonObject> l = where(table, key, val);
        return l.isEmpty() ? null : l.get(0);
    }

    /** Adds a row with the next numeric id under key; returns the id. */
    public String insert(String table, String key, JsonObject o) {
        long max = 0;
        for (JsonObject r : rows(table)) {
            try { max = Math.max(max, Long.parseLong(s(r, key))); } catch (NumberFormatException ignored) { }
        }
        String id = String.valueOf(max + 1);
        o.addProperty(key, id);
        table(table).add(o);
        return id;
    }

    public JsonObject user(String uid) {
        return row("users", "uid", uid);
    }

    /** The uid of a live session, or null. */
    public String uidOf(String token) {
        return token == null ? null : tokens.get(token);
    }

    public String saveUpload(Upload u) {
        String ext = u.name != null && u.name.lastIndexOf('.') > 0 ? u.name.substring(u.name.lastIndexOf('.')).toLowerCase(Locale.ROOT) : "";
        String path = "/upload/" + day(0).replace("-", "") + "/" + (files.size() + 1) + ext;
        files.put(path, u);
        return path;
    }

    /** Absolute URL on the app's first domain for a host-relative path ("" stays ""). */
    public String url(String path) {
        return path == null || path.isEmpty() || path.startsWith("http") ? (path == null ? "" : path)
                : "http://" + settings().getAsJsonArray("domains").get(0).getAsString() + path;
    }

    /** String value of a field ("" when missing or null). */
    public static String s(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** Whether a JSON array holds v (compared as strings). */
    public static boolean has(JsonArray a, String v) {
        if (a != null) for (JsonElement e : a) if (!e.isJsonNull() && e.getAsString().equals(v)) return true;
        return false;
    }

    public static int n(JsonObject o, String k) {
        try { return Integer.parseInt(s(o, k).trim()); } catch (NumberFormatException e) { return 0; }
    }

    /** 1-based page of size rows; page <= 0 gives everything. */
    public static <T> List<T> page(List<T> l, int page, int size) {
        if (page <= 0) return l;
        int from = Math.min(l.size(), (page - 1) * size);
        return new ArrayList<>(l.subList(from, Math.min(l.size(), from + size)));
    }

    /** yyyy-MM-dd of today + offset days. */
    public static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, offset);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(c.getTime());
    }

    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
    }

    /** Whole days from a "yyyy-MM-dd..." date to today, or -1 when unparsable. */
    public static int daysSince(String date) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
            return (int) Math.round((f.parse(day(0)).getTime() - f.parse(date.substring(0, 10)).getTime()) / 86400000.0);
        } catch (Exception e) {
            return -1;
        }
    }

    /** Great-circle distance in metres. */
    public static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6378137.0 * Math.asin(Math.sqrt(h));
    }
}
