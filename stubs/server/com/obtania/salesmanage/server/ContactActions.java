// Stand-in for the app's server: contacts, the phone book, call plans, call records and server call-out.
// Phone-book entries (cpb) are the caller's call_plans rows (is_dis 1 once a call record answers one); call records are
// call_logs rows.
package com.obtania.salesmanage.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.obtania.salesmanage.server.Store.s;

public class ContactActions {
    static final int PAGE = 10;
    static final String RECORDS = "100";

    static void register(StubServer srv) {
        srv.on("addplan", false, ContactActions::addplan);
        srv.on("addplansave", false, ContactActions::addplansave);
        srv.on("contactlist", false, ContactActions::contactlist);
        srv.on("contactshow", false, ContactActions::contactshow);
        srv.on("savecontact", false, ContactActions::savecontact);
        srv.on("delcontact", false, c -> {
            JsonObject cp = contact(c, c.p("id"));
            if (Store.n(cp, "maincontact") == 1) throw Call.fail("主联系人不支持删除");
            c.store.table("contacts").remove(cp);
            c.message = "删除成功";
            return null;
        });
        srv.on("contactdetail", false, ContactActions::contactdetail);
        srv.on("addgoodcustomer", false, c -> {
            JsonObject cu = c.store.row("customers", "cid", c.p("cid"));
            if (cu == null) throw Call.fail("客户不存在");
            if (Store.n(cu, "checkstatus") >= 2) throw Call.fail("该客户已是保护或成交客户");
            cu.addProperty("checkstatus", 2);
            cu.addProperty("uid", c.uid());
            c.message = "添加成功";
            return null;
        });
        srv.on("phonebook", false, ContactActions::phonebook);
        srv.on("phonebookdel", false, c -> {
            JsonObject p = c.store.row("call_plans", "id", c.p("cpb_id"));
            if (p == null || !c.uid().equals(s(p, "uid"))) throw Call.fail("记录不存在或已删除");
            c.store.table("call_plans").remove(p);
            c.message = "删除成功";
            return null;
        });
        srv.on("phonebooklogadd", false, ContactActions::phonebooklogadd);
        srv.on("phonebooklogsave", false, ContactActions::phonebooklogsave);
        srv.on("addcalllog", false, c -> {
            JsonObject cu = CustomerActions.customer(c), d = new JsonObject();
            JsonArray statuses = new JsonArray();
            for (Map.Entry<String, JsonElement> e : c.store.settings().getAsJsonObject("callstatus").entrySet()) {
                if ("11".equals(e.getKey())) continue; // a clock-in's, not a call's
                JsonObject o = new JsonObject();
                o.addProperty("callstatus", e.getKey());
                o.addProperty("name", e.getValue().getAsString());
                statuses.add(o);
            }
            d.add("callstatus_list", statuses);
            d.addProperty("is_show", CustomerActions.followed(c, cu) ? 1 : 0); // the give-up row
            VisitActions.clue(d, cu);
            return d;
        });
        srv.on("whuserinfo", false, c -> {
            JsonObject wh = c.store.row("wh_accounts", "uid", c.uid()), d = new JsonObject();
            d.addProperty("wh_phone", s(wh, "wh_phone"));
            d.addProperty("wh_status", wh == null ? "0" : s(wh, "wh_status"));
            JsonArray msgs = new JsonArray();
            msgs.add(wh == null ? "未开通系统外呼，请使用手机拨打" : "系统外呼将先呼叫您的手机，接听后再接通对方");
            d.add("wh_msg_list", msgs);
            return d;
        });
        srv.on("whcall", false, c -> {
            JsonObject wh = c.store.row("wh_accounts", "uid", c.uid());
            if (wh == null || !"1".equals(s(wh, "wh_status"))) throw Call.fail("未开通系统外呼");
            String callee = c.p("phone_callee", "").trim();
            if (callee.isEmpty()) throw Call.fail("请输入被叫号码");
            JsonObject call = new JsonObject();
            call.addProperty("uid", c.uid());
            call.addProperty("callee", callee);
            call.addProperty("calltime", Store.now());
            String id = c.store.insert("wh_calls", "id", call);
            JsonObject d = new JsonObject();
            d.addProperty("wh_number", "WH" + id);
            call.addProperty("wh_number", "WH" + id);
            c.message = "正在呼叫 " + s(wh, "wh_phone") + "，接听后将接通 " + callee;
            return d;
        });
    }

