// Stand-in for the app's server: visits, visit plans and clock-in on the visits, visit_applies and
// punches tables; contactlist for the visit form's contact picker.
package com.obtania.salesmanage.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import static com.obtania.salesmanage.server.Store.s;

public class VisitActions {
    static final String[] MONEY_POWERS = {"有钱有权", "有钱无权", "无钱有权", "无钱无权"};
    static final String[] PLATFORMS = {"阿里巴巴", "中国制造网", "环球资源", "无合作"};
    static final String[][] TYPES = {{"1", "首次拜访"}, {"2", "跟进拜访"}, {"3", "签约拜访"}};
    static final String[][] RATES = {{"10", "无机会"}, {"30", "30%"}, {"60", "60%"}, {"90", "90%"}};
    static final String[][] CLUES = {{"1", "初步接触"}, {"2", "需求确认"}, {"3", "方案报价"}};
    static final String[][] VISIT_STATUS = {{"-1", "全部"}, {"0", "待审核"}, {"1", "有效"}, {"2", "无效"}};
    static final String[][] APPLY_STATUS = {{"-1", "全部"}, {"1", "待审核"}, {"2", "审核通过"}, {"3", "审核拒绝"}};
    static final String[][] ASSIST_STATUS = {{"-1", "全部"}, {"1", "已领取"}, {"0", "未领取"}};
    static final String[][] VISIT_TIMES = {{"1", "今天"}, {"2", "本周"}, {"3", "本月"}};
    static final String[][] CLOCK_TIMES = {{"0", "全部"}, {"1", "今天"}, {"2", "最近7天"}, {"3", "最近30天"}};
    /** What a reviewed (有效) visit keeps when it is edited. */
    static final String[] REVIEWED = {"visittime", "assist_uid", "student_uid"};

    static void register(StubServer srv) {
        srv.on("myvisit", false, VisitActions::myvisit);
        srv.on("delvisitlog", false, c -> {
            JsonObject v = mine(c, c.p("id"));
            if (!me(c, v, "uid")) throw Call.fail("只能删除自己的拜访记录");
            c.store.table("visits").remove(v);
            c.message = "删除成功";
            return null;
        });
        srv.on("addvisitlog", false, VisitActions::form);
        srv.on("savevisitlog", false, VisitActions::save);
        srv.on("visitapply", false, VisitActions::applies);
        srv.on("visitapplyclaim", false, c -> claim(c, true));
        srv.on("visitapplycancel", false, c -> claim(c, false));
        srv.on("visitapplyconfirm", false, c -> {
            JsonObject a = c.store.row("visit_applies", "id", c.p("va_id"));
            int st = c.i("status", 0);
            if (a == null || Store.n(a, "apply_status") != 1 || me(c, a, "apply_uid")) throw Call.fail("该申请无需您审核");
            if (st != 2 && st != 3) throw Call.fail("审核状态错误");
            a.addProperty("apply_status", st);
            c.message = st == 2 ? "已通过该申请" : "已拒绝该申请";
            return null;
        });
        srv.on("addpunch", false, c -> {
            JsonObject d = new JsonObject();
            d.addProperty("punch_count", String.valueOf(todays(c, c.p("cid")).size()));
            return d;
        });
        srv.on("savepunch", false, VisitActions::punch);
        srv.on("punchlist", false, VisitActions::punches);
    }

    static boolean me(Call c, JsonObject o, String key) {
        return c.uid().equals(s(o, key));
    }

    static JsonObject mine(Call c, String vid) {
        JsonObject v = c.store.row("visits", "id", vid);
        if (v == null) throw Call.fail("拜访记录不存在");
        return v;
    }

    static boolean involved(Call c, JsonObject v) {
        return me(c, v, "uid") || me(c, v, "assist_uid") || me(c, v, "student_uid") || Store.has(v.getAsJsonArray("sale_followvisit"), c.uid());
    }

    static JsonObject map(String[][] kv) {
        JsonObject o = new JsonObject();
        for (String[] e : kv) o.addProperty(e[0], e[1]);
        return o;
    }

