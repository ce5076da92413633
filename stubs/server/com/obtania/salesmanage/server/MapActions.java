// Stand-in for the app's server: map search and places (mapacquisition, getmanausers, getcheckcustomer),
// a customer's logistics profile (getlogisticsinfo / setlogisticsinfo) and the region lists (getregion).
package com.obtania.salesmanage.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.obtania.salesmanage.server.Store.s;

public class MapActions {
    static final int PAGE = 10;

    static void register(StubServer srv) {
        srv.on("getmanausers", false, c -> {
            JsonObject d = new JsonObject();
            JsonArray users = new JsonArray();
            for (JsonObject u : c.store.rows("users")) {
                JsonObject o = new JsonObject();
                o.addProperty("uid", s(u, "uid"));
                o.addProperty("name", s(u, "username"));
                users.add(o);
            }
            d.add("user_uid_list", users);
            d.add("checkstatus_list", c.store.settings().getAsJsonObject("checkstatus"));
            return d;
        });
        srv.on("mapacquisition", false, MapActions::mapacquisition);
        srv.on("getcheckcustomer", false, c -> {
            String kw = c.p("kw", "").trim();
            JsonArray l = new JsonArray();
            for (JsonObject o : c.store.where("customers", o -> !kw.isEmpty() && (s(o, "name").contains(kw) || s(o, "addr").contains(kw)))) {
                JsonObject r = new JsonObject();
                r.addProperty("cid", Long.parseLong(s(o, "cid")));
                r.addProperty("cn_name", s(o, "name"));
                r.addProperty("addr", s(o, "addr"));
                r.addProperty("lat", Double.parseDouble(s(o, "lat")));
                r.addProperty("lng", Double.parseDouble(s(o, "lng")));
                l.add(r);
            }
            JsonObject d = new JsonObject();
            d.add("customer_list", l);
            d.addProperty("num", 12);
            return d;
        });
        srv.on("getregion", false, c -> {
            int level = c.i("level_type", -1);
            if (level == 0) return c.store.table("countries");
            JsonArray out = new JsonArray();
            regions(c.store.table("regions"), 1, level, out);
            return out;
        });
        srv.on("getlogisticsinfo", false, c -> {
            JsonObject d = new JsonObject(), opts = c.store.db.getAsJsonObject("logistics_options");
            d.add("data", profile(c, customer(c)));
            d.add("company_scale", opts.get("company_scale"));
            d.add("logistics_mode", opts.get("logistics_mode"));
            return d;
        });
        srv.on("setlogisticsinfo", false, MapActions::setlogisticsinfo);
    }

    static JsonObject customer(Call c) {
        JsonObject o = c.store.row("customers", "cid", c.p("cid"));
        if (o == null) throw Call.fail("客户不存在");
        return o;
    }

    /** Regions of the tree at depth level (1 provinces, 2 cities, 3 districts) as {id, name}. */
    static void regions(JsonArray tree, int depth, int level, JsonArray out) {
        for (JsonElement e : tree) {
            JsonObject r = e.getAsJsonObject();
            if (depth == level) {
                JsonObject o = new JsonObject();
                o.addProperty("id", s(r, "id"));
                o.addProperty("name", s(r, "name"));
                out.add(o);
            } else if (r.has("child")) regions(r.getAsJsonArray("child"), depth + 1, level, out);
        }
    }

    static String regionName(Call c, String id) {
        JsonArray l = new JsonArray();
        regions(c.store.table("regions"), 1, 2, l);
        for (JsonElement e : l) if (s(e.getAsJsonObject(), "id").equals(id)) return s(e.getAsJsonObject(), "name");
        return "";
    }

    static boolean in(String csv, String v) {
        return csv.isEmpty() || Arrays.asList(csv.split(",")).contains(v);
    }

    /** A position part the app sends ("0.0" before the device's first fix), or def. */
    static double at(Call c, String k, double def) {
        try {
            double v = Double.parseDouble(c.p(k));
            return v == 0 ? def : v;
        } catch (RuntimeException e) {
            return def;
        }
    }