    static JsonObject contact(Call c, String id) {
        JsonObject cp = c.store.row("contacts", "id", id);
        if (cp == null) throw Call.fail("联系人不存在");
        return cp;
    }

    static String phoneOf(JsonObject cp) {
        return s(cp, "mobile").isEmpty() ? s(cp, "tel") : s(cp, "mobile");
    }

    static String jobName(Call c, String type) {
        JsonObject j = c.store.row("jobtitles", "type", type);
        return j == null ? type : s(j, "name");
    }

    /** The newest call record of a contact, or null. */
    static JsonObject lastLog(Call c, String cpId) {
        List<JsonObject> l = c.store.where("call_logs", "cp_id", cpId);
        l.sort(Comparator.comparing((JsonObject o) -> s(o, "calltime")).reversed());
        return l.isEmpty() ? null : l.get(0);
    }

    static String recently(Call c, String cpId) {
        JsonObject l = lastLog(c, cpId);
        return l == null ? "暂无联系记录" : "最近联系：" + s(l, "calltime").substring(0, 10);
    }

    /** "status-feedback" of a record from the type tree, or its note for older records. */
    static String tips(Call c, JsonObject log) {
        String t = "";
        for (JsonElement e : c.store.table("phonebook_types")) {
            JsonObject ty = e.getAsJsonObject();
            if (!s(ty, "k").equals(s(log, "cpb_type"))) continue;
            t = s(ty, "v");
            for (JsonElement sub : ty.getAsJsonArray("list")) {
                if (s(sub.getAsJsonObject(), "k").equals(s(log, "cpb_sub_type"))) t += "-" + s(sub.getAsJsonObject(), "v");
            }
        }
        return t.isEmpty() ? s(log, "callinfo") : t;
    }

    static Object addplan(Call c) {
        JsonObject cu = c.store.row("customers", "cid", c.p("cid"));
        if (cu == null) throw Call.fail("客户不存在");
        JsonArray list = new JsonArray();
        for (JsonObject cp : c.store.where("contacts", "cid", s(cu, "cid"))) {
            JsonObject r = new JsonObject();
            r.addProperty("cp_id", s(cp, "id"));
            r.addProperty("cp_name", s(cp, "contactname"));
            r.addProperty("cp_mobile_show", phoneOf(cp));
            r.addProperty("recently_contacted", recently(c, s(cp, "id")));
            list.add(r);
        }
        JsonObject d = new JsonObject();
        d.addProperty("res_msg", list.size() == 0 ? "该公司暂无联系人" : s(cu, "name") + "：请选择要联系的人");
        d.add("cp_list", list);
        return d;
    }

    static Object addplansave(Call c) {
        String time = c.p("plan_time", "");
        if (!time.matches("\\d{4}-\\d{2}-\\d{2}")) throw Call.fail("请选择联系时间");
        List<JsonObject> cps = new ArrayList<>();
        for (String id : c.p("cp_ids", "").split(",")) if (!id.isEmpty()) cps.add(contact(c, id));
        if (cps.isEmpty()) throw Call.fail("请选择联系人");
        for (JsonObject cp : cps) {
            String cpId = s(cp, "id");
            if (!c.store.where("call_plans", p -> c.uid().equals(s(p, "uid")) && cpId.equals(s(p, "cp_id")) && time.equals(s(p, "plan_time"))).isEmpty()) continue;
            JsonObject p = new JsonObject();
            p.addProperty("uid", c.uid());
            p.addProperty("cid", s(cp, "cid"));
            p.addProperty("cp_id", cpId);
            p.addProperty("plan_time", time);
            p.addProperty("type", "电话计划");
            c.store.insert("call_plans", "id", p);
        }
        c.message = "添加成功";
        return null;
    }

