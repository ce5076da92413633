// Stand-in for the app's server: negotiation meetings and the contact list the sign-up picks from.
// A meeting's "customers" are its sign-up rows {tr_id, cid, status "0" pushed / "1" signed / "2" attended / "100" given up,
// cpid, inquiry_time, describe, follow_up, open, quit_type, quit_content}. Sales see their own customers (uid), member
// managers theirs (member_manager_uid), account managers theirs (managerid), directors all.
package com.obtania.salesmanage.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import static com.obtania.salesmanage.server.Store.s;

public class MeetingActions {
    static void register(StubServer srv) {
        srv.on("saletalkslist", false, c -> list(c, false));
        srv.on("accounttalkslist", false, c -> list(c, true));
        srv.on("saletalkscustomer", false, MeetingActions::saleCustomers);
        srv.on("checkhgj", false, MeetingActions::check);
        srv.on("saletalkssign", false, MeetingActions::saleSign);
        srv.on("saletalkslog", false, c -> log(c, "cid"));
        srv.on("accounttalkslog", false, c -> log(c, "ta_cid"));
        srv.on("saletalksec", false, MeetingActions::openBuyer);
        srv.on("accounttalkscustomer", false, MeetingActions::managerCustomers);
        srv.on("accounttalkssign", false, MeetingActions::managerSign);
        srv.on("accounttalksquit", false, MeetingActions::quitReasons);
        srv.on("accounttalksquitsave", false, MeetingActions::quitSave);
    }

    static JsonObject settings(Call c) {
        return c.store.db.getAsJsonObject("talk_settings");
    }

    /** Whether the caller looks after this customer. */
    static boolean mine(Call c, JsonObject cust) {
        String role = s(c.user, "role");
        if (role.equals("account_director")) return cust != null;
        String key = role.equals("member_manager") ? "member_manager_uid" : role.equals("account") ? "managerid" : "uid";
        return c.uid().equals(s(cust, key));
    }

    static JsonObject customer(Call c, String cid) {
        return c.store.row("customers", "cid", cid);
    }

    static JsonObject meeting(Call c, String key, String val) {
        JsonObject m = c.store.row("meetings", key, val);
        if (m == null) throw Call.fail("洽谈会不存在");
        return m;
    }

    static JsonObject entry(JsonObject m, String cid) {
        for (JsonElement e : m.getAsJsonArray("customers")) if (cid.equals(s(e.getAsJsonObject(), "cid"))) return e.getAsJsonObject();
        return null;
    }

    /** The sign-up row by tr_id (with its meeting in [0]). */
    static JsonObject[] row(Call c, String trId) {
        for (JsonObject m : c.store.rows("meetings"))
            for (JsonElement e : m.getAsJsonArray("customers"))
                if (s(e.getAsJsonObject(), "tr_id").equals(trId)) return new JsonObject[]{m, e.getAsJsonObject()};
        throw Call.fail("报名记录不存在");
    }

    static String statusName(String st) {
        switch (st) {
            case "1": return "已报名";
            case "2": return "已参会";
            case "100": return "已放弃";
            default: return "报名";
        }
    }

    static boolean inTime(String key, String start) {
        int since = Store.daysSince(start);
        switch (key) {
            case "1": return since <= 0 && since >= -7;
            case "2": return since <= 0 && since >= -30;
            case "3": return since > 0 && since <= 30;
            default: return true;
        }
    }

