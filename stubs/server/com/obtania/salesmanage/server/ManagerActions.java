// Stand-in for the app's server: what the account manager's and director's main screen loads when it opens:
// orders waiting for allotment, the managed customers, the plan calendar, the meetings.
package com.obtania.salesmanage.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static com.obtania.salesmanage.server.Store.s;

public class ManagerActions {
    static void register(StubServer srv) {
        srv.on("accountorder", false, ManagerActions::orders);
        srv.on("accountcustomerlist", false, ManagerActions::customers);
        srv.on("accountcplcount", false, ManagerActions::planCount);
        srv.on("accountcplinfo", false, ManagerActions::planDay);
        srv.on("accountchangeorder", false, ManagerActions::allot);
        srv.on("accountchangeoci", false, ManagerActions::reallot);
        srv.on("mapnearby", false, ManagerActions::nearby);
        srv.on("accountaddcpl", false, ManagerActions::planForm);
        srv.on("accountsavecpl", false, ManagerActions::savePlan);
        srv.on("accountdelcpl", false, c -> {
            c.store.table("manager_plans").remove(plan(c));
            c.message = "删除成功";
            return null;
        });
        ServiceActions.register(srv);
    }

    static boolean director(Call c) {
        return "account_director".equals(s(c.user, "role"));
    }

    static List<JsonObject> managers(Call c) {
        return c.store.where("users", u -> s(u, "role").startsWith("account"));
    }

    /** Orders not yet allotted to a manager (the director's job), newest first; the managers to pick from. */
    static Object orders(Call c) {
        String kw = c.p("search_keyword", "");
        JsonArray list = new JsonArray();
        List<JsonObject> open = c.store.where("orders", o -> Store.n(o, "confirmed") == 0);
        open.sort((a, b) -> s(b, "create_time").compareTo(s(a, "create_time")));
        for (JsonObject o : open) {
            JsonObject cu = c.store.row("customers", "cid", s(o, "cid"));
            if (!s(cu, "name").contains(kw)) continue;
            JsonObject r = new JsonObject();
            r.addProperty("order_id", s(o, "order_id"));
            r.addProperty("name", s(cu, "name"));
            r.addProperty("customer_type_name", s(o, "customer_type_name"));
            r.addProperty("saler_name", s(c.store.user(s(cu, "uid")), "username"));
            r.addProperty("cs_name", s(o, "cs_name"));
            r.addProperty("cm_name", s(c.store.user(s(o, "account_id")), "username"));
            r.addProperty("addr", s(cu, "addr"));
            r.addProperty("gps_id", s(cu, "cid"));
            r.addProperty("lat", s(cu, "lat"));
            r.addProperty("lng", s(cu, "lng"));
            r.addProperty("office_name", s(o, "office_name"));
            r.addProperty("create_time", s(o, "create_time"));
            list.add(r);
        }
        JsonArray ms = new JsonArray();
        for (JsonObject u : managers(c)) {
            JsonObject m = new JsonObject();
            m.addProperty("uid", s(u, "uid"));
            m.addProperty("name", s(u, "username"));
            ms.add(m);
        }
        JsonObject d = new JsonObject();
        d.add("customers_list", list);
        d.add("account_list", ms);
        return d;
    }