    static String name(String[][] kv, String k) {
        for (String[] e : kv) if (e[0].equals(k)) return e[1];
        return "";
    }

    static String uname(Call c, String uid) {
        return s(c.store.user(uid), "username");
    }

    static String cname(Call c, String cid) {
        return s(c.store.row("customers", "cid", cid), "name");
    }

    /** visittime / visit_time (yyyy-MM-dd...) within [start, end] days, either end optional. */
    static boolean inRange(String time, String start, String end) {
        String d = time.length() >= 10 ? time.substring(0, 10) : time;
        return (start == null || start.isEmpty() || d.compareTo(start) >= 0) && (end == null || end.isEmpty() || d.compareTo(end) <= 0);
    }

    /** The days [start, end] of the visit_time code (VISIT_TIMES), else the given range. */
    static String[] days(Call c) {
        int code = c.i("visit_time", 0);
        if (code < 1 || code > 3) return new String[]{c.p("visit_start_time"), c.p("visit_end_time")};
        LocalDate t = LocalDate.now(), from = code == 1 ? t : code == 2 ? t.with(DayOfWeek.MONDAY) : t.withDayOfMonth(1);
        return new String[]{from.toString(), (code == 1 ? t : code == 2 ? from.plusDays(6) : from.plusMonths(1).minusDays(1)).toString()};
    }

    static JsonObject listData(List<JsonObject> rows, Call c) {
        JsonObject d = new JsonObject();
        List<JsonObject> page = Store.page(rows, c.i("page", 1), c.i("page_size", 10));
        JsonArray list = new JsonArray();
        page.forEach(list::add);
        d.add("list", page.isEmpty() && c.i("page", 1) > 1 ? JsonNull.INSTANCE : list);
        return d;
    }

