// Stand-in for the app's server: daily reports. A report is computed from the reporter's stored records of
// its day (payments, calls, visits, punches); the reporter adds the calls outside the system and a summary.
// Departments: level 1 area, 2 place, 3 ministry (members in "uids"); a user sees the reports of his area.
package com.obtania.salesmanage.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import static com.obtania.salesmanage.server.Store.n;
import static com.obtania.salesmanage.server.Store.s;

public class ReportActions {
    static final int PAGE = 10;
    /** The call kinds counted by the report, and the feedbacks (call_logs.cpb_sub_type, phonebook_types) of each. */
    static final String[] CALL_KINDS = {"call_follow", "call_no_follow", "call_no_answer", "call_empty"};
    static final String[] CALL_FEEDBACKS = {"11,12,13", "23", "21", "22"};

    static void register(StubServer srv) {
        srv.on("reportlist", false, ReportActions::list);
        srv.on("report", false, ReportActions::report);
        srv.on("savereport", false, ReportActions::save);
    }

    /** The ministry (level 3) a user belongs to, or null. */
    static JsonObject ministry(Store st, String uid) {
        List<JsonObject> l = st.where("departments", d -> Store.has(d.getAsJsonArray("uids"), uid));
        return l.isEmpty() ? null : l.get(0);
    }

    static String deptName(Store st, String uid) {
        JsonObject m = ministry(st, uid);
        if (m == null) return "";
        List<JsonObject> place = st.where("departments", d -> n(d, "level") == 2 && n(d, "place") == n(m, "place"));
        return (place.isEmpty() ? "" : s(place.get(0), "department_name")) + " " + s(m, "department_name");
    }

    /** Whether the caller may see uid's reports: himself, or one of his area (everyone's area for a user without one). */
    static boolean sees(Call c, String uid) {
        JsonObject mine = ministry(c.store, c.uid()), his = ministry(c.store, uid);
        return uid.equals(c.uid()) || his != null && (mine == null || n(mine, "area") == n(his, "area"));
    }

    static boolean onDay(String date, String key) {
        int days = Store.daysSince(date);
        switch (key) {
            case "0": return days == 0;
            case "-1": return days == 1;
            case "-7": return days >= 0 && days < 7;
            case "-30": return days >= 0 && days < 30;
            case "m0": return date.startsWith(month(0));
            case "m1": return date.startsWith(month(-1));
            default: return true;
        }
    }