    /**
     * Managed customers (a manager's own; the director's whole team, or one manager's by manager_email). Service
     * visits of the last 90 days count against the term target; list_type 1 keeps those still under target.
     */
    static Object customers(Call c) {
        String email = c.p("manager_email", ""), kw = c.p("search_keyword", "");
        int target = Store.n(c.store.settings(), "service_term_target");
        JsonArray list = new JsonArray();
        for (JsonObject cu : c.store.where("customers", o -> !s(o, "managerid").isEmpty())) {
            JsonObject m = c.store.user(s(cu, "managerid"));
            boolean mine = c.uid().equals(s(m, "uid"));
            if (!mine && !director(c) || !email.isEmpty() && !email.equals(s(m, "email")) || !s(cu, "name").contains(kw)) continue;
            String cid = s(cu, "cid"), last = "";
            int done = 0;
            for (JsonObject v : c.store.where("service_visits", "ta_cid", cid)) {
                if (Store.n(v, "status") != 1) continue;
                int age = Store.daysSince(s(v, "visit_time"));
                if (age >= 0 && age <= 90) done++;
                if (s(v, "visit_time").compareTo(last) > 0) last = s(v, "visit_time");
            }
            if (c.i("list_type", 2) == 1 && done >= target) continue;
            JsonObject r = new JsonObject();
            r.addProperty("crm_cid", cid);
            r.addProperty("ta_cid", cid);
            r.addProperty("name", s(cu, "name"));
            r.addProperty("addr", s(cu, "addr"));
            r.addProperty("lat", s(cu, "lat"));
            r.addProperty("lng", s(cu, "lng"));
            r.addProperty("contactname", s(cu, "contactname"));
            r.addProperty("mobile", s(cu, "mobile"));
            r.addProperty("tel", s(cu, "tel"));
            r.addProperty("domain", s(cu, "domain"));
            r.addProperty("agency_name", s(cu, "agency_name"));
            r.addProperty("managerid_name", s(m, "username"));
            r.addProperty("mine", mine ? 1 : 0);
            r.addProperty("latest_time", s(cu, "latest_time"));
            r.addProperty("last_time", last.isEmpty() ? "" : last.substring(0, 10));
            r.addProperty("onlinetime", s(cu, "addtime"));
            r.addProperty("term_target", target);
            r.addProperty("term_actual", done);
            r.addProperty("qualified_num", Integer.signum(done - target));
            for (String k : new String[]{"can_add_clock", "can_add_plan", "can_add_record"}) r.addProperty(k, mine ? 1 : 0);
            list.add(r);
        }
        JsonArray names = new JsonArray();
        for (JsonObject u : managers(c)) {
            JsonObject m = new JsonObject();
            m.addProperty("name", s(u, "username"));
            m.addProperty("email", s(u, "email"));
            names.add(m);
        }
        JsonObject d = new JsonObject();
        d.add("customers_list", list);
        d.add("account_list", names);
        d.add("account_email_list", names);
        return d;
    }

    static List<JsonObject> myPlans(Call c) {
        return c.store.where("manager_plans", "uid", c.uid());
    }

    /** Number of the caller's plans per day between begin_time and end_time. */
    static Object planCount(Call c) {
        String from = c.p("begin_time", ""), to = c.p("end_time", "") + "~";
        Map<String, Integer> days = new TreeMap<>();
        for (JsonObject p : myPlans(c)) {
            String day = s(p, "plan_time").substring(0, 10);
            if (day.compareTo(from) >= 0 && day.compareTo(to) <= 0) days.merge(day, 1, Integer::sum);
        }
        JsonArray a = new JsonArray();
        days.forEach((day, n) -> {
            JsonObject o = new JsonObject();
            o.addProperty("log_time", day);
            o.addProperty("num", String.valueOf(n));
            a.add(o);
        });
        JsonObject d = new JsonObject();
        d.add("cpl_count", a);
        return d;
    }

    /** The caller's plans of one day, split at noon, with the customer's name. */
    static Object planDay(Call c) {
        JsonArray am = new JsonArray(), pm = new JsonArray();
        for (JsonObject p : myPlans(c)) {
            String t = s(p, "plan_time");
            if (!t.startsWith(c.p("time", "-"))) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", s(p, "id"));
            o.addProperty("name", s(c.store.row("customers", "cid", s(p, "ta_cid")), "name"));
            (Store.n(p, "time_type") == 1 ? am : pm).add(o);
        }
        JsonObject d = new JsonObject();
        d.add("am_list", am);
        d.add("pm_list", pm);
        return d;
    }

    static JsonArray kv(String... pairs) {
        JsonArray a = new JsonArray();
        for (int i = 0; i < pairs.length; i += 2) {
            JsonObject o = new JsonObject();
            o.addProperty("key", pairs[i]);
            o.addProperty("name", pairs[i + 1]);
            a.add(o);
        }
        return a;
    }

    /** Allots an order not yet confirmed by finance to a manager; the customer goes under that manager. */
    static Object allot(Call c) {
        JsonObject o = c.store.row("orders", "order_id", c.p("order_id"));
        JsonObject m = c.store.user(c.p("account_id"));
        if (o == null || Store.n(o, "confirmed") == 1) throw Call.fail("订单不存在或已确认");
        if (m == null || !s(m, "role").startsWith("account")) throw Call.fail("请选择客户经理");
        o.addProperty("account_id", s(m, "uid"));
        c.store.row("customers", "cid", s(o, "cid")).addProperty("managerid", s(m, "uid"));
        return new JsonObject();
    }