    /** saletalkslist / accounttalkslist: time_key, status (-999 any), number (part), manager (director), page. */
    static Object list(Call c, boolean manager) {
        serveFiles(c.store);
        JsonObject set = settings(c);
        String time = c.p("time_key", "-999"), status = c.p("status", "-999"), number = c.p("number", "").trim(), mgr = c.p("manager", "");
        List<JsonObject> all = c.store.where("meetings", m -> inTime(time, s(m, "start_time"))
                && (status.equals("-999") || status.equals(s(m, "status")))
                && s(m, "number").toLowerCase(Locale.ROOT).contains(number.toLowerCase(Locale.ROOT))
                && (mgr.isEmpty() || visible(c, m, mgr).size() > 0));
        all.sort(Comparator.comparing((JsonObject m) -> s(m, "addtime")).reversed());
        JsonArray talks = new JsonArray();
        for (JsonObject m : Store.page(all, c.i("page", 1), Store.n(set, "page_size"))) {
            JsonObject t = new JsonObject();
            for (String k : new String[]{"id", "number", "start_time", "product_name", "purchase_name", "host_name", "status"}) t.addProperty(k, s(m, k));
            t.addProperty("pdf", c.store.url(s(m, "pdf")));
            t.addProperty("new_talks", Store.daysSince(s(m, "addtime")) <= 3 ? "1" : "0");
            List<JsonObject> rows = visible(c, m, mgr);
            if (manager) {
                rows.removeIf(e -> !s(e, "status").equals("0"));
                t.addProperty("count", String.valueOf(rows.size()));
                t.addProperty("service_name", "主持：" + s(m, "host_name"));
            } else {
                JsonArray rel = new JsonArray();
                for (JsonObject e : rows) {
                    String st = s(e, "status");
                    if (!st.equals("1") && !st.equals("2")) continue;
                    JsonObject cust = customer(c, s(e, "cid")), r = new JsonObject();
                    r.addProperty("cid", s(e, "cid"));
                    r.addProperty("name", s(cust, "name"));
                    r.addProperty("status_name", statusName(st));
                    r.addProperty("is_click", st.equals("2") ? "1" : "0");
                    r.addProperty("open_click", s(e, "open").isEmpty() ? "1" : "0");
                    r.addProperty("open_str", s(e, "open").isEmpty() ? "" : "（已申请开放买家）");
                    r.addProperty("deal", Store.n(cust, "checkstatus") == 5 ? "1" : "0");
                    r.addProperty("deal_str", "（已成交）");
                    rel.add(r);
                }
                t.add("talks_relation", rel);
            }
            talks.add(t);
        }
        JsonObject d = new JsonObject();
        d.addProperty("title", "共" + all.size() + "场洽谈会");
        d.add("time_key_list", set.get("time_keys"));
        d.add("status_list", set.get("statuses"));
        if (manager) {
            JsonArray managers = new JsonArray();
            if (s(c.user, "role").equals("account_director")) {
                for (JsonObject u : c.store.where("users", "role", "account")) {
                    JsonObject kv = new JsonObject();
                    kv.addProperty("key", s(u, "uid"));
                    kv.addProperty("name", s(u, "username"));
                    managers.add(kv);
                }
            }
            d.add("manager_list", managers);
        }
        d.add("talks_list", talks);
        return d;
    }