    /**
     * Customers within distance metres of lat/lng, filtered, sorted (nearest first unless order_field), paged by 10;
     * each row's distance is from the user (self_lat/self_lng) when given.
     */
    static Object mapacquisition(Call c) {
        double lat = Double.parseDouble(c.p("lat")), lng = Double.parseDouble(c.p("lng"));
        double selfLat = at(c, "self_lat", lat), selfLng = at(c, "self_lng", lng);
        int radius = c.i("distance", 2000);
        String kw = c.p("customer_content", "").trim(), city = c.p("custcityid", ""), status = c.p("checkstatus", ""),
                levels = c.p("customer_level", ""), sources = c.p("data_source", "");
        JsonObject set = c.store.settings(), names = set.getAsJsonObject("checkstatus");
        Map<String, Double> dist = new HashMap<>();
        List<JsonObject> l = c.store.where("customers", o -> {
            if (s(o, "lat").isEmpty() || s(o, "lng").isEmpty()) return false;
            double m = Store.metres(lat, lng, Double.parseDouble(s(o, "lat")), Double.parseDouble(s(o, "lng")));
            dist.put(s(o, "cid"), m);
            return m <= radius && (kw.isEmpty() || s(o, "name").contains(kw) || s(o, "addr").contains(kw))
                    && (city.isEmpty() || city.equals(s(o, "city"))) && in(status, s(o, "checkstatus"))
                    && in(levels, s(o, "level")) && in(sources, o.has("data_source") ? s(o, "data_source") : "1")
                    && CustomerActions.within(c, o, "uptime") && CustomerActions.within(c, o, "addtime") && CustomerActions.within(c, o, "talkstime");
        });
        l.sort(Comparator.comparing(o -> dist.get(s(o, "cid"))));
        String field = c.p("order_field", "");
        if (!field.isEmpty()) {
            Comparator<JsonObject> cmp = Comparator.comparing(o -> CustomerActions.time(o, field));
            l.sort("asc".equals(c.p("order_sort")) ? cmp : cmp.reversed());
        }
        JsonArray rows = new JsonArray(), cities = new JsonArray(), st = new JsonArray(), counts = new JsonArray();
        for (JsonObject o : Store.page(l, c.i("page", 1), PAGE)) {
            String cid = s(o, "cid");
            JsonObject r = new JsonObject(), visit = new JsonObject(), tel = new JsonObject();
            r.addProperty("cid", cid);
            r.addProperty("name", s(o, "name"));
            List<JsonObject> cps = c.store.where("contacts", "cid", cid); // the main contact first
            cps.sort(Comparator.comparing(cp -> -Store.n(cp, "maincontact")));
            r.addProperty("add_plan", cps.isEmpty() ? "0" : "1");
            r.addProperty("c_addr", s(o, "addr"));
            for (String k : new String[]{"contactname", "mobile", "tel"}) r.addProperty(k, cps.isEmpty() ? "" : s(cps.get(0), k));
            r.addProperty("lat", s(o, "lat"));
            r.addProperty("lng", s(o, "lng"));
            r.addProperty("checkstatus_name", s(names, s(o, "checkstatus")));
            r.addProperty("e_clock_in", c.store.where("punches", p -> c.uid().equals(s(p, "uid")) && cid.equals(s(p, "cid"))
                    && s(p, "call_time").startsWith(Store.day(0))).isEmpty() ? "0" : "1");
            r.addProperty("distance", String.valueOf(Math.round(Store.metres(selfLat, selfLng, Double.parseDouble(s(o, "lat")), Double.parseDouble(s(o, "lng"))))));
            r.addProperty("sale_name", s(c.store.user(s(o, "uid")), "username"));
            r.addProperty("manager_uid_name", s(c.store.user(s(o, "managerid")), "username"));
            List<JsonObject> visits = c.store.where("visits", "cid", cid), calls = c.store.where("call_logs", "cid", cid);
            visit.addProperty("visit_num", String.valueOf(visits.size()));
            visit.addProperty("sale_num", String.valueOf(visits.stream().map(v -> s(v, "uid")).distinct().count()));
            long on = calls.stream().filter(t -> Store.n(t, "duration") > 0).count();
            tel.addProperty("num", String.valueOf(calls.size()));
            tel.addProperty("on_rate", calls.isEmpty() ? "0%" : Math.round(100.0 * on / calls.size()) + "%");
            r.add("visit_log", visit);
            r.add("tel_log", tel);
            rows.add(r);
        }
        for (String id : new java.util.TreeSet<>(c.store.rows("customers").stream().map(o -> s(o, "city")).filter(x -> !x.isEmpty())
                .collect(java.util.stream.Collectors.toList()))) {
            JsonObject o = new JsonObject();
            o.addProperty("areaid", id);
            o.addProperty("name", regionName(c, id));
            cities.add(o);
        }
        for (String k : names.keySet()) {
            JsonObject o = new JsonObject(), n = new JsonObject();
            o.addProperty("key", k);
            o.addProperty("name", s(names, k));
            st.add(o);
            n.addProperty("num", String.valueOf(l.stream().filter(x -> k.equals(s(x, "checkstatus"))).count()));
            n.addProperty("name", s(names, k));
            n.addProperty("status", Integer.parseInt(k));
            counts.add(n);
        }
        JsonObject d = new JsonObject();
        d.add("customers", rows);
        d.add("city_list", cities);
        d.add("checkstatus_list", st);
        d.add("status_list", counts);
        d.add("level_list", set.getAsJsonObject("levels"));
        d.add("data_source", set.has("data_sources") ? set.get("data_sources") : new JsonObject());
        return d;
    }