    static Object contactlist(Call c) {
        String cid = c.p("cid", c.p("crm_cid", ""));
        JsonArray master = new JsonArray(), others = new JsonArray();
        for (JsonObject cp : c.store.where("contacts", "cid", cid)) {
            JsonObject r = new JsonObject();
            for (String k : new String[]{"id", "contactname", "mobile", "tel", "qq", "email"}) r.addProperty(k, s(cp, k));
            r.addProperty("jobtitle", jobName(c, s(cp, "jobtitle")));
            (Store.n(cp, "maincontact") == 1 ? master : others).add(r);
        }
        JsonObject d = new JsonObject();
        d.add("master_contact_list", master);
        d.add("contact_list", others);
        return d;
    }

    static Object contactshow(Call c) {
        JsonObject cp = contact(c, c.p("cpid")), r = new JsonObject(), d = new JsonObject();
        for (String k : new String[]{"contactname", "email", "mobile", "tel", "qq"}) r.addProperty(k, s(cp, k));
        r.addProperty("jobtitle", jobName(c, s(cp, "jobtitle")));
        r.addProperty("imgs", c.store.url(s(cp, "card")));
        r.addProperty("addname", s(c.store.user(s(cp, "adduid")), "username"));
        d.add("contact", r);
        return d;
    }

    static Object savecontact(Call c) {
        String id = c.p("id");
        JsonObject cp;
        if (id == null) {
            if (c.store.row("customers", "cid", c.p("cid")) == null) throw Call.fail("客户不存在");
            if (c.p("mobile") == null && c.p("tel") == null) throw Call.fail("手机和电话至少填写一项");
            if (c.p("channel_source", "").isEmpty()) throw Call.fail("请填写来源渠道");
            if (c.p("source_credentials", "").isEmpty()) throw Call.fail("请上传来源凭证");
            cp = new JsonObject();
            cp.addProperty("cid", c.p("cid"));
            cp.addProperty("maincontact", 0);
            cp.addProperty("adduid", c.uid());
            cp.addProperty("card", c.p("source_credentials"));
            cp.addProperty("channel_source", c.p("channel_source"));
        } else {
            cp = contact(c, id);
            if (!c.p("channel_source", "").isEmpty()) cp.addProperty("channel_source", c.p("channel_source")); // hidden (empty) on the edit form
        }
        if (c.p("contactname", "").trim().isEmpty() || c.p("jobtitle", "").isEmpty()) throw Call.fail("请填写联系人和职位");
        for (String k : new String[]{"contactname", "jobtitle", "email", "mobile", "tel", "qq"}) {
            if (c.p(k) != null) cp.addProperty(k, c.p(k).trim());
            else if (!cp.has(k)) cp.addProperty(k, "");
        }
        if (id == null) c.store.insert("contacts", "id", cp);
        JsonObject d = new JsonObject();
        for (String k : new String[]{"id", "contactname", "mobile", "tel"}) d.addProperty(k, s(cp, k));
        d.addProperty("jobtitle", jobName(c, s(cp, "jobtitle")));
        c.message = id == null ? "添加成功" : "修改成功";
        return d;
    }