    /** My visits (mine, accompanied or followed), newest first, by status, time code or range and customer name. */
    static Object myvisit(Call c) {
        String st = c.p("visit_status", "-1"), kw = c.p("keyword", ""), days[] = days(c);
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject v : c.store.where("visits", v -> involved(c, v) && ("-1".equals(st) || st.equals(s(v, "visit_status")))
                && inRange(s(v, "visittime"), days[0], days[1]) && cname(c, s(v, "cid")).contains(kw))) {
            JsonObject r = new JsonObject(), b = new JsonObject();
            for (String k : new String[]{"id", "cid", "visit_status", "uid", "assist_uid", "visittime"}) r.addProperty(k, s(v, k));
            r.addProperty("visit_status_name", name(VISIT_STATUS, s(v, "visit_status")));
            r.addProperty("customer_name", cname(c, s(v, "cid")));
            r.addProperty("uid_name", uname(c, s(v, "uid")));
            r.addProperty("assist_name", uname(c, s(v, "assist_uid")));
            r.addProperty("student_name", uname(c, s(v, "student_uid")));
            List<String> f = new ArrayList<>();
            if (v.has("sale_followvisit")) for (JsonElement e : v.getAsJsonArray("sale_followvisit")) f.add(uname(c, e.getAsString()));
            r.addProperty("followvisit_name", String.join(" ", f));
            boolean own = me(c, v, "uid");
            b.addProperty("del_visit", own ? 1 : 0);
            b.addProperty("edit_visit", own ? 1 : 0);
            b.addProperty("edit_joint_work", me(c, v, "assist_uid") ? 1 : 0);
            b.addProperty("add_visit", me(c, c.store.row("customers", "cid", s(v, "cid")), "uid") ? 1 : 0);
            r.add("btn_jurisdiction", b);
            rows.add(r);
        }
        rows.sort(Comparator.comparing((JsonObject o) -> s(o, "visittime")).reversed());
        JsonObject d = listData(rows, c);
        d.add("visit_time_list", map(VISIT_TIMES));
        d.add("visit_status_list", map(VISIT_STATUS));
        return d;
    }

    static JsonArray users(Call c, boolean withMe) {
        JsonArray a = new JsonArray();
        for (JsonObject u : c.store.where("users", u -> !"member_manager".equals(s(u, "role")) && (withMe || !me(c, u, "uid")))) {
            JsonObject o = new JsonObject();
            o.addProperty("uid", s(u, "uid"));
            o.addProperty("name", s(u, "username"));
            a.add(o);
        }
        return a;
    }

    static JsonArray strings(String... v) {
        JsonArray a = new JsonArray();
        for (String s : v) a.add(s);
        return a;
    }

    /** The visit form's options for a customer, and with vid the stored visit. */
    static Object form(Call c) {
        JsonObject cu = c.store.row("customers", "cid", c.p("cid"));
        if (cu == null) throw Call.fail("客户不存在");
        JsonObject d = new JsonObject(), customer = new JsonObject();
        for (String k : new String[]{"name", "addr", "lat", "lng"}) customer.addProperty(k, s(cu, k));
        d.add("customer", customer);
        d.add("assist_list", users(c, false));
        d.add("student_list", users(c, false));
        d.add("sale_followvisit_list", users(c, false));
        JsonArray types = new JsonArray();
        for (String[] t : TYPES) {
            JsonObject o = new JsonObject();
            o.addProperty("type", t[0]);
            o.addProperty("name", t[1]);
            types.add(o);
        }
        d.add("type_list", types);
        d.add("jobtitle_list", c.store.table("jobtitles"));
        d.add("money_power_list", strings(MONEY_POWERS));
        d.add("play_rate_list", map(RATES));
        JsonArray sites = new JsonArray();
        for (JsonObject t : sites(c, cu)) {
            JsonObject o = new JsonObject();
            o.addProperty("ta_cid", s(t, "ta_cid"));
            o.addProperty("domain", s(t, "domain"));
            sites.add(o);
        }
        d.add("ta_list", sites);
        // a customer with websites signs for one of them (2); one still followed signs anew (1)
        d.addProperty("sign_type", sites.size() > 0 ? 2 : CustomerActions.followed(cu) ? 1 : 0);
        d.add("opponent_list", strings(PLATFORMS));
        clue(d, cu);
        JsonObject v = c.p("vid") == null ? null : mine(c, c.p("vid"));
        payIntention(c, d, cu, v);
        d.add("field_disabled", "1".equals(s(v, "visit_status")) ? strings(REVIEWED) : new JsonArray());
        if (v != null) d.add("visit_data", visitData(c, v));
        return d;
    }

    /** The customer's trade accounts (its websites). */
    static List<JsonObject> sites(Call c, JsonObject cu) {
        return c.store.where("trade_accounts", "cid", s(cu, "cid"));
    }

    /** The clue stage, asked while the customer is still followed (待联系 / 保护), and the stages. */
    static void clue(JsonObject d, JsonObject cu) {
        JsonObject clue = new JsonObject();
        clue.addProperty("is_show", CustomerActions.followed(cu) ? 1 : 0);
        clue.addProperty("last_value", Store.n(cu, "clue_stage"));
        d.add("clue_stage", clue);
        d.add("clue_stage_list", map(CLUES));
    }

    /**
     * The pay intention, asked for customers with a 商机版 account: the last score given in another visit or service
     * visit of the customer, the score of record rec (0 for a new one) and the scores' names.
     */
    static void payIntention(Call c, JsonObject d, JsonObject cu, JsonObject rec) {
        String cid = s(cu, "cid");
        List<JsonObject> scored = c.store.where("visits", "cid", cid);
        scored.addAll(c.store.where("service_visits", "ta_cid", cid));
        scored.removeIf(v -> v == rec || Store.n(v, "pay_intention_score") == 0);
        scored.sort(Comparator.comparing(v -> v.has("visittime") ? s(v, "visittime") : s(v, "visit_time")));
        JsonObject pay = new JsonObject();
        pay.addProperty("is_show", sites(c, cu).stream().anyMatch(t -> "商机版".equals(s(t, "type"))) ? 1 : 0);
        pay.addProperty("last_score", scored.isEmpty() ? 0 : Store.n(scored.get(scored.size() - 1), "pay_intention_score"));
        d.add("pay_intention", pay);
        d.addProperty("pay_intention_score", Store.n(rec, "pay_intention_score"));
        d.add("intention_score", c.store.db.get("intention_scores"));
    }

    static JsonObject visitData(Call c, JsonObject v) {
        JsonObject d = new JsonObject(), img = new JsonObject();
        for (String k : new String[]{"uid", "visittime", "assist_uid", "student_uid", "type", "remark", "money_power", "play_rate",
                "play_time", "plan_money", "visit_addr", "visit_lat", "visit_lng", "joint_work_remark"}) d.addProperty(k, s(v, k));
        d.addProperty("uid_name", uname(c, s(v, "uid")));
        d.addProperty("assist_uid_name", uname(c, s(v, "assist_uid")));
        d.addProperty("student_uid_name", uname(c, s(v, "student_uid")));
        d.addProperty("type_name", name(TYPES, s(v, "type")));
        d.addProperty("play_rate_name", name(RATES, s(v, "play_rate")));
        JsonArray names = new JsonArray(), imgs = new JsonArray();
        if (v.has("visitlists")) for (JsonElement e : v.getAsJsonArray("visitlists")) {
            JsonObject o = new JsonObject();
            o.addProperty("per_id", e.getAsString());
            o.addProperty("name", s(c.store.row("contacts", "id", e.getAsString()), "contactname"));
            names.add(o);
        }
        if (v.has("visit_img")) for (JsonElement e : v.getAsJsonArray("visit_img")) {
            JsonObject o = new JsonObject();
            o.addProperty("img", e.getAsString());
            imgs.add(o);
        }
        d.add("visitlist_name", names);
        img.add("visit_img_list", imgs);
        d.add("visit_img", img);
        d.add("opponent_json", v.has("opponents") ? v.get("opponents") : new JsonArray());
        d.add("sale_followvisit", v.has("sale_followvisit") ? v.get("sale_followvisit") : new JsonArray());
        return d;
    }

    static JsonArray arr(List<String> l) {
        JsonArray a = new JsonArray();
        l.forEach(a::add);
        return a;
    }

    /** Creates a visit, or with save_flag edits one (edit_visit: the owner; edit_joint_work: the accompanying sales). */
    static Object save(Call c) {
        String flag = c.p("save_flag", "");
        if ("edit_joint_work".equals(flag)) {
            JsonObject v = mine(c, c.p("vid"));
            if (!me(c, v, "assist_uid")) throw Call.fail("只有陪访人可以编辑陪访");
            if (c.p("joint_work_remark", "").trim().isEmpty()) throw Call.fail("请填写陪访内容");
            v.addProperty("joint_work_remark", c.p("joint_work_remark"));
            c.message = "保存成功";
            return null;
        }
        boolean edit = "edit_visit".equals(flag);
        JsonObject v = edit ? mine(c, c.p("vid")) : new JsonObject();
        if (edit && !me(c, v, "uid")) throw Call.fail("只能修改自己的拜访记录");
        if (!edit && c.store.row("customers", "cid", c.p("cid")) == null) throw Call.fail("客户不存在");
        if (c.p("visittime", "").isEmpty() || c.p("remark", "").trim().isEmpty()) throw Call.fail("请填写上门时间和备注");
        for (String k : new String[]{"cid", "assist_uid", "type", "visittime", "remark", "visit_addr", "visit_lat", "visit_lng", "student_uid",
                "money_power", "play_rate", "play_time", "plan_money", "clue_stage", "sign_type", "sign_list", "pay_intention_score"}) {
            if (c.p(k) != null) v.addProperty(k, c.p(k));
        }
        for (String k : new String[]{"opponents", "visitlists", "visit_img", "sale_followvisit"}) {
            if (!edit || !c.list(k).isEmpty()) v.add(k, arr(c.list(k)));
        }
        if (!edit) {
            v.addProperty("uid", c.uid());
            v.addProperty("visit_status", "0");
            c.store.insert("visits", "id", v);
            JsonObject cu = c.store.row("customers", "cid", c.p("cid"));
            if (c.p("clue_stage") != null) cu.addProperty("clue_stage", c.p("clue_stage"));
            cu.addProperty("latest_time", Store.now());
        }
        c.message = edit ? "修改成功" : "提交成功";
        return null;
    }

    /** Visit plans of the team, by assist status, plan time code or range, visitor, assistant and region. */
    static Object applies(Call c) {
        String st = c.p("visit_status", "-1"), kw = c.p("keyword", ""), days[] = days(c);
        List<String> visitors = split(c.p("visit_uid")), assists = split(c.p("assist_uid"));
        Predicate<JsonObject> p = a -> {
            JsonObject cu = c.store.row("customers", "cid", s(a, "cid"));
            boolean claimed = !s(a, "assist_uid").isEmpty();
            return ("-1".equals(st) || st.equals(claimed ? "1" : "0")) && inRange(s(a, "visit_time"), days[0], days[1])
                    && (visitors.isEmpty() || visitors.contains(s(a, "apply_uid"))) && (assists.isEmpty() || assists.contains(s(a, "assist_uid")))
                    && (c.p("customer_city") == null || c.p("customer_city").equals(s(cu, "city")))
                    && (c.p("customer_district") == null || c.p("customer_district").equals(s(cu, "district")))
                    && (c.p("areaid") == null || c.p("areaid").equals(s(cu, "areaid"))) && s(cu, "name").contains(kw);
        };
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject a : c.store.where("visit_applies", p)) rows.add(apply(c, a));
        rows.sort(Comparator.comparing((JsonObject o) -> s(o, "visit_time")).reversed());
        JsonObject d = listData(rows, c);
        d.add("visit_time_list", map(VISIT_TIMES));
        d.add("apply_status_list", map(APPLY_STATUS));
        d.add("apply_assist_list", map(ASSIST_STATUS));
        d.add("visitor_list", users(c, true));
        d.add("assistor_list", users(c, true));
        JsonArray cities = new JsonArray();
        for (JsonElement pr : c.store.table("regions")) for (JsonElement ci : pr.getAsJsonObject().getAsJsonArray("child")) {
            JsonObject o = new JsonObject();
            o.addProperty("parent_id", s(ci.getAsJsonObject(), "id"));
            o.addProperty("province_name", s(ci.getAsJsonObject(), "name"));
            cities.add(o);
        }
        d.add("custcity", cities);
        return d;
    }

    static List<String> split(String v) {
        List<String> l = new ArrayList<>();
        if (v != null) for (String x : v.split(",")) if (!x.trim().isEmpty()) l.add(x.trim());
        return l;
    }

    /** One plan row with the buttons the caller may use. */
    static JsonObject apply(Call c, JsonObject a) {
        JsonObject cu = c.store.row("customers", "cid", s(a, "cid")), r = new JsonObject();
        int st = Store.n(a, "apply_status");
        boolean claimed = !s(a, "assist_uid").isEmpty(), own = me(c, a, "apply_uid"), assist = me(c, a, "assist_uid");
        r.addProperty("id", s(a, "id"));
        r.addProperty("cid", s(a, "cid"));
        r.addProperty("customer_name", s(cu, "name"));
        r.addProperty("cn_addr", s(cu, "addr"));
        r.addProperty("addr", s(cu, "addr"));
        r.addProperty("lat", s(cu, "lat"));
        r.addProperty("lng", s(cu, "lng"));
        r.addProperty("apply_username", uname(c, s(a, "apply_uid")));
        r.addProperty("visit_time", s(a, "visit_time"));
        r.addProperty("visit_content", s(a, "visit_content"));
        r.addProperty("assist_username", uname(c, s(a, "assist_uid")));
        r.addProperty("apply_status", String.valueOf(st));
        r.addProperty("status_name", name(APPLY_STATUS, String.valueOf(st)));
        r.addProperty("but_claim", st == 2 && !claimed && !own ? 1 : 0);
        r.addProperty("but_cancel", assist ? 1 : 0);
        r.addProperty("e_clock_in", st == 2 && (own || assist) ? 1 : 0);
        r.addProperty("btn_confirm", st == 1 && !own ? 1 : 0);
        return r;
    }

    static Object claim(Call c, boolean claim) {
        JsonObject a = c.store.row("visit_applies", "id", c.p("va_id"));
        if (a == null) throw Call.fail("拜访计划不存在");
        JsonObject r = apply(c, a);
        if (claim && Store.n(r, "but_claim") != 1) throw Call.fail("该计划不能领取");
        if (!claim && Store.n(r, "but_cancel") != 1) throw Call.fail("您未领取该计划");
        a.addProperty("assist_uid", claim ? c.uid() : "");
        r = apply(c, a);
        JsonObject d = new JsonObject();
        for (String k : new String[]{"but_cancel", "but_claim", "e_clock_in"}) d.addProperty(k, Store.n(r, k));
        d.addProperty("assist_username", s(r, "assist_username"));
        d.addProperty("assist_status", s(r, "apply_status"));
        c.message = claim ? "领取成功" : "取消领取成功";
        return d;
    }

    static List<JsonObject> todays(Call c, String cid) {
        return c.store.where("punches", p -> me(c, p, "uid") && cid != null && cid.equals(s(p, "cid")) && s(p, "call_time").startsWith(Store.day(0)));
    }

    static Object punch(Call c) {
        JsonObject cu = c.store.row("customers", "cid", c.p("cid"));
        if (cu == null) throw Call.fail("客户不存在");
        double lat, lng;
        try {
            lat = Double.parseDouble(c.p("lat", ""));
            lng = Double.parseDouble(c.p("lng", ""));
        } catch (NumberFormatException e) {
            throw Call.fail("未获取到位置");
        }
        if (lat == 0 && lng == 0) throw Call.fail("未获取到位置");
        JsonObject p = new JsonObject();
        p.addProperty("uid", c.uid());
        p.addProperty("cid", c.p("cid"));
        p.addProperty("type", c.p("type", ""));
        p.addProperty("callstatus", c.p("callstatus", ""));
        p.addProperty("addr", c.p("addr", ""));
        p.addProperty("lat", String.valueOf(lat));
        p.addProperty("lng", String.valueOf(lng));
        p.addProperty("call_time", Store.now());
        p.addProperty("call_distance", String.valueOf(Math.round(Store.metres(lat, lng, Double.parseDouble(s(cu, "lat")), Double.parseDouble(s(cu, "lng"))))));
        c.store.insert("punches", "id", p);
        c.message = "打卡成功";
        return null;
    }

    /** My punches grouped by customer and day, newest first; clock_time code or a start/end day range, customer name. */
    static Object punches(Call c) {
        int code = c.i("clock_time", 0);
        String start = code == 0 ? c.p("clock_start_time") : Store.day(code == 1 ? 0 : code == 2 ? -6 : -29), kw = c.p("keyword", "");
        List<JsonObject> mine = c.store.where("punches", p -> me(c, p, "uid") && inRange(s(p, "call_time"), start, c.p("clock_end_time"))
                && cname(c, s(p, "cid")).contains(kw));
        mine.sort(Comparator.comparing((JsonObject o) -> s(o, "call_time")).reversed());
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject p : mine) {
            String day = s(p, "call_time").substring(0, 10);
            JsonObject g = null;
            for (JsonObject r : rows) if (s(r, "cid").equals(s(p, "cid")) && s(r, "call_time").startsWith(day)) g = r;
            if (g == null) {
                g = new JsonObject();
                g.addProperty("cid", s(p, "cid"));
                g.addProperty("customer_name", cname(c, s(p, "cid")));
                g.addProperty("addr", s(c.store.row("customers", "cid", s(p, "cid")), "addr"));
                g.addProperty("call_time", s(p, "call_time"));
                g.add("call_log_list", new JsonArray());
                rows.add(g);
            }
            JsonObject l = new JsonObject();
            for (String k : new String[]{"addr", "call_time", "call_distance"}) l.addProperty(k, s(p, k));
            g.getAsJsonArray("call_log_list").add(l);
        }
        JsonObject d = listData(rows, c);
        d.add("visit_time_list", map(CLOCK_TIMES));
        return d;
    }
}