    static Object reallot(Call c) {
        JsonObject cu = c.store.row("customers", "cid", c.p("ta_cid"));
        List<JsonObject> m = c.store.where("users", u -> s(u, "role").startsWith("account") && s(u, "email").equals(c.p("account_email")));
        if (cu == null || s(cu, "managerid").isEmpty()) throw Call.fail("客户不存在");
        if (m.isEmpty()) throw Call.fail("请选择客户经理");
        cu.addProperty("managerid", s(m.get(0), "uid"));
        return new JsonObject();
    }

    /** Customers with a position within distance metres of lat/lng (only manager_id's when given). */
    static Object nearby(Call c) {
        double lat = Double.parseDouble(c.p("lat")), lng = Double.parseDouble(c.p("lng"));
        String mid = c.p("manager_id", "");
        JsonArray list = new JsonArray();
        for (JsonObject cu : c.store.rows("customers")) {
            if (!mid.isEmpty() && !mid.equals(s(cu, "managerid")) || s(cu, "lat").isEmpty()) continue;
            if (Store.metres(lat, lng, Double.parseDouble(s(cu, "lat")), Double.parseDouble(s(cu, "lng"))) > c.i("distance", 10000)) continue;
            JsonObject r = new JsonObject();
            for (String k : new String[]{"cid", "name", "contactname", "mobile", "tel", "addr", "lat", "lng", "latest_time"}) r.addProperty(k, s(cu, k));
            r.addProperty("manager_name", s(c.store.user(s(cu, "managerid")), "username"));
            r.addProperty("can_view_detail", 1);
            list.add(r);
        }
        JsonObject d = new JsonObject();
        d.add("customers_list", list);
        return d;
    }

    /** One of the caller's plans by id. */
    static JsonObject plan(Call c) {
        JsonObject p = c.store.row("manager_plans", "id", c.p("id"));
        if (p == null || !c.uid().equals(s(p, "uid"))) throw Call.fail("计划不存在或已删除");
        return p;
    }

    /** The plan form: a saved plan (id) or a new one for ta_cid, with the customer's name. */
    static Object planForm(Call c) {
        JsonObject p = c.p("id", "").isEmpty() ? null : plan(c);
        String cid = p == null ? c.p("ta_cid") : s(p, "ta_cid");
        JsonObject cu = c.store.row("customers", "cid", cid);
        if (cu == null) throw Call.fail("客户不存在");
        JsonObject d = new JsonObject();
        d.addProperty("name", s(cu, "name"));
        d.addProperty("ta_cid", cid);
        d.addProperty("crm_cid", cid);
        if (p != null) {
            d.addProperty("plan_time", s(p, "plan_time").substring(0, 10));
            d.addProperty("time_type", s(p, "time_type"));
            d.addProperty("content", s(p, "content"));
        }
        return d;
    }

    /** Adds a plan, or changes the caller's plan id: plan_time (yyyy-MM-dd), time_type 1 am / 2 pm, content. */
    static Object savePlan(Call c) {
        String day = c.p("plan_time", "");
        if (!day.matches("\\d{4}-\\d{2}-\\d{2}")) throw Call.fail("请选择计划日期");
        if (c.p("content", "").trim().isEmpty()) throw Call.fail("请填写计划内容");
        if (c.store.row("customers", "cid", c.p("ta_cid")) == null) throw Call.fail("客户不存在");
        JsonObject p = c.p("id", "").isEmpty() ? new JsonObject() : plan(c);
        p.addProperty("uid", c.uid());
        p.addProperty("ta_cid", c.p("ta_cid"));
        p.addProperty("time_type", c.i("time_type", 1) == 2 ? 2 : 1);
        p.addProperty("plan_time", day + (c.i("time_type", 1) == 2 ? " 14:00:00" : " 09:00:00"));
        p.addProperty("content", c.p("content"));
        if (!p.has("id")) c.store.insert("manager_plans", "id", p);
        c.message = "保存成功";
        return new JsonObject();
    }
}