    /** The stored logistics profile of a customer; a new one starts from the customer's own name and address. */
    static JsonObject profile(Call c, JsonObject cu) {
        JsonObject p = c.store.row("logistics", "cid", s(cu, "cid"));
        if (p != null) return p;
        p = new JsonObject();
        p.addProperty("company_name", s(cu, "name"));
        p.addProperty("company_addr", s(cu, "addr"));
        for (String k : new String[]{"filiale_city", "service_zone", "contacts", "logistics_mode"}) p.add(k, new JsonArray());
        return p;
    }

    static Object setlogisticsinfo(Call c) {
        JsonObject cu = customer(c), p = profile(c, cu);
        if (!p.has("cid")) {
            p.addProperty("cid", s(cu, "cid"));
            c.store.table("logistics").add(p);
        }
        for (String k : new String[]{"company_name", "company_site", "company_addr", "lng", "lat", "industry", "establishment_date",
                "employees_num", "registered_capital", "certification"}) {
            if (!v(c, k).isEmpty() || !k.matches("lat|lng")) p.addProperty(k, v(c, k)); // "null" lat/lng keep the stored position
        }
        p.add("filiale_city", picked(c, v(c, "filiale_city"), false));
        p.add("service_zone", picked(c, v(c, "service_zone"), true));
        for (String k : new String[]{"contacts", "logistics_mode"}) {
            JsonElement e = JsonParser.parseString(v(c, k));
            p.add(k, e.isJsonArray() ? e : new JsonArray());
        }
        c.message = "保存成功";
        return null;
    }

    /** A part's value; the app sends unset ones as "null". */
    static String v(Call c, String k) {
        String v = c.p(k, "");
        return v.equals("null") ? "" : v;
    }

    /** Comma ids, in the order sent, as [{id, name}]: countries, or cities from the region tree. */
    static JsonArray picked(Call c, String ids, boolean country) {
        JsonArray out = new JsonArray(), all = country ? c.store.table("countries") : new JsonArray();
        if (!country) regions(c.store.table("regions"), 1, 2, all);
        for (String id : ids.split(",")) {
            for (JsonElement e : all) if (s(e.getAsJsonObject(), "id").equals(id)) out.add(e);
        }
        return out;
    }
}
