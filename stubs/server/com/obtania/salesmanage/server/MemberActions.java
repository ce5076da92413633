// Stand-in for the app's server: what the member manager's main screen loads when it opens (api.md §8, §9, §11):
// the member customers (mine / all), my clock-ins, the meetings with my customers' sign-ups.
package com.obtania.salesmanage.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.obtania.salesmanage.server.Store.s;

public class MemberActions {
    static final int PAGE = 10, FAR = 500;

    static void register(StubServer srv) {
        srv.on("membermanagercustomer", false, MemberActions::customers);
        srv.on("punchlist", false, MemberActions::punches);
        srv.on("saletalkslist", false, MemberActions::saleTalks);
    }

    static JsonArray page(Call c, JsonArray all) {
        List<JsonElement> l = new ArrayList<>();
        all.forEach(l::add);
        JsonArray a = new JsonArray();
        Store.page(l, c.i("page", 1), PAGE).forEach(a::add);
        return a;
    }

    /**
     * Member customers (those with an account manager): list_type 1 mine (filtered by scm_status unless "all"),
     * 2 all; searchval in the name; one page.
     */
    static Object customers(Call c) {
        boolean mine = c.i("list_type", 1) == 1;
        String st = c.p("scm_status", "all"), kw = c.p("searchval", "");
        JsonObject names = c.store.settings().getAsJsonObject("scm_status");
        JsonArray list = new JsonArray();
        for (JsonObject cu : c.store.where("customers", o -> !s(o, "managerid").isEmpty())) {
            boolean own = c.uid().equals(s(cu, "member_manager_uid"));
            String scm = s(cu, "scm_status").isEmpty() ? "1" : s(cu, "scm_status");
            if (mine && (!own || !"all".equals(st) && !st.equals(scm)) || !s(cu, "name").contains(kw)) continue;
            JsonObject r = new JsonObject();
            for (String k : new String[]{"cid", "name", "addr", "contactname", "mobile", "tel", "lat", "lng", "latest_time"}) r.addProperty(k, s(cu, k));
            r.addProperty("cityname", s(c.store.settings().getAsJsonObject("cities"), s(cu, "city")));
            r.addProperty("last_time", s(cu, "latest_time"));
            r.addProperty("managerid_name", s(c.store.user(s(cu, "managerid")), "username"));
            r.addProperty("scm_status", Integer.parseInt(scm));
            r.addProperty("scm_status_name", s(names, scm));
            for (String k : new String[]{"can_add_visit", "can_add_clock", "can_view_detail"}) r.addProperty(k, own ? 1 : 0);
            list.add(r);
        }
        JsonObject d = new JsonObject();
        d.add("customers_list", page(c, list));
        d.add("scm_status_list", names);
        return d;
    }

    /**
     * My clock-ins, newest first, one row per customer and day with its punches (call_distance "1": more than FAR metres from the customer).
     * clock_time: 0 all, 1 today, 2 the last 7 days, 3 the last 30 days; or clock_start_time / clock_end_time.
     */
    static Object punches(Call c) {
        int code = c.i("clock_time", 0), span = code == 1 ? 0 : code == 2 ? 6 : code == 3 ? 29 : -1;
        String from = c.p("clock_start_time", span < 0 ? "" : Store.day(-span)), to = c.p("clock_end_time", "9") + "~";
        List<JsonObject> mine = c.store.where("punches", p -> c.uid().equals(s(p, "uid"))
                && s(p, "call_time").compareTo(from) >= 0 && s(p, "call_time").compareTo(to) <= 0);
        mine.sort((a, b) -> s(b, "call_time").compareTo(s(a, "call_time")));
        Map<String, JsonObject> rows = new LinkedHashMap<>();
        for (JsonObject p : mine) {
            JsonObject cu = c.store.row("customers", "cid", s(p, "cid"));
            JsonObject r = rows.computeIfAbsent(s(p, "cid") + s(p, "call_time").substring(0, 10), k -> {
                JsonObject o = new JsonObject();
                o.addProperty("customer_name", s(cu, "name"));
                o.addProperty("addr", s(cu, "addr"));
                o.addProperty("call_time", s(p, "call_time"));
                o.add("call_log_list", new JsonArray());
                return o;
            });
            JsonObject one = new JsonObject();
            one.addProperty("addr", s(p, "addr"));
            one.addProperty("call_time", s(p, "call_time"));
            one.addProperty("call_distance", meters(p, cu) > FAR ? "1" : "0");
            r.getAsJsonArray("call_log_list").add(one);
        }
        JsonArray all = new JsonArray();
        rows.values().forEach(all::add);
        JsonArray l = page(c, all);
        JsonObject d = new JsonObject();
        d.add("list", l.size() == 0 ? null : l);
        d.add("visit_time_list", c.store.settings().getAsJsonObject("clock_times"));
        return d;
    }

