// Stand-in for the app's server: one API call as the actions see it (params, uploaded files, the caller, the reply's extras).
package com.obtania.salesmanage.server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Call {
    /** One action: returns the envelope's "data" (a JsonElement, any Gson-serialisable object, or null). */
    public interface Action {
        Object run(Call c) throws Exception;
    }

    /** Thrown by an action: the reply gets result=code, message=msg=text. */
    public static class Fail extends RuntimeException {
        public final int code;

        public Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public final Store store;
    /** Lower-cased action name (from r=app/<action>). */
    public String action;
    /** Query, urlencoded-body and multipart string parts, by literal name ("visitlists[]" included). */
    public final Map<String, List<String>> params = new LinkedHashMap<>();
    public final Map<String, List<Store.Upload>> files = new LinkedHashMap<>();
    /** The caller's users row (null only for public actions). */
    public JsonObject user;
    /** Success message (always sent); actions may replace it. */
    public String message = "操作成功";
    /** Extra top-level fields next to result/message/data (e.g. version's mustupdate). */
    public final JsonObject top = new JsonObject();

    Call(Store store) {
        this.store = store;
    }

    void add(String name, String value) {
        params.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
    }

    /** First value of a param, or null. */
    public String p(String name) {
        List<String> l = params.get(name);
        return l == null || l.isEmpty() ? null : l.get(0);
    }

    public String p(String name, String def) {
        String v = p(name);
        return v == null ? def : v;
    }

    public int i(String name, int def) {
        try { return Integer.parseInt(p(name).trim()); } catch (Exception e) { return def; }
    }

    /** All values of name, or of name[] (PHP-style arrays). */
    public List<String> list(String name) {
        List<String> l = params.containsKey(name) ? params.get(name) : params.get(name + "[]");
        return l == null ? Collections.emptyList() : l;
    }

    public Store.Upload file(String name) {
        List<Store.Upload> l = files.containsKey(name) ? files.get(name) : files.get(name + "[]");
        return l == null || l.isEmpty() ? null : l.get(0);
    }

    public String uid() {
        return Store.s(user, "uid");
    }

    public static Fail fail(String message) {
        return new Fail(1, message);
    }
}