    /** The caller's sign-up rows of a meeting (a director's narrowed to one manager's customers). */
    static List<JsonObject> visible(Call c, JsonObject m, String mgr) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : m.getAsJsonArray("customers")) {
            JsonObject cust = customer(c, s(e.getAsJsonObject(), "cid"));
            if (mine(c, cust) && (mgr.isEmpty() || mgr.equals(s(cust, "managerid")))) l.add(e.getAsJsonObject());
        }
        return l;
    }

    /** saletalkscustomer: the caller's customers (keyword in name, contact or mobile) with their sign-up state. */
    static Object saleCustomers(Call c) {
        JsonObject m = meeting(c, "id", c.p("tid", ""));
        String kw = c.p("keyword", "").trim();
        JsonArray out = new JsonArray();
        for (JsonObject cust : c.store.where("customers", o -> mine(c, o)
                && (s(o, "name") + s(o, "contactname") + s(o, "mobile")).contains(kw))) {
            String cid = s(cust, "cid");
            JsonObject e = entry(m, cid), r = new JsonObject();
            String st = e == null || s(e, "status").equals("100") ? "0" : s(e, "status");
            for (String k : new String[]{"cid", "name", "contactname", "mobile", "addr"}) r.addProperty(k, s(cust, k));
            r.addProperty("tips", s(c.store.settings().getAsJsonObject("levels"), s(cust, "level")));
            int attended = 0;
            for (JsonObject o : c.store.rows("meetings")) if (entry(o, cid) != null && s(entry(o, cid), "status").equals("2")) attended++;
            r.addProperty("attend_str", attended > 0 ? "已参会" + attended + "次" : "");
            r.addProperty("deal_str", Store.n(cust, "checkstatus") == 5 ? "（已成交）" : "");
            r.addProperty("status", st);
            r.addProperty("status_name", statusName(st));
            r.addProperty("sign_name", e == null ? "" : s(c.store.row("contacts", "id", s(e, "cpid")), "contactname"));
            r.addProperty("open_click", e != null && s(e, "open").isEmpty() ? "1" : "0");
            out.add(r);
        }
        JsonObject d = new JsonObject();
        d.add("customers_list", out);
        return d;
    }

    /** The customer is the caller's, the contact is the customer's and the meeting still takes sign-ups. */
    static JsonObject checkSignable(Call c, JsonObject m, String cid, String cpid) {
        JsonObject cust = customer(c, cid), cp = c.store.row("contacts", "id", cpid);
        if (!mine(c, cust)) throw Call.fail("不是您的客户");
        if (cp == null || !cid.equals(s(cp, "cid"))) throw Call.fail("请选择该客户的联系人");
        if (!s(m, "status").equals("1")) throw Call.fail("该洽谈会已停止报名");
        JsonObject e = entry(m, cid);
        if (e != null && (s(e, "status").equals("1") || s(e, "status").equals("2"))) throw Call.fail("该客户已报名");
        return e;
    }

    /** checkhgj: 999 asks to confirm when the customer has attended a meeting before. */
    static Object check(Call c) {
        String cid = c.p("cid", "");
        checkSignable(c, meeting(c, "number", c.p("number", "")), cid, c.p("cp_id", ""));
        int attended = 0;
        for (JsonObject o : c.store.rows("meetings")) if (entry(o, cid) != null && s(entry(o, cid), "status").equals("2")) attended++;
        if (attended > 0) throw new Call.Fail(999, "该客户已参加过" + attended + "场洽谈会，确定继续报名吗？");
        return null;
    }

    static Object saleSign(Call c) {
        JsonObject m = meeting(c, "id", c.p("tid", ""));
        String cid = c.p("cid", ""), cpid = c.p("cpid", "");
        JsonObject e = checkSignable(c, m, cid, cpid);
        if (e == null) {
            e = new JsonObject();
            long max = 0;
            for (JsonObject o : c.store.rows("meetings"))
                for (JsonElement x : o.getAsJsonArray("customers")) max = Math.max(max, Store.n(x.getAsJsonObject(), "tr_id"));
            e.addProperty("tr_id", String.valueOf(max + 1));
            e.addProperty("cid", cid);
            e.addProperty("inquiry_time", Store.now());
            m.getAsJsonArray("customers").add(e);
        }
        e.addProperty("status", "1");
        e.addProperty("cpid", cpid);
        c.message = "报名成功\n洽谈会：" + s(m, "number") + "\n参会人：" + s(c.store.row("contacts", "id", cpid), "contactname");
        return null;
    }

    /** saletalkslog (number, cid) / accounttalkslog (number, ta_cid = cid): what the attendance brought. */
    static Object log(Call c, String key) {
        JsonObject e = entry(meeting(c, "number", c.p("number", "")), c.p(key, ""));
        if (e == null || !mine(c, customer(c, s(e, "cid")))) throw Call.fail("没有参会记录");
        JsonObject d = new JsonObject();
        d.addProperty("meeting_describe", s(e, "describe"));
        d.addProperty("again_follow_up", s(e, "follow_up"));
        return d;
    }

    static Object openBuyer(Call c) {
        JsonObject e = entry(meeting(c, "number", c.p("number", "")), c.p("cid", ""));
        String phone = c.p("phone", "").trim();
        if (e == null || !mine(c, customer(c, s(e, "cid")))) throw Call.fail("没有参会记录");
        if (!phone.matches("1\\d{10}")) throw Call.fail("手机号格式不正确");
        if (!s(e, "open").isEmpty()) throw Call.fail("已申请过开放买家");
        e.addProperty("open", phone);
        return null;
    }

    static Object managerCustomers(Call c) {
        JsonObject m = meeting(c, "id", c.p("tid", ""));
        JsonArray out = new JsonArray();
        for (JsonObject e : visible(c, m, "")) {
            JsonObject cust = customer(c, s(e, "cid")), r = new JsonObject();
            r.addProperty("crm_cid", s(e, "cid"));
            r.addProperty("ta_cid", s(e, "cid"));
            r.addProperty("tr_id", s(e, "tr_id"));
            r.addProperty("number", s(m, "number"));
            r.addProperty("company_name", s(cust, "name"));
            r.addProperty("servuid_name", s(c.store.user(s(cust, "uid")), "username"));
            r.addProperty("managerid_name", s(c.store.user(s(cust, "managerid")), "username"));
            r.addProperty("inquiry_time", s(e, "inquiry_time"));
            r.addProperty("status", s(e, "status"));
            r.addProperty("status_name", statusName(s(e, "status")));
            r.addProperty("sing_name", s(c.store.row("contacts", "id", s(e, "cpid")), "contactname"));
            out.add(r);
        }
        JsonObject d = new JsonObject();
        d.add("customers_list", out);
        return d;
    }

    /** A pushed row ("0") of the caller's, to sign up or give up. */
    static JsonObject[] pending(Call c) {
        JsonObject[] r = row(c, c.p("tr_id", ""));
        if (!mine(c, customer(c, s(r[1], "cid")))) throw Call.fail("不是您的客户");
        if (!s(r[1], "status").equals("0")) throw Call.fail("该客户已" + statusName(s(r[1], "status")).replace("已", ""));
        return r;
    }

    static Object managerSign(Call c) {
        JsonObject[] r = pending(c);
        checkSignable(c, r[0], s(r[1], "cid"), c.p("cpid", ""));
        r[1].addProperty("status", "1");
        r[1].addProperty("cpid", c.p("cpid", ""));
        return null;
    }

    static Object quitReasons(Call c) {
        JsonObject cust = customer(c, s(pending(c)[1], "cid")), d = new JsonObject();
        d.addProperty("name", s(cust, "name"));
        d.addProperty("domain", s(cust, "domain"));
        d.add("quit_list", settings(c).get("quit_list"));
        return d;
    }

    static Object quitSave(Call c) {
        JsonObject[] r = pending(c);
        String type = c.p("quit_type", ""), content = c.p("quit_content", "").trim();
        boolean known = false;
        for (JsonElement q : settings(c).getAsJsonArray("quit_list")) known |= s(q.getAsJsonObject(), "key").equals(type);
        if (!known) throw Call.fail("请选择放弃原因");
        if (type.equals("6") && content.isEmpty()) throw Call.fail("请填写备注");
        r[1].addProperty("status", "100");
        r[1].addProperty("quit_type", type);
        r[1].addProperty("quit_content", content);
        return null;
    }

    /** contactlist (cid, or crm_cid from the manager screen): main contacts, then the others. */
    /** The meeting files the lists name, made from each meeting's own data (served at the path its pdf names). */
    static void serveFiles(Store store) {
        for (JsonObject m : store.rows("meetings")) {
            String pdf = s(m, "pdf");
            if (!pdf.isEmpty() && !store.files.containsKey(pdf)) {
                String text = "%PDF-1.4\n% " + s(m, "number") + " " + s(m, "product_name") + " / " + s(m, "purchase_name") + "\n%%EOF\n";
                store.files.put(pdf, new Store.Upload(pdf.substring(pdf.lastIndexOf('/') + 1), "application/pdf", text.getBytes(StandardCharsets.UTF_8)));
            }
        }
    }
}