    static double meters(JsonObject a, JsonObject b) {
        double la1 = Math.toRadians(Double.parseDouble(s(a, "lat"))), la2 = Math.toRadians(Double.parseDouble(s(b, "lat")));
        double dl = Math.toRadians(Double.parseDouble(s(b, "lng")) - Double.parseDouble(s(a, "lng")));
        double h = Math.pow(Math.sin((la2 - la1) / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dl / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /** Meetings by time_key (1 coming, 2 past) and status ("1" open, "2" cancelled, "3" held), -999 = any; newest first. */
    static List<JsonObject> meetings(Call c, String number) {
        String tk = c.p("time_key", "-999"), st = c.p("status", "-999"), now = Store.now();
        List<JsonObject> l = c.store.where("meetings", m -> s(m, "number").contains(number)
                && ("-999".equals(st) || st.equals(s(m, "status")))
                && ("-999".equals(tk) || "1".equals(tk) == s(m, "start_time").compareTo(now) >= 0));
        l.sort((a, b) -> s(b, "start_time").compareTo(s(a, "start_time")));
        return l;
    }

    static JsonObject signup(JsonObject meeting, String cid) {
        for (JsonElement e : meeting.getAsJsonArray("customers")) if (cid.equals(s(e.getAsJsonObject(), "cid"))) return e.getAsJsonObject();
        return null;
    }

    static JsonObject talk(JsonObject m) {
        JsonObject t = new JsonObject();
        for (String k : new String[]{"id", "number", "start_time", "product_name", "purchase_name", "host_name", "status", "pdf"}) t.addProperty(k, s(m, k));
        t.addProperty("new_talks", s(m, "start_time").compareTo(Store.now()) >= 0 ? "1" : "0");
        return t;
    }

    static JsonObject filters() {
        JsonObject d = new JsonObject();
        d.add("status_list", ManagerActions.kv("-999", "全部", "1", "正常", "2", "已取消", "3", "已举办"));
        d.add("time_key_list", ManagerActions.kv("-999", "全部", "1", "未开始", "2", "已开始"));
        return d;
    }

    /** Meetings with the sign-ups of the caller's customers (sales: own; member manager: the ones they serve). */
    static Object saleTalks(Call c) {
        String who = "member_manager".equals(s(c.user, "role")) ? "member_manager_uid" : "uid";
        String[] names = {"未报名", "已报名", "已参会"};
        JsonArray list = new JsonArray();
        for (JsonObject m : meetings(c, c.p("number", ""))) {
            JsonObject t = talk(m);
            JsonArray rel = new JsonArray();
            for (JsonElement e : m.getAsJsonArray("customers")) {
                JsonObject cu = c.store.row("customers", "cid", s(e.getAsJsonObject(), "cid"));
                if (!c.uid().equals(s(cu, who))) continue;
                int st = Store.n(e.getAsJsonObject(), "status");
                JsonObject r = new JsonObject();
                r.addProperty("cid", s(cu, "cid"));
                r.addProperty("name", s(cu, "name"));
                r.addProperty("status_name", names[Math.min(st, 2)]);
                r.addProperty("is_click", st > 0 ? "1" : "0");
                r.addProperty("open_click", "1");
                r.addProperty("deal", Store.n(cu, "checkstatus") == 5 ? "1" : "0");
                r.addProperty("deal_str", Store.n(cu, "checkstatus") == 5 ? "（已成交）" : "");
                rel.add(r);
            }
            t.add("talks_relation", rel);
            list.add(t);
        }
        JsonObject d = filters();
        d.addProperty("title", "洽谈会");
        d.add("talks_list", page(c, list));
        return d;
    }
}