    static Object contactdetail(Call c) {
        JsonObject cp = contact(c, c.p("cp_id")), cu = c.store.row("customers", "cid", s(cp, "cid"));
        List<JsonObject> logs = c.store.where("call_logs", "cp_id", s(cp, "id"));
        logs.sort(Comparator.comparing((JsonObject o) -> s(o, "calltime")).reversed());
        JsonObject person = new JsonObject(), cl = new JsonObject(), vl = new JsonObject(), ec = new JsonObject();
        person.addProperty("contactname", s(cp, "contactname"));
        person.addProperty("mobile", phoneOf(cp));
        person.addProperty("company_name", s(cu, "name"));
        person.addProperty("adderuid_name", s(c.store.user(s(cp, "adduid")), "username"));
        person.addProperty("addtime", s(cu, "addtime"));
        long sales = logs.stream().map(l -> s(l, "uid")).distinct().count(), connected = logs.stream().filter(l -> Store.n(l, "duration") > 0).count();
        cl.addProperty("sale_num", sales);
        cl.addProperty("total_num", logs.size());
        cl.addProperty("connected_ineffective_num", logs.stream().filter(l -> Store.n(l, "duration") > 0 && "2".equals(s(l, "cpb_type"))).count());
        cl.addProperty("connected_num", connected);
        List<JsonObject> visits = c.store.where("visits", "cid", s(cu, "cid"));
        vl.addProperty("sale_num", visits.stream().map(v -> s(v, "uid")).distinct().count());
        vl.addProperty("visit_num", visits.size());
        vl.addProperty("visittime", visits.stream().map(v -> s(v, "visittime")).max(String::compareTo).orElse(""));
        for (String k : new String[]{"src_type", "last_time", "join_num", "last_join_time", "last_make_time"}) ec.addProperty(k, "-");
        person.add("contact_log", cl);
        person.add("visit_log", vl);
        person.add("ec_data", ec);
        JsonObject customer = new JsonObject();
        customer.addProperty("cid", s(cu, "cid"));
        customer.addProperty("addr", s(cu, "addr"));
        customer.addProperty("lat", s(cu, "lat"));
        customer.addProperty("lng", s(cu, "lng"));
        customer.addProperty("cn_name", s(cu, "name"));
        customer.addProperty("c_product", s(cu, "c_product"));
        customer.addProperty("c_industry", s(c.store.row("industries", "id", s(cu, "industry")), "name"));
        customer.addProperty("reserve_varchar2", "");
        JsonArray records = new JsonArray();
        for (JsonObject l : logs) {
            JsonObject r = new JsonObject();
            r.addProperty("add_time", s(l, "calltime"));
            r.addProperty("duration", Store.n(l, "duration") + "秒");
            r.addProperty("tips_msg", tips(c, l));
            r.addProperty("content", s(l, "cpb_content").isEmpty() ? s(l, "callinfo") : s(l, "cpb_content"));
            records.add(r);
        }
        boolean mine = c.uid().equals(s(cu, "uid"));
        JsonObject d = new JsonObject();
        d.addProperty("cpb_id", c.p("cpb_id", ""));
        d.addProperty("e_clock_in", mine ? "1" : "0");
        d.addProperty("e_visit", mine ? "1" : "0");
        d.addProperty("c_good", Store.n(cu, "checkstatus") < 2 ? "1" : "0");
        d.add("contactperson", person);
        d.add("customer", customer);
        d.add("contact_log", records);
        return d;
    }

    static Object phonebooklogadd(Call c) {
        JsonObject cp = contact(c, c.p("cp_id")), plan = c.store.row("call_plans", "id", c.p("cpb_id"));
        JsonObject d = new JsonObject();
        d.addProperty("cp_name", s(cp, "contactname"));
        d.addProperty("cp_mobile_show", phoneOf(cp));
        d.addProperty("cpb_top", s(plan, "cpb_top"));
        d.addProperty("cpb_id", s(plan, "id"));
        d.add("type_tree", c.store.table("phonebook_types").deepCopy());
        return d;
    }

    static Object phonebooklogsave(Call c) {
        JsonObject cp = contact(c, c.p("cp_id"));
        String type = c.p("cpb_type", ""), sub = c.p("cpb_sub_type", ""), plan = c.p("cpb_plan_time", "");
        JsonObject ty = null;
        for (JsonElement e : c.store.table("phonebook_types")) if (s(e.getAsJsonObject(), "k").equals(type)) ty = e.getAsJsonObject();
        boolean subOk = false;
        if (ty != null) for (JsonElement e : ty.getAsJsonArray("list")) subOk |= s(e.getAsJsonObject(), "k").equals(sub);
        if (!subOk) throw Call.fail("请选择沟通情况和具体反馈");
        if (!plan.isEmpty() && !plan.matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:00:00)?")) throw Call.fail("下次联系时间格式不正确");
        JsonObject log = new JsonObject();
        log.addProperty("cid", s(cp, "cid"));
        log.addProperty("cp_id", s(cp, "id"));
        log.addProperty("uid", c.uid());
        log.addProperty("calltime", Store.now());
        log.addProperty("duration", "0");
        log.addProperty("cpb_type", type);
        log.addProperty("cpb_sub_type", sub);
        log.addProperty("cpb_content", c.p("cpb_content", ""));
        log.addProperty("wh_number", c.p("wh_number", ""));
        log.addProperty("source", c.p("source", ""));
        String id = c.store.insert("call_logs", "id", log);
        JsonObject answered = c.store.row("call_plans", "id", c.p("cpb_id"));
        if (answered != null && c.uid().equals(s(answered, "uid"))) {
            answered.addProperty("is_dis", 1);
            answered.addProperty("cpb_top", c.i("cpb_top", 0));
        }
        JsonObject cu = c.store.row("customers", "cid", s(cp, "cid"));
        if (cu != null) cu.addProperty("latest_time", Store.now());
        if (!plan.isEmpty()) {
            JsonObject p = new JsonObject();
            p.addProperty("uid", c.uid());
            p.addProperty("cid", s(cp, "cid"));
            p.addProperty("cp_id", s(cp, "id"));
            p.addProperty("plan_time", plan);
            p.addProperty("type", "1".equals(c.p("source")) ? "上门拜访" : "电话回访");
            p.addProperty("cpb_top", c.i("cpb_top", 0));
            c.store.insert("call_plans", "id", p);
        }
        c.message = "添加成功";
        JsonObject d = new JsonObject();
        d.addProperty("id", id);
        return d;
    }

