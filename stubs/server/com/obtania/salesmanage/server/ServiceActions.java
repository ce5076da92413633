// Stand-in for the app's server: account managers' service visits (上门记录): a customer's page with its
// records, the record form, saving as draft (status 0) or submitted (1), deleting, and the feedback counts.
package com.obtania.salesmanage.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;

import static com.obtania.salesmanage.server.Store.s;

/**
 * Registers five actions on the StubServer, none of them open, so each needs a session token; all
 * of them read or change the Store's tables service_visits, customers, contacts, users and
 * domain_stats. customer() and record() turn an unknown customer or record id into a Call.fail
 * error, and a customer whose managerid is empty counts as unknown. save refuses to change a
 * record whose status is 1, and it inserts a new record only when no id is given.
 */
public class ServiceActions {
    static final String[] NUMS = {"inquiry_num", "product_num_add", "product_num_up", "keyword_num"};
    static final String[] TEXTS = {"service_time", "assist_uid", "service_type", "service_content", "details_content",
            "remind_content", "feedback_begin", "feedback_end", "other_content"};

    static void register(StubServer srv) {
        srv.on("VisitServiceLists", false, ServiceActions::page);
        srv.on("DelVisitService", false, c -> {
            c.store.table("service_visits").remove(record(c, c.p("id")));
            c.message = "删除成功";
            return new JsonObject();
        });
        srv.on("VisitServiceDetail", false, ServiceActions::form);
        srv.on("GetDomainNum", false, ServiceActions::counts);
        srv.on("SaveVisitService", false, ServiceActions::save);
    }

    static JsonObject customer(Call c, String cid) {
        JsonObject cu = c.store.row("customers", "cid", cid);
        if (cu == null || s(cu, "managerid").isEmpty()) throw Call.fail("客户不存在");
        return cu;
    }

    static JsonObject record(Call c, String id) {
        JsonObject v = c.store.row("service_visits", "id", id);
        if (v == null) throw Call.fail("记录不存在或已删除");
        return v;
    }

    static String name(Call c, String uid) {
        return s(c.store.user(uid), "username");
    }

    static String label(Call c, String table, String id) {
        return s(c.store.settings().getAsJsonObject(table), id);
    }

    /** The customer's page for its manager (or the director): the customer, its records (newest first), its contacts. */
    static Object page(Call c) {
        JsonObject cu = customer(c, c.p("ta_cid"));
        int can = c.uid().equals(s(cu, "managerid")) || ManagerActions.director(c) ? 1 : 0;
        JsonObject client = cu.deepCopy();
        client.addProperty("username", name(c, s(cu, "uid")));
        for (String k : new String[]{"can_add_record", "can_add_contact", "can_add_clock"}) client.addProperty(k, can);
        JsonArray logs = new JsonArray();
        java.util.List<JsonObject> vs = c.store.where("service_visits", "ta_cid", s(cu, "cid"));
        vs.sort((a, b) -> s(b, "visit_time").compareTo(s(a, "visit_time")));
        for (JsonObject v : vs) {
            JsonObject r = new JsonObject();
            r.addProperty("id", s(v, "id"));
            r.addProperty("ta_cid", s(v, "ta_cid"));
            r.addProperty("service_uid_name", name(c, s(v, "uid")));
            JsonObject a = c.store.row("users", "email", s(v, "assist_uid"));
            r.addProperty("assist_uid_name", a == null ? "无陪访" : s(a, "username"));
            r.addProperty("service_type_name", label(c, "service_types", s(v, "service_type")));
            r.addProperty("service_content_name", label(c, "service_contents", s(v, "service_content")));
            r.addProperty("service_time", s(v, "visit_time"));
            r.addProperty("status", String.valueOf(Store.n(v, "status")));
            logs.add(r);
        }
        JsonArray contacts = new JsonArray();
        for (JsonObject cp : c.store.where("contacts", "cid", s(cu, "cid"))) {
            JsonObject r = new JsonObject();
            for (String k : new String[]{"id", "contactname", "mobile", "tel", "jobtitle"}) r.addProperty(k, s(cp, k));
            contacts.add(r);
        }
        JsonObject d = new JsonObject();
        d.add("customer", client);
        d.add("visit_logs_list", logs);
        d.add("contact_list", contacts);
        return d;
    }