    static String month(int offset) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, offset);
        return new SimpleDateFormat("yyyy-MM", Locale.ROOT).format(cal.getTime());
    }

    /** Submitted (2) or draft (1) reports; drafts only the caller's own; filtered, newest first, paged. */
    static Object list(Call c) {
        Store st = c.store;
        int status = c.i("report_status", 2), area = c.i("area", 0), place = c.i("place", 0), min = c.i("ministry", 0);
        boolean own = c.i("my_report", 0) == 1 || status == 1;
        String key = c.p("searchkey", "").trim(), datekey = c.p("datekey", "");
        List<JsonObject> rows = st.where("reports", r -> {
            String uid = s(r, "uid");
            JsonObject m = ministry(st, uid);
            if (n(r, "report_status") != status || (own ? !uid.equals(c.uid()) : !sees(c, uid))) return false;
            if (area != 0 && n(m, "area") != area || place != 0 && n(m, "place") != place || min != 0 && n(m, "ministry") != min) return false;
            String text = s(st.user(uid), "username") + " " + deptName(st, uid) + " " + s(r, "summary");
            return onDay(s(r, "report_date"), datekey) && text.contains(key);
        });
        rows.sort(Comparator.comparing((JsonObject r) -> s(r, "report_date")).thenComparing(r -> s(r, "updatetime")).reversed());
        JsonArray list = new JsonArray(), depts = new JsonArray();
        for (JsonObject r : Store.page(rows, c.i("page", 1), PAGE)) {
            JsonObject o = new JsonObject();
            String uid = s(r, "uid");
            o.addProperty("uid", uid);
            o.addProperty("user_name", s(st.user(uid), "username"));
            o.addProperty("user_department", deptName(st, uid));
            o.addProperty("report_date", s(r, "report_date"));
            o.addProperty("report_status", s(r, "report_status"));
            o.addProperty("call_in_system", String.valueOf(calls(st, uid, s(r, "report_date")).size()));
            o.addProperty("call_out_system", s(r, "call_out_system"));
            list.add(o);
        }
        JsonObject mine = ministry(st, c.uid());
        for (JsonObject d : st.where("departments", d -> mine == null || n(d, "area") == n(mine, "area"))) {
            JsonObject o = d.deepCopy();
            o.remove("uids");
            depts.add(o);
        }
        JsonObject data = new JsonObject();
        data.add("report_list", list);
        data.add("department_list", depts);
        data.addProperty("draft_count", String.valueOf(st.where("reports", r -> c.uid().equals(s(r, "uid")) && n(r, "report_status") == 1).size()));
        return data;
    }

    static JsonObject stored(Store st, String uid, String date) {
        List<JsonObject> l = st.where("reports", r -> uid.equals(s(r, "uid")) && date.equals(s(r, "report_date")));
        return l.isEmpty() ? null : l.get(0);
    }

    /** The day's phone calls of uid. */
    static List<JsonObject> calls(Store st, String uid, String date) {
        return st.where("call_logs", l -> uid.equals(s(l, "uid")) && s(l, "calltime").startsWith(date));
    }

    /** One report (uid's, default the caller's) for report_date (default today), pre-filled from that day's records. */
    static Object report(Call c) {
        Store st = c.store;
        String date = c.p("report_date", Store.day(0)), uid = c.p("uid", "").isEmpty() ? c.uid() : c.p("uid");
        if (st.user(uid) == null || !sees(c, uid)) throw Call.fail("无权查看该日报");
        JsonObject saved = stored(st, uid, date), r = new JsonObject(), data = new JsonObject();
        r.addProperty("user_name", s(st.user(uid), "username"));
        r.addProperty("user_department", deptName(st, uid));
        r.addProperty("report_date", date);
        double[] amount = new double[4];
        for (JsonObject p : st.where("payments", p -> uid.equals(s(p, "uid")) && s(p, "pay_date").startsWith(date))) {
            int i = "2".equals(s(p, "type")) ? 2 : 0;
            amount[i] += Double.parseDouble(s(p, "amount"));
            amount[i + 1] += Double.parseDouble(s(p, "vas_amount"));
        }
        String[] keys = {"amount1", "amount1_1", "amount2", "amount2_2"};
        for (int i = 0; i < 4; i++) r.addProperty(keys[i], String.format(Locale.ROOT, "%.2f", amount[i]));
        List<JsonObject> calls = calls(st, uid, date);
        r.addProperty("call_in_system", String.valueOf(calls.size()));
        for (int i = 0; i < CALL_KINDS.length; i++) {
            List<String> feedbacks = Arrays.asList(CALL_FEEDBACKS[i].split(","));
            r.addProperty(CALL_KINDS[i], String.valueOf(calls.stream().filter(l -> feedbacks.contains(s(l, "cpb_sub_type"))).count()));
        }
        r.addProperty("call_out_system", s(saved, "call_out_system"));
        r.addProperty("summary", s(saved, "summary"));
        data.add("report", r);
        data.add("myvisit_list", visits(st, "uid", uid, date));
        data.add("assist_list", visits(st, "assist_uid", uid, date));
        JsonArray punches = new JsonArray();
        for (JsonObject l : st.where("punches", l -> uid.equals(s(l, "uid")) && s(l, "call_time").startsWith(date))) {
            JsonObject cu = st.row("customers", "cid", s(l, "cid")), o = new JsonObject();
            o.addProperty("customername", s(cu, "name"));
            o.addProperty("customeraddr", s(cu, "addr"));
            o.addProperty("addr", s(l, "addr"));
            o.addProperty("calltime", s(l, "call_time").substring(11, 16));
            punches.add(o);
        }
        data.add("punch_list", punches);
        return data;
    }

    static JsonArray visits(Store st, String who, String uid, String date) {
        JsonArray a = new JsonArray();
        for (JsonObject v : st.where("visits", v -> uid.equals(s(v, who)) && s(v, "visittime").startsWith(date))) {
            JsonObject o = new JsonObject();
            o.addProperty("customername", s(st.row("customers", "cid", s(v, "cid")), "name"));
            o.addProperty("username", s(st.user(s(v, "uid")), "username"));
            o.addProperty("assistname", s(st.user(s(v, "assist_uid")), "username"));
            o.addProperty("typestr", s(st.settings().getAsJsonObject("visit_types"), s(v, "type")));
            o.addProperty("visittime", s(v, "visittime"));
            o.addProperty("addtime", s(v, "addtime"));
            JsonArray img = v.getAsJsonArray("visit_img");
            o.addProperty("has_img", img != null && img.size() > 0 ? "1" : "0");
            a.add(o);
        }
        return a;
    }

    /** Saves the caller's report of report_date as draft (1) or submitted (2); a submitted one stays as it is. */
    static Object save(Call c) {
        String date = c.p("report_date", "").trim(), out = c.p("call_out_system", "").trim();
        int status = c.i("report_status", 0);
        if (!date.matches("\\d{4}-\\d{2}-\\d{2}")) throw Call.fail("请选择报告日期");
        if (!out.matches("\\d+")) throw Call.fail("系统外客户电话量须为数字");
        if (status != 1 && status != 2) throw Call.fail("日报状态错误");
        JsonObject r = stored(c.store, c.uid(), date);
        if (r != null && n(r, "report_status") == 2) throw Call.fail("该日期的日报已提交，不能修改");
        if (r == null) {
            r = new JsonObject();
            r.addProperty("uid", c.uid());
            r.addProperty("report_date", date);
            c.store.insert("reports", "id", r);
        }
        r.addProperty("call_out_system", out);
        r.addProperty("summary", c.p("summary", ""));
        r.addProperty("report_status", String.valueOf(status));
        r.addProperty("updatetime", Store.now());
        c.message = status == 2 ? "提交成功" : "草稿保存成功";
        return null;
    }
}