    static boolean in(String date, String from, String to) {
        if (from == null || to == null) return true;
        if (date.isEmpty()) return false;
        String day = date.substring(0, Math.min(10, date.length()));
        return day.compareTo(from) >= 0 && day.compareTo(to) <= 0;
    }

    static boolean typeOk(Call c, JsonObject log) {
        List<String> t = Arrays.asList(c.p("cpb_type", "").split(",")), st = Arrays.asList(c.p("cpb_sub_type", "").split(","));
        if (c.p("cpb_type") != null && (log == null || !t.contains(s(log, "cpb_type")))) return false;
        return c.p("cpb_sub_type") == null || log != null && st.contains(s(log, "cpb_sub_type"));
    }

    static boolean keyword(String kw, String... fields) {
        if (kw.isEmpty()) return true;
        for (String f : fields) if (f.contains(kw)) return true;
        return false;
    }

    /** Tabs: 1 call plans, 2 contacts of my customers (with an open plan), 100 my call records; page size 10. */
    static Object phonebook(Call c) {
        JsonArray tabs = new JsonArray();
        String[][] names = {{"1", "联系计划"}, {"2", "我的客户"}, {RECORDS, "电话记录"}};
        for (String[] n : names) {
            JsonObject t = new JsonObject();
            t.addProperty("k", n[0]);
            t.addProperty("val", n[1]);
            tabs.add(t);
        }
        String source = c.p("source", "1"), kw = c.p("keyword", "").trim();
        int page = Math.max(1, c.i("page", 1));
        String bp = c.p("begin_time_plan"), ep = c.p("end_time_plan"), bc = c.p("begin_time_contact"), ec = c.p("end_time_contact");
        JsonArray list = new JsonArray();
        int count;
        if (RECORDS.equals(source)) {
            List<JsonObject> logs = c.store.where("call_logs", l -> {
                JsonObject cp = c.store.row("contacts", "id", s(l, "cp_id")), cu = c.store.row("customers", "cid", s(l, "cid"));
                return c.uid().equals(s(l, "uid")) && in(s(l, "calltime"), bc, ec) && typeOk(c, l)
                        && keyword(kw, s(cu, "name"), s(cp, "contactname"), phoneOf(cp));
            });
            logs.sort(Comparator.comparing((JsonObject o) -> s(o, "calltime")).reversed());
            count = logs.size();
            for (JsonObject l : Store.page(logs, page, PAGE)) {
                JsonObject cp = c.store.row("contacts", "id", s(l, "cp_id")), r = new JsonObject();
                r.addProperty("cp_mobile_show", phoneOf(cp));
                r.addProperty("c_name", s(c.store.row("customers", "cid", s(l, "cid")), "name"));
                r.addProperty("tips_msg", tips(c, l));
                r.addProperty("cp_name", s(cp, "contactname"));
                r.addProperty("add_time", s(l, "calltime"));
                r.addProperty("c_cid", s(l, "cid"));
                r.addProperty("cp_id", s(l, "cp_id"));
                r.addProperty("cpb_id", s(l, "id"));
                r.addProperty("is_dis", 0);
                r.addProperty("duration", Store.n(l, "duration") + "秒");
                r.addProperty("wh_number", s(l, "wh_number"));
                list.add(r);
            }
        } else {
            // contact rows (contact, its plan or null), grouped by company in first-seen order
            List<JsonObject[]> rows = new ArrayList<>();
            if ("2".equals(source)) {
                for (JsonObject cu : c.store.where("customers", "uid", c.uid())) {
                    for (JsonObject cp : c.store.where("contacts", "cid", s(cu, "cid"))) {
                        List<JsonObject> ps = c.store.where("call_plans", p -> c.uid().equals(s(p, "uid")) && s(cp, "id").equals(s(p, "cp_id"))
                                && Store.n(p, "is_dis") == 0);
                        rows.add(new JsonObject[]{cp, ps.isEmpty() ? null : ps.get(0)});
                    }
                }
            } else {
                List<JsonObject> plans = c.store.where("call_plans", "uid", c.uid());
                plans.sort(Comparator.comparing(p -> s(p, "plan_time")));
                for (JsonObject p : plans) rows.add(new JsonObject[]{c.store.row("contacts", "id", s(p, "cp_id")), p});
            }
            Map<String, List<JsonObject[]>> byCompany = new LinkedHashMap<>();
            for (JsonObject[] r : rows) {
                JsonObject cp = r[0], cu = c.store.row("customers", "cid", s(cp, "cid")), log = lastLog(c, s(cp, "id"));
                if (cp == null || !in(s(r[1], "plan_time"), bp, ep) || !in(s(log, "calltime"), bc, ec) || !typeOk(c, log)
                        || !keyword(kw, s(cu, "name"), s(cp, "contactname"), phoneOf(cp))) continue;
                byCompany.computeIfAbsent(s(cp, "cid"), k -> new ArrayList<>()).add(r);
            }
            List<String> cids = new ArrayList<>(byCompany.keySet());
            count = cids.size();
            for (String cid : Store.page(cids, page, PAGE)) {
                JsonObject cu = c.store.row("customers", "cid", cid), co = new JsonObject();
                JsonArray cps = new JsonArray();
                co.addProperty("c_cid", cid);
                co.addProperty("c_name", s(cu, "name"));
                co.addProperty("c_status_name", s(c.store.settings().getAsJsonObject("checkstatus"), s(cu, "checkstatus")));
                co.addProperty("c_review_name", s(c.store.settings().getAsJsonObject("levels"), s(cu, "level")));
                for (JsonObject[] r : byCompany.get(cid)) {
                    JsonObject cp = r[0], p = r[1], log = lastLog(c, s(cp, "id")), x = new JsonObject();
                    x.addProperty("cp_id", s(cp, "id"));
                    x.addProperty("cpb_id", s(p, "id"));
                    x.addProperty("cp_mobile_show", phoneOf(cp));
                    x.addProperty("cp_name", s(cp, "contactname"));
                    x.addProperty("recently_contacted", recently(c, s(cp, "id")));
                    x.addProperty("tips_msg", log == null ? "" : tips(c, log));
                    x.addProperty("warn_msg", log != null && Store.daysSince(s(log, "calltime")) > 30 ? "超过30天未联系" : "");
                    x.addProperty("plan_msg", p == null ? "" : "计划 " + s(p, "plan_time") + " " + s(p, "type"));
                    x.addProperty("is_dis", Store.n(p, "is_dis"));
                    x.addProperty("cpb_top", Store.n(p, "cpb_top"));
                    cps.add(x);
                }
                co.add("list", cps);
                list.add(co);
            }
        }
        JsonObject d = new JsonObject();
        boolean sales = "sales".equals(s(c.user, "role"));
        d.addProperty("is_contact", "1");
        d.addProperty("is_plan", RECORDS.equals(source) ? "0" : "1");
        d.addProperty("is_del", sales && "1".equals(source) ? "1" : "0");
        d.add("source_list", tabs);
        d.add("type_tree", c.store.table("phonebook_types").deepCopy());
        d.addProperty("current_source", source);
        d.addProperty("count", count);
        d.add("list", list);
        return d;
    }
}