    /** The record form: record id (or a new one for ta_cid) and the choices it needs. */
    static Object form(Call c) {
        String id = c.p("id", "").replace("null", "");
        JsonObject v = id.isEmpty() ? null : record(c, id);
        JsonObject cu = customer(c, v == null ? c.p("ta_cid") : s(v, "ta_cid"));
        JsonObject d = new JsonObject();
        d.addProperty("id", id);
        d.addProperty("crm_cid", s(cu, "cid"));
        d.addProperty("ta_cid", s(cu, "cid"));
        d.addProperty("status", v == null ? 0 : Store.n(v, "status"));
        d.addProperty("service_name", name(c, v == null ? c.uid() : s(v, "uid")));
        d.addProperty("company_name", s(cu, "name"));
        d.addProperty("score_uid", v == null ? -1 : Store.n(v, "score_uid"));
        for (String k : TEXTS) if (v != null || !k.startsWith("feedback")) d.addProperty(k, s(v, k));
        if (v != null) d.addProperty("service_time", s(v, "visit_time"));
        d.addProperty("today", Store.now().substring(0, 16));
        for (String k : NUMS) d.addProperty(k, Store.n(v, k));
        for (String k : new String[]{"contact_lists", "service_imgs", "sale_followvisit"})
            d.add(k, v != null && v.has(k) ? v.get(k) : new JsonArray());
        JsonArray users = new JsonArray(), sales = new JsonArray();
        JsonObject managers = new JsonObject();
        for (JsonObject cp : c.store.where("contacts", "cid", s(cu, "cid"))) {
            JsonObject u = new JsonObject();
            u.addProperty("id", s(cp, "id"));
            u.addProperty("name", s(cp, "contactname"));
            users.add(u);
        }
        for (JsonObject u : c.store.rows("users")) {
            if (s(u, "role").startsWith("account") && !c.uid().equals(s(u, "uid"))) managers.addProperty(s(u, "email"), s(u, "username"));
            if (!s(u, "role").equals("sales")) continue;
            JsonObject f = new JsonObject();
            f.addProperty("uid", s(u, "uid"));
            f.addProperty("name", s(u, "username"));
            sales.add(f);
        }
        d.add("user_list", users);
        d.add("manager_list", managers);
        d.add("sale_followvisit_list", sales);
        d.add("service_type_list", c.store.settings().get("service_types"));
        d.add("service_content_list", c.store.settings().get("service_contents"));
        VisitActions.payIntention(c, d, cu, v);
        return d;
    }

    /** Sums of the customer's daily feedback numbers from begin to end. */
    static Object counts(Call c) {
        String from = c.p("begin", ""), to = c.p("end", "");
        JsonObject d = new JsonObject();
        for (String k : NUMS) d.addProperty(k, 0);
        for (JsonObject r : c.store.where("domain_stats", "cid", c.p("cid"))) {
            if (s(r, "day").compareTo(from) < 0 || s(r, "day").compareTo(to) > 0) continue;
            for (String k : NUMS) d.addProperty(k, Store.n(d, k) + Store.n(r, k));
        }
        return d;
    }

    /** Adds a record or changes a draft; status 1 submits it (then it can no longer change). */
    static Object save(Call c) {
        String id = c.p("id", "");
        JsonObject v = id.isEmpty() ? new JsonObject() : record(c, id);
        customer(c, c.p("ta_cid"));
        if (Store.n(v, "status") == 1) throw Call.fail("已提交的记录不能修改");
        v.addProperty("ta_cid", c.p("ta_cid"));
        if (!v.has("uid")) v.addProperty("uid", c.uid());
        v.addProperty("status", c.i("status", 0) == 1 ? 1 : 0);
        for (String k : TEXTS) v.addProperty(k, c.p(k, ""));
        v.addProperty("visit_time", c.p("service_time", ""));
        for (String k : NUMS) v.addProperty(k, c.i(k, 0));
        v.addProperty("score_uid", c.p("score_uid", ""));
        if (c.p("pay_intention_score") != null) v.addProperty("pay_intention_score", c.p("pay_intention_score"));
        v.addProperty("add_num", c.i("add_num", 0));
        for (Map.Entry<String, String> e : Map.of("contact_lists", "cpid", "sale_followvisit", "sale_followvisit", "service_imgs", "service_imgs").entrySet()) {
            JsonArray a = new JsonArray();
            for (String x : c.list(e.getValue())) a.add(x);
            v.add(e.getKey(), a);
        }
        if (id.isEmpty()) c.store.insert("service_visits", "id", v);
        c.message = "保存成功";
        return new JsonObject();
    }
}
